package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base for filter steps: execute keeps the input fixes that pass actionCondition, then verify
 * records each requested fix signature that has no match left in the result.
 */
public abstract class AbstractFilterAction implements Filterable {

    Set<String> fixesForInstall;

    protected Map<String, String> failedFixes = new HashMap<>();

    protected Set<IFixUnit> filteredFixes = new HashSet<>();

    @Override
    public void verify() {
        // Only requested signatures are checked, so an empty fixesForInstall never produces
        // failures.
        for (String f : fixesForInstall) {
            if (!filterBySignature(filteredFixes.stream(), f).findFirst().isPresent()) {
                // The failure message must hold exactly one %s, which receives the requested
                // signature; subclass extra text is appended after formatting.
                failedFixes.put(f, String.format(getFailureMessage(), f)
                        + getAdditionalInfoForFailureMessage(f));
            }
        }
    }

    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // init runs before filtering so a subclass can prepare state; the default does nothing.
        init();
        // A subclass returning null from actionCondition must override execute, or filter throws
        // NullPointerException.
        filteredFixes = inputFixes.stream().filter(actionCondition()).collect(Collectors.toSet());
        verify();
        return filteredFixes;
    }

    @Override
    public Set<IFixUnit> getFilteredFixes() {
        return filteredFixes;
    }

    @Override
    public Map<String, String> getFailedFixes() {
        return failedFixes;
    }

    /**
     * Filters the stream by Internal Name, ID, Diagnoser Key or Fix ID.
     * 
     * @param ifuStream stream of fix units
     * @param signature Internal Name, ID, Diagnoser Key or Fix ID
     * @return the filtered stream
     */
    public Stream<IFixUnit> filterBySignature(Stream<IFixUnit> ifuStream, String signature) {
        // Each call consumes the given stream, so callers pass a fresh stream each time.
        return ifuStream.filter(filterBySignature(signature));
    }

    /**
     * Returns a predicate that matches by Internal Name, ID, Diagnoser Key or Fix ID.
     * 
     * @param signature Internal Name, ID, Diagnoser Key or Fix ID
     * @return a predicate (filter rule) for IFixUnit
     */
    public Predicate<IFixUnit> filterBySignature(String signature) {
        // A fix matches when any one of the four fields equals the signature; the comparison is
        // exact and case-sensitive.
        return filterByIdAndVersion(signature).or(filterById(signature)).or(filterByDiagnoserKey(signature)).or(filterByFixId(signature));
    }

    /**
     * This filter allows to filter by Internal Name
     * 
     * @param input an Internal Name
     * @return a predicate (filter rule) for IFixUnit
     */
    public Predicate<IFixUnit> filterByIdAndVersion(String input) {
        // Matches on getInternalName only, whatever the method name suggests.
        return f -> input.equals(f.getInternalName());
    }

    /**
     * This filter allows to filter by ID
     * 
     * @param input an ID
     * @return a predicate (filter rule) for IFixUnit
     */
    public Predicate<IFixUnit> filterById(String input) {
        // Throws NullPointerException if a fix has no IU.
        return f -> input.equals(f.getIU().getId());
    }

    /**
     * This filter allows to filter by Diagnoser Key
     * 
     * @param input a Diagnoser Key
     * @return a predicate (filter rule) for IFixUnit
     */
    public Predicate<IFixUnit> filterByDiagnoserKey(String input) {
        return f -> input.equals(f.getCustomDiagnoserKey());
    }

    /**
     * This filter allows to filter by Fix ID
     * 
     * @param input a Fix ID
     * @return a predicate (filter rule) for IFixUnit
     */
    public Predicate<IFixUnit> filterByFixId(String input) {
        return f -> input.equals(f.getFixID());
    }

}
