/*
 * Passes every fix through unchanged, then reports each requested Fix ID that matches more than
 * one fix in the result, listing the internal names of all matches so that one of them can be
 * chosen.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.common.entities.IFixUnitMinimal;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DuplicatedFilterAction extends AbstractFilterAction {

    public DuplicatedFilterAction(Set<String> fixesForInstall) {
        this.fixesForInstall = fixesForInstall;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> true;
    }

    @Override
    public void verify() {
        // Only exact Fix ID matches count, so a requested signature that matches nothing or
        // matches a single fix records no failure, because this verify replaces the base check for
        // missing fixes.
        for (String f : fixesForInstall) {
            Set<IFixUnit> fixesByFixId = filteredFixes.stream()
                    .filter(filterByFixId(f))
                    .collect(Collectors.toSet());
            if (fixesByFixId.size() > 1) {
                failedFixes.put(f, String.format(getFailureMessage(), f,
                        String.join(", ", fixesByFixId.stream()
                                .map(IFixUnitMinimal::getInternalName)
                                .collect(Collectors.toList()))));
            }
        }
    }

    @Override
    public String getFailureMessage() {
        return "You have selected %s, but there are fixes with this duplicated Empower Fix Id available in the repository. "
                + "Please, select one of the following: %s.";
    }

}
