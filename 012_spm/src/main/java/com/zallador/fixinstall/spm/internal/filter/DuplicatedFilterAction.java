package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DuplicatedFilterAction extends AbstractFilterAction {

    public DuplicatedFilterAction(Set<String> fixesForInstall) {
        this.fixesForInstall = fixesForInstall;
    }

    /**
     * Accepts every fix, since the check is done in the overridden verify().
     *
     * @return predicate that accepts all fixes.
     */
    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> true;
    }

    @Override
    public void verify() {
        // check for duplicated fixes with same fix id
        for (String f : fixesForInstall) {
            // Only fix id is compared, so two units sharing one fix id with different internal
            // names count as duplicates.
            Set<IFixUnit> fixesByFixId = filteredFixes.stream().filter(filterByFixId(f)).collect(Collectors.toSet());
            if (fixesByFixId.size() > 1) {
                // The message takes two values: the requested fix id and the comma-separated
                // internal names to choose from.
                failedFixes.put(f, String.format(getFailureMessage(), f,
                        String.join(", ", (fixesByFixId.stream().map(IFixUnit::getInternalName).collect(Collectors.toList())))));
            }
        }
    }

    @Override
    public String getFailureMessage() {
        return "You've selected %s, but there are more than 1 fixes with this Empower Fix Id available in the repository! Please select one of the following: %s.";
    }
}
