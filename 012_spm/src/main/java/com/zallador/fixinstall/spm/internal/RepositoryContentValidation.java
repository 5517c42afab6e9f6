/*
 * Checks whether a chosen set of fixes in a metadata repository can be installed by walking each
 * fix's requirements recursively and labelling every dependency found as resolved, missing,
 * available, not applicable or duplicate. Construction loads or takes the repository, and init
 * copies platforms and installed product versions from the options. The setters for the full
 * repository and the destination repository must run before validation, or missing requirements
 * cannot be looked up in them. A call to validateFixesByID or validateFixes seeds the shared
 * resolvedFixes list, which computeDependency extends as it recurses, and resolveDependencies
 * turns the states it collects into an OK, WARNING or ERROR status.
 */
package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.FixServiceException;
import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixDependencyResult;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.OperationStatus;
import com.zallador.fixinstall.spm.api.ProvisionOptions;
import com.zallador.fixinstall.spm.api.repo.FixRepoDesc;
import com.zallador.fixinstall.spm.internal.util.EnvironmentUtil;
import com.zallador.fixinstall.spm.internal.util.FixQueryUtils;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;
import com.zallador.fixinstall.spm.internal.util.InstallationUtil;
import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.FrameworkUtil;

public class RepositoryContentValidation
{

	private FixServiceFacade fixService;

	/**
	 * Holds the selected fixes plus every dependency added during resolution. It is rebuilt on
	 * each validateFixes call and read by isRequirementSelected and checkForOlderVersion.
	 */
	private Collection<IFixUnit> resolvedFixes;

	private IMetadataRepository metaRepo;

	/**
	 * Stays null unless the options name platforms or setTargetPlatform is called. It is passed as
	 * is to EnvironmentUtil.isPlatformMatch.
	 */
	private Set<String> targetPlatform;

	/**
	 * Is read only for requirements that metaRepo cannot satisfy; while it is null, no such lookup
	 * happens.
	 */
	private IMetadataRepository fullMetaRepo;

	/**
	 * While this set is empty, computeDependency skips the product applicability check entirely.
	 */
	private Set<String> installedProductVersions = new HashSet<>();

	/**
	 * Holds installed fixes and the destination repository's content; a missing requirement that
	 * matches one of them is reported as AVAILABLE.
	 */
	private Set<IFixUnit> existingFixes = new HashSet<>();

	/**
	 * Ensures installed units are added to existingFixes only once per instance, even when
	 * validateFixes runs several times.
	 */
	private boolean installedFixesLoaded;

	private ProvisionOptions options;

	final static Logger logger = LoggerFactory.getLogger(RepositoryContentValidation.class);

	public RepositoryContentValidation(FixRepoDesc remoteRepository, FixServiceFacade fixService) throws ProvisionException, FixServiceException
	{
		this.fixService = fixService;
		metaRepo = fixService.loadMetadataRepository(remoteRepository, null);
		options = new ProvisionOptions();

		init();
	}

	public RepositoryContentValidation(IMetadataRepository metaRepo, FixServiceFacade fixService, ProvisionOptions options)
			throws ProvisionException, FixServiceException
	{
		this.fixService = fixService;
		this.metaRepo = metaRepo;
		// Null options are replaced by defaults, so the later calls to isInstallationSpecific and
		// getPlatforms have an object to work on.
		this.options = options != null ? options : new ProvisionOptions();

		init();
	}

	public OperationStatus<IFixDependencyResult> validateFixesByID(Set<String> fixIds) throws FixServiceException
	{
		Collection<IFixUnit> fixes = fixService.listFixesByIds(metaRepo, fixIds, null);
		List<String> missingFixes = new ArrayList<>();
		if (fixIds == null)
		{
			fixIds = new HashSet<>();
		}
		// Each requested id is checked only when the counts differ. An id is missing when no
		// returned unit matches it by fix ID, by fix ID with version, or by empower ID; for
		// example, ids {A, B} with only A found gives [B].
		if (fixes.size() != fixIds.size())
		{
			missingFixes.addAll(fixIds.stream()
					.filter(inputFix -> !fixes.stream().map(IFixUnit::getP2Unit)
							.filter(FixUnitUtil.filterByFixID(inputFix).or(FixUnitUtil.filterByFixIDVersion(inputFix).or(FixUnitUtil.filterByEmpowerID(inputFix)))).findAny().isPresent())
					.collect(Collectors.toList()));

		}
		// Missing ids do not stop dependency resolution of the fixes that were found; their ERROR
		// is added afterwards on top of that result.
		OperationStatus<IFixDependencyResult> result = validateFixes(fixes);

		if (!missingFixes.isEmpty())
		{
			logger.error("Missing dependencies detected: " + missingFixes);
			result.add(new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Missing fix-dependencies detected!"));
		}
		// The cast holds because resolveDependencies always builds a FixDependencyResult.
		missingFixes.stream().map(fixID -> new MissingFixUnit(fixID, FixUnitState.MISSING))
				.forEach(((FixDependencyResult) result.getData())::addMissingFixUnit);

		return result;
	}

	public OperationStatus<IFixDependencyResult> validateFixes(Collection<IFixUnit> fixIds) throws FixServiceException
	{
		// The copy lets resolution append dependencies without changing the caller's collection.
		resolvedFixes = new ArrayList<>(fixIds);

		if (options.isInstallationSpecific() && !installedFixesLoaded)
		{
			existingFixes.addAll(fixService.getInstalledFixUnits());
			installedFixesLoaded = true;
		}
		OperationStatus<IFixDependencyResult> result = resolveDependencies(fixIds);
		((FixDependencyResult) result.getData()).setAllFixes(resolvedFixes);
		return result;
	}

	public void setTargetPlatform(Set<String> platform)
	{
		targetPlatform = new HashSet<>(platform);
	}

	public void setFullMetaRepo(IMetadataRepository fullMetaRepo)
	{
		this.fullMetaRepo = fullMetaRepo;
	}

	public void setInstalledProductVersions(Set<String> installedProductVersions)
	{
		// The caller's set is kept by reference, not copied.
		this.installedProductVersions = installedProductVersions;
	}

	OperationStatus<IFixDependencyResult> resolveDependencies(Collection<IFixUnit> selectedFixes)
	{

		FixDependencyResult dependencyResult = new FixDependencyResult();
		// This single list is shared across all selected fixes, so a requirement already followed
		// for one fix is not reported again under a later fix.
		Collection<IRequirement> visitedRequirements = new ArrayList<>();
		IStatus status = Status.OK_STATUS;

		boolean missing = false;
		boolean nonApplicable = false;
		for (IFixUnit fix : selectedFixes)
		{
			// Every selected fix starts as RESOLVED and drops to UNRESOLVED only if a dependency
			// is MISSING.
			fix.setState(FixUnitState.RESOLVED);

			if (fix.isCustomDiagnoser())
			{
				// custom diagnoser does not depend on the fixes
				logger.trace(String.format("Skip dependencies of Custom Diagnoser '%s'", fix.getName()));
				continue;
			}
			Collection<IFixUnit> dependencies = computeDependency(fix.getP2Unit(), visitedRequirements, null);
			for (IFixUnit dependency : dependencies)
			{
				// States not listed here, such as AVAILABLE or DUPLICATE, pass through the switch
				// without effect.
				switch (dependency.getState())
				{
					case MISSING :
						fix.setState(FixUnitState.UNRESOLVED);
						dependencyResult.addUnsatisfiedDependency(fix, dependency);
						missing = true;
						break;
					case RESOLVED :
					case UNRESOLVED :
						dependencyResult.addComputedDependency(dependency);
						break;
					case NOT_APPLICABLE :
						nonApplicable = true;
						break;
				}
			}
		}
		// MISSING takes precedence: when both flags are set, the status is ERROR rather than
		// WARNING.
		if (missing)
		{
			status = new Status(IStatus.ERROR, FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Missing fix-dependencies detected!");
		} else if (nonApplicable)
		{
			status = new Status(IStatus.WARNING, FrameworkUtil.getBundle(getClass()).getSymbolicName(), "Non-applicable fix-dependencies detected!");
		}
		if (!status.isOK())
		{
			dependencyResult.getUnsatisifedDependenciesMap().entrySet().stream().forEach(entry -> logger.error(String.format("Following fix '%s' has unsatisfied dependencies '%s'", entry.getKey(), entry.getValue())));
		}
		return new OperationStatus<IFixDependencyResult>(status, dependencyResult);
	}

	private Collection<IFixUnit> computeDependency(IInstallableUnit iu, Collection<IRequirement> visitedRequirements, IProgressMonitor monitor)
	{
		Collection<IFixUnit> dependencies = new HashSet<>();

		// The unit's own requirements are merged with those of its sub-fix unit, if one exists;
		// the set drops requirements that appear in both.
		Set<IRequirement> requirements = new HashSet<>(iu.getRequirements());
		requirements.addAll(FixUnitUtil.getSubFixIU(metaRepo, iu).map(IInstallableUnit::getRequirements).orElseGet(HashSet::new));

		for (IRequirement requirement : requirements)
		{
			// Only requirements whose second match parameter equals "com.zallador.wm.fix" are
			// followed; any other requirement is skipped. A requirement already visited anywhere
			// in this run is also skipped, which stops cycles and repeated work across all
			// selected fixes.
			if (visitedRequirements.contains(requirement) || !requirement.getMatches().getParameters()[1].equals("com.zallador.wm.fix"))
			{
				continue;
			}
			visitedRequirements.add(requirement);

			// A requirement already matched by a selected or previously resolved fix is not
			// queried again.
			if (isRequirementSelected(requirement))
			{
				continue;
			}
			IQueryResult<IInstallableUnit> queryResult = null;

			// The last query argument is false only when the options ask for both showAll and
			// installation-specific behaviour.
			if (options.isShowAll() && options.isInstallationSpecific())
			{
				// query all requirements
				queryResult = FixQueryUtils.queryUnitByParameters(requirement, metaRepo, monitor, false);
			} else
			{
				queryResult = FixQueryUtils.queryUnitByParameters(requirement, metaRepo, monitor, true);
			}

			if (queryResult != null && !queryResult.isEmpty())
			{
				// Only the first unit of the result set is used.
				IInstallableUnit matchedIU = queryResult.toSet().iterator().next();
				IFixUnit matchedFix = new FixUnit(matchedIU, FixUnitState.RESOLVED);
				// A platform mismatch yields NOT_APPLICABLE, and that unit's requirements are not
				// followed.
				if (!EnvironmentUtil.isPlatformMatch(matchedFix.getTargetPlatforms(), targetPlatform))
				{

					logger.info("Not applicable fix {}. Requested platforms are {}", matchedFix, targetPlatform != null ? targetPlatform : "");

					matchedFix.setState(FixUnitState.NOT_APPLICABLE);
					dependencies.add(matchedFix);
				} else
				{
					if (!installedProductVersions.isEmpty() && !FixUnitUtil.isFixApplicable(matchedFix, installedProductVersions))
					{
						// A super fix that does not apply to the installed products is replaced by
						// those of its sub fixes, found by its extended name and version, that do
						// apply. Each of those is added, resolved and recursed into.
						if (matchedFix.isSuperFix())
						{
							logger.info("Not applicable fix {}. Target products are {}", matchedFix, matchedFix.getTargetProductIds().stream().collect(Collectors.joining(", ")));
							matchedFix.setState(FixUnitState.NOT_APPLICABLE);

							Set<IInstallableUnit> subFixQueryResult = FixQueryUtils.getInstallableUnits(matchedFix.getExtendedFixData().getName(), Version.create(matchedFix.getExtendedFixData().getVesion()), metaRepo);
							for (IInstallableUnit subFixIU : subFixQueryResult)
							{
								IFixUnit subFixUnit = new FixUnit(subFixIU, FixUnitState.RESOLVED);
								if (FixUnitUtil.isFixApplicable(subFixUnit, installedProductVersions))
								{
									checkForOlderVersion(dependencies, subFixUnit);

									resolvedFixes.add(subFixUnit);
									dependencies.add(subFixUnit);

									Collection<IFixUnit> childSubFixDependencies = computeDependency(subFixIU, visitedRequirements, monitor);
									checkForUnresolvedDependencies(childSubFixDependencies, dependencies, subFixUnit);
								}
							}
						} else
						{
							// A non-super fix that fails the product check is handled exactly like
							// an applicable one.
							checkForOlderVersion(dependencies, matchedFix);

							dependencies.add(matchedFix);
							resolvedFixes.add(matchedFix);

							Collection<IFixUnit> childDependencies = computeDependency(matchedIU, visitedRequirements, monitor);
							checkForUnresolvedDependencies(childDependencies, dependencies, matchedFix);
						}
					} else
					{
						// checkForOlderVersion runs before the fix joins resolvedFixes, so the fix
						// never matches itself.
						checkForOlderVersion(dependencies, matchedFix);

						dependencies.add(matchedFix);
						resolvedFixes.add(matchedFix);

						// The recursion shares visitedRequirements, which ends cycles between
						// fixes.
						Collection<IFixUnit> childDependencies = computeDependency(matchedIU, visitedRequirements, monitor);
						checkForUnresolvedDependencies(childDependencies, dependencies, matchedFix);

					}
				}

			} else
			{
				// check if fix or bundle is installed (available) or we have to
				// install it from full repository (missing)
				dependencies.add(handleMissingRequirements(requirement, monitor));
			}
		}
		return dependencies;
	}

	/**
	 * Copies the child results into the parent's list. Any MISSING entry, including ones already
	 * copied up from deeper levels, marks the parent UNRESOLVED, while NOT_APPLICABLE children
	 * leave it unchanged.
	 */
	private void checkForUnresolvedDependencies(Collection<IFixUnit> childDependencies, Collection<IFixUnit> dependencies, IFixUnit matchedFix)
	{
		for (IFixUnit dependency : childDependencies)
		{
			dependencies.add(dependency);
			if (dependency.getState() == FixUnitState.MISSING)
			{
				matchedFix.setState(FixUnitState.UNRESOLVED);
			}
		}
	}

	/**
	 * Any earlier resolved unit with the same IU id counts as a duplicate whatever its version.
	 * Both units are marked DUPLICATE, and the earlier one is added to dependencies again.
	 */
	private void checkForOlderVersion(Collection<IFixUnit> dependencies, IFixUnit matchedFix)
	{
		// check for duplicates - older version
		for (IFixUnit alreadyDerived : resolvedFixes)
		{
			if (alreadyDerived.getP2Unit().getId().equals(matchedFix.getP2Unit().getId()))
			{
				matchedFix.setState(FixUnitState.DUPLICATE);
				alreadyDerived.setState(FixUnitState.DUPLICATE);
				dependencies.add(alreadyDerived);
			}
		}
	}

	/**
	 * The check runs in this order: a match among existing fixes gives AVAILABLE. Otherwise, an
	 * installation-specific run looks in the full repository using product applicability.
	 * Otherwise, when platforms are set, it looks there using platform match plus installed
	 * required products. If neither search finds a unit, a MISSING unit built from the requirement
	 * is returned.
	 */
	private IFixUnit handleMissingRequirements(IRequirement requirement, IProgressMonitor monitor)
	{
		IFixUnit fixUnit = new MissingFixUnit(requirement, FixUnitState.MISSING);
		FixUnitState fixState = existingFixes.stream().map(IFixUnit::getP2Unit).filter(requirement::isMatch).findFirst().map(iu -> FixUnitState.AVAILABLE).orElse(FixUnitState.MISSING);
		fixUnit.setState(fixState);
		if (fixUnit.getState() == FixUnitState.AVAILABLE)
		{
			// bundle or fix is already installed - no need to check GA version
			return fixUnit;
		}
		// check for GA version of the missing bundle
		if (options.isInstallationSpecific())
		{
			// check if bundle from missing metarepo can be installed
			fixUnit = getUnitFromFullMetadataRepo(requirement, monitor, foundUnit -> FixUnitUtil.isFixApplicable(foundUnit, installedProductVersions)).orElse(fixUnit);

		} else if (!options.getPlatforms().isEmpty())
		{
			// check if bundle from missing metarepo can be installed
			Predicate<IFixUnit> isApplicable = foundUnit -> (EnvironmentUtil.isPlatformMatch(foundUnit.getTargetPlatforms(), options.getPlatforms()) && FixUnitUtil.isRequiredProductsInstalled(foundUnit, installedProductVersions));

			fixUnit = getUnitFromFullMetadataRepo(requirement, monitor, isApplicable).orElse(fixUnit);
		}
		return fixUnit;
	}

	/**
	 * Returns empty when there is no full repository or no match. A unit that is found is MISSING,
	 * meaning installable from the full repository, when the predicate passes, and NOT_APPLICABLE
	 * otherwise.
	 */
	private Optional<IFixUnit> getUnitFromFullMetadataRepo(IRequirement requirement, IProgressMonitor monitor, Predicate<IFixUnit> predicate)
	{
		Optional<IFixUnit> result = Optional.empty();
		if (fullMetaRepo == null)
		{
			return result;
		}
		IQueryResult<IInstallableUnit> queryResultFromFullRepository = FixQueryUtils.queryLatestUnit(requirement, fullMetaRepo, monitor);
		if (!queryResultFromFullRepository.isEmpty())
		{
			IInstallableUnit fixInGA = queryResultFromFullRepository.iterator().next();
			FixUnit fixUnitGA = FixUnitUtil.createFixUnit(fixInGA, FixUnitState.MISSING);
			fixUnitGA.setState(predicate.test(fixUnitGA) ? FixUnitState.MISSING : FixUnitState.NOT_APPLICABLE);
			result = Optional.of(fixUnitGA);
		}
		return result;
	}

	public void setDestinationRepo(FixRepoDesc destination)
	{
		// Only a local destination whose location exists is listed; a listing failure is logged
		// and validation goes on without those fixes.
		if (destination.isLocal() && destination.getLocation().exists())
		{
			try
			{
				existingFixes.addAll(fixService.listFixesAll(destination));
			} catch (FixServiceException e)
			{
				logger.warn("Cannot list destination repository", e);
			}
		}
	}

	/**
	 * Compares the requirement against every unit resolved so far in this run, selected fixes
	 * included.
	 */
	private boolean isRequirementSelected(IRequirement requirement)
	{
		return resolvedFixes.stream().map(IFixUnit::getP2Unit).filter(requirement::isMatch).findFirst().isPresent();
	}

	/**
	 * Runs at the end of both constructors, so the platforms and product versions from the options
	 * are in place before any validation.
	 */
	private void init()
	{
		if (!options.getPlatforms().isEmpty())
		{
			setTargetPlatform(options.getPlatforms());
		}
		if (options.isInstallationSpecific())
		{
			setInstalledProductVersions(InstallationUtil.getInstalledProductVersions(fixService.getInstallDir()));
		}
	}

}
