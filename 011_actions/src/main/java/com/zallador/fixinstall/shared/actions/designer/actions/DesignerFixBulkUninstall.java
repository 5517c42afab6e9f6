/*
 * Runs one p2 director pass that applies the install and uninstall units collected in
 * DesignerFixTracker. It then removes the uninstalled units from the persistent backup repository
 * and runs the p2 garbage collector on the Designer profile. execute stores the context and
 * resolves the Designer environment first, because invokeP2Director reads both through the fields.
 * The tracker is shared state: its units are cleared once the director has run, and its
 * bulk-failed flag decides the final status even when this action had nothing to run.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils;
import com.zallador.fixinstall.shared.actions.designer.utils.DesignerFixUtils.DesignerEnv;
import com.zallador.fixinstall.shared.actions.osgi.util.OSGiUtils;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.core.ProvisionException;

public class DesignerFixBulkUninstall implements IFixAction, IDesignerConstants {

	/**
	 * Set at the start of each execute call and read by every helper, so it holds the context of
	 * the most recent call.
	 */
	private IFixActionContext context;
	/**
	 * Resolved from the target installation's base directory in setDesigner; it supplies the
	 * Designer path and profile name used in the commands.
	 */
	private DesignerEnv designer;

	private static final String ACTION_NAME = "designerFixBulkUninstall";

	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {

		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> options) throws Exception {
		setContext(context);
		setDesigner();
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();

		// When the tracker holds no install unit, no command runs and the status depends only on
		// the bulk-failed flag.
		if (DesignerFixTracker.getInstance().hasInstallIU()) {
			try {
				invokeP2Director();
			} catch (DesignerPlatformException e) {
				// The error status is set and the shared bulk-failed flag raised before
				// rethrowing, so the failure is recorded in the tracker and also reaches the
				// caller.
				response.setStatus(new Status(IStatus.ERROR, getContext().getFixId(), e.getMessage(), e));
				DesignerFixTracker.getInstance().setBulkFailed(true);
				throw e;
			}
		}
		// This is a fail safe if there is no failure in installIU and
		// uninstallIU fails then return fail status.
		if (DesignerFixTracker.getInstance().isBulkFailed()) {
			response.setStatus(
					new Status(IStatus.ERROR, context.getFixId(), "Bulk fix uninstaltion is failed."));
		} else {
			response.setStatus(Status.OK_STATUS);
		}

		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

	private void invokeP2Director() throws DesignerPlatformException {

		String launcher = DesignerFixUtils.getDesignerLauncher(getContext());
		// The backup repository in the persistent store is the p2 repository the director resolves
		// units from, and it is also the repository pruned after a successful run.
		URI source = getContext().getPersistentStore("backup/Designer/repo").toURI();

		if (DesignerFixTracker.getInstance().hasInstallIU()) {
			String installIU = DesignerFixTracker.getInstance().getInstallIU();
			String uninstallIU = DesignerFixTracker.getInstance().getUninstallIU();
			String destination = getDesigner().retreiveDesignerPath(getCommonInstallDir());
			String strJavaCmd = OSGiUtils.getJavaCmd(getContext().getTargetInstallDir());
			StringBuilder command = new StringBuilder(strJavaCmd);
			command.append(" -Dosgi.noShutdown=false ");
			command.append(" -jar ").append(OSGiUtils.surroundWithQuotes(launcher));
			command.append(" -application org.eclipse.equinox.p2.director ");
			command.append(" -repository ").append(OSGiUtils.spaceCorrectAndSurroundWithQuotes(source.toString()));
			command.append(" -destination ").append(OSGiUtils.surroundWithQuotes(destination));
			// Each flag is added only when its tracker value is non-null and non-empty, so a run
			// with only uninstall units passes no -installIU.
			if (installIU != null && !installIU.isEmpty()) {
				command.append(" -installIU ").append(installIU);
			}

			if (uninstallIU != null && !uninstallIU.isEmpty()) {
				command.append(" -uninstallIU ").append(uninstallIU);
			}
			getContext().getLogger().debug(command.toString());
			getContext().getLogger().info(command.toString());

			int result = DesignerFixUtils.executeCommand(command, getContext(), null);
			getContext().getLogger().debug("Normal exit is 0. We received [" + result + "]");

			// On a non-zero exit the tracker units are cleared before the exception is thrown, so
			// the backup repository is not pruned and the garbage collector does not run.
			if (result != 0) {
				DesignerFixTracker.getInstance().clearInstalltionUnit();
				getContext().getLogger()
						.error(getContext().getFixId() + "_" + getContext().getFixVersion() + "_"
								+ getContext().getPhaseId()
								+ ": Error occurred while uninstalling artifacts.Please check the log for more details.");
				getContext().getLogger()
						.error("Error for fix " + getContext().getFixId() + ": The feature " + uninstallIU
								+ "was not found in Designer. It may have been uninstalled manually.");

				throw new DesignerPlatformException(
						getContext().getFixId() + "_" + getContext().getFixVersion() + "_" + getContext().getPhaseId()
								+ ":Error occurred while uninstalling artifacts.Please check the log for more details.");
			}
			
			// Once uninstall command is executed successfully then remove the
			// IU from backup if exist
			String[] uninstallIUs= DesignerFixTracker.getInstance().getUninstallIUs();
			// Each tracked unit is split on '/'. For example, "feature.a/1.2.0" yields version
			// "1.2.0" and is removed from the backup repository, while a unit with no version part
			// is skipped. Provisioning or cancellation errors are only logged as warnings, so one
			// failed removal neither stops the others nor fails the action.
			for( String unit : uninstallIUs){
				try {
					String[] arr = unit.split("/");
					if (arr.length > 1) {
						String strUninstallIUVersion = arr[1].trim();
						FixFrameworkUtil.removeUinstalledIUFromBackupRepo(source, unit, strUninstallIUVersion);
					}
				} catch (ProvisionException e) {
					getContext().getLogger().warn(e.getMessage(), e);
				} catch (OperationCanceledException e) {
					getContext().getLogger().warn(e.getMessage(), e);
				}
			}

			// Clear the install IU from the common tracker.
			DesignerFixTracker.getInstance().clearInstalltionUnit();

			// The garbage collector runs against the same Designer path that was the director's
			// destination.
			File designerPath = new File(destination);
			StringBuilder initializeCommand = createInitializeCommand(designerPath, launcher);
			getContext().getLogger().info(initializeCommand.toString());
			// This exit code is only logged; a non-zero result neither throws nor changes the
			// response status.
			int initializeResult = DesignerFixUtils.executeCommand(initializeCommand, getContext(), null);
			getContext().getLogger().info("Normal exit is 0. We received [" + initializeResult + "]");
		}
	}

	private IFixActionContext getContext() {
		return context;
	}

	private void setContext(IFixActionContext context) {
		this.context = context;
	}

	private String getCommonInstallDir() {
		return getContext().getTargetInstallation().getBaseDirectory().getAbsolutePath();
	}

	private void setDesigner() throws DesignerPlatformException {
		String commonInstallDir = getCommonInstallDir();
		designer = DesignerEnv.getCurrentEnv(commonInstallDir);
	}

	private DesignerEnv getDesigner() {
		return designer;
	}

	/**
	 * Builds a p2 garbage collector command. The Designer directory is both -install and
	 * -destination, and its configuration subdirectory is -configuration. The Java command is
	 * resolved from the target install directory, the profile name comes from the Designer
	 * environment, and -clean and -initialize are passed to the launcher.
	 */
	private StringBuilder createInitializeCommand(File designerPath, String launcher) {
		// Runs the p2 garbage collector on the Designer profile
		String agentDir = designerPath.getAbsolutePath();
		String agentConfigDir = new File(agentDir, "configuration").getAbsolutePath();

		String strJavaCmd = OSGiUtils.getJavaCmd(getContext().getTargetInstallDir());
		StringBuilder command = new StringBuilder(strJavaCmd);
		command.append(" -Dosgi.noShutdown=false ");
		command.append(" -jar ").append(OSGiUtils.surroundWithQuotes(launcher));
		command.append(" -install ").append(OSGiUtils.surroundWithQuotes(agentDir));
		command.append(" -configuration ").append(OSGiUtils.surroundWithQuotes(agentConfigDir));
		command.append(" -application org.eclipse.equinox.p2.garbagecollector.application");
		command.append(" -destination ").append(OSGiUtils.surroundWithQuotes(designerPath.getAbsolutePath()));
		command.append(" -profile " + designer.getProfileName());
		command.append(" -clean");
		command.append(" -initialize");
		return command;
	}

}
