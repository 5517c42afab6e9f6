package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.app.ProvisionOptions;
import com.zallador.fixinstall.common.entities.IFixUnit;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class LatestFilterAction extends AbstractFilterAction {

    ProvisionOptions provisionOptions;

    public LatestFilterAction(Set<String> fixesForInstall, ProvisionOptions provisionOptions) {
        this.fixesForInstall = fixesForInstall;
        this.provisionOptions = provisionOptions;
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        // Unused, since execute is overridden below.
        return null;
    }

    /**
     * Keeps only the latest version of each Fix Unit, grouping the input
     * fixes by their IU id and comparing their versions.
     * 
     * @param inputFixes
     *            - fixes available in repository,
     * @return {@code Set<IFixUnit>}
     */
    @Override
    public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
        // Grouped by IU id, keeping the highest version of each; for example versions 1.0 and 2.0
        // of one id leave only 2.0.
        Map<String, Optional<IFixUnit>> latestFixes = inputFixes.stream().collect(Collectors.groupingBy(
                fixUnit -> fixUnit.getIU().getId(),
                Collectors.maxBy((f1, f2) -> f1.getVersion().compareTo(f2.getVersion()))));

        // maxBy on a non-empty group always yields a value, so the isPresent filter never drops
        // anything.
        filteredFixes = latestFixes.values().stream()
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toSet());

        // A requested older version fails verify if only a newer version of its IU survives.
        verify();
        return filteredFixes;
    }

    @Override
    public String getFailureMessage() {
        return "You have selected %s, but it is not available in the repository.";
    }

}
