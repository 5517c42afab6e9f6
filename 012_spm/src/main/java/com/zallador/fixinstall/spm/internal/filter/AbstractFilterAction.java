package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class AbstractFilterAction implements Filterable {
    Set<String> fixesForInstall;
    protected Map<String, String> failedFixes = new HashMap<>();
    protected Set<IFixUnit> filteredFixes = new HashSet<>();

    @Override
    public abstract Predicate<IFixUnit> actionCondition();

    @Override
    public void verify() {
        // Each requested fix must match at least one kept fix by internal name, P2 id, diagnoser
        // key or fix id; otherwise it is recorded as failed.
        for (String f : fixesForInstall) {
            if (!filterBySignature(filteredFixes.stream(), f).findFirst().isPresent()) {
                // The failure message must hold exactly one %s, filled with the requested fix.
                failedFixes.put(f, String.format(getFailureMessage(), f) + getAdditionalInfoForFailureMessage(f));
            }
        }
    }

    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // init runs before the predicate is built, since subclasses may prepare data that
        // actionCondition reads.
        init();

        // Replaces the previous result; failedFixes is not cleared, so reusing an instance
        // accumulates failures.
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

    @Override
    public abstract String getFailureMessage();

    /**
     * Filters fix units which match the signature provided as parameter
     *
     * @return stream of fix units which match the filter
     */
    public Stream<IFixUnit> filterBySignature(Stream<IFixUnit> stream, String signature) {
        return stream.filter(filterBySignature(signature));
    }

    /**
     * Any one of the four matches is enough; filterById throws if a fix has no P2 unit.
     */
    public Predicate<IFixUnit> filterBySignature(String signature) {
        return filterByIdAndVersion(signature).or(filterById(signature)).or(filterByDiagnoserKey(signature)).or(
                filterByFixId(signature));
    }

    /**
     * Matches the internal name of the fix.
     *
     * @param input - WST-FS_4.5.9.0-2
     * @return Predicate<IFixUnit>
     */
    public Predicate<IFixUnit> filterByIdAndVersion(String input) {
        return f -> input.equals(f.getInternalName());
    }

    /**
     * Matches the id of the fix's P2 unit.
     *
     * @param input - WST-FS
     * @return Predicate<IFixUnit>
     */
    public Predicate<IFixUnit> filterById(String input) {
        return f -> input.equals(f.getP2Unit().getId());
    }

    /**
     * Matches the custom diagnoser key of the fix.
     *
     * @param input - cwst
     * @return Predicate<IFixUnit>
     */
    public Predicate<IFixUnit> filterByDiagnoserKey(String input) {
        return f -> input.equals(f.getCustomDiagnoserKey());
    }

    /**
     * Matches the fix id of the fix.
     *
     * @param input - fix id
     * @return Predicate<IFixUnit>
     */
    public Predicate<IFixUnit> filterByFixId(String input) {
        return f -> input.equals(f.getFixID());
    }
}
