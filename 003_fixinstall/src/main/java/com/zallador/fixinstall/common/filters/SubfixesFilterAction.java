/*
 * Drops sub-fixes whose super-fix is part of the same input, but only when the provisioning
 * options are installation specific. execute first records the internal names of all super-fixes
 * in the input, then hands over to the inherited execute. The predicate from actionCondition reads
 * that recorded set whenever it is evaluated, so execute must set it before any filtering uses the
 * predicate.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SubfixesFilterAction extends AbstractFilterAction {
    private Set<String> superFixes = new HashSet<>();
    private ProvisionOptions provisionOptions;

    public SubfixesFilterAction(Set<String> fixesForInstall, ProvisionOptions provisionOptions) {
        this.fixesForInstall = fixesForInstall;
        this.provisionOptions = provisionOptions;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        // When installation specific, a fix passes unless it is such a sub-fix; otherwise every
        // fix passes. The option is read at each call of actionCondition.
        return provisionOptions.isInstallationSpecific() ? filterBySubFix().negate() :  f -> true;
    }

    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // Replaces the set from any earlier run instead of adding to it. Example: a super-fix with
        // internal name X and a sub-fix whose extended data names X give superFixes {X}, and that
        // sub-fix is rejected in installation-specific mode.
        superFixes =
                inputFixes
                        .stream()
                            .filter(filterBySuperFix())
                            .map(IFixUnitMinimal::getInternalName)
                        .collect(Collectors.toSet());
        return super.execute(inputFixes);
    }

    @Override
    public String getFailureMessage() {
        return "You have selected a sub-fix %s, but the super-fix should be installed.";
    }

    public Predicate<IFixUnit> filterBySuperFix() {
        return IFixUnit::isSuperFix;
    }

    /**
     * superFixes is read through this object when the lambda runs, so a predicate built before
     * execute still sees the later set; before any execute the set is empty and nothing matches.
     */
    public Predicate<IFixUnit> filterBySubFix() {
        // matches sub-fixes whose super-fix is among the input fixes
        return (f) -> f.isSubFix() && superFixes.contains(f.getExtendedFixData().getFixName());
    }
}
