/*
 * Stops the target installation's services and records which ones stopped, using scripts chosen
 * for Windows or Unix. For each service directory returned by checkIAFServices, the stop script
 * receives the iafcmd path and that service's port. Directories whose script exits with 0 are
 * stored through ServiceContainer.setServices, and StartIAFServices reads that list back to
 * restart them. Afterwards the core stop script runs, and its output must contain "stopped".
 * CANCEL_STATUS results from an exception in the service loop or from core output lacking
 * "stopped"; otherwise the status becomes OK_STATUS.
 */
package com.zallador.fixinstall.shared.actions.iaf.actions;

import com.zallador.fixinstall.actions.utils.ProcessOutputConsumer;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstallation;
import com.zallador.fixinstall.shared.actions.shared.util.ConstantContainer;
import com.zallador.fixinstall.shared.actions.shared.util.IAFFileUtils;
import com.zallador.fixinstall.shared.actions.shared.util.ScriptExecutor;
import com.zallador.fixinstall.shared.actions.shared.util.ServiceContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class StopIAFServices implements IFixAction{

	/**
	 * Public so other code can refer to this action by the same name getName returns.
	 */
	public static final String ACTION_NAME = "StopIAFServices";
	private ScriptExecutor scriptExec = new ScriptExecutor();

	/**
	 * @return the name of this action
	 */
	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return(false);
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		IFixLogger logger = context.getLogger();

		IInstallation install = context.getTargetInstallation();
		// The helper gets this action's logger and supplies both the service discovery and the
		// per-service port lookup.
		IAFFileUtils iafUtils = new IAFFileUtils(logger);

		String installDirString = install.getBaseDirectory().getPath();
		File script = null;
		// Starts as the bare base path; the platform-specific iafcmd suffix is appended in the
		// branch below.
		String iafCMD = installDirString;
		List<String> scriptProps = null;
		ProcessOutputConsumer status;
		// Holds only services whose stop script exited with 0, which are the ones a later start is
		// meant to bring back.
		List<File> runServices = new ArrayList<File>();

		if (IAFFileUtils.isWindows()) {
			script = new File(installDirString + ConstantContainer.WIN_SERVICE_STOP_SCRIPT);
			iafCMD += ConstantContainer.WIN_IAFCMD;
		}
		else {
			script = new File(installDirString + ConstantContainer.UNIX_SERVICE_STOP_SCRIPT);
			iafCMD += ConstantContainer.UNIX_IAFCMD;
		}
		try {
			File installDir = new File(installDirString + ConstantContainer.IAF_SERVER_PATH);
			List<File> services = iafUtils.checkIAFServices(installDir);

			for(File file: services) {
				File serviceDir = file;
				// The port is read from each service directory and passed to the script as decimal
				// text, e.g. 8080 becomes "8080".
				int port = iafUtils.getPort(serviceDir);
				scriptProps = new ArrayList<String>();
				scriptProps.add(iafCMD);
				scriptProps.add(Integer.toString(port));

				// Argument order matters to the script: the iafcmd path comes first, then the
				// port.
				status = scriptExec.executeScript(script, scriptProps, logger);
				if (status.getExitCode() == 0) {
					runServices.add(serviceDir);
				}
				// Each consumer is closed once its exit code has been read, before the next
				// service's script runs.
				status.close();
			}
			// If an exception is thrown in the loop, the catch below records the services
			// stopped so far instead.
			ServiceContainer.setServices(runServices);
		}
		catch (Exception e) {
			// Services stopped before the failure are still recorded, so the start action can
			// restart them.
			ServiceContainer.setServices(runServices);
			e.printStackTrace();
			logger.warn("An error has occurred during the execution of the script. Here is the error message: " + e.getMessage());
			// The cancel status does not skip the core stop below, which still runs afterwards.
			response.setStatus(Status.CANCEL_STATUS);
		}
		script = null;
		if (IAFFileUtils.isWindows()) script = new File(installDirString + ConstantContainer.WIN_CORE_STOP_SCRIPT);
		else script = new File(installDirString + ConstantContainer.UNIX_CORE_STOP_SCRIPT);

		scriptProps = null;
		status = scriptExec.executeScript(script, scriptProps, logger);
		status = scriptExec.executeScript(script, null, logger);
		String errData = status.getErrorData();
		String outData = status.getOutputData();
		System.out.println(errData);
		// Output without "stopped" counts as a failed core stop and sets CANCEL_STATUS.
		if (outData.contains("stopped")) {
			logger.info("The IAF core service is stopped.");
		}
		else {
			logger.warn("Stopping the IAF core service failed." + outData);
			response.setStatus(Status.CANCEL_STATUS);
		}

		// Closed only after both output and error data have been read.
		status.close();

		// The uninstall instruction names this action itself and is added in both the OK and the
		// cancelled case.
		response.addUnInstallInstruction(FixFrameworkUtil.createInstruction(getName()));
		// OK is reported only when no CANCEL_STATUS was set above.
		if (response.getStatus() == null) response.setStatus(Status.OK_STATUS);

		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

}
