/*
 * When no fixes were selected, passes on every input fix that is not a custom diagnoser, then
 * checks the selected fixes against what it kept.
 */
package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The Filter is executed only in case the {@code -fixes} param is empty.
 */
public class CustomerDiagnoserFilterAction extends AbstractFilterAction {
    public CustomerDiagnoserFilterAction(Set<String> fixesForInstall) {
        this.fixesForInstall = fixesForInstall;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return null; // not used
    }

    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // Results are added to filteredFixes, so repeated calls accumulate; init() and
        // actionCondition() are not used here.
        if (fixesForInstall.isEmpty()) {
            filteredFixes.addAll(inputFixes.stream().filter(f -> !f.isCustomDiagnoser()).collect(Collectors.toSet()));
        }
        verify();
        return filteredFixes;
    }

    @Override
    public String getFailureMessage() {
        return "You've selected %s, but it is not available in the repository!";
    }

}
