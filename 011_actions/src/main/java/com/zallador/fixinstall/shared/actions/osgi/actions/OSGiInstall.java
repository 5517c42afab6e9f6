/*
 * Installs the installable units of a fix p2 repository into the p2 profiles of a target
 * installation and records how to undo the change. execute checks the arguments and expands the
 * fix repository. It regenerates the repository metadata with the p2 publisher when the metadata
 * is absent or its units are not suitable feature patches. It then resolves the requested units
 * and records their lifecycle match expressions and targeted profiles in the response.
 * patchTargetProfiles then works profile by profile: it picks the units that apply, publishes the
 * fix once per target repository, runs the p2 director and adds an osgiUninstall instruction. The
 * context and the published-repository set are fields that execute fills, so the helper methods
 * work only after execute has set them, and a failure reverts every profile already queued for the
 * director.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.core.utils.CoreUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.Activator;
import com.zallador.fixinstall.shared.actions.osgi.util.Function;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;
import com.zallador.fixinstall.shared.actions.osgi.util.Repository;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitPatch;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.IQueryable;
import org.eclipse.equinox.p2.query.QueryUtil;

public class OSGiInstall implements IFixAction {

	/**
	 * Argument holding the '|'-separated unit list, where each entry is an id or id/version (see
	 * getInstallableUnits); the uninstall instruction reuses this key for the units the director
	 * removed.
	 */
	private static final String ARG_INSTALLIU = "installIU"; //$NON-NLS-1$
	private static final String ARG_REPOSITORY = "repository"; //$NON-NLS-1$

	public static final String ARG_ARTIFACT_REPOSITORY = "artifactRepository"; //$NON-NLS-1$
	public static final String ARG_METADATA_REPOSITORY = "metadataRepository"; //$NON-NLS-1$
	private static final String ARG_PROFILE_REPO = "profileRepo"; //$NON-NLS-1$
	private static final String ARG_PUBLISH_PATCH_TO = "publishPatchTo"; //$NON-NLS-1$

	/**
	 * Profile name that selects the agent profile; it changes the profile directory lookup, the
	 * director's last flag and the uninstall instruction's profileRepo value.
	 */
	public static final String AGENT_PROFILE_REPO_NAME = "*agent*"; //$NON-NLS-1$
	/**
	 * Subfolder of the expanded fix repository whose presence marks a fix that ships binaries,
	 * which is mirrored instead of published.
	 */
	private static final String BINARY_FOLDER_NAME = "binary";

	/**
	 * Still written into each uninstall instruction, carrying the resolved p2 profile name.
	 */
	@Deprecated
	private static final String ARG_PROFILE = "profile"; //$NON-NLS-1$

	/**
	 * Target repositories already filled during this execution, so that each one is published or
	 * mirrored once even when several profiles share it; execute resets it at the start.
	 */
	private Set<Repository> publishedRepos;
	/**
	 * Set by execute and read by patchTargetProfiles and getPublishPatchTo.
	 */
	private IFixActionContext context = null;

	/**
	 * Records how the fix metadata was obtained: generated because both XML files were missing,
	 * regenerated because its units required it, or used as shipped. It decides whether a fix with
	 * binaries may be published.
	 */
	enum RepositoryState {
		MISSING_P2_METADATA, CORRUPTED_P2_METADATA, CORRECT_P2_METADATA;
	}

	@Override
	public String getName() {
		return "osgiInstall";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// A null product version means the installation has no OSGi product, and the action then
		// succeeds without doing anything, before any argument is checked.
		org.osgi.framework.Version osgiVersion = OSGiUtils.getOSGiProductVersion(context);
		if (osgiVersion == null) {
			context.getLogger().warn(String.format("Skipping '%s' action execution. \nIt requires '%s' product which is not available in installation: '%s'.",
												   this.getName(), "OSGI",
												   context.getTargetInstallDir().getAbsolutePath()));
			response.setStatus(Status.OK_STATUS);
			return response;
		}

		// Stored before the helpers run, because they read this field and not a parameter.
		this.context = context;

		publishedRepos = new HashSet<Repository>();

		OSGiUtils.validateInstalationPath(context);

		RepositoryState fixRepoState;
		// Starts as correct and is downgraded only when the publisher regenerates the metadata; a
		// later regeneration overwrites the earlier state.
		fixRepoState = RepositoryState.CORRECT_P2_METADATA;
		
		String installIU = options.get(ARG_INSTALLIU);
		if (installIU == null || installIU.trim().length() == 0) {
			throw new OSGiActionException(String.format("The %s action requires a non-empty '%s' argument that represents a '|'-separated list of installable unit identifiers to install.", //$NON-NLS-1$
					getName(), ARG_INSTALLIU));
		}

		String profiles = options.get(ARG_PROFILE_REPO);
		if (profiles == null || profiles.trim().length() == 0) {
			throw new OSGiActionException(String.format("The %s action requires a non-empty '%s' argument that represents a '|'-seperated list of paths to profiles which will be fixed." +
					"The paths are relative to the root of the target installation.", getName(), ARG_PROFILE_REPO));
		}

		String publishPatchTo = options.get(ARG_PUBLISH_PATCH_TO);
		if (publishPatchTo == null || publishPatchTo.trim().length() == 0) {
			throw new OSGiActionException(String.format(
					"The %s action requires a non-empty '%s' argument that identifies the target product repository location to publish the fix p2 repository to.",
					getName(), ARG_PUBLISH_PATCH_TO));
		}

		// Separators are normalized first, and the path is then resolved inside the fix archive by
		// expandFixRepository.
		String repository = OSGiUtils.fixFileSeparators(options.get(ARG_REPOSITORY));
		if (repository == null || repository.trim().length() == 0) {
			throw new OSGiActionException(String.format(
					"The %s action requires a non-empty '%s' argument that specifies the path to the product p2 repository within the fix archive.",
					getName(), ARG_REPOSITORY));
		}

		File expandedFixRepository = OSGiUtils.expandFixRepository(context, repository);

		// Check minimum requirements for p2Publisher application ( content.xml,
		// artifacts.xml)
		File expandedFixRepositoryContextXml = new File(expandedFixRepository, "content.xml"); //$NON-NLS-1$
		File expandedFixRepositoryArtifactsXml = new File(expandedFixRepository, "artifacts.xml"); //$NON-NLS-1$
		// If neither content.xml nor artifacts.xml exists, try to generate
		// metadata.
		if (!expandedFixRepositoryArtifactsXml.exists() && !expandedFixRepositoryContextXml.exists()){
			OSGiUtils.invokeP2Publisher(context, expandedFixRepository, expandedFixRepository, expandedFixRepository);
			//change repository status
			fixRepoState = RepositoryState.MISSING_P2_METADATA;
		}

		// The HashSet drops duplicate entries, so the size check further down counts distinct
		// requests.
		Collection<String> installIUs = new HashSet<String>(OSGiUtils.parseList(installIU, null));
		IQueryResult<IInstallableUnit> allFixIUs = OSGiUtils.queryRepository(Activator.getContext(),
				expandedFixRepository, null);
		// Resolves each requested entry against every unit in the fix repository and copies the
		// query result into a set.
		Set<IInstallableUnit> toInstall = OSGiUtils.toSet(getInstallableUnits(allFixIUs, installIUs));

		// The p2 metadata needs to be regenerated if any unit is not a feature
		// patch or its lifecycle match carries a non-empty version.
		boolean isP2PublishRequired = false;
		for (Iterator<IInstallableUnit> toInstallIterator = toInstall.iterator(); toInstallIterator.hasNext();) {
			IInstallableUnit cToInstallUnit = toInstallIterator.next();
			
			// A unit that is not a patch requires regenerated metadata, so the scan stops at the
			// first such unit.
			if (!QueryUtil.isPatch(cToInstallUnit)) {
				isP2PublishRequired = true;
				break;
			}
			Object[] patchLifecycleMatchParams = ((IInstallableUnitPatch) cToInstallUnit).getLifeCycle().getMatches()
					.getParameters();
			// Lifecycles whose match expression does not carry exactly three parameters are left
			// alone; parameter 2 is read as a version.
			if (patchLifecycleMatchParams.length != 3) {
				continue;
			}
			org.osgi.framework.Version patchLifecycleMatchVersion = org.osgi.framework.Version.parseVersion(patchLifecycleMatchParams[2].toString());
			// For example, a version parameter of 0.0.0 equals the empty version and keeps the
			// shipped metadata, while 1.0.0 forces regeneration.
			if (!patchLifecycleMatchVersion.equals(org.osgi.framework.Version.emptyVersion)) {
				isP2PublishRequired = true;
				break;
			}
		}
		
		if (isP2PublishRequired) {
			context.getLogger().debug(String.format(
					"The fixes p2 repository metadata has to be regenerated through p2 publisher invocation." + 
					"The action will do a query on the newly generated p2 metadata again."	, repository));
			// We delete the artifacts and content files, before running the p2 publisher application.
			OSGiUtils.performDelete(expandedFixRepositoryArtifactsXml);
			OSGiUtils.performDelete(expandedFixRepositoryContextXml);

			OSGiUtils.invokeP2Publisher(context, expandedFixRepository, expandedFixRepository, expandedFixRepository);

			//change repository status
			fixRepoState = RepositoryState.CORRUPTED_P2_METADATA;
			// The fix has to be queried again after the re-generation of the
			// repository metadata.
			allFixIUs = OSGiUtils.queryRepository(Activator.getContext(), expandedFixRepository, null);
			toInstall = OSGiUtils.toSet(getInstallableUnits(allFixIUs, installIUs));
		}

		// Each entry resolves to one unit at most, either an exact version or the latest version
		// for a bare id. Fewer units than distinct entries therefore means that some entries were
		// not found.
		if (toInstall.size() != installIUs.size()) {
			Collection<String> missingIUs = new ArrayList<String>(installIUs);
			// Found units are reduced to their ids before removal; for example, entries a and
			// b/2.0 with only a found leave b/2.0 in the message.
			missingIUs.removeAll(OSGiUtils.collect(toInstall, OSGiUtils.IU_ID_COLLECTOR));
			throw new OSGiActionException(String.format(
					"The following installable units specified via '%s' argument were NOT found in the fix p2 repository: %s", //$NON-NLS-1$
					ARG_INSTALLIU, OSGiUtils.join(missingIUs, ",")));
		}
		
		// For each feature patch, records an exists expression built from its lifecycle match,
		// keyed by id/version. Other units are only logged here, and patchTargetProfiles still
		// installs them.
		for (IInstallableUnit cInstallUnit : toInstall) {
			String cInstallUnitIdVersionFormat = this.getIUIdVersionString(cInstallUnit);
			if (!QueryUtil.isPatch(cInstallUnit)) {
				context.getLogger().debug(String.format(
						"Installable unit with id '%s' is not a feature patch." + 
								"Please use '%s' action for provisioning of such units.",
						cInstallUnitIdVersionFormat, "osgiUpdate"));
				continue;
			}
						
			IRequirement patchLifecycle = ((IInstallableUnitPatch) cInstallUnit).getLifeCycle();
			// we need to get the name of the correct IU for the fix
			Object[] patchLifecycleMatchParams = patchLifecycle.getMatches().getParameters();
			String cIUMatchExpression = null;
	    	// Parameter 0 is taken as the target id, and parameter 2, when present, narrows the
	    	// expression to that version.
	    	if(patchLifecycleMatchParams.length < 3){	    		
	    		cIUMatchExpression = CoreUtil.createExistsExpression(patchLifecycleMatchParams[0].toString(), null);
	    	} else{
	    		cIUMatchExpression = CoreUtil.createExistsExpression(patchLifecycleMatchParams[0].toString(), 
	    				patchLifecycleMatchParams[2].toString());
	    	}
						
			// Save the gathered IU match expression into IFixActionResponse 
			response.addOSGIIUsMatchExpression(cInstallUnitIdVersionFormat, cIUMatchExpression);
		}
		// Resolves the '|'-separated profile paths to the names that patchTargetProfiles iterates
		// over.
		Collection<String> profilesToPatch = OSGiUtils.getProfileNames(profiles, context);
		
		// Calculate which profiles were affected for installable unit
		Collection<String> strippedProfilesDirNameList = OSGiUtils.stripProfilesDirName(OSGiUtils.parseList(profiles, null));
		String profilesCSV = OSGiUtils.join(strippedProfilesDirNameList, ",");
		Collection<String> toInstallIUsWithIdAndVersion = OSGiUtils.collect(toInstall, OSGiUtils.IU_ID_VERSION_COLLECTOR);
		for (String cToInstallIUWithIdAndVersion : toInstallIUsWithIdAndVersion){
			// Save the information about affected installable units and applicable profiles.
			response.addOSGIProfilesTargetedWithIUs(cToInstallIUWithIdAndVersion, profilesCSV);
		}

		patchTargetProfiles(toInstall, profilesToPatch, publishPatchTo, expandedFixRepository, response, fixRepoState);
		
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * For each profile, computes the units to install and the other versions to remove, publishes
	 * the fix to its target repository once, shuts the profile down, runs the p2 director,
	 * optionally verifies, and adds an osgiUninstall instruction. Any exception reverts the
	 * profiles queued so far and is then rethrown.
	 */
	private void patchTargetProfiles(Collection<IInstallableUnit> installIUs, Collection<String> profilesToPatch,
			String publishPatchTo, File expandedFixRepository, IFixActionResponse response,
			RepositoryState fixRepoState) throws Exception {
		OSGiUtils.printDebug(OSGiInstall.class, "patchTargetProfiles: ENTER", context);
		// Profiles handed to the director so far, each with the timestamp read while it was
		// opened; used only by the rollback in the catch block.
		Collection<Profile> patchedProfiles = new ArrayList<Profile>(profilesToPatch.size());
		try {
			for (String profileRepo : profilesToPatch) {
				boolean isAgentProfile = profileRepo.equals(AGENT_PROFILE_REPO_NAME);
				// Any path containing install/profile counts as the installer profile, which
				// changes only the uninstall instruction's profileRepo value.
				boolean isInstallerProfile = profileRepo.contains("install/profile");
				File profileRepoFile = OSGiUtils.getProfileDir(profileRepo, isAgentProfile, context);
				String cP2Profile = OSGiUtils.getP2ProfileName(context, profileRepo, isAgentProfile);
				if (cP2Profile == null) {
					throw new OSGiActionException(
							"Failed to identify p2 profile name for profile at: " + profileRepoFile.getAbsolutePath());
				}
				Profile profile = new Profile(profileRepoFile, cP2Profile);

				Collection<IInstallableUnit> availableIUsToInstall = new ArrayList<IInstallableUnit>();
				Collection<IInstallableUnit> availableIUsToUninstall = new ArrayList<IInstallableUnit>();

				// Collect the fixes(IUs) applicable to the target profile, and the
				// installed units with the same id but another version, which get
				// uninstalled.

				Collection<IInstallableUnit> featuresToPatch = new ArrayList<>();
				for (IInstallableUnit cInstallUnit : installIUs) {
					String cInstallUnitIdVersionFormat = getIUIdVersionString(cInstallUnit);

					// First check if the installable unit is already installed
					// in the profile, as a feature or fix
					Map<String, Collection<String>> osgiProfilesPatched = context.getOSGIProfilesPatched();
					if (null != osgiProfilesPatched) {
						Collection<String> alreadyInstalledIUs = osgiProfilesPatched.get(profileRepo);
						if (null != alreadyInstalledIUs && alreadyInstalledIUs.contains(cInstallUnitIdVersionFormat)) {
							continue;
						}
					}
					
					// For a patch, the profile is opened and queried for installed units that
					// satisfy the patch lifecycle. If none match, the patch does not apply to this
					// profile and is skipped without being recorded.
					if (QueryUtil.isPatch(cInstallUnit)) {
						// if it is feature patch, gather fix(IU) supported
						// available features
						Collection<IInstallableUnit> targetFeatureIUs = OSGiUtils.withProfile(Activator.getContext(),
								profileRepoFile, cP2Profile,
								new Function<IProfile, Collection<IInstallableUnit>, ProvisionException>() {

									@Override
									public Collection<IInstallableUnit> apply(IProfile p2Profile)
											throws ProvisionException {
										// The profile timestamp is captured whenever the profile
										// is opened, so the rollback can return to the state it
										// had before the director ran.
										profile.setTimestamp(p2Profile.getTimestamp());
										IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery("this ~= $0", //$NON-NLS-1$
												new Object[] { ((IInstallableUnitPatch) cInstallUnit).getLifeCycle() });
										return p2Profile.query(query, null).toUnmodifiableSet();
									}
								});
						if (targetFeatureIUs.isEmpty()) {
							continue;
						}
						featuresToPatch.addAll(targetFeatureIUs);
						// Save the installable unit target registered profile
						// into IFixActionResponse
						response.addOSGIProfilePatchedWithIUs(profileRepo, cInstallUnitIdVersionFormat);
					} else {
						// The installable unit is not a feature patch; it is installed
						// without a lifecycle check.
						OSGiUtils.withProfile(Activator.getContext(), profileRepoFile, cP2Profile,
								new Function<IProfile, Collection<IInstallableUnit>, ProvisionException>() {

									@Override
									public Collection<IInstallableUnit> apply(IProfile p2Profile)
											throws ProvisionException {
										// A unit that is not a patch is installed whatever the
										// profile holds, and the profile is opened here only to
										// capture its timestamp.
										profile.setTimestamp(p2Profile.getTimestamp());
										return new ArrayList<IInstallableUnit>();
									}
								});
						response.addOSGIProfilePatchedWithIUs(profileRepo, cInstallUnitIdVersionFormat);
					}
	
					// Reached for every unit not skipped above; installed units with the same id
					// but another version are collected so that the same director call removes
					// them.
					availableIUsToInstall.add(cInstallUnit);
					availableIUsToUninstall.addAll(OSGiUtils.withProfile(Activator.getContext(), profileRepoFile,
							cP2Profile, new Function<IProfile, Collection<IInstallableUnit>, ProvisionException>() {

								@Override
								public Collection<IInstallableUnit> apply(IProfile p2Profile)
										throws ProvisionException {
									IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery("id == $0 && version != $1", //$NON-NLS-1$
											new Object[] { cInstallUnit.getId(), cInstallUnit.getVersion() });
									return p2Profile.query(query, null).toUnmodifiableSet();
								}
							}));
				}

				// A profile with nothing applicable is skipped before any publishing, shutdown or
				// director call, and it gets no uninstall instruction.
				if (availableIUsToInstall.isEmpty()) {
					context.getLogger()
							.info("The action will not be executed, because the profile '" + profileRepo
									+ "' does not contain any of the features targeted for patching.");
					continue;
				}

				// The target repository is derived from the publishPatchTo directory under the
				// installation base and from the p2 profile name.
				Repository fp2Repo = OSGiUtils.getRepository(context, getPublishPatchTo(publishPatchTo), cP2Profile);

				if (!publishedRepos.contains(fp2Repo)) {
					
					// is folder present
					File binaryFolder = new File(expandedFixRepository.getAbsolutePath(), BINARY_FOLDER_NAME);
					// A fix with binaries may be mirrored only when its shipped metadata was used
					// unchanged; generated or regenerated metadata stops the action with an error.
					boolean isFixWithBinaries = binaryFolder.isDirectory() && binaryFolder.exists();	
					if (isFixWithBinaries && (fixRepoState.equals(RepositoryState.MISSING_P2_METADATA))) {						
						throw new OSGiActionException(
								"The fix with binaries could not be published! The metadata has been regenerated. " +
								"Please provide a fix having p2 repository metadata(content.xml and artifacts.xml).");
					} else if (isFixWithBinaries && (fixRepoState.equals(RepositoryState.CORRUPTED_P2_METADATA))) {
						throw new OSGiActionException(
								"The fix with binaries could not be installed! " + 
								"Please provide a fix having correct p2 repository metadata(content.xml and artifacts.xml).");
					} else if (isFixWithBinaries && (!fixRepoState.equals(RepositoryState.CORRECT_P2_METADATA))){
						throw new OSGiActionException(
								"The fix with binaries could not be installed! " + 
								"Unexpected repository status detected!");
					} 					
					// Fixes with binaries are mirrored together with their artifacts; otherwise
					// the publisher builds the target repository from the expanded fix.
					if (isFixWithBinaries) {
						OSGiUtils.invokeP2MirrorApplication(context, expandedFixRepository, fp2Repo.getArtifactRepository(),
								fp2Repo.getMetadataRepository());
					} else {
						// fix repository doesn't need binaries
						OSGiUtils.invokeP2Publisher(context, expandedFixRepository, fp2Repo.getMetadataRepository(),
								fp2Repo.getArtifactRepository());
					}
					publishedRepos.add(fp2Repo);
				}
				
				// Both arguments are comma-joined id/version strings, and the uninstall argument
				// stays null when no other version is installed.
				String installArg = OSGiUtils.join(
						OSGiUtils.collect(availableIUsToInstall, OSGiUtils.IU_ID_VERSION_COLLECTOR), ","); //$NON-NLS-1$
				String uninstallArg = null;
				if (!availableIUsToUninstall.isEmpty())
					uninstallArg = OSGiUtils.join(
							OSGiUtils.collect(availableIUsToUninstall, OSGiUtils.IU_ID_VERSION_COLLECTOR), ","); //$NON-NLS-1$

				// A profile that cannot be shut down is skipped and is not added to the rollback
				// list.
				if (!OSGiUtils.shutdownProfile(context, profileRepo, response)) {
					continue;
				}

				// Added before the director runs, so a failure of the director also reverts this
				// profile.
				patchedProfiles.add(profile);
				OSGiUtils.invokeP2Director(context, profileRepoFile, cP2Profile, installArg, uninstallArg,
						new File[] { fp2Repo.getMetadataRepository() },
						new File[] { fp2Repo.getArtifactRepository() },
						!isAgentProfile);

				// Verification runs only when the context asks for it, with the same arguments and
				// the list of units that must be present.
				if (context.getOsgiP2PatchVerify()) {
					OSGiUtils.requireIUsAndRetryWithDebug(context, profileRepoFile, cP2Profile, installArg, uninstallArg,
							fp2Repo, !isAgentProfile, availableIUsToInstall);
				}

				// Create the uninstall instruction
				IInstruction uninstallInstruction = FixFrameworkUtil.createInstruction("osgiUninstall");
				// The uninstall instruction targets exactly the units installed into this profile.
				uninstallInstruction.addArg("uninstallIU", installArg);
				boolean available = false;
				// Relative repository arguments are used only when artifacts and metadata are in
				// different locations and every feature patched here is also found in that
				// repository; otherwise the raw publishPatchTo argument is passed. When no feature
				// was patched, the check passes trivially.
				if (!fp2Repo.getArtifactRepository().equals(fp2Repo.getMetadataRepository())) {
					// check if IUs are available
					available = true;
					IQueryable<IInstallableUnit> repoIUs = fp2Repo
							.getInstallableUnits(Activator.getBundleContext());
					for (IInstallableUnit cInstallUnit : featuresToPatch) {
						IQuery<IInstallableUnit> query = QueryUtil.createMatchQuery("id == $0 && version == $1", //$NON-NLS-1$
								new Object[] { cInstallUnit.getId(), cInstallUnit.getVersion() });
						IQueryResult<IInstallableUnit> queryResult = repoIUs.query(query, null);
						if (queryResult.isEmpty()) {
							available = false;
							break;
						}
					}
				}
				
				if (available) {
					// Make the repositories relative to target installation.
					// The uninstallation can be done after the installation.
					Path installDir = Paths.get(context.getTargetInstallDir().toURI());
					Path artifactRepository = Paths.get(fp2Repo.getArtifactRepository().toURI());
					Path metadataRepository = Paths.get(fp2Repo.getMetadataRepository().toURI());
					String artifactRepositoryArg = installDir.relativize(artifactRepository).toString();
					String metadataRepositoryArg = installDir.relativize(metadataRepository).toString();
					if (File.separatorChar == '\\') {
						// On windows the separator character is replaced back to /
						artifactRepositoryArg = OSGiUtils.fixFileSeparatorsUseSlash(artifactRepositoryArg);
						metadataRepositoryArg = OSGiUtils.fixFileSeparatorsUseSlash(metadataRepositoryArg);
					}
					uninstallInstruction.addArg(ARG_ARTIFACT_REPOSITORY, artifactRepositoryArg);
					uninstallInstruction.addArg(ARG_METADATA_REPOSITORY, metadataRepositoryArg);
				} else {
					uninstallInstruction.addArg(ARG_REPOSITORY, publishPatchTo);
				}
				
				// The resolved p2 profile name is passed under the deprecated profile argument.
				uninstallInstruction.addArg(ARG_PROFILE, cP2Profile);
				// The profile location is stored in a fixed form: the agent path, the installer
				// path, or the profile name under /profiles/.
				if (isAgentProfile) {
					uninstallInstruction.addArg(ARG_PROFILE_REPO, "/common/runtime/agent");
				} else {
					if (isInstallerProfile) {
						uninstallInstruction.addArg(ARG_PROFILE_REPO, "install/profile");
					} else {
						uninstallInstruction.addArg(ARG_PROFILE_REPO, "/profiles/" + profileRepo);
					}
				}
				
				// The other versions the director removed are passed under installIU, and the
				// argument is omitted when nothing was removed.
				if (null != uninstallArg && uninstallArg.length() > 0) {
					uninstallInstruction.addArg(ARG_INSTALLIU, uninstallArg);
				}
				
				// Save the uninstall instruction into the IFixActionResponse
				response.addUnInstallInstruction(uninstallInstruction);
			}
		} catch (Exception e) {
			// Reverts each queued profile to its recorded timestamp, using the publishPatchTo
			// location, and then rethrows the original exception; skipped profiles are left as
			// they are.
			for (Profile profile : patchedProfiles) {
				OSGiUtils.revertP2Profile(context, profile.getProfileDir(), profile.getP2ProfileName(),
						profile.getTimestamp(), getPublishPatchTo(publishPatchTo));
			}
			throw e;
		}

		OSGiUtils.printDebug(OSGiInstall.class, "patchTargetProfiles: EXIT", context);
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

	/**
	 * Formats id/version, the key used in the response, in the already-patched lookup and in the
	 * log messages.
	 */
	private String getIUIdVersionString(IInstallableUnit iu){
		return iu.getId() + '/' + iu.getVersion();
	}

	/**
	 * Resolves the argument under the installation base directory, which requires the context that
	 * execute sets.
	 */
	private File getPublishPatchTo(String publishPatchToArg) {
		String publishPatchToArgFixed = OSGiUtils.fixFileSeparators(publishPatchToArg);
		File publishPatchTo = new File(context.getTargetInstallation().getBaseDirectory().getAbsolutePath(), publishPatchToArgFixed);
		return publishPatchTo;
	}

	/**
	 * Builds one query per entry and runs their union in a single call. An entry whose slash is
	 * neither first nor last is split into an id and an exact version, so a/1.2 gives id a with
	 * version 1.2. Any other entry, such as a or a/, is trimmed and used whole as an id whose
	 * latest version is taken.
	 */
	private IQueryResult<IInstallableUnit> getInstallableUnits(IQueryable<IInstallableUnit> queryable,
			Collection<String> installIUs) {
		Collection<IQuery<IInstallableUnit>> iuIdQueries = new ArrayList<IQuery<IInstallableUnit>>(installIUs.size());
		for (Iterator<String> iterator = installIUs.iterator(); iterator.hasNext();) {
			String iuId = iterator.next();
			String id = iuId.trim();
			int slashIdx = iuId.indexOf('/');
			if (slashIdx > 0 && slashIdx < iuId.length() - 1) {
				id = iuId.substring(0, slashIdx);
				Version version = Version.create(iuId.substring(slashIdx + 1));
				iuIdQueries.add(QueryUtil.createIUQuery(id, version));
			}else
				iuIdQueries.add(QueryUtil.createLatestQuery(QueryUtil.createIUQuery(id)));
		}
		// Passing false combines the queries as an OR, so the result holds the units that match
		// any entry.
		IQuery<IInstallableUnit> iUsQuery = QueryUtil.createCompoundQuery(iuIdQueries, false);
		return queryable.query(iUsQuery, null);
	}
}
