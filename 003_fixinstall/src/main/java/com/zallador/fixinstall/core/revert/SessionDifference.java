/*
 * Describes how two sessions differ: the installable units added, removed and unchanged, plus
 * provisioning plans for installing and uninstalling fixes. Each unit collection is copied into a
 * HashSet on the way in and again on the way out, so callers cannot change the state held here.
 * The plan lists stay null until their setters run, and the fix queries read units out of those
 * plans.
 */
package com.zallador.fixinstall.core.revert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

public class SessionDifference {

	private Collection<IInstallableUnit> added;
	private Collection<IInstallableUnit> removed;
	private Collection<IInstallableUnit> unchanged;
	private Collection<IProvisioningPlan> installPlans;
	private Collection<IProvisioningPlan> uninstallPlans;

	
	public SessionDifference(Collection<IInstallableUnit> added, Collection<IInstallableUnit> removed, Collection<IInstallableUnit> unchanged) {
		// Copying into HashSet drops duplicate units, and later changes to the caller's
		// collections do not reach this object.
		this.added = new HashSet<>(added);
		this.removed = new HashSet<>(removed);
		this.unchanged = new HashSet<>(unchanged);
	}

	public Collection<IInstallableUnit> getAdded() {
		return new HashSet<>(added);
	}

	public Collection<IInstallableUnit> getRemoved() {
		return new HashSet<>(removed);
	}

	public Collection<IInstallableUnit> getUnchanged() {
		return new HashSet<>(unchanged);
	}

	public Collection<IInstallableUnit> getAsOne() {
		// This is a set union, so a unit present in both added and unchanged appears only once.
		return Stream.of(added, removed, unchanged).flatMap(Collection::stream).collect(Collectors.toSet());
	}

	public Collection<IProvisioningPlan> getUninstallPlans() {
		return listCopy(uninstallPlans);
	}

	public void setUninstallPlans(Collection<IProvisioningPlan> uninstallPlans) {
		this.uninstallPlans = new ArrayList<>(uninstallPlans);
	}

	public Collection<IProvisioningPlan> getInstallPlans() {
		return listCopy(installPlans);
	}

	private <T> List<T> listCopy(Collection<T> list) {
		// A null result tells the caller that the matching setter has not been called yet.
		return list == null ? null : new ArrayList<>(list);
	}

	public void setInstallPlans(Collection<IProvisioningPlan> installPlans) {
		this.installPlans = new ArrayList<>(installPlans);
	}


	public Collection<IInstallableUnit> getFixesForInstall() {
		// setInstallPlans must run first, because plansToIUs streams the list it is given without
		// a null check.
		return plansToIUs(getInstallPlans(), IProvisioningPlan::getAdditions);
	}

	public Collection<IInstallableUnit> getFixesForUnInstall() {
		return plansToIUs(getUninstallPlans(), IProvisioningPlan::getRemovals);
	}
	
	/**
	 * Maps each plan to its additions or removals, queries that view for every unit with a no-op
	 * progress monitor, and merges the results into one set. For example, two plans that both add
	 * unit A and one that adds unit B give the set {A, B}.
	 */
	private static Collection<IInstallableUnit> plansToIUs(Collection<IProvisioningPlan> plans, Function<IProvisioningPlan, IQueryable<IInstallableUnit>> method) {
		return plans
				.stream()
				.map(method)
				.map(plan -> plan.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()))
				.map(IQueryResult::toSet)
				.flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}
}
