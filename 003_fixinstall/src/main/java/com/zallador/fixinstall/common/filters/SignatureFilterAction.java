/*
 * Filters fixes by the names selected for install, overriding execute instead of supplying a
 * predicate. With no selection it keeps every fix that is not a custom diagnoser; otherwise it
 * gathers, for each selected name, the fixes that filterBySignature returns.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SignatureFilterAction extends AbstractFilterAction {

    public SignatureFilterAction(Set<String> fixesForInstall) {
        // The caller's set is stored as given, not copied.
        this.fixesForInstall =fixesForInstall;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        // no condition; filtering by signature is done in execute
        return null;
    }

    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // With an empty selection, such as a run with no fix names given, the result is all input
        // fixes except custom diagnosers.
        if(fixesForInstall.isEmpty()) {
            filteredFixes.addAll(inputFixes.stream().filter(f -> ! f.isCustomDiagnoser()).collect(Collectors.toSet()));
        } else {
            for (String fixForInstall : fixesForInstall) {
                // Matches for all names go into the same filteredFixes set, so a fix matched by
                // two names appears once.
                filteredFixes.addAll(filterBySignature(inputFixes.stream(), fixForInstall).collect(Collectors.toSet()));
            }
        }
        // The inherited verify runs only after every name has been processed, just before the set
        // is returned.
        verify();
        return filteredFixes;
    }

    @Override
    public String getFailureMessage() {
        return "You have selected %s, but it is not available in the repository.";
    }
}
