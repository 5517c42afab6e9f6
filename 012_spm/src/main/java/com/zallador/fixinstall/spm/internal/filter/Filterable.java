package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public interface Filterable {
    Predicate<IFixUnit> actionCondition();

    void verify();

    /**
     * Implementations return the kept fixes and record rejected requests in getFailedFixes.
     */
    Set<IFixUnit> execute(Set<IFixUnit> inputFixes);

    String getFailureMessage();

    /**
     * Text appended right after the formatted failure message; empty by default.
     */
    default String getAdditionalInfoForFailureMessage(String fix) {
        return "";
    }

    Set<IFixUnit> getFilteredFixes();

    Map<String, String> getFailedFixes();

    /**
     * More detailed result code of the action which can be used for the whole operation.
     *
     * @return ResultCode or 0 if the action has no result code.
     */
    default int getResultCode() {
        return 0;
    }

    /**
     * Initialize input and potential filters based on it.
     */
    default void init() {
    }
}
