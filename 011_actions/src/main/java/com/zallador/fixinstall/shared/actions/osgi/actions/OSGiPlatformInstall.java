/*
 * Installs feature patches into the two p2 platform templates, "minimal" and "core", and then
 * brings every instance profile built on those templates up to the same patches. execute disables
 * p2 garbage collection, verifies both templates and backs up their newest profile snapshots and
 * the instance profiles, unless a backup already exists. It then runs the p2 publisher and
 * director against each template and updates the instance profiles. The per-template feature lists
 * and the list of removed earlier patches are kept in fields between these steps. On failure the
 * backup is restored. On success, execute returns an uninstall instruction that undoes the patch
 * and reinstalls any earlier patches it replaced.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.osgi.products.OSGiProduct;
import com.zallador.fixinstall.shared.actions.osgi.backup.OSGiPlatformBackup;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.eclipse.core.runtime.Status;

/**
 * This action installs OSGI feature patch IUs into the platform templates and updates all
 * instance profiles that use those templates. The IUs are given in the installIU argument,
 * separated by '|'.
 */
public class OSGiPlatformInstall extends AbstractOSGiPlatformAction implements IFixAction {

	/**
	 * Name this action reports through getName.
	 */
	private static final String OSGI_PLATFORM_INSTALL_ACTION_NAME = "osgiPlatformInstall";

	/**
	 * Option key holding the feature patch IU ids to install, separated by '|'.
	 */
	private static final String ARG_INSTALLIU = "installIU";

	/**
	 * Option key naming the patch repository folder, resolved relative to the temp store after the
	 * fix package is expanded.
	 */
	private static final String ARG_REPOSITORY = "repository";

	/**
	 * Key written as "false" into the p2 garbage collector preference file.
	 */
	private static final String GC_ENABLED_PROPERTY = "gc_enabled";

	/**
	 * Registry path relative to a p2 root; it is resolved against both the platform directory and
	 * each instance profile directory.
	 */
	private static final String REGISTRY_PROFILE = "p2/org.eclipse.equinox.p2.engine/profileRegistry/";
	
	/**
	 * Suffix that profile snapshot files must contain to be picked by getProfileToRevert.
	 */
	private static final String PROFILE_GZ = ".profile.gz";

	// Used to store the features that get upgraded in each template
	// so that those features are also upgraded in all profiles that use the corresponding template.
	private List<String> minTemplateUpgradedFeatures = null;

	private List<String> coreTemplateUpgradedFeatures = null;

	
	// Collects the list of all IUs uninstalled during IU installation.
	private List<String> uninstalledIus = null;

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
		// init runs first because every helper below reads the context and options fields.
		init(context, options);
		// Reset for each run; upgradeTemplate fills it with IU_ID/IU_VERSION entries for earlier
		// patches it removes.
		uninstalledIus = new ArrayList<String>();
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		// If there are no installed profiles using P2 then this action will not be executed
		if (!OSGiProduct.hasInstalledProfiles(context)) {
			context.getLogger().info("The action will not be executed, because no OSGI profile is installed.");
			response.setStatus(Status.OK_STATUS);
			return response;
		}
		OSGiPlatformBackup backup = null;
		// The steps run in a fixed order: GC is disabled before any director run, templates are
		// verified before anything is backed up, and templates are upgraded before profiles
		// because updateAllProfiles reads the feature lists that upgradeTemplates stores.
		try {

			// Disable P2 GC
			String platformConfig = OSGiUtils.getConfigDir(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());
			// The .settings folder is created when absent so the GC preference file can be written
			// into it.
			File platformConfigSettings = new File(platformConfig, ".settings");
			if (!platformConfigSettings.exists()) {
				CommonFileUtil.create(platformConfigSettings);
			}
			disableP2GC(platformConfigSettings);
			String agentDir = OSGiUtils.getAgentDir(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());
			File agentConfigDir = new File(agentDir, "configuration");
			File agentConfigSettingsDir = new File(agentConfigDir, ".settings");
			if (!agentConfigSettingsDir.exists()) {
				CommonFileUtil.create(agentConfigSettingsDir);
			}
			// The agent's own configuration gets the same GC switch as the platform configuration,
			// since the director runs from the agent.
			disableP2GC(agentConfigSettingsDir);

			verifyP2Templates();
			// Backup templates and profiles
			backup = new OSGiPlatformBackup(context, options);
			// An existing backup is kept as it is, so a repeated run does not overwrite the
			// pre-patch snapshots with already patched files.
			if (!backup.isBackupExisting()) {
				backupTemplates(backup);
				backupProfiles(backup);
			}
			upgradeTemplates();
			updateAllProfiles();

			// store backup
			backup.store();

		} catch (OSGiActionException e) {
			// Only OSGiActionException triggers the restore; backup can still be null if the
			// failure came from disabling GC or from template verification.
			if (null != backup) {
				backup.restore();
			}
			throw e;
		}

		// Create instruction that will be used in case of revert
		IInstruction uninstallInstruction = FixFrameworkUtil.createInstruction("osgiPlatformUninstall");
		// The revert instruction removes exactly the IUs this run was asked to install.
		uninstallInstruction.addArg("uninstallIU", options.get("installIU"));

		// When earlier patches were removed, they are listed for reinstall on revert. For example,
		// ["a.patch/1.0", "b.patch/2.0"] becomes "a.patch/1.0|b.patch/2.0", which uses the same
		// '|' separator that installIU expects.
		if (!uninstalledIus.isEmpty()) {
			final StringBuffer uninstalledIusBuf = new StringBuffer();
			for (int i = 0; i < uninstalledIus.size(); i++) {
				uninstalledIusBuf.append(uninstalledIus.get(i));
				if (i < (uninstalledIus.size() - 1)) {
					uninstalledIusBuf.append('|');
				}
			}
			uninstallInstruction.addArg("installIU", uninstalledIusBuf.toString());
		}

		// The existing uninstall collection is read, extended and set back on the response.
		Collection<IInstruction> instructions = response.getUnInstallInstructions();
		instructions.add(uninstallInstruction);
		response.setUnInstallInstruction(instructions);

		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * Disable Platform P2 GC
	 * 
	 * @param platformConfigSettings
	 * @throws OSGiActionException
	 */
	private void disableP2GC(File platformConfigSettings) throws OSGiActionException {
		// The preference file sits directly in the given .settings folder.
		File p2GCConfig = new File(platformConfigSettings, "org.eclipse.equinox.p2.garbagecollector.prefs");

		Properties p2GCConfigProperties = new Properties();
		// Existing preferences are loaded first so other keys survive the rewrite; a missing file
		// ends up holding only gc_enabled=false.
		if (p2GCConfig.exists()) {
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(p2GCConfig));
				p2GCConfigProperties.load(in);
			} catch (Exception e) {
				// Read failures abort the action as OSGiActionException, which lets execute's
				// restore path handle them.
				throw new OSGiActionException(e.getMessage(), e);
			} finally {
				if (null != in) {
					try {
						in.close();
					} catch (IOException e) {
						// A failed close is only printed, because the properties have already been
						// read.
						e.printStackTrace();
					}
				}
			}
		}

		// Set unconditionally, so running the action twice leaves the same value.
		p2GCConfigProperties.put(GC_ENABLED_PROPERTY, "false");

		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(p2GCConfig));
			// Writing replaces the whole file with the merged properties.
			p2GCConfigProperties.store(out, "Disable P2 GC.");
		} catch (Exception e) {
			throw new OSGiActionException(e.getMessage(), e);
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Verify Platform P2 Templates.
	 * 
	 * @throws OSGiActionException
	 */
	private void verifyP2Templates() throws OSGiActionException {
		// Both templates are verified in turn; the first failure throws and the second one is not
		// checked.
		OSGiUtils.printDebug(OSGiPlatformInstall.class, "verifyP2Templates: ENTER", context);

		verifyTemplate("minimal");
		verifyTemplate("core");

		OSGiUtils.printDebug(OSGiPlatformInstall.class, "verifyP2Templates: EXIT", context);
	}

	/**
	 * Verify a Platform P2 Template.
	 * 
	 * @param profile
	 * @throws OSGiActionException
	 */
	private void verifyTemplate(String profile) throws OSGiActionException {
		OSGiUtils.printDebug(OSGiPlatformInstall.class, "verifyTemplate: ENTER", context);

		String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		String agentDir = OSGiUtils.getAgentDir(commonInstallDir);
		File agentConfigDir = new File(agentDir, "configuration");
		File agentRepositoryDir = new File(agentDir, "repository");
		String platformDir = OSGiUtils.getPlatformDir(commonInstallDir);
		
		// If the platform directory is missing, verification is skipped with a debug message
		// rather than failing.
		if (!OSGiUtils.p2DestinationExists(new File(platformDir))) {
			OSGiUtils.printDebug(OSGiPlatformInstall.class, String.format("Cannot verify template! Value: %s of parameter [-destination] is not-existing directory! Cannot complete OSGIPlatformInstall#verifyTemplate.", platformDir), context);
			return;
		}
		
		// The director runs from the agent install and configuration and reads from the agent
		// repository, targeting the platform directory as the destination.
		List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, null);
		command.add("-debug");
		command.add("-install");
		command.add(agentDir);
		command.add("-configuration");
		command.add(agentConfigDir.getAbsolutePath());
		command.add("-application");
		command.add("org.eclipse.equinox.p2.director");
		command.add("-profile");
		command.add(profile);
		command.add("-destination");
		command.add(platformDir);
		command.add("-repository");
		command.add(agentRepositoryDir.toURI().toString());

		command.add("-roaming");
		// -verifyOnly asks the director to check the profile without changing it.
		command.add("-verifyOnly");

		context.getLogger().info(command.toString());
		int status = OSGiUtils.executeCommand(command, context, null, null);
		context.getLogger().info("Normal exit is 0. We received [" + status + "]");

		// Any non-zero exit code aborts the action. The message is prefixed with fix id, version
		// and phase.
		if (status != 0) {
			throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_" + context.getPhaseId() + "Error occurred while verifying profile '" + profile + "'." + "Please check the log for more details.");
		}

		OSGiUtils.printDebug(OSGiPlatformInstall.class, "verifyTemplate: Exit", context);
	}
	
	/**
	 * Backup platform instance profiles
	 * 
	 * @param backup
	 */
	private void backupProfiles(OSGiPlatformBackup backup) {
		
		// Paths are collected relative to the installation base so backup can resolve them against
		// that base.
		List<String> filesToBackup = new ArrayList<String>();

		File commonInstallDir = context.getTargetInstallation().getBaseDirectory();
		File profilesDir = new File(OSGiUtils.getProfilesDir(commonInstallDir.getAbsolutePath()));
		// If the profiles directory is absent nothing is backed up, and backup.backup is not
		// called.
		if (profilesDir.exists()) {
			File[] instanceProfiles = profilesDir.listFiles();

			for (File instanceProfile : instanceProfiles) {
				// Only subdirectories count as instance profiles; plain files in the profiles
				// directory are ignored.
				if (instanceProfile.isDirectory()) {
					// The directory name maps to its template, and getProfileToRevert looks for
					// that template's registry folder inside the instance's own p2 registry.
					String profileTemplateName = getTemplateP2Profile(instanceProfile.getName());

					File instanceProfileRegistryDir = new File(instanceProfile, REGISTRY_PROFILE);

					File profileForRevert = getProfileToRevert(instanceProfileRegistryDir, profileTemplateName);

					// An instance without a matching snapshot still gets its bundles.info backed
					// up below.
					if (profileForRevert != null) {
						// The base-directory prefix is cut off. For example,
						// "<base>/p/x.profile.gz" becomes "p/x.profile.gz".
						filesToBackup.add(profileForRevert.getAbsolutePath().replace(commonInstallDir + File.separator, ""));
					}

					File instanceProfileConfiguration = new File(instanceProfile, "configuration");
					File instanceProfileSimpleConfigurator = new File(instanceProfileConfiguration, "org.eclipse.equinox.simpleconfigurator");
					File bundlesInfoFile = new File(instanceProfileSimpleConfigurator, "bundles.info");

					// Each instance's simpleconfigurator bundles.info is backed up along with the
					// profile snapshot.
					filesToBackup.add(bundlesInfoFile.getAbsolutePath().replace(commonInstallDir + File.separator, ""));
				}
			}

			backup.backup(filesToBackup, commonInstallDir);
		}

	}

	/**
	 * Backup platform templates
	 * 
	 * @param backup
	 */
	private void backupTemplates(OSGiPlatformBackup backup) {

		File targetInstallationDir = context.getTargetInstallation().getBaseDirectory();
		String platformDirStr = OSGiUtils.getPlatformDir(targetInstallationDir.getAbsolutePath());
		// Both templates live in the platform directory's own profile registry.
		File platformProfileRegistryDir = new File(platformDirStr, REGISTRY_PROFILE);

		List<String> argProfil = new ArrayList<String>();

		// The newest snapshot of each template is backed up, stored relative to the installation
		// base in the same way as the instance profiles.
		File minimalProfileForRevert = getProfileToRevert(platformProfileRegistryDir, "minimal");

		String minimalProfileForRevertStr = minimalProfileForRevert.getAbsolutePath();

		argProfil.add(minimalProfileForRevertStr.replace(targetInstallationDir + File.separator, ""));

		File coreProfileForRevert = getProfileToRevert(platformProfileRegistryDir, "core");

		String coreProfileForRevertStr = coreProfileForRevert.getAbsolutePath();

		argProfil.add(coreProfileForRevertStr.replace(targetInstallationDir + File.separator, ""));

		backup.backup(argProfil, targetInstallationDir);
	}

	/**
	 * Get profile to revert
	 * 
	 * @param profileDir
	 * @param profile
	 * @return
	 */
	private File getProfileToRevert(File profileDir, String profile) {
		File profileToRevert = null;
		// If the registry folder "<profile>.profile" does not exist, null is returned. TreeSet
		// orders files by path, so last() picks the name
		// that sorts highest; this is the newest snapshot only when snapshot names sort by time.
		// Returns null if no .profile.gz file is found.
		File[] files = new File(profileDir, profile + ".profile").listFiles();
		if (files == null) {
			return null;
		}
		TreeSet<File> profileSet = new TreeSet<File>();
		for (File entryFile : files) {
			// Entries need both the .profile.gz suffix and the profile folder name in their path,
			// so other files in the folder are skipped.
			if (entryFile.getAbsolutePath().contains(PROFILE_GZ) && entryFile.getAbsolutePath().contains(profile + ".profile")) {
				profileSet.add(entryFile);
			}
		}
		if (!profileSet.isEmpty()) {
			profileToRevert = profileSet.last();
		}
		return profileToRevert;
	}

	/**
	 * Install latest versions of features in templates
	 * 
	 * @throws OSGiActionException
	 */
	private void upgradeTemplates() throws OSGiActionException {

		OSGiUtils.printInfo(OSGiPlatformInstall.class, "upgradeTemplates: ENTER", context);

		// The returned lists are stored in the fields so updateAllProfiles can apply the same
		// patches to instances of each template.
		minTemplateUpgradedFeatures = upgradeTemplate("minimal");
		coreTemplateUpgradedFeatures = upgradeTemplate("core");

		OSGiUtils.printInfo(OSGiPlatformInstall.class, "upgradeTemplates: EXIT", context);
	}

	/**
	 * Install latest versions of features in a template
	 * 
	 * @param templateProfile
	 * @return list of features upgraded in the template
	 * @throws OSGiActionException
	 */
	private List<String> upgradeTemplate(final String templateProfile) throws OSGiActionException {

		context.getLogger().debug("upgradeTemplate: ENTER");

		String strPlatformDir = OSGiUtils.getPlatformDir(context.getTargetInstallDir().getAbsolutePath());
		File osgiInstallDir = new File(strPlatformDir);

		List<String> featurePatchesToInstall = new ArrayList<String>();
		List<String> featurePatchesToUninstall = new ArrayList<String>();
		// Each entry is read as "id=version", and the part before the first '=' is compared as the
		// IU id.
		Collection<String> iuLines = getInstallableUnits(templateProfile, osgiInstallDir.getAbsolutePath());
		
		String installIUs = options.get(ARG_INSTALLIU);
		// Each requested patch is matched against the template's IUs. For "a.feature.patch",
		// patchedFeatureIU is "a.feature"; replace removes every ".patch" occurrence, not only a
		// trailing one.
		StringTokenizer tokenizer = new StringTokenizer(installIUs, "|");
		while (tokenizer.hasMoreTokens()) {
			String featurePatchIU = tokenizer.nextToken();
			String patchedFeatureIU = featurePatchIU.replace(".patch", "");

			for(String cLine: iuLines) {
				final String cIU = cLine.substring(0, cLine.indexOf('='));

				// A template IU "a.feature=1.0" means the feature to patch is present, so
				// "a.feature.patch" is queued for install. One entry is added per matching line.
				if(cIU.equals(patchedFeatureIU)) {
					featurePatchesToInstall.add(featurePatchIU);
				} else if(cIU.equals(featurePatchIU)) {
					final String uninstalledIU = cLine.replace('=', '/'); // this will look like this: IU_ID/IU_VERSION
					featurePatchesToUninstall.add(uninstalledIU);

					// Uninstalled IUs are recorded once across both templates, because the revert
					// instruction needs each entry only once.
					if(!uninstalledIus.contains(uninstalledIU)) {
						uninstalledIus.add(uninstalledIU);
					}
				}
			}

		}

		// When no requested patch targets a feature of this template, nothing is published or
		// installed and the platform configuration is left untouched.
		if(featurePatchesToInstall.isEmpty()) {
			return Collections.emptyList();
		}

		File osgiConfigDir = new File(osgiInstallDir, "configuration");
		File profileTemplateDir = new File(OSGiUtils.getTemplatesDir(context.getTargetInstallation().getBaseDirectory().getAbsolutePath()), templateProfile);
		File profileTemplateConfigDir = new File(profileTemplateDir, "configuration");

		// save and replace config.ini
		File targetConfigIni = new File(osgiConfigDir, "config.ini");
		File targetConfigIniBak = new File(targetConfigIni.getAbsolutePath() + ".bak");
		File srcConfigIni = new File(profileTemplateConfigDir, "config.ini");

		// save and replace bundles.info
		File targetBundlesInfoDir = new File(osgiConfigDir, "org.eclipse.equinox.simpleconfigurator");
		File targetBundlesInfo = new File(targetBundlesInfoDir, "bundles.info");
		File targetBundlesInfoBak = new File(targetBundlesInfo.getAbsolutePath() + ".bak");
		File srcBundlesInfo = new File(profileTemplateConfigDir, "org.eclipse.equinox.simpleconfigurator" + File.separator + "bundles.info");

		// The configuration folders are created first so the copies and backups have a target
		// directory.
		CommonFileUtil.create(osgiConfigDir);
		OSGiUtils.performCopyToFile(targetConfigIni, targetConfigIniBak);
		OSGiUtils.performCopy(srcConfigIni, targetConfigIni.getParentFile());
		CommonFileUtil.create(targetBundlesInfoDir);
		OSGiUtils.performCopyToFile(targetBundlesInfo, targetBundlesInfoBak);
		OSGiUtils.performCopy(srcBundlesInfo, targetBundlesInfo.getParentFile());

		// After a successful upgrade, the files changed by the director are copied back into the
		// template before the platform originals are restored.
		try {
			// upgrade features
			upgradeFeatures(templateProfile, featurePatchesToInstall, featurePatchesToUninstall);

			// Copy back config.ini and bundles.info (they are updated by p2 director operations)
			OSGiUtils.performCopy(targetConfigIni, srcConfigIni.getParentFile());
			OSGiUtils.performCopy(targetBundlesInfo, srcBundlesInfo.getParentFile());

		} catch (OSGiActionException e) {

			// The exception is rethrown unchanged; the finally block still restores the platform
			// files.
			OSGiUtils.printDebug(OSGiPlatformInstall.class, "upgradeTemplate: EXIT", context);
			throw e;

		} finally {

			// restore config.ini and bundles.info
			OSGiUtils.performCopyToFile(targetConfigIniBak, targetConfigIni);
			CommonFileUtil.delete(targetConfigIniBak);

			OSGiUtils.performCopyToFile(targetBundlesInfoBak, targetBundlesInfo);
			CommonFileUtil.delete(targetBundlesInfoBak);

		}

		OSGiUtils.printDebug(OSGiPlatformInstall.class, "upgradeTemplate: EXIT", context);
		
		// The caller gets a read-only view of the patch ids that were installed.
		return Collections.unmodifiableList(featurePatchesToInstall);
	}

	/**
	 * Upgrade features
	 * 
	 * @param profileId
	 * @param featurePatchesToInstall
	 * @param featurePatchesToUninstall
	 * @throws OSGiActionException
	 */
	private void upgradeFeatures(String profileId, List<String> featurePatchesToInstall, List<String> featurePatchesToUninstall) throws OSGiActionException {

		OSGiUtils.printInfo(OSGiPlatformInstall.class, "upgradeFeature: ENTER", context);

		
		final String platformDirString = OSGiUtils.getPlatformDir(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());
		// If the platform directory is missing, the method returns without publishing or
		// installing and without reporting an error.
		if (!OSGiUtils.p2DestinationExists(new File(platformDirString))) {
			
			OSGiUtils.printDebug(OSGiPlatformInstall.class, String.format(
							"Cannot verify update features! Parameter [-destination] %s for p2 director operation parameter does not exist. " +
							"Cannot install or uninstall featuresfrom non-existing destination. Cannot perform OSGIPlatformInstall#upgradeFeatures operation", platformDirString), context);
			
			return;
		}
		
		// Publish feature
		int publishStatus = publishFeaturePatch(profileId);
		if (publishStatus != 0) {
			throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_" + context.getPhaseId()
					+ "Error occurred while publishing feature patch to the platform." + "Please check the log for more details.");
		}

		// Install features
		int installStatus = installFeaturePatches(profileId, featurePatchesToInstall, featurePatchesToUninstall);
		// A failed uninstall or install is reported through the same non-zero exit code.
		if (installStatus != 0) {
			throw new OSGiActionException(context.getFixId() + "_" + context.getFixVersion() + "_" + context.getPhaseId()
					+ "Error occurred while installing feature patch to the platform." + "Please check the log for more details.");
		}

		// Delete osgi cache
		File osgiCacheDir = new File(OSGiUtils.getConfigDir(context.getTargetInstallation().getBaseDirectory().getAbsolutePath()), "org.eclipse.osgi");
		if (osgiCacheDir.exists()) {
			OSGiUtils.printInfo(OSGiPlatformInstall.class, "Deleting osgi cache directory: " + osgiCacheDir.getAbsolutePath(), context);
			OSGiUtils.performDeleteDir(osgiCacheDir);
		}

		OSGiUtils.printInfo(OSGiPlatformInstall.class, "upgradeFeature: EXIT ", context);
	}

	/**
	 * This method perform install feature
	 * 
	 * @param profile
	 * @param featurePatchesToInstall
	 * @param featurePatchesToUninstall
	 * @return
	 * @throws OSGiActionException
	 */
	private int installFeaturePatches(final String profile, List<String> featurePatchesToInstall, List<String> featurePatchesToUninstall) throws OSGiActionException {

		// The base director command is shared by the uninstall and install runs; only the IU
		// argument differs.
		List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, null);
		String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		File platformAgentDir = new File(OSGiUtils.getAgentDir(commonInstallDir));

		command.add("-install");
		command.add(platformAgentDir.getAbsolutePath());

		File platformAgentConfigDir = new File(OSGiUtils.getAgentDir(commonInstallDir), "configuration");

		command.add("-configuration");
		command.add(platformAgentConfigDir.getAbsolutePath());

		command.add("-application");
		command.add("org.eclipse.equinox.p2.director");

		String platformDirString = OSGiUtils.getPlatformDir(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());

		command.add("-destination");
		command.add(platformDirString);

		command.add("-profile");
		command.add(profile);
		command.add("-roaming");

		String strAgentDir = OSGiUtils.getAgentDir(commonInstallDir);
		File agentRepositoryDir = new File(strAgentDir, "repository");
		// Metadata comes from a per-template subfolder of the agent repository, named after the
		// template's feature, while artifacts come from the repository root.
		String featureId = getFeatureForTemplateP2Profile(profile);
		File agentMetaRepository = new File(agentRepositoryDir, featureId);

		command.add("-artifactRepository");
		command.add(agentRepositoryDir.toURI().toString());

		command.add("-metadataRepository");
		command.add(agentMetaRepository.toURI().toString());

		// Uninstall "to be patched" features
		if (!featurePatchesToUninstall.isEmpty()) {

			// The uninstall run uses a copy of the command, so -uninstallIU is not carried into
			// the install command built afterwards.
			List<String> uninstallCommand = new ArrayList<String>(command);

			uninstallCommand.add("-uninstallIU");
			uninstallCommand.add(getCSVIUs(featurePatchesToUninstall));

			context.getLogger().info(uninstallCommand.toString());
			int result = OSGiUtils.executeCommand(uninstallCommand, context, new File(platformDirString), null);
			context.getLogger().info("Normal exit is 0. We received [" + result + "]");

			// If the uninstall fails, its exit code is returned and the install is not attempted.
			if (result != 0) {
				return result;
			}
		}

		// Patches are installed after the old versions are removed, in a separate director run.
		command.add("-installIU");
		command.add(getCSVIUs(featurePatchesToInstall));

		context.getLogger().info(command.toString());
		// Both director runs use the platform directory as their working directory.
		int result = OSGiUtils.executeCommand(command, context, new File(platformDirString), null);
		context.getLogger().info("Normal exit is 0. We received [" + result + "]");
		return result;
	}

	/**
	 * This method perform publish feature
	 * 
	 * @param profile
	 * @return
	 */
	private int publishFeaturePatch(final String profile) {
		// The fix package is expanded into the temp store on every call, once per upgraded
		// template, and the repository option is resolved inside it.
		OSGiUtils.performExpand(context.getFixPackage(), context.getTempStore());
		String repositoryArg = options.get(ARG_REPOSITORY);
		String repositoryPath = OSGiUtils.fixFileSeparators(context.getTempStore().getAbsolutePath() + File.separator + repositoryArg);
		String commonInstallDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		String strAgentDir = OSGiUtils.getAgentDir(commonInstallDir);
		File agentRepositoryDir = new File(strAgentDir, "repository");
		String featureId = getFeatureForTemplateP2Profile(profile);
		File agentMetaRepository = new File(agentRepositoryDir, featureId);
		File platformAgentDir = new File(OSGiUtils.getAgentDir(commonInstallDir));
		File platformAgentConfigDir = new File(OSGiUtils.getAgentDir(commonInstallDir), "configuration");

		List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(context, null);

		command.add("-install");
		command.add(platformAgentDir.getAbsolutePath());
		command.add("-configuration");
		command.add(platformAgentConfigDir.getAbsolutePath());
		command.add("-application");
		// The features-and-bundles publisher writes into the same agent repositories that
		// installFeaturePatches reads from.
		command.add("org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher");
		command.add("-artifactRepository");
		command.add(agentRepositoryDir.toURI().toString());
		command.add("-metadataRepository");
		command.add(agentMetaRepository.toURI().toString());
		command.add("-source");
		command.add(repositoryPath);
		// -append adds to the existing repositories instead of replacing them, and
		// -publishArtifacts copies the artifacts as well as the metadata.
		command.add("-append");
		command.add("-publishArtifacts");

		context.getLogger().debug(command.toString());
		// The exit code is returned for upgradeFeatures to check, and only logged here.
		int result = OSGiUtils.executeCommand(command, context, null, null);
		
		context.getLogger().debug("Normal exit is 0. We received [" + result + "]");
		return result;
	}

	/**
	 * Update all Platform Instance Profiles
	 * 
	 * @throws OSGiActionException
	 */
	private void updateAllProfiles() throws OSGiActionException {

		OSGiUtils.printInfo(OSGiPlatformInstall.class, "updateAllProfiles: ENTER", context);

		List<String> profiles = OSGiUtils.getInstanceProfiles(context.getTargetInstallation().getBaseDirectory().getAbsolutePath());

		for (String profileName : profiles) {

			// Each instance profile gets the patch list of its template; profiles whose template
			// is neither "minimal" nor "core" are skipped.
			String templateProfile = getTemplateP2Profile(profileName);

			if ("minimal".equals(templateProfile)) {

				// The list is empty when none of the requested patches matched the template.
				updateProfile(profileName, minTemplateUpgradedFeatures);

			} else if ("core".equals(templateProfile)) {

				updateProfile(profileName, coreTemplateUpgradedFeatures);
			}
		}

		OSGiUtils.printInfo(OSGiPlatformInstall.class, "updateAllProfiles: EXIT", context);
	}

	
	/* (non-Javadoc)
	 * @see com.zallador.fixinstall.framework.IFixAction#getName()
	 */
	@Override
	public String getName() {
		// The revert instruction built in execute names "osgiPlatformUninstall", the counterpart
		// of this name.
		return OSGI_PLATFORM_INSTALL_ACTION_NAME;
	}

	/* (non-Javadoc)
	 * @see com.zallador.fixinstall.framework.IFixAction#getActionMessage(com.zallador.fixinstall.framework.IFixActionContext, java.util.Map)
	 */
	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		// No action message is provided; the method always returns null.
		return null;
	}

	@Override
	public boolean isSingleton() {
		// Returning false reports that the action is not a singleton to the framework.
		return false;
	}

}
