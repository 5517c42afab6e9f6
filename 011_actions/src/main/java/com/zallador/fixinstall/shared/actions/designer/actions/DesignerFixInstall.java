/*
 * Installs a Designer fix in two stages. First, p2 publisher runs copy any listed update archives
 * and the fix package into the persistent backup repository. Then one p2 director run installs the
 * requested unit from that repository while uninstalling the currently installed version of the
 * same unit. The action also adds an uninstall instruction that reverses this swap. execute must
 * store the context and options and resolve the Designer environment before either stage, since
 * every helper reads them through the fields; any non-zero exit from an external command becomes a
 * DesignerPlatformException, which sets an error status and is rethrown.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils.DesignerEnv;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DesignerFixInstall implements IFixAction, IDesignerConstants {

	private static final String DESIGNER_FIX_INSTALL_ACTION_NAME = "designerFixInstall";

	/**
	 * Set by execute, and read by the helpers as the current call's context, options and Designer
	 * environment.
	 */
	private IFixActionContext context;
	private Map<String, String> options;
	private DesignerEnv designer;

	@Override
	public String getName() {
		return DESIGNER_FIX_INSTALL_ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {

		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
		setContext(context);
		setOptions(options);
		setDesigner();
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		
		/**
		 * Add minimum version check. FixInstall version can be 10.0+ 
		 */
		DesignerFixUtils.checkFixVersion(this,  10, 0, context, response);
		
		// The publisher stage must finish first, because the director installs from the backup
		// repository that publishing fills.
		try {
			invokeP2Publisher();
			invokeP2Director(response);
		} catch (DesignerPlatformException e) {
			response.setStatus(new Status(IStatus.ERROR, getFixId(), e.getMessage(), e));
			throw e;
		}
		// Reached only when both stages return without throwing.
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	private void setDesigner() throws DesignerPlatformException {
		String commonInstallDir = getCommonInstallDir();
		designer = DesignerEnv.getCurrentEnv(commonInstallDir);
	}

	private DesignerEnv getDesigner() {
		return designer;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

	private void invokeP2Publisher() throws DesignerPlatformException {

		// Invoke the method for handling "updates" if present
		invokeP2PublisherUpdates();

		// invoke the fix installation
		invokeP2PublisherFix();

	}
	
	/**
	 * For each update id read from the fix's property file, locates the update archive in the
	 * common updates area, using the product id when the id is null. It expands the archive into
	 * tempStore/productId and publishes it into the backup repository. A missing archive aborts
	 * the install with an exception, and a non-zero publisher exit fails through validateResult;
	 * updates already published stay in the repository.
	 */
	private void invokeP2PublisherUpdates() throws DesignerPlatformException {
		String commonInstallDir = getCommonInstallDir();
		String launcher = null;
		launcher = DesignerFixUtils.getDesignerLauncher(getContext());

		// Get the updates from the instructions.
		List<String> updateIds = DesignerFixUtils.extractUpdatesFromPropFile(getContext());

		for (String updateId : updateIds) {
			// Get the path of the update zip.
			String update = getDesigner()
					.getCommonUpdates(commonInstallDir, updateId != null ? updateId : getProductId());

			File updatesDirectory = new File(update);
			if (updatesDirectory.exists()) {

				File source = new File(getTempStoreDir() + File.separator + getProductId());
				File backup = getBackupDir();
				// The command is only a string at this point; the archive is expanded into the
				// source folder before the command executes.
				StringBuilder command = createPublishUpdateSiteCommand(launcher, source, backup);
				OSGiUtils.performExpand(new File(update), source);
				logOSGICommand(command);

				int result = DesignerFixUtils.executeCommand(command, getContext(), null);
				validateResult(result);

			} else {
				// There are some plugin ids listed under "updates"
				getContext().getLogger()
						.error("Internal error for fix " + getFixId() + ": Could not find the file " + update
								+ " in folder " + commonInstallDir
								+ "/Designer/updates. The 'updates' parameter "
								+ "in the instructions.txt file might be incorrect.");

				throw new DesignerPlatformException(
						new Exception("Internal error for fix " + getFixId() + ": Could not find the file " + update
						+ " in folder " + commonInstallDir + "/Designer/updates. The 'updates' parameter "
										+ "in the instructions.txt file might be incorrect."));

			}
		}
	}
	
	/**
	 * Finds the Equinox launcher jar in the plugins folder under the Designer path returned by the
	 * environment.
	 */
	public String getDesignerLauncher() {
		String strDesignerProfileDir = getDesigner().retreiveDesignerPath(getCommonInstallDir());
		File dirDesignerProfileDir = new File(strDesignerProfileDir);
		String launcher = OSGiUtils.findEquinoxLauncherJar(new File(dirDesignerProfileDir, "plugins"));

		return launcher;
	}
	
	/**
	 * Publishes features and bundles from the source directory into the backup repository, which
	 * serves as both the metadata and the artifact repository. -append adds to the existing
	 * repository content instead of replacing it, and -publishArtifacts copies the artifacts as
	 * well as the metadata. The source is also passed as context metadata and context artifacts.
	 */
	private StringBuilder createPublishUpdateSiteCommand(String launcher, File source, File backup) {
		StringBuilder command = new StringBuilder(OSGiUtils.getJavaCmd());
		command.append(" -Dosgi.noShutdown=false ");
		command.append(" -jar ").append(OSGiUtils.surroundWithQuotes(launcher));
		command.append(" -application org.eclipse.equinox.p2.publisher.FeaturesAndBundlesPublisher ");
		command.append(" -metadataRepository ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(backup));
		command.append(" -artifactRepository ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(backup));
		command.append(" -source ").append(OSGiUtils.surroundWithQuotes(source.getAbsolutePath()));
		command.append(" -contextMetadata ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(source));
		command.append(" -contextArtifacts ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(source));
		command.append(" -append -publishArtifacts");
		return command;
	}
	

	/**
	 * The fix package is expanded into the temp store, and the repository folder inside it, named
	 * by DesignerEnv.getRepository(), is what gets published.
	 */
	private void invokeP2PublisherFix() throws DesignerPlatformException {
		String launcher = null;
		launcher = DesignerFixUtils.getDesignerLauncher(getContext());

		// unzip fix content
		OSGiUtils.performExpand(getContext().getFixPackage(), getContext().getTempStore());
		performPublishUpdateSite(launcher);

	}

	private void performPublishUpdateSite(String launcher) throws DesignerPlatformException {
		StringBuilder command = createPublishUpdateSiteCommand(launcher);
		int result = DesignerFixUtils.executeCommand(command, getContext(), null);
		validateResult(result);
	}

	private StringBuilder createPublishUpdateSiteCommand(String launcher) {
		// The source is tempStore/<repository folder>, where the expanded fix package is expected
		// to hold its content.
		File source = new File(getTempStoreDir() + File.separator + DesignerEnv.getRepository());
		File backup = getBackupDir();
		StringBuilder command = createPublishUpdateSiteCommand(launcher, source, backup);
		logOSGICommand(command);
		return command;
	}

	/**
	 * Requires the installIU option. Its part before the first '/' is the unit id whose installed
	 * version is looked up in the Designer common profile, and an absent unit fails the action
	 * before any director command runs.
	 */
	private void invokeP2Director(IFixActionResponse response) throws DesignerPlatformException {
		String commonInstallDir = getCommonInstallDir();
		String commonSUMDir = getCommonSUMDir();
		String installIU = getOptions().get("installIU");

		if (DesignerFixUtils.isStringEmpty(installIU)) {
		
			getContext().getLogger()
					.error("Internal error for fix " + getFixId()
							+ ": The 'installIU' parameter was not specified in the instructions.txt file. "
							+ "Use 'installIU' to specify the feature to install.");
			
			throw new DesignerPlatformException(
					new Exception("Internal error for fix " + getFixId()
							+ ": The 'installIU' parameter was not specified in the instructions.txt file. "
							+ "Use 'installIU' to specify the feature to install."));
			
		}

		DesignerEnv designer = getDesigner();
		File designerPath = new File(designer.retreiveDesignerPath(commonInstallDir));
		String launcher = DesignerFixUtils.getDesignerLauncher(getContext());

		File source = new File(designer.getCommonProfile(commonInstallDir));
		String currentIUVersion = null;
		// For "feature.a/2.0.1" the id is "feature.a"; an option without '/' is used whole as the
		// id.
		String iuId = installIU.split("/")[0];
		try {
			currentIUVersion = getCurrentVersion(source.toURI(), iuId);
		} catch (DesignerPlatformException e) {
			getContext().getLogger()
					.error("Internal error for fix " + getFixId() + ": The feature " + installIU
							+ " is not installed in Designer and therefore a fix can't be applied to it. It may have been uninstalled manually.",
					e);
			throw new DesignerPlatformException(new Exception("Internal error for fix " + getFixId()
					+ ": The feature " + installIU
					+ " is not installed in Designer and therefore a fix can't be applied to it. It may have been uninstalled manually",
					e));
		}

		// The uninstall instruction is added before the exit code is checked, so it is in the
		// response even when the director fails; validateResult then throws.
		int result = executeInstallIU(commonSUMDir, installIU, designerPath, launcher, iuId, currentIUVersion);

		createUninstallInstructions(response, commonInstallDir, installIU, iuId, currentIUVersion);

		validateResult(result);
	}

	/**
	 * Records the reverse of the swap. For installIU "feature.a/2.0.1" and current version
	 * "2.0.0", the instruction reinstalls "feature.a/2.0.0" and uninstalls "feature.a/2.0.1".
	 */
	private void createUninstallInstructions(IFixActionResponse response, String commonInstallDir, String installIU,
			String iuId, String currentIUVersion) {
		IInstruction instructionUninstall = FixFrameworkUtil.createInstruction("designerFixUninstall");
		instructionUninstall.addArg("installIU", iuId + "/" + currentIUVersion);
		instructionUninstall.addArg("uninstallIU", installIU);
		response.addUnInstallInstruction(instructionUninstall);
	}

	private int executeInstallIU(String commonSUMDir, String installIU, File designerPath, String launcher, String iuId,
			String currentIUVersion) {
		StringBuilder command = createInstallIUCommand(commonSUMDir, installIU, designerPath, launcher, iuId,
				currentIUVersion);
		logOSGICommand(command);
		int result = DesignerFixUtils.executeCommand(command, getContext(), null);
		getContext().getLogger().info("Normal exit is 0. We received [" + result + "]");
		return result;
	}

	/**
	 * Builds one director run against the Designer profile that installs the requested unit from
	 * the backup repository and uninstalls iuId/currentIUVersion in the same operation, so the old
	 * and new versions are swapped together. With the example above it passes -installIU
	 * feature.a/2.0.1 -uninstallIU feature.a/2.0.0.
	 */
	private StringBuilder createInstallIUCommand(String commonSUMDir, String installIU, File designerPath,
			String launcher, String iuId, String currentIUVersion) {
		String agentDir = designerPath.getAbsolutePath();
		String agentConfigDir = new File(agentDir, "configuration").getAbsolutePath();
		File backupDir = getBackupDir();

		StringBuilder command = new StringBuilder(OSGiUtils.getJavaCmd());
		command.append(" -Dosgi.noShutdown=false ");
		command.append(" -jar ").append(OSGiUtils.surroundWithQuotes(launcher));
		command.append(" -install ").append(OSGiUtils.surroundWithQuotes(agentDir));
		command.append(" -configuration ").append(OSGiUtils.surroundWithQuotes(agentConfigDir));
		command.append(" -application org.eclipse.equinox.p2.director ");
		command.append(" -repository ").append(DesignerFixUtils.spaceCorrectAndSurroundWithQuotes(backupDir));
		command.append(" -destination ").append(OSGiUtils.surroundWithQuotes(designerPath.getAbsolutePath()));
		command.append(" -profile " + getDesigner().getProfileName());
		command.append(" -installIU ").append(installIU);
		command.append(" -uninstallIU ").append(iuId + "/" + currentIUVersion);
		return command;
	}

	/**
	 * Returns the first element in the version set's iteration order, so when several versions are
	 * installed the choice follows that set's ordering. Any exception is logged and rethrown as a
	 * DesignerPlatformException with the not-installed message. This includes the index error
	 * raised by an empty set when the unit is absent.
	 */
	private String getCurrentVersion(URI source, String installIU) throws DesignerPlatformException {

		try {
			// take the first installed version of the unit
			Set<String> versions = FixFrameworkUtil.getUnitVersions(source, installIU);
			String strLatestVersion = versions.toArray(new String[versions.size()])[0];

			return strLatestVersion;

		} catch (Exception e) {
			getContext().getLogger().err(DesignerFixInstall.class, Arrays.toString(e.getStackTrace()), e);
			throw new DesignerPlatformException(new Exception("Error for fix " + getFixId() + ": The feature "
					+ installIU
					+ " is not installed in Designer and therefore a fix can't be applied to it. It may have been uninstalled manually.",
					e));
		}
	}

	/**
	 * Exit code 0 is the only success; any other value throws, and the message carries the fix id,
	 * fix version and phase.
	 */
	private void validateResult(int result) throws DesignerPlatformException {
		getContext().getLogger().info("Normal exit is 0. We received [" + result + "]");
		if (result != 0) {
			throw new DesignerPlatformException(
					getFixId() + "_" + getContext().getFixVersion() + "_" + getContext().getPhaseId()
							+ ":Error occurred while installing artifacts.Please check the log for more details.");
		}
	}

	private IFixActionContext getContext() {
		return context;
	}

	private void setContext(IFixActionContext context) {
		this.context = context;
	}

	private Map<String, String> getOptions() {
		return options;
	}

	private void setOptions(Map<String, String> options) {
		this.options = options;
	}

	private String getFixId() {
		return getContext().getFixId();
	}

	private String getProductId() {
		return getContext().getTargetProduct().getId();
	}

	private String getCommonSUMDir() {
		return getContext().getSUMInstallDir().getAbsolutePath();
	}

	private String getCommonInstallDir() {
		return getContext().getTargetInstallation().getBaseDirectory().getAbsolutePath();
	}

	private String getTempStoreDir() {
		return getContext().getTempStore().getAbsolutePath();
	}

	/**
	 * This persistent-store folder is the publisher's target and the director's repository.
	 */
	private File getBackupDir() {
		return getContext().getPersistentStore("backup/Designer/repo");
	}

	private void logOSGICommand(StringBuilder command) {
		getContext().getLogger().info(command.toString());
	}
}
