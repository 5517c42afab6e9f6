package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CustomerDiagnoserFilterAction extends AbstractFilterAction {

    /**
     * The set is kept by reference, not copied.
     */
    public CustomerDiagnoserFilterAction(Set<String> fixesForInstall) {
        this.fixesForInstall = fixesForInstall;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        // Unused, since execute is overridden below and never filters by it.
        return null;
    }

    /**
     * When no fixes are selected for install,
     * customer diagnoser fixes are filtered out.
     */
    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // With fixes requested, every input fix is passed through, so verify can check
        // the requested fixes against them.
        if (fixesForInstall.isEmpty()) {
            // addAll accumulates into the instance set, so reusing this object across calls would
            // keep earlier results.
            filteredFixes.addAll(inputFixes.stream().filter(f -> f.isCustomDiagnoser() == false).collect(Collectors.toSet()));
        } else {
            filteredFixes.addAll(inputFixes);
        }
        verify();
        return filteredFixes;
    }

    @Override
    public String getFailureMessage() {
        return "You have selected %s, but it is not available in the repository.";
    }

}
