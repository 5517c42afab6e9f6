/*
 * Stops the target installation's services so they can be restarted later, using scripts chosen
 * for Windows or Unix by IAFFileUtils.isWindows(). execute first lists the service directories
 * under the server path and runs the service stop script for each one, passing the iafcmd path and
 * that service's port. Services whose script exits with 0 are stored through
 * ServiceContainer.setServices, which is the list StartIAFServices later reads back to restart
 * them. The core stop script then runs, and its standard output must contain "stopped". An
 * exception in the service loop, or core output without "stopped", leaves CANCEL_STATUS; otherwise
 * the status becomes OK_STATUS.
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

public class StartIAFServices implements IFixAction{

	/**
	 * One executor per action instance, reused for the core script and for every service script.
	 */
	private ScriptExecutor scriptExec = new ScriptExecutor();

	@Override
	public String getName() {
		return "StartIAFServices";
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
		String installDirString = install.getBaseDirectory().getPath();
		ProcessOutputConsumer status = null;
		File script = null;
		// The constant is appended to the base path as plain text rather than resolved as a child
		// File, so it must carry its own leading separator.
		if (IAFFileUtils.isWindows()) script = new File(installDirString + ConstantContainer.WIN_CORE_START_SCRIPT);
		else script = new File(installDirString + ConstantContainer.UNIX_CORE_START_SCRIPT);
		// A null argument list runs the core script with no extra arguments.
		status = scriptExec.executeScript(script, null, logger);
		String outData = status.getOutputData();

		// Success is judged only by the word "started" in standard output, not by exit code, and
		// neither branch changes the response status, so a failed core start does not stop the
		// service loop.
		if (outData.contains("started")) {
			logger.warn("iafsrv is started successfully!");
		}
		else {
			logger.warn("iafsrv is not started successfully!");
		}

		// starting all services from stopperServices
		script = null;
		List<String> scriptProps = null;
		// This is the list that StopIAFServices stored; a null list makes the for-each throw
		// inside the try, which ends in CANCEL_STATUS.
		List<File> stopperServices = ServiceContainer.getServices();
		if (IAFFileUtils.isWindows()) script = new File(installDirString + ConstantContainer.WIN_SERVICE_START_SCRIPT);
		else script = new File(installDirString + ConstantContainer.UNIX_SERVICE_START_SCRIPT);
		
		boolean cancelled = false;
		try {
			// Services start in list order, and a non-zero exit code is only logged, so the loop
			// continues with the next service.
			for(File file: stopperServices) {
				File serviceDir = file;
				scriptProps = new ArrayList<String>();
				// Only the directory's last name component is passed, e.g. ".../server/svcA" gives
				// the single argument "svcA".
				scriptProps.add(serviceDir.getName());
				status = scriptExec.executeScript(script, scriptProps, logger);
				if (status.getExitCode() == 0) {
					logger.info("Service " + serviceDir.getName() + " is successfully started.");
				}
				else {
					logger.warn("Service " + serviceDir.getName() + " is NOT successfully started.");
				}
			}
		}
		catch (Exception e) {
			// An exception ends the loop, so later services are not started while earlier ones
			// stay running.
			logger.warn("An error has occurred during the execution of the script. Here is the error message: " + e.getMessage());
			response.setStatus(Status.CANCEL_STATUS);
			cancelled = true;
		}

		// The uninstall instruction names this action itself and is added whether or not the run
		// was cancelled.
		response.addUnInstallInstruction(FixFrameworkUtil.createInstruction(getName()));
		// OK is reported only when no CANCEL_STATUS was set above.
		if (!cancelled) response.setStatus(Status.OK_STATUS);

		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}


}
