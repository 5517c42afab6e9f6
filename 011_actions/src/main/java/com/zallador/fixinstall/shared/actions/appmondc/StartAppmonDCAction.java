/*
 * Launches the data collector's startup script from the installation's appmondc/bin directory and
 * returns without waiting for it. execute stores the context logger in a field that startAppmonDC
 * then uses. The script is picked by operating system and run with bin as its working directory.
 * Its output and error streams go to two files under appmondc/logs.
 */
package com.zallador.fixinstall.shared.actions.appmondc;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StartAppmonDCAction implements IFixAction {

	/**
	 * Assigned by execute before startAppmonDC runs; startAppmonDC logs through it without a null
	 * check.
	 */
	IFixLogger logger = null;
	
	@Override
	public String getName() {
		return "startAppmonDCAction";
	}

	public boolean isSingleton() {
		return false;
	}

	/**
	 * Only exceptions that escape startAppmonDC mark the response ERROR; failures it handles
	 * itself leave it OK.
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String,String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", null, null));

		logger = context.getLogger();
		if (logger == null) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "no logger"));
		} else {
			try {
				startAppmonDC(context, args);
			} catch (Exception ex) {
				ex.printStackTrace();
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
			}
		}
		return response;
	}

	private void startAppmonDC(IFixActionContext context, Map<String,String> args) throws InterruptedException {
		String binDirectory = null;
		String outputFile = null;
		String errorFile = null;
		String startScript = null;

		// Every path is built from the same base directory, so base /opt/sag gives
		// /opt/sag/appmondc/bin.
		binDirectory = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + 
				File.separator + "appmondc" + File.separator + "bin";
		logger.info("startAppmonDC() binDirectory="+binDirectory);

		// Output and error log paths are used as redirection targets by ProcessBuilder.
		outputFile = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + 
				File.separator + "appmondc" + File.separator + "logs" + File.separator + "sumout.log";
		logger.info("startAppmonDC() outputFile="+outputFile);

		errorFile = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + 
				File.separator + "appmondc" + File.separator + "logs" + File.separator + "sumerr.log";
		logger.info("startAppmonDC() errorFile="+errorFile);

		ProcessBuilder pb = null;
		// Windows runs the .bat script and other systems run the .sh script; no interpreter is
		// named, so the script must be directly executable.
		if (DistManUtils.isAnyWindows()) {
			logger.info("startAppmonDC() "+Messages.bind(Messages.APPMONDC_RUNNING_OS, "Windows"));
			startScript = binDirectory + File.separator + "startup.bat";
		} else {
			logger.info("startAppmonDC() "+Messages.bind(Messages.APPMONDC_RUNNING_OS, "Unix"));
			startScript = binDirectory + File.separator + File.separator + "startup.sh";
		}

		logger.info("startAppmonDC() execute "+startScript);

		// ProcessBuilder runs no shell, so the script's output is redirected to the log files here.
		pb = new ProcessBuilder(startScript);
		pb.directory(new File(binDirectory));
		// Redirecting to a File truncates it, so each start overwrites the logs of the previous
		// run.
		pb.redirectOutput(new File(outputFile));
		pb.redirectError(new File(errorFile));
		try {
			// The process is started and left running; its exit code is never read.
			pb.start();
		} catch (IOException e) {
			// An IOException such as a missing script is only logged and not rethrown, so execute
			// still reports OK.
			logger.error("startAppmonDC() error="+e.getMessage());
			e.printStackTrace();
		}
	}

        /**
         * Returns a fixed label whatever the context and arguments.
         */
        public String getActionMessage(IFixActionContext context, Map<String,String> args){
            return "Start AppmonDC";
        }
}
