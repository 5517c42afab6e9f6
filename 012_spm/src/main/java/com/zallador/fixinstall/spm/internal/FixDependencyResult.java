/*
 * Collects what dependency resolution of selected fixes found, through the add and set methods. It
 * reports that as flattened collections, per-fix maps, readable messages or a provision result.
 * The per-fix maps are LinkedHashMaps of LinkedHashSets, so fixes and dependencies keep the order
 * they were added in. A dependency added twice for the same fix is kept once, as judged by
 * IFixUnit equality. Getters hand out new collections, so callers cannot change the stored ones,
 * except the inner sets of the copied maps.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;
import com.zallador.fixinstall.spm.internal.provision.ProvisionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Result of resolving the dependencies of selected fixes: the dependencies found, the ones that
 * are not satisfied (missing or not applicable), duplicated or missing per selected fix, the
 * selected fixes missing from the repository, and all fixes to provision.
 */
public class FixDependencyResult implements IFixDependencyResult {

    /**
     * Keyed by the selected fix; each value holds that fix's dependencies of the map's category.
     */
    private final Map<IFixUnit, Collection<IFixUnit>> unsatisfiedDependencies = new LinkedHashMap<>();
    private final Map<IFixUnit, Collection<IFixUnit>> missingDependencies = new LinkedHashMap<>();
    private final Map<IFixUnit, Collection<IFixUnit>> duplicateDependencies = new LinkedHashMap<>();
    private final Collection<IFixUnit> computedDependencies = new LinkedHashSet<>();
    private final Collection<IFixUnit> missingFixUnits = new LinkedHashSet<>();
    /**
     * Replaced, not appended to, by setAllFixes, which copies the given collection so later
     * changes to it are not seen here.
     */
    private List<IFixUnit> allFixes = new ArrayList<>();

    public void addUnsatisfiedDependency(IFixUnit fix, IFixUnit dependency) {
        add(unsatisfiedDependencies, fix, dependency);
    }

    public void addMissingFixUnitDependencies(IFixUnit fix, IFixUnit dependency) {
        add(missingDependencies, fix, dependency);
    }

    public void addDuplicateDependencies(IFixUnit fix, IFixUnit dependency) {
        add(duplicateDependencies, fix, dependency);
    }

    public void addComputedDependency(IFixUnit dependency) {
        computedDependencies.add(dependency);
    }

    /**
     * Adds a selected fix that the repository does not hold.
     */
    public void addMissingFixUnit(IFixUnit fix) {
        missingFixUnits.add(fix);
    }

    public void setAllFixes(Collection<IFixUnit> fixes) {
        allFixes = new ArrayList<>(fixes);
    }

    /**
     * Creates the fix's set on first use. For example, adding (F, D1), (F, D2) and then (F, D1)
     * leaves F -> [D1, D2].
     */
    private static void add(Map<IFixUnit, Collection<IFixUnit>> map, IFixUnit fix, IFixUnit dependency) {
        map.computeIfAbsent(fix, f -> new LinkedHashSet<>()).add(dependency);
    }

    /**
     * Flattens all per-fix sets into one set. A dependency shared by fixes A and B appears once,
     * at its first position in map order.
     */
    private static Collection<IFixUnit> values(Map<IFixUnit, Collection<IFixUnit>> map) {
        Collection<IFixUnit> result = new LinkedHashSet<>();
        map.values().forEach(result::addAll);
        return result;
    }

    @Override
    public boolean hasUnsatisfedDependencies() {
        return !unsatisfiedDependencies.isEmpty();
    }

    @Override
    public Collection<IFixUnit> getUnsatisfedDependencies() {
        return values(unsatisfiedDependencies);
    }

    @Override
    public Collection<IFixUnit> getComputedDependencies() {
        return new ArrayList<>(computedDependencies);
    }

    @Override
    public Collection<IFixUnit> getDuplicateDependencies() {
        return values(duplicateDependencies);
    }

    @Override
    public Map<IFixUnit, Collection<IFixUnit>> getUnsatisifedDependenciesMap() {
        // The map is new, but its values are the stored sets, so changes made through them reach
        // this result.
        return new LinkedHashMap<>(unsatisfiedDependencies);
    }

    public Map<IFixUnit, Collection<IFixUnit>> getMissingDependenciesMap() {
        return new LinkedHashMap<>(missingDependencies);
    }

    @Override
    public Collection<IFixUnit> getMissingFixUnit() {
        return new ArrayList<>(missingFixUnits);
    }

    @Override
    public List<IFixUnit> getAllFixes() {
        return new ArrayList<>(allFixes);
    }

    /**
     * One message per duplicated dependency of a selected fix, naming the installed fix of the same
     * id when there is one.
     *
     * @param installedFixes the fixes installed so far
     * @return the messages, empty when there are no duplicates
     */
    public Set<String> getDuplicationsDetailedMessages(Collection<IFixUnit> installedFixes) {
        Set<String> messages = new LinkedHashSet<>();
        duplicateDependencies.forEach((fix, duplicates) -> {
            for (IFixUnit duplicate : duplicates) {
                // Matches on the p2 unit id only, so an installed fix of that id in any version is
                // named; the first such installed fix is the one used.
                String installed = installedFixes.stream()
                        .filter(i -> i.getP2Unit().getId().equals(duplicate.getP2Unit().getId()))
                        .map(IFixUnit::getInternalName).findFirst().orElse(null);
                // The messages go into a set, so two duplicates that produce the same text give
                // one message.
                messages.add(installed != null
                        ? String.format("Fix '%s' requires '%s', but '%s' is installed", fix.getInternalName(),
                                duplicate.getInternalName(), installed)
                        : String.format("Fix '%s' requires '%s', which is selected in another version",
                                fix.getInternalName(), duplicate.getInternalName()));
            }
        });
        return messages;
    }

    /**
     * Fixes with unsatisfied or duplicated dependencies and fixes missing from the repository fail,
     * every other fix of the result passes.
     */
    @Override
    public IProvisionResult convertToProvisionResult() {
        // The order of the steps decides each status. Every fix first gets OK, and later puts
        // overwrite it. A fix that is both unsatisfied and duplicated ends with the duplicate
        // error, and a missing fix ends with "Fix is missing" whatever came before. Overwriting a
        // key keeps its first position in the LinkedHashMap.
        Map<IFixUnit, IStatus> results = new LinkedHashMap<>();
        for (IFixUnit fix : allFixes) {
            results.put(fix, Status.OK_STATUS);
        }
        // Computed dependencies that are not among allFixes are added here, so they appear in the
        // result too.
        for (IFixUnit fix : computedDependencies) {
            results.put(fix, Status.OK_STATUS);
        }
        unsatisfiedDependencies.forEach((fix, deps) -> results.put(fix,
                new Status(IStatus.ERROR, FixDependencyResult.class.getName(), ERR_MISSING_DEPENDENCIES,
                        "Unsatisfied dependencies " + deps, null)));
        duplicateDependencies.forEach((fix, deps) -> results.put(fix,
                new Status(IStatus.ERROR, FixDependencyResult.class.getName(), ERR_DUPLICATE_DEPENDENCIES,
                        "Duplicate dependencies " + deps, null)));
        for (IFixUnit fix : missingFixUnits) {
            results.put(fix, new Status(IStatus.ERROR, FixDependencyResult.class.getName(),
                    ERR_MISSING_DEPENDENCIES, "Fix is missing", null));
        }
        return new ProvisionResult(results, getDetailedMessage());
    }

    @Override
    public String getDetailedMessage() {
        StringBuilder sb = new StringBuilder();
        // For example, fix F with unsatisfied dependency D yields the line "Fix 'F' has the
        // following unsatisfied dependencies:". That is followed by a tab, D's internal name and
        // "State:" with D's state. Each line ends with the platform line separator, and an empty
        // result gives an empty string.
        unsatisfiedDependencies.forEach((fix, deps) -> {
            sb.append(String.format("Fix '%s' has the following unsatisfied dependencies:%n", fix.getInternalName()));
            deps.forEach(d -> sb.append(String.format("\t%s State: %s%n", d.getInternalName(), d.getState())));
        });
        duplicateDependencies.forEach((fix, deps) -> {
            sb.append(String.format("Fix '%s' has the following duplicate dependencies:%n", fix.getInternalName()));
            deps.forEach(d -> sb.append(String.format("\t%s%n", d.getInternalName())));
        });
        for (IFixUnit fix : missingFixUnits) {
            sb.append(String.format("Fix '%s' is missing%n", fix.getInternalName()));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "FixDependencyResult [computed=" + computedDependencies + ", unsatisfied=" + unsatisfiedDependencies
                + ", missing=" + missingDependencies + ", duplicates=" + duplicateDependencies + ", missingFixes="
                + missingFixUnits + ", allFixes=" + allFixes + "]";
    }
}
