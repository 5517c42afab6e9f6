package com.zallador.fixinstall.shared.actions.osgi.backup;

import com.zallador.fixinstall.core.utils.CommonFileUtil;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Keeps one zip of files replaced in the platform, used to restore the p2 profiles of the platform
 * and its instances when a fix is reverted.
 */
public class OSGiPlatformBackup {
	private static final String BACKUP_FILE_NAME = "osgi_backup_files.zip";
	private File replacedFilesZip = null;
	private IFixActionContext context = null;

	/**
	 * The options map is not used; setup() fixes the zip location once, so the context must
	 * already be complete here.
	 */
	public OSGiPlatformBackup(IFixActionContext context, Map<String, String> options) {
		this.context = context;
		setup();
	}

	private void setup() {
		String replacedFilesZipParent = null;

		// backup file is placed in different folders depending on the action value
		if(context.isInstall()) {
			// On install the zip lives next to the temp store, and store() later copies it into
			// the backup store.
			replacedFilesZipParent = context.getTempStore().getParentFile().getAbsolutePath();
		}
		else {
			// On uninstall the zip is read from the fix backup folder named "<fixId>_<fixVersion>"
			// under install/fix/backup of the installation, e.g. fix "X" version "2" gives
			// install/fix/backup/X_2.
			replacedFilesZipParent = context.getTargetInstallation().getBaseDirectory().getAbsolutePath()
					+ "/install/fix/backup/" + context.getFixId() + "_" + context.getFixVersion();
		}

		replacedFilesZip = new File(replacedFilesZipParent, BACKUP_FILE_NAME);
	}

	/**
	 * Check if the backup zip file is existing in the backup store of the fix
	 * 
	 * @return <b>true</b> if the backup zip file exists, <b>false</b> otherwise.
	 */
	public boolean isBackupExisting() {
		File backupFolder = context.getBackupStore().getParentFile();
		File backupFile = new File(backupFolder, BACKUP_FILE_NAME);
		boolean isBackupExisting = backupFile.exists();
		return isBackupExisting;
	}

	/**
	 * Stores the backup zip file in the backup store of the fix
	 */
	public void store() {
		// The first copy in the backup store is never overwritten, so a repeated install keeps the
		// state from before the first patch.
		if(context.isInstall() && !isBackupExisting()) {
			OSGiUtils.performCopy(replacedFilesZip, context.getBackupStore().getParentFile());
		}
	}

	/**
	 * Add the passed filesInPlatform located in the platformDir to the already created replacedFilesZip zip
	 * file
	 * 
	 * @param filesInPlatform
	 *            list of files which need to be backed up relative to the platformDir
	 * @param platformDir
	 *            platform directory
	 */
	public void backup(List<String> filesInPlatform, File platformDir) {
		context.getLogger().debug("OSGiPlatformBackup.backup()");

		// An empty list leaves the zip untouched.
		if(!filesInPlatform.isEmpty()) {
			OSGiUtils.addFilesToExistingZip(replacedFilesZip, platformDir.getAbsolutePath(), filesInPlatform, context.getLogger());
		}
	}

	/**
	 * Restores platform installation from the created replacedFilesZip zip file
	 * 
	 * @throws OSGiPlatformBackupException
	 *             when error occurs while trying to revert the templates state
	 */
	public void restore() throws OSGiPlatformBackupException {
		// Expanding the zip first brings back the saved profile registry files that the p2 revert
		// below looks up.
		if(replacedFilesZip.exists()) {
			File installDir = context.getTargetInstallation().getBaseDirectory();
			OSGiUtils.performExpand(replacedFilesZip, installDir);
		}

		// Templates are reverted before instance profiles.
		restoreTemplates();

		restoreProfiles();
	}

	/**
	 * Restores p2 profiles to the same state as before patching the installation.<br>
	 * Invokes the P2 Director.
	 * 
	 * @throws OSGiPlatformBackupException
	 *             when unable getting the P2 profile or its current revert status
	 */
	private void restoreProfiles() throws OSGiPlatformBackupException {
		File commonInstallDir = this.context.getTargetInstallation().getBaseDirectory();

		File profilesDir = new File(OSGiUtils.getProfilesDir(commonInstallDir.getAbsolutePath()));
		if(profilesDir.exists()) {
			File[] instanceProfiles = profilesDir.listFiles();
			// listFiles() returns null if the folder cannot be read, which would fail this loop.
			for(File instanceProfile : instanceProfiles) {
				if(instanceProfile.isDirectory()) {
					// get profile template
					String profileTemplateName = getTemplateP2Profile(instanceProfile.getName());

					// Any instance without a resolvable template profile or saved state aborts the
					// whole restore, so later instances are not reverted.
					if(null == profileTemplateName) {
						throw new OSGiPlatformBackupException("Could not retrieve p2 profile for instance '"
								+ instanceProfile.getName() + "'.\nPlease check log for more details.");
					}

					// get profile state id
					File instanceProfileRegistryDir = new File(instanceProfile, "p2/org.eclipse.equinox.p2.engine/profileRegistry/");
					String profileState = getProfileToRevert(
							instanceProfileRegistryDir.getAbsolutePath().replace(commonInstallDir + File.separator, ""), profileTemplateName);
					if(null == profileState) {
						throw new OSGiPlatformBackupException("Could not retrieve state id for revert of instance '" + instanceProfile.getName()
								+ "'.\nPlease check the log for more details.");
					}

					// restore profile state
					int result = invokeP2Director(profileTemplateName, profileState, instanceProfile.getAbsolutePath());
					if(result != 0) {
						throw new OSGiPlatformBackupException("Error occurred while reverting the state of profile '" + instanceProfile.getName()
								+ "'.\nPlease check the log for more details.");
					}
				}
			}
		}
	}

	/**
	 * Retrieves the template's p2 profile for a given profileName
	 * 
	 * @param profileName
	 *            name of the instance of which profile is requested
	 * @return the instance's template profile
	 */
	private String getTemplateP2Profile(String profileName) {
		String p2Profile = null;

		String profileConfigDir = context.getTargetInstallation()
				.getBaseDirectory().getAbsolutePath() + File.separator + "profiles" + File.separator
				+ profileName + File.separator + "configuration";
		File profileConfigIniFile = new File(profileConfigDir, "config.ini");
		String sharedConfigurationDir = null;
		InputStream templateConfigIni = null;
		try {
			// Read and close failures are only logged; any of them leads to a null result, which
			// the caller treats as an error.
			templateConfigIni = new FileInputStream(profileConfigIniFile);
			Properties templateConfigIniProps = new Properties();
			templateConfigIniProps.load(templateConfigIni);
			sharedConfigurationDir = templateConfigIniProps.getProperty("osgi.sharedConfiguration.area");
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
			OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
		}
		catch(IOException e) {
			e.printStackTrace();
			OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
		}
		finally {
			if(null != templateConfigIni) {
				try {
					templateConfigIni.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
				}
			}
		}

		// without a shared configuration area the template profile cannot be determined
		if(null == sharedConfigurationDir) {
			return p2Profile;
		}

		// The shared configuration area must be a URI such as file:/..., otherwise URI.create or
		// the File constructor throws.
		File sharedConfigurationDirFile = new File(URI.create(sharedConfigurationDir));
		File sharedConfigIniFile = new File(sharedConfigurationDirFile, "config.ini");
		InputStream sharedConfigIni = null;
		try {
			sharedConfigIni = new FileInputStream(sharedConfigIniFile);
			Properties sharedConfigIniProps = new Properties();
			sharedConfigIniProps.load(sharedConfigIni);
			p2Profile = sharedConfigIniProps.getProperty("eclipse.p2.profile");
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
			OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
		}
		catch(IOException e) {
			e.printStackTrace();
			OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
		}
		finally {
			if(null != sharedConfigIni) {
				try {
					sharedConfigIni.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
				}
			}
		}

		return p2Profile;
	}

	/**
	 * Restores the state for the "minimal" and "core" templates
	 * 
	 * @throws OSGiPlatformBackupException
	 *             when error occurs while trying to revert the templates state
	 */
	private void restoreTemplates() throws OSGiPlatformBackupException {
		File commonInstallationDir = this.context.getTargetInstallation().getBaseDirectory();

		String platformDir = OSGiUtils.getPlatformDir(commonInstallationDir.getAbsolutePath());
		File platformConfigDir = new File(platformDir, "configuration");
		File platformSimpleConfiguratorDir = new File(platformConfigDir, "org.eclipse.equinox.simpleconfigurator");
		File bundlesInfoFile = new File(platformSimpleConfiguratorDir, "bundles.info");
		File bundlesInfoFileBak = new File(platformSimpleConfiguratorDir, "bundles.info.bak");
		// bundles.info and config.ini are saved to .bak copies because restoreTemplate overwrites
		// them with each template's files.
		OSGiUtils.performCopyToFile(bundlesInfoFile, bundlesInfoFileBak);
		File configIniFile = new File(platformConfigDir, "config.ini");
		File configIniFileBak = new File(platformConfigDir, "config.ini.bak");
		OSGiUtils.performCopyToFile(configIniFile, configIniFileBak);

		try {
			int minimalResult = restoreTemplate("minimal", bundlesInfoFile, configIniFile);
			if(minimalResult != 0) {// error occurred
				throw new OSGiPlatformBackupException(
						"Error restoring the state for 'minimal' template.\nPlease check the log for more details.");
			}

			int coreResult = restoreTemplate("core", bundlesInfoFile, configIniFile);
			if(coreResult != 0) {// error occurred
				throw new OSGiPlatformBackupException(
						"Error restoring the state for 'core' template.\nPlease check the log for more details.");
			}
		}
		finally {
			// After both templates are reverted, or one failed, the original platform configuration
			// is put back and the copies removed.
			OSGiUtils.performCopyToFile(bundlesInfoFileBak, bundlesInfoFile);
			CommonFileUtil.delete(bundlesInfoFileBak);
			OSGiUtils.performCopyToFile(configIniFileBak, configIniFile);
			CommonFileUtil.delete(configIniFileBak);
		}
	}

	/**
	 * Restores platform installation with the files and state saved for the given template
	 * 
	 * @param template
	 *            the template which state needs to be restored <b>minimal</b> or <b>core</b>
	 * @param bundlesInfoFile
	 *            the bundles.info file from the platform configuration
	 * @param configIniFile
	 *            the config.ini file from the platform configuration
	 * @return the exit value "0" => normal termination
	 */
	private int restoreTemplate(String template, File bundlesInfoFile, File configIniFile) {
		OSGiUtils.printDebug(OSGiPlatformBackup.class, "restoreTemplate: ENTER", context);
		File commonInstallationDir = this.context.getTargetInstallation().getBaseDirectory();
		String templatesDirStr = OSGiUtils.getTemplatesDir(commonInstallationDir.getAbsolutePath());
		String platformDir = OSGiUtils.getPlatformDir(commonInstallationDir.getAbsolutePath());

		// check if destination exists
		if(!OSGiUtils.p2DestinationExists(new File(platformDir))) {
			OSGiUtils.printDebug(OSGiPlatformBackup.class,
					String.format("Cannot perform p2 direcotor operation! Value: %s of parameter [-destination] is not-existing directory!", platformDir), context);
			return 0;
		}

		File templateDir = new File(templatesDirStr, template);
		File templateConfiguration = new File(templateDir, "configuration");
		File templateSimpleConfiguratorDir = new File(templateConfiguration, "org.eclipse.equinox.simpleconfigurator");

		File bundlesInfo = new File(templateSimpleConfiguratorDir, "bundles.info");
		// The template's files are copied into the platform before running the director, and
		// afterwards the resulting platform files are copied back into the template.
		OSGiUtils.performCopyToFile(bundlesInfo, bundlesInfoFile);
		File configIni = new File(templateConfiguration, "config.ini");
		OSGiUtils.performCopyToFile(configIni, configIniFile);

		// The state may be null here when no matching entry is found; like restoreProfiles, this
		// is reported as an error and the director is not invoked.
		String profileState = getProfileToRevert(platformDir.replace(commonInstallationDir + File.separator, ""), template);

		int result = -1;
		if(null != profileState) {
			result = invokeP2Director(template, profileState, platformDir);
		}
		else {
			OSGiUtils.printDebug(OSGiPlatformBackup.class, "Could not retrieve state id for revert of template '" + template + "'.", context);
		}

		OSGiUtils.performCopyToFile(bundlesInfoFile, bundlesInfo);
		OSGiUtils.performCopyToFile(configIniFile, configIni);

		OSGiUtils.printDebug(OSGiPlatformBackup.class, "restoreTemplate: EXIT", context);
		return result;
	}

	/**
	 * Invokes the p2Director command which reverts the required profile and given profile state
	 * 
	 * @param profile
	 *            can be <b>minimal</b> or <b>core</b>
	 * @param profileState
	 *            the state of the profile to restore to
	 * @param destination
	 *            the destination to be reverted
	 * @return the exit value <b>0</b> => normal termination
	 */
	private int invokeP2Director(String profile, String profileState, String destination) {
		OSGiUtils.printDebug(OSGiPlatformBackup.class, "invokeP2Director: ENTER", context);

		// Builds the launcher command line for the p2 director, run from the agent installation
		// against its own repository.
		List<String> command = OSGiUtils.getCommonLauncherWithBasicConfig(this.context, null);

		// add install argument
		String commonInstallDir = this.context.getTargetInstallation().getBaseDirectory().getAbsolutePath();
		File platformAgentDir = new File(OSGiUtils.getAgentDir(commonInstallDir));
		command.add("-install");
		command.add(platformAgentDir.getAbsolutePath());

		// add configuration argument
		File platformAgentConfigDir = new File(OSGiUtils.getAgentDir(commonInstallDir), "configuration");
		command.add("-configuration");
		command.add(platformAgentConfigDir.getAbsolutePath());

		// add application = p2 director
		command.add("-application");
		command.add("org.eclipse.equinox.p2.director");

		// add repository
		String strAgentDir = OSGiUtils.getAgentDir(commonInstallDir);
		File agentRepositoryDir = new File(strAgentDir, "repository");
		command.add("-repository");
		// The repository is passed as a file URI, not as a plain path.
		command.add(agentRepositoryDir.toURI().toString());

		// add revert profile state
		command.add("-revert");
		command.add(profileState);

		// add destination parameter
		command.add("-destination");
		command.add(destination);

		// add profile name
		command.add("-profile");
		command.add(profile);

		context.getLogger().debug(command.toString());

		// A non-zero exit value means failure to every caller.
		int result = OSGiUtils.executeCommand(command, this.context, null, null);

		context.getLogger().debug("Normal exit is 0. We received [" + result + "]");

		return result;
	}

	/**
	 * Searches the backup file to determine the state of the module to restore to
	 * 
	 * @param profileLocation
	 *            relative location, based on the installation directory, where the p2 profile is located
	 * @param profile
	 *            "minimal or core" =>> profile that needs to be reverted
	 * @return the full name of the state id
	 */
	private String getProfileToRevert(String profileLocation, String profile) {
		String profileState = null;
		// look up the profile state in the backup file
		if(replacedFilesZip.exists()) {
			ZipFile zf = null;
			try {
				zf = new ZipFile(replacedFilesZip);
				Enumeration<? extends ZipEntry> e = zf.entries();
				while(e.hasMoreElements()) {
					ZipEntry entry = e.nextElement();

					// ignore all directories
					if(entry.isDirectory()) {
						continue;
					}
					String entryName = entry.getName();
					entryName = OSGiUtils.fixFileSeparators(entryName);

					// The match is by substring, so the first entry in zip order that fits is
					// used, e.g. ".../profileRegistry/core.profile/1234.profile.gz" gives "1234".
					if(entryName.contains(".profile.gz") && entryName.contains(profile + ".profile")
							&& entryName.contains(OSGiUtils.fixFileSeparators(profileLocation))) {
						profileState = entryName.replace(".profile.gz", "");
						// Both slash kinds are split on so that the last path part is found
						// whatever the separator.
						String[] elements = profileState.split("[\\\\/]");
						profileState = elements[elements.length - 1];
						break;
					}
				}
			}
			catch(ZipException e) {
				e.printStackTrace();
				OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
			}
			catch(IOException e) {
				e.printStackTrace();
				OSGiUtils.printDebug(OSGiPlatformBackup.class, e.getMessage(), context);
			}
			finally {
				try {
					if(zf != null) {
						zf.close();
					}
				}
				catch(IOException ioe) {
					OSGiUtils.printError(OSGiPlatformBackup.class, ioe.getMessage(), context);
					ioe.printStackTrace();
				}
			}
		}

		return profileState;
	}
}
