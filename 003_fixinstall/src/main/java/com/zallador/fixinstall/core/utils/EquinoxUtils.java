/*
 * Wraps Equinox p2 provisioning calls for the fix installer: it gets provisioning agents from the
 * OSGi bundle context, reads profiles from a profile directory, builds property queries that
 * select fix and custom diagnoser installable units, and runs them against profiles, metadata
 * repositories or earlier query results. Profile lookups create an agent for the directory, take
 * the profile registry from it, and stop the agent before returning. The query helpers join the
 * fix and diagnoser property queries with OR and, where only the newest versions are wanted, pipe
 * the result through a latest-version query. It also picks the fix to install from a set of
 * candidates, checking extended maintenance licences, and builds version requirements for named
 * fixes.
 */
package com.zallador.fixinstall.core.utils;

import com.zallador.fixinstall.app.AppAction;
import com.zallador.fixinstall.app.AppContext;
import com.zallador.fixinstall.common.FixServiceException;
import com.zallador.fixinstall.common.UpdateManagerServiceImpl;
import com.zallador.fixinstall.core.Activator;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.core.resources.Messages;
import com.zallador.fixinstall.framework.IFixLogger;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.osgi.framework.ServiceReference;

public class EquinoxUtils implements IUsPropertiesConstants {
	// logger data
	private static final IFixLogger logger = LoggerFactory.getLogger(EquinoxUtils.class);

	// service retrieval

	public static Object retrieveService(IProvisioningAgent agent, String serviceName) throws ProvisionException {
		// Looks the service up by name on the given agent and turns a missing service into a
		// ProvisionException that names it, so callers can cast the returned object without a null
		// check.
		logger.info("");
		logger.info(String.format("Initializing %s", serviceName));
		Object service = agent.getService(serviceName);
		if (service == null) {
			throw new ProvisionException(String.format("No %s found.", serviceName));
		}
		return service;
	}

	// agent and retrieval routines
	public String getProfileId(File profileDir) throws FixServiceException {
		// A missing directory means no profile exists there yet, so null is returned rather than
		// an error, and callers must handle null.
		if (!profileDir.exists()) {
			logger.info(String.format("Directory '%s' does not exists."
					+ " Probably no fixes are installed so far", profileDir));
			return null;
		}

		// retrieveAgent wraps any ProvisionException from agent creation in a FixServiceException.
		IProvisioningAgent agent = this.retrieveAgent(profileDir);

		IProfileRegistry profileRegistry = (IProfileRegistry) agent
				.getService(IProfileRegistry.SERVICE_NAME);

		// The profiles are fetched before the agent is stopped in the next step, and the search
		// for the "self" profile then works only on this array.
		IProfile[] profiles = profileRegistry.getProfiles();

		agent.stop();

		IProfile profile = getSelfProfile(profiles);

		// An existing directory without a profile whose id is "self" counts as an error, unlike a
		// missing directory.
		if (profile == null) {
			throw new FixServiceException("No profile found in Update Manager for the "
					+ "specified install directory");
		}

		return profile.getProfileId();
	}

	public Set<IInstallableUnit> getInstalledSelfUpdates(IProfile profile, String unitName) {
		// The id query keeps units whose id equals unitName, and the pipe feeds them into the
		// latest-version query, so only the highest version of each id remains; for example,
		// versions 1.0 and 1.2 of the same unit give just 1.2.
		IQuery<IInstallableUnit> updateManagerFeatureQuery = QueryUtil.createIUQuery(unitName);
		IQuery<IInstallableUnit> latestVerQuery = QueryUtil.createLatestIUQuery();

		// now execute a query in pipeline
		return performQueryOnProfile(profile,
				QueryUtil.createPipeQuery(updateManagerFeatureQuery, latestVerQuery));

	}

	private static IProvisioningAgent getAgent(URI location) throws ProvisionException {
		// Gets the agent provider service from this bundle's context and creates a new agent
		// rooted at the given location; getProfileId and getProfile stop the agents they create
		// this way.
		ServiceReference<?> reference = Activator.getContext()
				.getServiceReference(IProvisioningAgentProvider.SERVICE_NAME);
		IProvisioningAgentProvider agentProvider = (IProvisioningAgentProvider) Activator
				.getContext().getService(reference);
		return agentProvider.createAgent(location);
	}

	/**
	 * Retrieves and creates some agent instance.
	 *
	 * @param managerProfileDir
	 *            the profile directory the agent is created for
	 * @return the created provisioning agent
	 * @throws FixServiceException
	 *             if the agent cannot be created
	 */
	public static IProvisioningAgent retrieveAgent(File managerProfileDir)
			throws FixServiceException {
		IProvisioningAgent agent = null;
		try {
			// A ProvisionException is rethrown as a FixServiceException with the original cause
			// attached.
			agent = getAgent(managerProfileDir.toURI());
		} catch (ProvisionException e) {
			throw new FixServiceException("Error in creating provisioning agent", e);
		}
		return agent;
	}

	public static IProvisioningAgent retrieveAgent() {
		// Unlike the overload that takes a directory, this returns the agent already registered as
		// a service instead of creating a new one.
		ServiceReference<?> ref = Activator.getContext().getServiceReference(
				IProvisioningAgent.SERVICE_NAME);

		return (IProvisioningAgent) Activator.getContext().getService(ref);
	}

	// routine to compute queries
	/**
	 * Returns S&M and EM fix query.
	 *
	 * @return S&M and EM fix query
	 */
	public static IQuery<IInstallableUnit> createFixQuery() {
		final IQuery<IInstallableUnit> fixQuery = QueryUtil.createIUPropertyQuery(
				"com.zallador.wm.type.fix", "true");
		final IQuery<IInstallableUnit> emFixQuery = QueryUtil.createIUPropertyQuery(
				"com.zallador.wm.type.emfix", "true");
		// Passing false makes the compound query an OR, so a unit matches when either property has
		// the string value "true".
		return QueryUtil.createCompoundQuery(fixQuery, emFixQuery, false);
	}


	/**
	 * Returns Diagnoser query.
	 *
	 * @return Diagnoser query
	 */
	public static IQuery<IInstallableUnit> createDiagnoserQuery() {
		final IQuery<IInstallableUnit> diagnoserQuery = QueryUtil.createIUPropertyQuery(
				"com.zallador.wm.type.customdiagnoser", "true");

		return diagnoserQuery;
	}

	/**
	 * Returns Diagnoser query which fulfils given criteria.
	 *
	 * @return Diagnoser query
	 */
	public static IQuery<IInstallableUnit> createDiagnoserKeyQuery(String cdKey) {
		// Matches units whose key property equals cdKey exactly.
		final IQuery<IInstallableUnit> diagnoserQuery = QueryUtil.createIUPropertyQuery(
				"com.zallador.wm.customdiagnoser.key", cdKey);

		return diagnoserQuery;
	}
	/**
	 * Returns fixes and Diagnoser fix query.
	 *
	 * @return fixes and Diagnoser fix query
	 */
	public static IQuery<IInstallableUnit> createFixesAndDiagnosersQuery() {
		final IQuery<IInstallableUnit> fixesQuery = EquinoxUtils.createFixQuery();
		final IQuery<IInstallableUnit> diagnosersQuery = EquinoxUtils.createDiagnoserQuery();

		// Again false means OR: a unit is selected if it is a fix, an EM fix or a custom
		// diagnoser.
		return QueryUtil.createCompoundQuery(Arrays.asList(fixesQuery, diagnosersQuery), false);
	}

	// query execution routines
	public static Set<IInstallableUnit> getFixesAndDiagnosers(IMetadataRepository mr) {
		// NullProgressMonitor gives no progress reporting or cancellation, and the matches come
		// back as an unmodifiable set.
		return mr.query(EquinoxUtils.createFixesAndDiagnosersQuery(), new NullProgressMonitor())
				.toUnmodifiableSet();
	}

	public static Set<IInstallableUnit> getFixes(IMetadataRepository mr) {
		return mr.query(EquinoxUtils.createFixQuery(), new NullProgressMonitor())
				.toUnmodifiableSet();
	}

	public static Set<IInstallableUnit> getInstalledDiagnosers(IProfile profile) {
		// Piping through the latest-version query keeps only the highest installed version of each
		// diagnoser id, whereas the getAll variants return every installed version.
		return performQueryOnProfile(profile,
				QueryUtil.createPipeQuery(createDiagnoserQuery(), QueryUtil.createLatestIUQuery()));
	}

	public static Set<IInstallableUnit> getInstalledFixesAndDiagnosers(IProfile profile) {
		return performQueryOnProfile(profile, QueryUtil.createPipeQuery(
				createFixesAndDiagnosersQuery(), QueryUtil.createLatestIUQuery()));
	}

	public static Set<IInstallableUnit> getAllInstalledFixesAndDiagnosers(IProfile profile) {
		return performQueryOnProfile(profile,
				EquinoxUtils.createFixesAndDiagnosersQuery());
	}

	public static Set<IInstallableUnit> getAllInstalledFixes(IProfile profile) {
		return performQueryOnProfile(profile, EquinoxUtils.createFixQuery());
	}

	public static Set<IInstallableUnit> performQueryOnProfile(IProfile profile,
			IQuery<IInstallableUnit> query) {

		// A null profile, as getProfile returns when no profile info is known, gives an empty set
		// instead of an exception.
		if (profile == null) {
			return new HashSet<IInstallableUnit>();
		}

		// The profile is cast to IQueryable to run the query, and no progress monitor is passed.
		return ((IQueryable<IInstallableUnit>) profile).query(query, null).toSet();
	}

	public IProfile getProfile(UpdateManagerServiceImpl.FixManagerInfo fixManagerInfo) throws FixServiceException {
		IProfile profile = null;

		// The info, its directory and its profile id must all be set; otherwise null is returned,
		// which performQueryOnProfile accepts.
		if ((fixManagerInfo != null) && (fixManagerInfo.fixProfileDir != null)
				&& (fixManagerInfo.profileId != null)) {
			IProvisioningAgent agent = this.retrieveAgent(fixManagerInfo.fixProfileDir);
			IProfileRegistry profileRegistry = (IProfileRegistry) agent
					.getService(IProfileRegistry.SERVICE_NAME);

			profile = profileRegistry.getProfile(fixManagerInfo.profileId);
			// The agent created for this lookup is stopped before the profile is returned.
			agent.stop();
		}
		return profile;
	}

	private IProfile getSelfProfile(IProfile[] profiles) {
		IProfile profile = null;

		for (IProfile p : profiles) {
			// Returns the first profile whose id is "self", or null if none matches or the array
			// is empty.
			if ("self".equals(p.getProfileId())) {
				profile = p;
				break;
			}
		}
		return profile;
	}

	public static IInstallableUnit latestFixFromQueryResult(final AppContext appCntx,
			IQueryResult<IInstallableUnit> result) {

		// Only online installs and image creation apply the extended maintenance licence check;
		// other actions take the latest unit directly.
		if ((appCntx.getAction() == AppAction.INSTALL_ONLINE) || (appCntx.getAction() == AppAction.CREATE_IMAGE)) {
			// Convert the Set collection to list before we sort it
			List<IInstallableUnit> list = new ArrayList<IInstallableUnit>();
			for (IInstallableUnit iu : result.toSet()) {
				list.add(iu);
			}
			// Sort the fixes in ascending order
			Collections.sort(list);
			// In descending order, return the first non-EM fix or EM fix the customer is licensed for
			Collections.reverse(list);
			// Going from the highest unit down, a non-EM fix is returned at once and an EM fix
			// only if the session's licence covers it; for example, with v1 non-EM and v2 an
			// unlicensed EM fix, the reversed order tries v2, skips it and returns v1.
			for (int int_index = 0; int_index < list.size(); int_index++) {
				IInstallableUnit iu = list.get(int_index);
				if (!CoreUtil.isEMFix(iu)) {
					return iu;
				}
				if (appCntx.getEmpowerSession().hasEMLicense(iu)) {
					return iu;
				}
			}
			// Reached when the list is empty or every unit is an unlicensed EM fix; the exception
			// carries the UNSATISFIED_REQUIREMENT exit code.
			logger.error("Fixes required customer to have EM: " + list);
			throw new ExtendedMaintenanceException("Missing fix because of EM status "
					+ "not available for customer: " + list,
					ExitStatusCode.UNSATISFIED_REQUIREMENT);
		}

		// Expects a non-empty result, since next() on an empty iterator throws
		// NoSuchElementException; the latest-version query keeps the highest version per id, and
		// the first unit the iterator yields is returned.
		return result.query(QueryUtil.createLatestIUQuery(), null).iterator().next();
	}

	public static Set<IInstallableUnit> createIUPropertyQuery(String property, String iu,
			IQueryable source) {
		// Runs a property equality query on source and returns the matching units rather than the
		// query itself.
		IQuery<IInstallableUnit> idQuery =
				QueryUtil.createIUPropertyQuery(property, iu);
		IQueryResult<IInstallableUnit> queryResult = source.query(idQuery, null);

		return queryResult.toSet();
	}

	public static Set<IInstallableUnit> createQuery(IQuery<IInstallableUnit> query,
			IQueryable source) {
		// Runs the given query on source without a progress monitor and returns the matches as a
		// set.
		IQueryResult<IInstallableUnit> result = source.query(query, null);

		return result.toSet();
	}

	public static IRequirement createExactFixRequirement(final String fixName,
			final String fixVersion) {
		// Both ends are inclusive and equal, so only fixVersion itself matches; for example,
		// "1.0.0" gives the range [1.0.0, 1.0.0].
		final VersionRange range = new VersionRange(Version.create(fixVersion), true,
				Version.create(fixVersion), true);
		// Requirement in the fix namespace with no filter, marked optional (true) and not multiple
		// (false).
		return MetadataFactory.createRequirement("com.zallador.wm.fix", fixName, range, null,
				true, false);
	}

	public static IRequirement createLatestFixRequirement(final String fixName,
			final String fixVersion) {
		// The range comes from CoreUtil.getFullVersionRange instead of a single exact version.
		final VersionRange range = CoreUtil.getFullVersionRange(fixVersion);
		return MetadataFactory.createRequirement("com.zallador.wm.fix", fixName, range, null,
				true, false);
	}


	public static IQueryResult<IInstallableUnit> comDepExactFix(AppContext appContext,
			IRequirement requirement, IQueryResult<IInstallableUnit> result) {

		CoreUtil cu = new CoreUtil();

		// The parameters of the requirement's match expression are read by position: index 0 is
		// the product id and index 2 the minimum version.
		final Object[] requirementParams = requirement.getMatches().getParameters();

		// Outside show-all mode nothing is computed and null is returned.
		if (appContext.isShowAll()) {
			// Only 3 or 4 parameters are accepted; any other count is logged and aborts with a
			// RuntimeException.
			if ((requirementParams.length < 3) || (requirementParams.length > 4)) {
				logger.console(requirement.toString());
				logger.error(EquinoxUtils.class,
						new Status(Status.ERROR, "com.zallador.fixinstall.core",
								Messages.Unable_to_compute_dependencies));
				throw new RuntimeException(Messages.Unable_to_compute_dependencies);
			}

			Object productID = requirementParams[0];
			if (!productID.toString().startsWith("wMFix")) {
				throw new RuntimeException("Invalid type of paramerter" + productID);
			}

			Object productMinVersion = requirementParams[2];
			if (!productMinVersion.toString().matches(cu.getProductVersionRegExp().pattern())) {
				throw new RuntimeException("Invalid type of paramerter " + productID);
			}
			// the range covers all fix levels of the product release
			Object productMaxVersion = productMinVersion.toString().replace("0000", "9999");

			// The maximum replaces every "0000" in the minimum version with "9999", so
			// "10.5.0.0000" becomes "10.5.0.9999" and both ends are inclusive.
			VersionRange range = new VersionRange(Version.create(productMinVersion.toString()),
					true, Version.create(productMaxVersion.toString()), true);

			IQuery<IInstallableUnit> exactFixQuery =
					QueryUtil.createIUQuery(productID.toString(), range);

			// Narrows the given result to units with the product id whose version lies in the
			// range.
			result = result.query(exactFixQuery, null);

			// An empty narrowed result gives null, the same as skipping show-all mode.
			if ((result != null) && (!result.isEmpty())) {
				return result;
			}
		}
		return null;
	}

}
