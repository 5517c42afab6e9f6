package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One step in a filtering chain; each step receives the previous step's output set.
 */
public interface Filterable {

    /**
     * The fixes checked against this condition will be filtered
     *
     * @return {@code Predicate<IFixUnit>}
     */
    Predicate<IFixUnit> actionCondition();

    /**
     * Verification rule for filtered fixes
     */
    void verify();

    /**
     * Executes the filtering action
     *
     * @param inputFixes actual set of filtered fixes
     * @return {@code Set<IFixUnit>} filtered fixes after action execution
     */
    Set<IFixUnit> execute(Set<IFixUnit> inputFixes);

    /**
     * Returns the failure message of the filter action
     *
     * @return {@code String}
     */
    String getFailureMessage();

    /**
     * Text appended after the formatted failure message; defaults to empty so most actions add
     * nothing.
     */
    default String getAdditionalInfoForFailureMessage(String fix){
    	return "";
    }
    
    /**
     * Returns the fixes that passed the filter rules
     *
     * @return {@code Set<IFixUnit>}
     */
    Set<IFixUnit> getFilteredFixes();

    /**
     * Returns the failed fixes and the failure message
     * for each of them
     *
     * @return {@code Map<String, String>}
     */
    Map<String, String> getFailedFixes();

    /**
     * Zero means no specific result code; actions override this to report a failure code.
     */
    default int getResultCode() {
        return 0;
    }

    /**
     * Called at the start of the default execute, before filtering.
     */
    default void init() {

    }
}
