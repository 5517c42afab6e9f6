package com.zallador.fixinstall.shared.actions.osgi.actions;

import static com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils.*;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.osgi.util.Function;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.Repository;
import org.eclipse.equinox.p2.operations.Update;
import com.zallador.fixinstall.shared.actions.osgi.util.UpdateFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.expression.IExpression;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

/**
 * Uses fix p2 repository to update OSGi profiles with fix IUs.
 * <p>
 * Supported arguments:
 * <ul>
 * <li>installIU    - The mandatory argument identifies the pipe-separated list of <code>"IU identifier"/"IU
 * version"</code> or <code>"IU identifier"</code> installable unit pairs to install into target OSGi profiles. The first
 * format with explicitly specify <code>"IU version"</code> does collect any other versions of the same installable units
 * already installed in the target profile(s) and uninstalls them as a part of the install transaction causing an
 * update. If the second format without <code>"IU version"</code> is used, all install units with matching
 * <code>"IU identifier"</code> installed in the same profile are uninstalled and replaced by the
 * <code>"IU identifier"</code>. Only one <code>"IU version"</code> of the same <code>"IU identifier"</code> is allowed
 * to be specified per action.</li>
 * <li>updateIU     - Optional list of <code>"IU identifier"/"IU version"</code> pairs specifying which installable
 * units in target profiles should be updated via this action. The <code>updateIU</code> argument is useful for and can
 * only be used in conjunction with the <code>iuMatchExpression</code>, <code>profileContainsIUs</code> or both
 * arguments. The action then considers all IU versions in the target profile for uninstallation and the
 * <code>updateIU</code> argument then specifies a subset of them that needs to be removed. The target repository is
 * only specified via the <code>repository</code> argument. If the <code>updateIU</code> argument is not specified and
 * one of <code>iuMatchExpression</code>, <code>profileContainsIUs</code> arguments is used, only installable units
 * belonging to the same profile with matching <code>"IU identifier"</code> as <code>"IU identifier"/"IU version"</code>
 * pairs specified via the <code>installIU</code> argument will be considered for uninstall. This argument is optional.
 * </li>
 * <li>iuMatchExpression - Specifies a generic install profile matching expression which profiles must satisfy so that
 * the action is executed on them. The format of the expression is compliant to the expressions used in p2 repositories.
 * This argument is optional.</li>
 * <li>profileContainsIUs - Specifies a convenience profile matching expression as a pipe-separated list of exact
 * installed IUs (in possibly their dirty state) that profiles must contain so that the action is executed on them. A
 * listed IU identifier matches an IU if the IU's version is dirty, else the IU version is compared against listed IU
 * version. Use this property for simple 'exists-all' expressions. This argument is optional.</li>
 * <li>profiles - This optional argument is either a comma separated list of profile directory names within the
 * {installRoot}/profiles directory against which the action is to be executed, or a pipe "|" separated arguments
 * representing "IU identifier"-"IU version" pairs which need to be present in the target OSGi profiles prior to action
 * execution. If the later format is used, then at least one of "IU identifier"-"IU version" pairs must be present in a
 * profile's installed IU list so that the action is executed for that profile. If this argument is missing, then all
 * profiles within the {installRoot}/profiles directory are used as candidates.</li>
 * <li>repository - The mandatory argument specifies the path to the product p2 repository within the fix archive. The
 * installable units to install are read from it and it is published to the location given by the
 * <code>publishPatchTo</code> argument.</li>
 * <li>publishPatchTo - The mandatory argument identifies the target product repository location (relative to root
 * install dir) to publish the fix p2 repository to.</li>
 * </ul>
 * </p>
 * <p>
 * Examples:
 * </p>
 * <code>
 * <pre>
 * Example of updating OSGi profile iuA  from version 2.0.0 to 3.0.0:
 * 	{
 * 		i.e. override the binary jars for iuA in the update transaction
 * 		iuB.1.1 is unchanged and is chained as a dependency
 * 		"fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuA.feature.feature.group/3.0.0",
 * 			"repository": "${project_root}/IntegrationServer",
 * 			"updateIU": "iuA.feature.feature.group/2.0.0",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			"iuMatchExpression": "available(&quot;iuB.jar&quot;)",
 * 			
 * 		}
 * 	},</pre>
 * </code>
 * <code>
 * <pre>
 * Example of replacing OSGi profile iuB version 0.0.0.dirty with version 1.0.1:
 * 	{
 * 		i.e. replace iuB 0.0.0.dirty with iuB 1.0.1
 * 		iuA is unchanged and is chained as a dependency
 * 		"fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuB/1.0.1",
 * 			"repository": "${project_root}/InternalServices",
 * 			"profiles": "iuB/3.0.0",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			
 * 		}
 * 	},</pre>
 * </code>
 * <code>
 * <pre>
 * Example of replacing OSGi profil iuB version 0.0.0.dirty with version 1.0.1 on profiles where iuC is installed:
 * 	{
 * 		i.e. replace iuB 0.0.0.dirty with iuB 1.0.1 on profiles where iuC is installed
 * 		iuA is unchanged and is chained as a dependency
 * 		"fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuB/1.0.1",
 * 			"repository": "${project_root}/InternalServices",
 * 			"profiles": "iuB/3.0.0|nuB/3.5.0",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			"profileContainsIUs": "iuC.feature.feature.group",
 * 		}
 * 	},</pre>
 * </code>
 * <code>
 * <pre>
 * Example of replacing OSGi profil iuB version 0.0.0.dirty with version 1.0.1 on profile default profile when it
 * 	contains a desired IU:
 * 	{
 * 		i.e. replace iuB 0.0.0.dirty with iuB 1.0.1 on profile default profile when it contains iuA
 * 		iuA is unchanged and is chained as a dependency
 * 		"fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuB/1.0.1",
 * 			"repository": "${project_root}/InternalServices",
 * 			"profiles": "iuB/3.0.0|nuB/3.5.0|default",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			"iuMatchExpression": "available(&quot;iuA.jar&quot;)",
 * 		}
 * 	},</pre>
 * </code>
 * <code>
 * <pre>
 * Example of ensuring iuB version 1.0.0 is present on profiles where iuC and iuA are installed:
 * 	{
 * 		the OSGi profile iuB might currently be not installed on profile
 * 		"fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuB/1.0.0",
 * 			"repository": "${project_root}/InternalServices",
 * 			"profiles": "iuB/3.0.0|nuB/3.5.0",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			"profileContainsIUs": "iuC.feature.feature.group|iuA.jar",
 * 			
 * 		}
 * 	}</pre>
 * </code>
 * <code>
 * <pre>
 * Example of installing/updating iuB version 1.1.0 in profiles where iuB 1.0.0 is installed:
 * 	{
 * 		the OSGi profile iuA is updated as a dependency from 1.0.0 to 1.1.0
 * 		fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuA/1.1.0|iuB/1.1.0",
 * 			"updateIU": "iuB/1.0.0",
 * 			"repository": "${project_root}/InternalServices",
 * 			"profileContainsIUs": "iuB/1.0.0",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			
 * 		}
 * 	}</pre>
 * </code>
 * <code>
 * <pre>
 * Install OSGi profile iuC version 0.0.0.dirty into default profile where iuA is present:
 * 	{
 * 		
 * 		need to side-load, never existed in the product
 * 		"fixCommand": "osgiUpdate",
 * 		"args": {
 * 			"installIU": "iuC/0.0.0.dirty",
 * 			"repository": "${project_root}/InternalServices",
 * 			"profiles": "default",
 * 			"publishPatchTo": "profiles/IS_default/configuration/org.eclipse.equinox.p2.artifact.repository/p2Patches",
 * 			"iuMatchExpression": "available(&quot;iuA.jar&quot;)",
 * 			
 * 		}
 * 	}</pre>
 * </code>
 * 
 */
public class OSGiUpdate implements IFixAction {
	/**
	 * A mandatory argument that represents a pipe-separated list of <code>&quot;IU identifier&quot;/&quot;IU
	 * version&quot;</code> or <code>&quot;IU identifier&quot;</code> installable unit pairs to install into target OSGi
	 * profiles. The installable units are resolved against the repository specified via the <code>repository</code>
	 * argument. The first format with
	 * explicitly specify <code>&quot;IU version&quot;</code> does collect any other versions of the same installable
	 * units already installed in the target profile(s) and uninstalls them as a part of the install transaction causing
	 * an update. If the second format without <code>&quot;IU version&quot;</code> is used, all install units with
	 * matching <code>&quot;IU identifier&quot;</code> installed in the same profile are uninstalled and replaced by the
	 * <code>&quot;IU identifier&quot;</code>. Only one <code>&quot;IU version&quot;</code> of the same <code>&quot;IU
	 * identifier&quot;</code> is allowed to be specified per action.
	 */
	public static final String ARG_INSTALLIU = "installIU";

	/**
	 * Optional list of <code>&quot;IU identifier&quot;/&quot;IU version&quot;</code> pairs specifying which installable
	 * units in target profiles should be updated via this action. The <code>updateIU</code> argument is useful for and
	 * can only be used in conjunction with the <code>iuMatchExpression</code>, <code>profileContainsIUs</code> or both
	 * arguments. The action then considers all IU versions in the target profile for uninstallation and the
	 * <code>updateIU</code> argument then specifies a subset of them that needs to be removed. The target repository is
	 * only specified via the <code>repository</code> argument. If the <code>updateIU</code> argument is not specified
	 * and one of <code>iuMatchExpression</code>, <code>profileContainsIUs</code> arguments is used, only installable
	 * units belonging to the same profile with matching <code>&quot;IU identifier&quot;</code> as
	 * <code>&quot;IU identifier&quot;/&quot;IU version&quot;</code> pairs specified via the <code>installIU</code>
	 * argument will be considered for uninstall.
	 * <p>
	 * This argument is optional.
	 * </p>
	 */
	public static final String ARG_UPDATEIU = "updateIU";

	/**
	 * Specifies a generic install profile matching expression which profiles must satisfy so that the action is
	 * executed on them. The format of the expression is compliant to the expressions used in p2 repositories.
	 * <p>
	 * This argument is optional.
	 * </p>
	 */
	public static final String ARG_IU_MATCH_EXPRESSION = "iuMatchExpression";

	/**
	 * Specifies a convenience profile matching expression as a pipe-separated list of exact installed IUs (in possibly
	 * their dirty state) that profiles must contain so that the action is executed on them. A listed IU identifier
	 * matches an IU if the IU's version is dirty, else the IU version is compared against listed IU version.
	 * <p>
	 * Use this property for simple 'exists-all' expressions. This argument is optional.
	 * </p>
	 */
	public static final String ARG_PROFILE_CONTAINS_IUS = "profileContainsIUs";

	/**
	 * A mandatory argument that specifies the path to the product p2 repository within the fix archive. The installable
	 * units to install are read from it and it is published to the location given by the <code>publishPatchTo</code>
	 * argument.
	 */
	public static final String ARG_REPOSITORY = "repository";

	/**
	 * This optional argument is either a comma separated list of profile directory names within the
	 * {installRoot}/profiles directory against which the action is to be executed, or a pipe "|" separated arguments
	 * representing "IU identifier"-"IU version" pairs which need to be present in the target OSGi profiles prior to
	 * action execution. If the later format is used, then at least one of "IU identifier"-"IU version" pairs must be
	 * present in a profile's installed IU list so that the action is executed for that profile. If this argument is
	 * missing, then all profiles within the {installRoot}/profiles directory are used as candidates.
	 */
	public static final String ARG_PROFILES = "profiles";

	/**
	 * A mandatory argument that identifies the target product repository location (relative to root install dir) to
	 * publish the fix p2 repository to.
	 */
	public static final String ARG_PUBLISH_PATCH_TO = "publishPatchTo";

	/**
	 * The fix context.
	 */
	private IFixActionContext context = null;

	/**
	 * The action arguments.
	 */
	private Map<String, String> options = null;

	private Set<Repository> publishedRepos;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#execute(com.zallador.fixinstall.framework.IFixActionContext,
	 * java.util.Map)
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
		// The fields are set on every call, so the private helpers that read options and context
		// always see the arguments of the current execute call.
		this.context = context;
		this.options = options;
		
		// Reset on each call, so the publish-once rule below applies within a single action run
		// only, not across runs.
		publishedRepos = new HashSet<Repository>();
		
		// Validation runs before any argument is read, so an invalid installation fails before the
		// mandatory arguments are checked.
		OSGiUtils.validateInstalationPath(context);
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		

		// Throws when installIU is missing or empty, so parseList always gets a non-empty value
		// here.
		String installIU = getInstallIUArg(options);
		Collection<String> iuIdsToInstall = parseList(installIU, null);

		// This already falls back to profileContainsIUs, so the check below is satisfied when
		// either match argument is present.
		String iuMatchingExpression = getProfileIUMatchingExpression(options);
		// An empty list means updateIU was not given. The uninstall list is then derived from the
		// fix repository updates and is not overridden.
		Collection<String> iuIdsToUpdate = new ArrayList<String>();
		String updateIU = options.get(ARG_UPDATEIU);
		if (!isEmpty(updateIU)) {
			iuIdsToUpdate = parseList(updateIU, null);
			// updateIU alone is rejected. Without a profile matching expression, the override
			// would apply to every candidate profile.
			if (isEmpty(iuMatchingExpression)) {
				throw new OSGiActionException(String.format(
						"The '%s' argument is specified but neither '%s' nor '%s' arguments are specified. At least one of those should be present as well.",
						ARG_UPDATEIU, ARG_IU_MATCH_EXPRESSION, ARG_PROFILE_CONTAINS_IUS));
			}
		}
		
		String repository = fixFileSeparators(getRepositoryArg());
		Collection<String> installedProfiles = OSGiProduct.getInstalledProfileNamesAsCollection(context);
		// With no profiles argument, every installed profile is a candidate.
		Collection<String> profilesToPatch = installedProfiles;

		String profiles = options.get(ARG_PROFILES);
		Collection<String> targetProfiles = new ArrayList<String>();
		if (!isEmpty(profiles)) {
			// targetProfiles stays empty when the argument is absent. That empty list is what
			// turns into "*" in the response below.
			targetProfiles = stripProfilesDirName(parseList(profiles, null));
			profilesToPatch = compileProfilesFromCollection(targetProfiles, installedProfiles);
		}

		patchTargetProfiles(targetProfiles, profilesToPatch, repository, iuMatchingExpression, 
				iuIdsToInstall, iuIdsToUpdate, response);
		response.setStatus(Status.OK_STATUS);

		return response;
	}

	/**
	 * Patches target OSGi profiles.
	 * 
	 * @param targetProfiles
	 *            the profiles specified via the <profiles> argument
	 * @param profilesToPatch
	 *            the target OSGi profiles to patch
	 * @param repositoryPath
	 *            the path of the p2 repository within the fix archive to read the IUs to install from
	 * @param iuMatchingExpressionString
	 *            the profile matching expression which involves IU increments
	 * @param iuIdsToInstall
	 *            the IDs of IUs to install in the profiles (enforce these)
	 * @param iuIdsToUpdate
	 *            the IDs of the IUs to uninstall
	 * @param response
	 *            the fix action response to add instructions to
	 * @throws Exception
	 *             if an unexpected error occurs
	 */
	private void patchTargetProfiles(Collection<String> targetProfiles, Collection<String> profilesToPatch, String repositoryPath, 
			String iuMatchingExpressionString, Collection<String> iuIdsToInstall, Collection<String> iuIdsToUpdate, IFixActionResponse response) throws Exception {
		// Exceptions thrown in the body are rethrown after rollback, so the exit debug line is
		// printed only on success.
		printDebug(OSGiUpdate.class, "patchTargetProfiles: ENTER", context);
	
		// Holds only the profiles handed to the director. Only these are reverted if a later step
		// fails.
		Collection<Profile> patchedProfiles = new ArrayList<Profile>(profilesToPatch.size());
		try {
			File expandedFixRepository = expandFixRepository(context, repositoryPath);
			
			// A null query argument is passed through to queryRepository. All IUs are kept so they
			// can be reused when checking the uninstall list.
			IQueryResult<IInstallableUnit> allFixIUs = queryRepository(Activator
					.getContext(), expandedFixRepository, null);

			// find all metadata installable units which need to be added to profiles
			final Set<IInstallableUnit> toInstall = toSet(getInstallableUnits(allFixIUs,
					iuIdsToInstall, false));
	
			// sanity check to ensure the find IU count matches the requested ones
			if (toInstall.size() != iuIdsToInstall.size()) {
				// The set sizes differ when an IU is not in the repository, and also when the same
				// IU is listed twice in installIU. In the second case this list can end up empty.
				Collection<String> missingIUs = new ArrayList<String>(iuIdsToInstall);
				// removeAll compares plain IU ids here. Entries written as "id/version" are never
				// removed and so are always reported as missing.
				missingIUs.removeAll(collect(toInstall, IU_ID_COLLECTOR));
				throw new OSGiActionException(
						String
								.format(
										"The following installable units specified via '%s' argument were NOT found in the fix p2 repository: %s",
										ARG_INSTALLIU, join(missingIUs, ",")));
			}
	
			// Sorted, so the same IUs always give the same key, for example "a/1.0.0,b/2.0.0". The
			// key is compared exactly against earlier patch records.
			String installIUs = join(sort(collect(toInstall, IU_ID_VERSION_COLLECTOR)), ",");
			// "*" records that no explicit profiles argument restricted the targets.
			String profilesTargetedWithIUs = targetProfiles.isEmpty() ? "*" : join(targetProfiles, ",");
			response.addOSGIProfilesTargetedWithIUs(installIUs, profilesTargetedWithIUs);
	
			// create a profile matching expression
			IExpression iuMatchingExpression = parseIuMatchingExpression(context,
					iuMatchingExpressionString);
			// The match expression is recorded only when one was given and parsed to a non-null
			// expression.
			if (iuMatchingExpression != null) {
				response.addOSGIIUsMatchExpression(installIUs, iuMatchingExpressionString);
			}
	
			for (String profileName : profilesToPatch) {
				// Re-read on every iteration. A profile is skipped only if it was recorded with
				// exactly the same sorted IU key.
				Map<String, Collection<String>> previouslyPatchedProfiles = context.getOSGIProfilesPatched();
				if (previouslyPatchedProfiles != null) {
					Collection<String> installedIUsForProfile = previouslyPatchedProfiles.get(profileName);
					// The check is a whole-string match on the joined key. A profile patched with
					// only a subset of these IUs is processed again.
					if (installedIUsForProfile != null && installedIUsForProfile.contains(installIUs)) {
						context.getLogger().info(String.format("Profile '%s' is already patched, skipping it.", profileName));
						continue;
					}
				}
				// profileName is resolved under {installRoot}/profiles, and the same name is used
				// in the match and skip log messages.
				File profileDir = new File(context.getTargetInstallDir(), "profiles"
						+ File.separator + profileName);
	
				// grab the actual p2 profile name used by p2
				final String p2ProfileName = getP2ProfileName(context,
						profileDir.getName());
				// Without the p2 profile name nothing can be provisioned. This aborts the whole
				// action and reverts the profiles already patched.
				if (p2ProfileName == null) {
					throw new OSGiActionException(
							"Failed to identify p2 profile name for profile at: "
									+ profileDir.getAbsolutePath());
				}
	
				// Created before the profile is opened, so the callback can fill in the timestamp.
				// That timestamp is later used for rollback.
				final Profile profile = new Profile(profileDir, p2ProfileName);
				Collection<Update> allUpdates = null;
				try {
					// allUpdates is null only if withProfile returns null. It is used below
					// without a null check.
					allUpdates = withProfile(Activator.getContext(), profileDir, p2ProfileName,
							new Function<IProfile, Collection<Update>, ProvisionException>() {
		
								@Override
								public Collection<Update> apply(IProfile p2Profile)
										throws ProvisionException {
									// grab the timestamp used by the profile
									profile.setTimestamp(p2Profile.getTimestamp());
									// save the profile IUs
									IQueryResult<IInstallableUnit> profileIUs = p2Profile.query(QueryUtil.createIUAnyQuery(), null);
									
									if (iuMatchingExpression != null) {
										// A profile that does not match ends the callback by
										// throwing. The exception must be a ProvisionException to
										// fit the Function's declared exception type.
										if (!matchProfileIUs(context, iuMatchingExpression, profileName, profileIUs)) {
											// This subclass is caught just outside withProfile and
											// turned into a skip. Any other ProvisionException
											// aborts the action.
											throw new SkipProfileProvisionException(String
													.format(
															"Skipping profile '%s' as it does NOT satisfy IU matching expression: '%s'.",
															profileName, 
															iuMatchingExpression.toString()));									
										};
										context.getLogger().info(
												String.format("Profile '%s' satisfies IU matching expression '%s', selecting it for provisioning.",
														profileName, iuMatchingExpression.toString()));
									}
									
									// Stored only for profiles that match, and read below for the
									// already-installed and updateIU checks.
									profile.setInstallableUnits(profileIUs);
									// The updates are limited to those whose replacement is one of
									// the requested install IUs. Other fix repository updates are
									// ignored.
									return getUpdates(p2Profile, expandedFixRepository.toURI(), new UpdateFilter() {
		
										@Override
										public boolean accept(Update u) {
											// accept if this profile contains something that needs to be replaced by
											// one of the requested IUs
											return toInstall.contains(u.replacement);
										}
		
									});
								}
		
							});
				} catch (SkipProfileProvisionException spe) {
					// A skipped profile is not added to patchedProfiles and is never reverted.
					context.getLogger().info(spe.getMessage());
					continue;
				}
	
				// group the updates by replacement IU
				Map<IInstallableUnit, Collection<Update>> updatesByReplacementIu = groupBy(
						allUpdates, UPDATE_REPLACEMENT_IU_COLLECTOR);
	
				// collect those updates which are updates as opposed to simple installs
				Set<IInstallableUnit> iusToInstall = new HashSet<IInstallableUnit>();
				// Not final, because a non-empty updateIU replaces this set wholesale further
				// down.
				Set<IInstallableUnit> iusToRemove = new HashSet<IInstallableUnit>();
	
				// go through replacements and add them for install if they do not refer to an already installed IU
				for (IInstallableUnit iuToInstall : toInstall) {
					// The match is on exact id and version. A requested IU already present is not
					// installed again, and its update candidates are not added for uninstall.
					if (!profile.getInstallableUnits().query(QueryUtil.createIUQuery(iuToInstall), null).isEmpty()) {
						context.getLogger().debug(
								String.format(
										"Installable unit '%s' is already installed, skipping it",
										iuToInstall));
						// The profile is recorded as patched with the full IU key even if only one
						// of several requested IUs was found installed.
						response.addOSGIProfilePatchedWithIUs(profile.getProfileDir().getName(), installIUs);
						continue;
					}
					
					context.getLogger()
							.debug(
									String
											.format(
													"Installable unit '%s' is not installed. Adding it for install.",
													iuToInstall));
					// Added even when there is nothing to uninstall, so a brand-new IU is
					// side-loaded as a plain install.
					iusToInstall.add(iuToInstall);

					// null means the fix repository has no update from an installed IU to this
					// replacement.
					Collection<Update> updatesForIu = updatesByReplacementIu.get(iuToInstall);
					if (updatesForIu != null && !updatesForIu.isEmpty()) {
						// if the replacement IU is a patch but the updated IU is not, do not consider this for uninstall
						for (Update u : updatesForIu) {
							// A patch IU is installed alongside the IU it patches. Removing the
							// non-patch base would take away what the patch applies to.
							if (QueryUtil.isPatch(iuToInstall) && !QueryUtil.isPatch(u.toUpdate)) {
								context.getLogger()
								.debug(
										String
												.format(
														"Installable unit '%s' is a patch of '%s'. Not adding '%s' for uninstall.",
														iuToInstall, u.toUpdate, u.toUpdate));								
								continue;
							}
							
							context.getLogger()
									.debug(
											String
													.format(
															"Installable unit '%s' is an update of '%s'. Adding '%s' for uninstall.",
															iuToInstall, u.toUpdate, u.toUpdate));
							// All installed IUs that this replacement supersedes are queued for
							// removal in the same transaction.
							iusToRemove.add(u.toUpdate);
						}
					} else {
						context.getLogger()
								.debug(
										String
												.format(
														"Installable unit '%s' is not an update of any present installable units. Nothing to uninstall.",
														iuToInstall));
					}						
				}
				
				// if we have specified the update IUs copy them to the uninstall list
				if (!iuIdsToUpdate.isEmpty()) {
					// We have an update IU specified. Again attempt to find them in the list of profile IUs
					Set<IInstallableUnit> iusToUpdateInProfile = toSet(getInstallableUnits(profile.getInstallableUnits(),
							iuIdsToUpdate, true));
	
					// null comes back only when an updateIU entry lacks a version. Only
					// exact-version entries are accepted for uninstall.
					if (iusToUpdateInProfile == null) {
						throw new OSGiActionException(
								String
										.format(
												"One of the installable units '%s' specified in '%s' does not contain the required version",
												iuIdsToUpdate, ARG_UPDATEIU));
					}
					
					// check that we have at least one of the IUs we want to uninstall - otherwise we can't perform the provisioning operation
					if (iusToUpdateInProfile.isEmpty()) {
						// Without any IU to remove, the requested update cannot run. This throws
						// and aborts every profile, not just this one.
						throw new OSGiActionException(
								String
										.format(
												"The following installable units were specified to be updated in profile '%s' but none of them are present there, cannot perform uninstall:\n %s ",
												profileName, join(iuIdsToUpdate, "\n")));
					}
										
					// log if only some of the requested IUs are present in the profile
					if (iusToUpdateInProfile.size() != iuIdsToUpdate.size()) {
						// Entries present in the profile are dropped from this list, leaving only
						// the ones missing from the profile for the log.
						Collection<String> missingIUs = new ArrayList<String>(iuIdsToUpdate);
						// The comparison uses "id/version", matching the mandatory format of
						// updateIU entries.
						missingIUs.removeAll(collect(iusToUpdateInProfile, IU_ID_VERSION_COLLECTOR));
						context.getLogger()
						.debug(
								String
										.format(
												"The following installable units were specified to be updated in profile '%s' but they are not present there, skipping them uninstallation list:\n %s ",
												profileName, join(missingIUs, "\n")));
					}
					
					//override the uninstall list					
					context.getLogger()
					.debug(
							String
									.format(
											"The '%s' argument is specified. Overriding the calculated IU list for uninstallation: '%s' with '%s'",
											ARG_UPDATEIU, iusToRemove, iusToUpdateInProfile));						
					// This replaces, rather than merges with, the uninstall list computed from the
					// fix repository updates.
					iusToRemove = iusToUpdateInProfile;	
				}				
	
				// retrieve the proper repository to publish IUs to
				Repository publishRepo = getRepository(context, getPublishPatchTo(),
						p2ProfileName);
	
				// verify uninstall IUs are present in either publishing product repo or
				// the fix repo
				if (!iusToRemove.isEmpty()) {
					// Every IU to remove must be resolvable from the fix repository or the publish
					// repository, or the director could not uninstall it.
					IQuery<IInstallableUnit> iusToRemoveQuery = QueryUtil.createCompoundQuery(
							collect(iusToRemove, IU_TO_QUERY_COLLECTOR), false);
					Set<IInstallableUnit> availableIusToRemove = QueryUtil.compoundQueryable(
							allFixIUs, publishRepo.getInstallableUnits(Activator.getContext())).query(
							iusToRemoveQuery, null).toSet();
					// The sizes can only match when every queued IU is found. removeAll leaves
					// just the unresolvable ones for the message.
					if (availableIusToRemove.size() != iusToRemove.size()) {
						// Mutating the set here is harmless because the action throws right after.
						iusToRemove.removeAll(availableIusToRemove);					
						throw new OSGiActionException(
								String
										.format(
												"The following installable units were selected for uninstall into profile '%s' but they are not present in either product repository (%s) or the fix repository, cannot perform uninstall:\n %s ",
												profileName, publishRepo.getMetadataRepository()
														.getAbsolutePath(), join(iusToRemove, "\n")));
					}
				}
	
				// A profile that needs neither install nor uninstall is left alone and is not
				// added to patchedProfiles.
				if (!iusToInstall.isEmpty() || !iusToRemove.isEmpty()) {
					// publish the fix repository first, if not already published by this action
					if (!publishedRepos.contains(publishRepo)) {
						// publish the fix p2 repository to the product repository
						invokeP2Publisher(context, expandedFixRepository, publishRepo
								.getMetadataRepository(), publishRepo.getArtifactRepository());
						
						//this repository shouldn't be published again
						publishedRepos.add(publishRepo);
					}
	
					// installArg is empty when every requested IU was already installed and only
					// uninstalls remain.
					String installArg = join(collect(iusToInstall, IU_ID_VERSION_COLLECTOR), ",");
					String uninstallArg = join(collect(iusToRemove, IU_ID_VERSION_COLLECTOR), ",");
	
					// If the profile cannot be shut down, it is skipped silently and not added for
					// rollback.
					if (!shutdownProfile(context, p2ProfileName, response))
						continue;
					
					// Added before the director runs, so a failure in the director or in
					// verification still reverts this profile.
					patchedProfiles.add(profile);
					
					// invoke the director
					invokeP2Director(context, profileDir, p2ProfileName, installArg, uninstallArg,
							new File[] { publishRepo.getMetadataRepository() },
							new File[] { publishRepo.getArtifactRepository() }, true);
	
					// ensure that the installed IU was indeed installed
					if (context.getOsgiP2PatchVerify()) {
						// Verification is optional and controlled by the context. It checks that
						// every IU in iusToInstall is now present.
						requireIUsAndRetryWithDebug(context, profileDir, p2ProfileName,
								installArg, uninstallArg, publishRepo, true, iusToInstall);
					}
					
					// add an uninstall instruction that reverts the installed IUs
					if (!installArg.isEmpty()) {
						IInstruction uninstallInstruction = FixFrameworkUtil
						.createInstruction("osgiUninstall");
						// The undo instruction reuses the raw publishPatchTo argument, not the
						// resolved absolute path.
						uninstallInstruction.addArg("repository", getPublishPatchToArg());
						uninstallInstruction.addArg("profile", p2ProfileName);
						// profileRepo is rooted at "/profiles/" plus the directory name used
						// during this install.
						uninstallInstruction.addArg("profileRepo", "/profiles/" + profileName);
						uninstallInstruction.addArg("uninstallIU", installArg);
						if (!uninstallArg.isEmpty()) {
							// Only added when something was uninstalled, so the undo does not ask
							// to install nothing.
							uninstallInstruction.addArg("installIU", uninstallArg);
						}
						
						response.addUnInstallInstruction(uninstallInstruction);
						
					}
				}
	
				// record every profile patched so far
				for (Profile patchedProfile : patchedProfiles) {
					response.addOSGIProfilePatchedWithIUs(patchedProfile.getProfileDir().getName(), 
							installIUs);
				}
			}
			
		} catch (Exception ex) {
			// Revert patched profiles in case of exception 
			for (Profile profile : patchedProfiles) {
				// Each profile is rolled back to the timestamp captured when it was opened.
				// Profiles skipped or not yet reached are untouched.
				revertP2Profile(context, profile.getProfileDir(), profile.getP2ProfileName(), profile.getTimestamp(), 
						getPublishPatchTo());
			}
			
			// The original exception is rethrown after rollback. A failing revert would replace
			// it.
			throw ex;
		}

		// Reached only when every profile succeeded or was skipped.
		printDebug(OSGiUpdate.class, "patchTargetProfiles: EXTI", context);
	
	}

	/**
	 * Obtains the value for the action argument that represents a pipe-separated list of <code>&quot;IU
	 * identifier&quot;/&quot;IU version&quot;</code> installable unit pairs to install into target OSGi profiles.
	 * 
	 * @param options
	 *            the options to extract the arg from
	 * @return the <i>ARG_INSTALLIU</i> value
	 * @throws OSGiActionException
	 *             if the value is not specified
	 */	
	private String getInstallIUArg(Map<String, String> options) throws OSGiActionException {
		// Both a null and an empty value count as missing.
		String installIU = options.get(ARG_INSTALLIU);
		if (isEmpty(installIU)) {
			throw new OSGiActionException(
					String
							.format(
									"The %s action requires a non-empty '%s' argument that represents a pipe-separated list of installable unit identifiers to install.",
									getName(), ARG_INSTALLIU));
		}

		return installIU;
	}

	/**
	 * Obtains the value for the action argument that specifies the path to the product p2 repository within the fix
	 * archive.
	 * 
	 * @return the <i>ARG_REPOSITORY</i> value
	 * @throws OSGiActionException
	 *             if the repository path is not specified
	 */	
	private String getRepositoryArg() throws OSGiActionException {
		// Reads from the options of the current execute call.
		String repository = options.get(ARG_REPOSITORY);
		if (isEmpty(repository)) {
			throw new OSGiActionException(
					String
							.format(
									"The %s action requires a non-empty '%s' argument that specifies the path to the product p2 repository within the fix archive.",
									getName(), ARG_REPOSITORY));
		}

		return repository;
	}

	/**
	 * Obtains the value for the action argument that identifies the target product repository location (relative to
	 * root install dir) to publish the fix p2 repository to.
	 * 
	 * @return the <i>ARG_PUBLISH_PATCH_TO</i> value
	 * @throws OSGiActionException
	 *             if the value is not specified
	 */
	private String getPublishPatchToArg() throws OSGiActionException {
		// This mandatory argument is checked lazily, only when a profile actually needs a publish
		// repository or an undo instruction.
		String publishPatchToArg = options
				.get(ARG_PUBLISH_PATCH_TO);
		if (isEmpty(publishPatchToArg)) {
			throw new OSGiActionException(
					String
							.format(
									"The %s action requires a non-empty '%s' argument that identifies the target product repository location (relative to root install dir) to publish the fix p2 repository to.",
									getName(), ARG_PUBLISH_PATCH_TO));
		}

		return publishPatchToArg;
	}

	/**
	 * Obtains the value for the action argument that identifies the target product repository location (relative to
	 * root install dir) to publish the fix p2 repository to, and returns it as a File.
	 * 
	 * @return the {installRoot}/<i>ARG_PUBLISH_PATCH_TO</i> value
	 * @throws OSGiActionException
	 *             if the value is not specified
	 */
	private File getPublishPatchTo() throws OSGiActionException {
		// Separators are normalized before the path is resolved against the installation base
		// directory.
		String publishPatchToArg = fixFileSeparators(getPublishPatchToArg());

		// The path is always resolved relative to the installation base directory, even if the
		// argument looks absolute.
		File publishPatchTo = new File(context.getTargetInstallation().getBaseDirectory()
				.getAbsolutePath(), publishPatchToArg);
		return publishPatchTo;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.fixinstall.framework.IFixAction#getName()
	 */
	@Override
	public String getName() {
		// This name also appears in the error messages for missing arguments.
		return "osgiUpdate";
	}

	public boolean isSingleton() {
		
		// Not a singleton, so several instances can appear in one fix. The publish-once set is
		// kept per instance.
		return false;
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> args)
	{
		return null;
	}
	
	/**
	 * Obtains a profile matching expression of an "exists" expression composition. First tries to read the
	 * <i>ARG_IU_MATCH_EXPRESSION</i> property as a profile matching expression. If that does not exist, it tries the
	 * <i>ARG_PROFILE_CONTAINS_IUS</i> property, which is supposed to be a pipe separated list of IUs exists which must
	 * exist in profiles so they can match.
	 * 
	 * @param options
	 *            the options to get the argument values from
	 * @return the resulting IU profile matching expression, formatted as "exists ('IU1') && exists
	 *         ('IU2')"
	 */
	private String getProfileIUMatchingExpression(Map<String, String> options) {
		// iuMatchExpression takes precedence. When it is given, profileContainsIUs is ignored
		// entirely.
		String iuMatchingExpression = options.get(ARG_IU_MATCH_EXPRESSION);
		if (!isEmpty(iuMatchingExpression)) {
			context.getLogger().debug(
					String.format("Using profile IU matching expression specified via '%s' argument: %s",
							ARG_IU_MATCH_EXPRESSION, iuMatchingExpression));
			return iuMatchingExpression;
		}

		iuMatchingExpression = options.get(ARG_PROFILE_CONTAINS_IUS);
		if (!isEmpty(iuMatchingExpression)) {
			context
					.getLogger()
					.debug(
							String
									.format(
											"Parsing an 'exists-all' profile IU matching expression using list of IUs specified via '%s' argument: %s",
											ARG_PROFILE_CONTAINS_IUS, iuMatchingExpression));
			// Each listed IU becomes its own exists expression.
			Collection<String> profileContainsIUsList = parseList(iuMatchingExpression, null);
			Collection<String> existExpressions = collect(profileContainsIUsList,
					new Function<String, String, RuntimeException>() {

						@Override
						public String apply(String iu) {
							return CoreUtil.createExistsExpression(iu);
						}

					});
			// The expressions are joined with " && ", so "a|b" requires both a and b to be
			// present.
			iuMatchingExpression = join(existExpressions, " && ");
			context
					.getLogger()
					.debug(
							String
									.format(
											"Parsed profile IU matching expression specified via '%s' argument: %s",
											ARG_PROFILE_CONTAINS_IUS, iuMatchingExpression));
		} else {
			context
					.getLogger()
					.debug(
							String
									.format(
											"Neither '%s' nor '%s' arguments specified, no profile matching expression will be used.",
											ARG_IU_MATCH_EXPRESSION, ARG_PROFILE_CONTAINS_IUS));
		}

		// Returns null or empty when neither argument is given, which means no profile filtering.
		return iuMatchingExpression;
	}

	/**
	 * Returns a query result representing the result of querying a {@link IQueryable} using a query for the provided
	 * {@link IInstallableUnit} IDs or full names exclusively.
	 * 
	 * @param queryable
	 *            the Queryable to query.
	 * @param installIUs
	 *            - pipe separated list of input list of <code>"IU identifier"/"IU version"</code> or
	 *            <code>"IU identifier"</code> values to collect the IUs for
	 * @param requireIUVersions
	 *            - if <code>true</code>, requires specifying the IU versions in the IU specification and query all IUs
	 *            in form <code>"IU identifier"/"IU version"</code>, else if <code>false</code> uses queries for the IU
	 *            identifiers without specifying the versions and returns only the highest IU versions.
	 * @return a query result with the matching IUs, <code>null</code> if <code>requireIUVersions</code> is
	 *            <code>true</code> and one of the <code>installIUs</code> has no version
	 */
	private IQueryResult<IInstallableUnit> getInstallableUnits(IQueryable<IInstallableUnit> queryable, Collection<String> installIUs, boolean requireIUVersions) {
		Collection<IQuery<IInstallableUnit>> iuIdQueries = new ArrayList<IQuery<IInstallableUnit>>(installIUs
				.size());
		for (String iuToInstall : installIUs) {
			// Only exactly two parts, "id/version", count as versioned. Anything else uses just
			// the first part as the id.
			String[] split = iuToInstall.split("/");
			String id = split[0];
			if (split.length == 2) {
				// Version.create rejects a malformed version string, and that failure aborts the
				// action.
				Version version = Version.create(split[1]);
				iuIdQueries.add(QueryUtil.createIUQuery(id, version));
			} else {
				// An entry without a version makes the whole result null rather than skipping that
				// one entry.
				if (requireIUVersions)
					return null;
				
				// Without a version, only the highest version of the id is matched. Older versions
				// are never chosen for install.
				iuIdQueries.add(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id)));
			}
		}

		// The false flag makes this a union: an IU matching any one entry is returned.
		IQuery<IInstallableUnit> iUsQuery = QueryUtil.createCompoundQuery(iuIdQueries, false);
		IQueryResult<IInstallableUnit> queryResult = queryable.query(iUsQuery, null);
		return queryResult;
	}
	
	/**
	 * This is a non-static inner class that only signals a skip out of the withProfile callback.
	 * It is never a real provisioning failure.
	 */
	class SkipProfileProvisionException extends ProvisionException {

		public SkipProfileProvisionException(String message) {
			super(message);	
		}

		private static final long serialVersionUID = 1L;
		
	}
	
}
