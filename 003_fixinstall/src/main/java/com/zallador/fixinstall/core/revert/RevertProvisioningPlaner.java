/*
 * Turns a SessionDifference into ordered lists of p2 provisioning plans. Install plans bring back
 * removed fixes, keeping the highest version per id, plus any diagnosers. Uninstall plans remove
 * added fixes in batches chosen so that no unit goes while something still installed depends on
 * it. For uninstall, each unit is wrapped in a FixNodeWrapper and linked to the dependencies its
 * requirements match among the units being removed; super/sub fix partners are linked both ways.
 * Rounds then pop the highest remaining version of every id and let processCycle split each round
 * into planned and postponed nodes, and postponed nodes are retried until none remain. Every plan
 * is built by the profile's own engine against the profile and context given to the constructor.
 */
package com.zallador.fixinstall.core.revert;

import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.utils.EquinoxUtils;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.IVersionedId;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;

public class RevertProvisioningPlaner {
    private static final IFixLogger logger = LoggerFactory.getLogger(RevertProvisioningPlaner.class);

    /**
     * Read-only source of the removed, added and unchanged units that the plans are built from.
     */
    private SessionDifference box;
    private IProfile current;
    private ProvisioningContext context;
    private IEngine engine;

    public static RevertProvisioningPlaner createPlanner(SessionDifference box, IProfile current,
	    ProvisioningContext context) {
	return new RevertProvisioningPlaner(box, current, context);
    }

    public RevertProvisioningPlaner(SessionDifference box, IProfile current, ProvisioningContext context) {
	this.box = box;
	this.current = current;
	this.context = context;
	// Looked up once from the agent that owns the profile, so every plan is created by the engine
	// serving that profile.
	this.engine = (IEngine) (current.getProvisioningAgent().getService(IEngine.SERVICE_NAME));
    }

    /**
     * Creating the plan only records the units; nothing in the profile changes until the plan is
     * performed elsewhere.
     */
    private IProvisioningPlan createInstallPlan(Collection<IInstallableUnit> ius) {
	IProvisioningPlan plan = engine.createPlan(current, context);

	ius.forEach(plan::addInstallableUnit);

	return plan;
    }

    private IProvisioningPlan createUninstallPlan(Collection<IInstallableUnit> ius) {
	IProvisioningPlan plan = engine.createPlan(current, context);

	ius.forEach(plan::removeInstallableUnit);

	return plan;
    }

    /**
     * Returns at most two plans, the fix plan first and the diagnoser plan second, or an empty
     * list when there is nothing to install.
     */
    public Collection<IProvisioningPlan> getInstallPlans() {
	logger.debug("->getInstallPlans");

	try {
	    List<IProvisioningPlan> installPlans = new ArrayList<>();

	    // Copied so the removeAll below edits a local list rather than the box's collection.
	    List<IInstallableUnit> removed = new ArrayList<>(box.getRemoved());

	    // seperating Diagnoser fixes from removed list
	    List<IInstallableUnit> diagnosers = removed.stream().filter(this::isDiagnoser)
		    .collect(Collectors.toList());
	    removed.removeAll(diagnosers);

	    // adding unchanged diagnosser fix
	    diagnosers.addAll(box.getUnchanged().stream().filter(this::isDiagnoser).collect(Collectors.toList()));

	    IProvisioningPlan diagnoserPlan = null;
	    if (!diagnosers.isEmpty()) {
		diagnoserPlan = createInstallPlan(diagnosers);

		logPlan("Diagnoser install plan", diagnosers);
	    }

	    // Keeps one unit per id, the highest version: removed A_1.0, A_2.0 and B_1.0 give A_2.0
	    // and B_1.0.
	    List<IInstallableUnit> fixes = removed.stream().collect(Collectors.groupingBy(IVersionedId::getId,
		    Collectors.maxBy(Comparator.comparing(IVersionedId::getVersion)))).values().stream()
		    .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());

	    // Filtering out the SubFix
	    new ArrayList<>(fixes).stream().filter(this::isSuperFix)
		    .map(fix -> fix.getProperty("com.zallador.wm.fix.subFixName")).filter(Objects::nonNull)
		    .forEach(fixName -> new ArrayList<>(fixes).stream().filter(fix -> fixName.equals(fix.getId()))
			    .forEach(fixes::remove));

	    logPlan("Install plan", fixes);

	    if (!fixes.isEmpty()) {
		installPlans.add(createInstallPlan(fixes));
	    }
	    if (diagnoserPlan != null) {
		installPlans.add(diagnoserPlan);
	    }

	    return installPlans;
	} finally {
	    logger.debug("<-getInstallPlans");
	}
    }

    /**
     * Each unit is shown as id_version, for example "[A_2.0.0, B_1.0.0]".
     */
    private void logPlan(String header, Collection<IInstallableUnit> fixes) {
	String fixStr = fixes.stream().map(fix -> fix.getId() + "_" + fix.getVersion()).collect(Collectors.toList())
		.toString();

	logger.info("{}: IU count: {} {}", header, fixes.size(), fixStr);
    }

    /**
     * Result order: the diagnoser plan if any, then one plan per version round, then one plan per
     * pass over postponed nodes.
     */
    public Collection<IProvisioningPlan> getUninstallPlans() {
	logger.debug("->getUninstallPlans");

	try {
	    box.getAdded().stream().forEach(fix -> logger.debug("Fix in added box: {}", fix));

	    Collection<IInstallableUnit> fixes = new ArrayList<>(box.getAdded());

	    // seperating Diagnoser fixes from added fixes
	    List<IInstallableUnit> diagnosers = fixes.stream().filter(this::isDiagnoser).collect(Collectors.toList());
	    fixes.removeAll(diagnosers);

	    // adding unchanged diagnosser fix
	    diagnosers.addAll(box.getUnchanged().stream().filter(this::isDiagnoser).collect(Collectors.toList()));

	    // One uninstall plan covering every diagnoser, or an empty list when there are none.
	    List<IProvisioningPlan> diagnoserPlans = getUninstallDiagnoserPlans(diagnosers);

	    if (!diagnosers.isEmpty()) {
		logger.info("Will uninstall/reinstall the following SPs first: {}", diagnosers);
	    }

	    // adding superfix & subfix from installation
	    addSuperSubsFromInstallation(fixes);

	    Collection<FixNodeWrapper> graph = createFixGraph(fixes);
	    bindSuperSubFixes(graph);

	    graph.stream().forEach(fix -> logger.debug("Dependency graph: {} -> {}", fix, fix.getDependencyFixes()));

	    Map<String, Deque<FixNodeWrapper>> map = createUninstallMap(graph);

	    // Holds the nodes not yet planned; planned nodes are removed after each round, so later
	    // dependent checks ignore units that are already being uninstalled.
	    List<FixNodeWrapper> profile = new ArrayList<>(graph);
	    Set<FixNodeWrapper> postpone = new HashSet<>();
	    Set<FixNodeWrapper> plan = new HashSet<>();

	    List<IProvisioningPlan> plans = new ArrayList<>();

	    // Each round takes the highest remaining version of every id. With A_3, A_2 and B_1 the
	    // rounds are [A_3, B_1] and then [A_2]. A plan is added for every round, even one where
	    // processCycle chose nothing.
	    for (List<FixNodeWrapper> cycle = getForUninstall(map); !cycle.isEmpty(); cycle = getForUninstall(map)) {
		processCycle(profile, postpone, plan, cycle);

		IProvisioningPlan provPlan = createUninstallPlan(unwrapFixes(plan));

		logPlan("Uninstall plan", unwrapFixes(plan));

		plans.add(provPlan);

		profile.removeAll(plan);
		plan.clear();
	    }

	    // Each pass feeds the previous pass's postponed nodes in as the cycle and gathers new
	    // deferrals in a fresh set; the loop ends after a pass that postpones nothing.
	    for (Set<FixNodeWrapper> newPostpone = new HashSet<>(); !postpone.isEmpty(); newPostpone = new HashSet<>()) {
		processCycle(profile, newPostpone, plan, new ArrayList<>(postpone));

		IProvisioningPlan provPlan = createUninstallPlan(unwrapFixes(plan));

		plans.add(provPlan);

		logPlan("Uninstall plan", unwrapFixes(plan));

		profile.removeAll(plan);
		plan.clear();

		postpone = newPostpone;
	    }

	    if (!diagnoserPlans.isEmpty()) {
		// Index 0 puts the diagnoser plan ahead of all other uninstall plans.
		plans.addAll(0, diagnoserPlans);
	    }

	    return plans;
	} finally {
	    logger.debug("<-getUninstallPlans");
	}
    }

    /**
     * For each unit carrying the superFix or subFix property, the profile is queried for the
     * partner named by that property's name and version, and the results are merged. The caller's
     * collection is rewritten in place; because a HashSet is used, duplicates collapse and the
     * order is not kept.
     */
    private void addSuperSubsFromInstallation(Collection<IInstallableUnit> added) {
	Set<IInstallableUnit> addedSet = new HashSet<IInstallableUnit>(added);
	for (IInstallableUnit fix : added) {
	    if (fix.getProperty("com.zallador.wm.fix.superFix") != null) {
		String id = fix.getProperty("com.zallador.wm.fix.superFixName");
		String versionString = fix.getProperty("com.zallador.wm.fix.superFixVersion");
		Version version = Version.parseVersion(versionString);

		Set<IInstallableUnit> result = EquinoxUtils.performQueryOnProfile(current,
			QueryUtil.createIUQuery(id, version));
		addedSet.addAll(result);
	    } else if (fix.getProperty("com.zallador.wm.fix.subFix") != null) {
		String id = fix.getProperty("com.zallador.wm.fix.subFixName");
		String versionString = fix.getProperty("com.zallador.wm.fix.subFixVersion");
		Version version = Version.parseVersion(versionString);

		Set<IInstallableUnit> result = EquinoxUtils.performQueryOnProfile(current,
			QueryUtil.createIUQuery(id, version));

		addedSet.addAll(result);
	    }
	}

	added.clear();
	added.addAll(addedSet);

    }

    /**
     * Links each super or sub node to its named partner as both dependency and dependent.
     * processCycle then sees a two-way tie and can only plan the pair together. A partner counts
     * only if it is in the graph with the same id and version, and the first match wins.
     */
    private void bindSuperSubFixes(Collection<FixNodeWrapper> fixGraph) {
	List<FixNodeWrapper> superSubs = fixGraph.stream().filter(this::isFixSuperOrSub)
		.collect(Collectors.toList());
	for (FixNodeWrapper node : superSubs) {
	    IInstallableUnit fix = node.getFix();

	    if (fix.getProperty("com.zallador.wm.fix.superFix") != null) {
		String id = fix.getProperty("com.zallador.wm.fix.superFixName");
		String versionString = fix.getProperty("com.zallador.wm.fix.superFixVersion");
		Version version = Version.parseVersion(versionString);

		superSubs.stream()
			.filter(iu -> id.equals(iu.getFix().getId()) && version.equals(iu.getFix().getVersion()))
			.findFirst().ifPresent(iu -> {
			    iu.addDepedencyFix(node);
			    iu.addDependentFix(node);
			});

	    } else if (fix.getProperty("com.zallador.wm.fix.subFix") != null) {
		String id = fix.getProperty("com.zallador.wm.fix.subFixName");
		String versionString = fix.getProperty("com.zallador.wm.fix.subFixVersion");
		Version version = Version.parseVersion(versionString);

		superSubs.stream()
			.filter(iu -> id.equals(iu.getFix().getId()) && version.equals(iu.getFix().getVersion()))
			.findFirst().ifPresent(iu -> {
			    iu.addDepedencyFix(node);
			    iu.addDependentFix(node);
			});
	    }
	}
    }

    private boolean isFixSuperOrSub(FixNodeWrapper node) {
	if (node == null || node.getFix() == null) {
	    return false;
	}

	return node.getFix().getProperty("com.zallador.wm.fix.subFix") != null
		|| node.getFix().getProperty("com.zallador.wm.fix.superFix") != null;
    }

    /**
     * True when the unit has the subFix property; getInstallPlans uses it to find the units whose
     * subFixName marks another fix to drop.
     */
    private boolean isSuperFix(IInstallableUnit node) {
	return node.getProperty("com.zallador.wm.fix.subFix") != null;
    }

    private List<IProvisioningPlan> getUninstallDiagnoserPlans(Collection<IInstallableUnit> cds) {
	return cds.isEmpty() ? new ArrayList<>() : Arrays.asList(createUninstallPlan(cds));
    }

    /**
     * Counts as a diagnoser only when the property equals "true", ignoring case.
     */
    private boolean isDiagnoser(IInstallableUnit fix) {
	return fix.getProperty("com.zallador.wm.type.customdiagnoser") != null
		&& "true".equalsIgnoreCase(fix.getProperty("com.zallador.wm.type.customdiagnoser"));
    }

    private static Collection<IInstallableUnit> unwrapFixes(Collection<FixNodeWrapper> ius) {
	return ius.stream().map(FixNodeWrapper::getFix).collect(Collectors.toList());
    }

    /**
     * Sorts the cycle by version, highest first. A node is resolved when none of its dependents
     * remain installed outside the cycle. Resolved nodes and their in-cycle dependencies go to a
     * temporary plan, and unresolved ones and their in-cycle dependencies are postponed. Lower
     * versions of an id already seen are always postponed. A temporary node moves into plan only
     * if every dependent still in profile is also in the temporary set; the rest are postponed.
     * plan is filled in place and also returned.
     */
    private Collection<FixNodeWrapper> processCycle(List<FixNodeWrapper> profile, Set<FixNodeWrapper> postpone,
	    Set<FixNodeWrapper> plan, List<FixNodeWrapper> cycle) {
	// The previous deferrals join this cycle, and postpone is cleared so that it collects only
	// this call's deferrals.
	cycle.addAll(postpone);
	postpone.clear();

	// sort in decreasing order
	Collections.sort(cycle, Comparator.comparing(FixNodeWrapper::getVersion).reversed());

	Set<FixNodeWrapper> tempPlan = new HashSet<>();

	for (FixNodeWrapper iu : cycle) {
	    // The diff is the set of units still installed and not in this cycle. If B depends on A, A
	    // is in the cycle and B is not, then A is unresolved and is postponed.
	    boolean isResolved = !postpone.contains(iu) && iu.resolvedDependents(diff(profile, cycle));

	    if (isResolved) {
		tempPlan.addAll(iu.getDependencyFixes(cycle));
		tempPlan.add(iu);
	    } else if (!postpone.contains(iu)) {
		postpone.addAll(iu.getDependencyFixes(cycle));
		postpone.add(iu);
	    }

	    // add lesser versions of the same fix to postpone
	    postpone.addAll(cycle.stream().distinct()
		    .filter(unit -> iu.getId().equals(unit.getId()) && iu.getVersion().compareTo(unit.getVersion()) >= 1)
		    .collect(Collectors.toList()));
	}

	// A node postponed later in the loop loses its place in the temporary plan.
	tempPlan.removeIf(postpone::contains);

	// if all the dependents ius are
	// also in plan then add to the plan
	// so that even during Dependencies uninstallation
	// don't cause dependents broken
	// also if already contains all dependents then
	// add to plan if update is safe(i.e all dependents also in plan)
	tempPlan.stream().filter(iu -> !iu.containsAllDependents(profile) || iu.containsAllDependents(tempPlan))
		.filter(iu -> iu.getDependentFixes(profile).stream().allMatch(tempPlan::contains))
		.forEach(plan::add);

	tempPlan.stream().filter(iu -> !plan.contains(iu)).forEach(postpone::add);

	// When nothing in the temporary set ended up postponed, the whole set is planned.
	if (postpone.stream().noneMatch(tempPlan::contains)) {
	    plan.addAll(tempPlan);
	}

	return plan;
    }

    /**
     * Set difference based on FixNodeWrapper equality, so a match means the same id and version.
     */
    private <T> Collection<T> diff(Collection<T> repo1, Collection<T> repo2) {
	Set<T> result = new HashSet<>(repo1);

	result.removeAll(repo2);

	return result;
    }

    /**
     * Builds one uninstall plan of all the fixes only to query its removals. For each requirement,
     * the lowest matching version among the removals becomes a dependency when it is marked as a
     * fix or emfix. Reverse links are added afterwards, and nodes are keyed by id_version.
     */
    private Collection<FixNodeWrapper> createFixGraph(Collection<IInstallableUnit> fixes) {
	IProvisioningPlan allPlan = createUninstallPlan(fixes);

	Map<String, FixNodeWrapper> ius = getIuMap(fixes);

	for (IInstallableUnit fix : fixes) {
	    Collection<IRequirement> reqs = fix.getRequirements();

	    for (IRequirement req : reqs) {
		IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery(req.getMatches());
		IQueryResult<IInstallableUnit> result = allPlan.getRemovals().query(query, null);

		Set<IInstallableUnit> reqSet = result.toSet();

		// When a requirement matches both A_1 and A_2, the link goes to A_1.
		reqSet.stream().min(Comparator.comparing(IVersionedId::getVersion)).ifPresent(fixReq -> {
		    Map<String, String> prop = fixReq.getProperties();
		    String strFixProp = prop.get("com.zallador.wm.type.fix");
		    String strEMFixProp = prop.get("com.zallador.wm.type.emfix");

		    if ("true".equalsIgnoreCase(strFixProp) || "true".equalsIgnoreCase(strEMFixProp)) {
			// If a lookup misses, the dependency is null and addDepedencyFix ignores it.
			FixNodeWrapper fixSortWrapper = ius.get(fix.getId() + "_" + fix.getVersion());
			FixNodeWrapper dependency = ius.get(fixReq.getId() + "_" + fixReq.getVersion());
			fixSortWrapper.addDepedencyFix(dependency);
		    }
		});
	    }
	}

	// adding reverse links from dependencies to their dependents
	for (FixNodeWrapper fix : ius.values()) {
	    for (FixNodeWrapper dep : fix.getDependencyFixes()) {
		dep.addDependentFix(fix);
	    }
	}

	return new ArrayList<>(ius.values());
    }

    /**
     * Groups nodes by id into deques ordered from highest to lowest version, so pop returns the
     * newest version of each id.
     */
    private Map<String, Deque<FixNodeWrapper>> createUninstallMap(Collection<FixNodeWrapper> ius) {
	return ius.stream()
		.collect(Collectors.groupingBy(FixNodeWrapper::getId, Collectors.collectingAndThen(Collectors.toList(),
			l -> l.stream().sorted(Comparator.comparing(FixNodeWrapper::getVersion).reversed())
				.collect(Collectors.collectingAndThen(Collectors.toList(), ArrayDeque::new)))));
    }

    /**
     * pop changes the deques, so each call uses up one version per id, and repeated calls
     * eventually return an empty list.
     */
    private List<FixNodeWrapper> getForUninstall(Map<String, Deque<FixNodeWrapper>> map) {
	return map.values().stream().filter(s -> !s.isEmpty()).map(Deque::pop).collect(Collectors.toList());
    }

    /**
     * Units with the same id and version collapse to the one put last.
     */
    private Map<String, FixNodeWrapper> getIuMap(Collection<IInstallableUnit> ius) {
	Map<String, FixNodeWrapper> iuMap = new HashMap<>();

	for (IInstallableUnit iu : ius) {
	    iuMap.put(iu.getId() + "_" + iu.getVersion(), new FixNodeWrapper(iu));
	}

	return iuMap;
    }

    /**
     * Uses the same highest-version-per-id choice as getInstallPlans but drops nothing.
     * Optional::get cannot fail because groupingBy never creates an empty group.
     */
    public Collection<IInstallableUnit> getFixesForInstall() {
	return box.getRemoved().stream()
		.collect(Collectors.groupingBy(IVersionedId::getId,
			Collectors.maxBy(Comparator.comparing(IVersionedId::getVersion))))
		.values().stream().map(Optional::get).collect(Collectors.toList());
    }

    /**
     * Graph node identified by id and version alone, so different unit objects with equal id and
     * version are treated as the same node.
     */
    public static class FixNodeWrapper {
	private final IInstallableUnit fix;

	private final List<FixNodeWrapper> dependentFixes;
	private final List<FixNodeWrapper> dependencyFixes;

	/**
	 * Set when the id's first non-blank character is a digit.
	 */
	private boolean isEngFix;

	public FixNodeWrapper(IInstallableUnit fix) {
	    this.fix = fix;
	    dependentFixes = new ArrayList<>();
	    dependencyFixes = new ArrayList<>();

	    String fixID = fix.getId();
	    if (fixID != null && Character.isDigit(fixID.trim().charAt(0))) {
		isEngFix = true;
	    }
	}

	public Version getVersion() {
	    return getFix().getVersion();
	}

	public String getId() {
	    return getFix().getId();
	}

	public IInstallableUnit getFix() {
	    return fix;
	}

	/**
	 * Returns copies, so callers cannot change the edge lists.
	 */
	public List<FixNodeWrapper> getDependentFixes() {
	    return new ArrayList<>(dependentFixes);
	}

	public List<FixNodeWrapper> getDependencyFixes() {
	    return new ArrayList<>(dependencyFixes);
	}

	public List<FixNodeWrapper> getDependentFixes(Collection<FixNodeWrapper> repo) {
	    return getDependentFixes().stream().filter(repo::contains).collect(Collectors.toList());
	}

	public List<FixNodeWrapper> getDependencyFixes(Collection<FixNodeWrapper> repo) {
	    return getDependencyFixes().stream().filter(repo::contains).collect(Collectors.toList());
	}

	/**
	 * Duplicates are detected with equals, that is by id and version.
	 */
	public void addDependentFix(FixNodeWrapper fix) {
	    if (!dependentFixes.contains(fix)) {
		dependentFixes.add(fix);
	    }
	}

	/**
	 * Null is ignored because lookups in createFixGraph can miss.
	 */
	public void addDepedencyFix(FixNodeWrapper fix) {
	    if (fix != null && !dependencyFixes.contains(fix)) {
		dependencyFixes.add(fix);
	    }
	}

	/**
	 * True when the node has no dependents, since there is nothing to check.
	 */
	private boolean containsAllDependents(Collection<FixNodeWrapper> repo) {
	    if (getDependentFixes().isEmpty()) {
		return true;
	    }

	    return getDependentFixes().stream().allMatch(repo::contains);
	}

	/**
	 * True when no dependent of this node appears in repo.
	 */
	private boolean resolvedDependents(Collection<FixNodeWrapper> repo) {
	    if (getDependentFixes().isEmpty()) {
		return true;
	    }

	    return getDependentFixes().stream().noneMatch(repo::contains);
	}

	public boolean isEngFix() {
	    return isEngFix;
	}

	@Override
	public boolean equals(Object other) {
	    if (other == null)
		return false;
	    if (other == this)
		return true;
	    if (!(other instanceof FixNodeWrapper))
		return false;

	    FixNodeWrapper otherFSW = (FixNodeWrapper) other;

	    return fix.getId().equals(otherFSW.getFix().getId()) && fix.getVersion().equals(otherFSW.getFix().getVersion());
	}

	@Override
	public int hashCode() {
	    int result = 0;

	    result = fix.getId().hashCode();
	    result = 31 * result + fix.getVersion().hashCode();

	    return result;
	}

	@Override
	public String toString() {
	    return fix.getId() + "_" + fix.getVersion();
	}
    }
}
