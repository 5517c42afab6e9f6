/*
 * Stops the data collector by running its shutdown script and waiting for the script to exit. It
 * then waits until the collector's port and the following port stop accepting connections. execute
 * stores the context logger in a field and calls stopAppmonDC, which picks the script by operating
 * system, collects its output, reads the port from appmondc.properties and polls both ports in
 * turn. Exceptions from running the script reach execute and set ERROR, while port reading and
 * polling catch their own exceptions.
 */
package com.zallador.fixinstall.shared.actions.appmondc;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.installer.utils.DistManUtils;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StopAppmonDCAction implements IFixAction {

	/**
	 * Assigned by execute before the private methods run; all of them log through it without a
	 * null check.
	 */
	IFixLogger logger = null;
	
	@Override
	public String getName() {
		return "stopAppmonDCAction";
	}

	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String,String> args) throws Exception {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(new Status(IStatus.OK, "com.zallador.fixinstall.shared.actions", null, null));

		logger = context.getLogger();
		if (logger == null) {
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", "no logger"));
		} else {
			try {
				stopAppmonDC(context, args);
			} catch (Exception ex) {
				ex.printStackTrace();
				response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(), ex));
			}
		}
		return response;
	}

	private void stopAppmonDC(IFixActionContext context, Map<String,String> args) throws IOException, InterruptedException {
		String binDirectory = null;
		String configDirectory = null;
		String stopScript = null;

		binDirectory = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + 
				File.separator + "appmondc" + File.separator + "bin";

		configDirectory = context.getTargetInstallation().getBaseDirectory().getAbsolutePath() + 
				File.separator + "appmondc" + File.separator + "config";

		logger.info("stopAppmonDC() binDirectory="+binDirectory);

		if (DistManUtils.isAnyWindows()) {
			logger.info("stopAppmonDC() "+Messages.bind(Messages.APPMONDC_RUNNING_OS, "Windows"));
			stopScript = binDirectory + File.separator + "shutdown.bat";
			logger.info("stopAppmonDC() Execute "+stopScript);
		} else {
			logger.info("stopAppmonDC() "+Messages.bind(Messages.APPMONDC_RUNNING_OS, "Unix"));
			stopScript = binDirectory + File.separator + File.separator + "shutdown.sh";
			logger.info("stopAppmonDC() Execute "+stopScript);
		}

		// The script gets one argument asking it to shut down with wait. No working directory is
		// set, so it runs in the installer's current directory.
		ProcessBuilder pb = new ProcessBuilder(stopScript, "-appmondcShutDownWithWait");
		Process process = pb.start();
		// Standard output is read to end of stream before standard error is read, then waitFor
		// collects the exit code, which is only logged. Each byte becomes one char, so multibyte
		// text is not decoded.
		BufferedInputStream bis = new BufferedInputStream(process.getInputStream());
		StringBuffer out = new StringBuffer();
		for (;;) {
			int datum = bis.read();
			if (datum == -1)
				break;
			out.append((char)datum);
		}
		BufferedInputStream bes = new BufferedInputStream(process.getErrorStream());
		StringBuffer err = new StringBuffer();
		for (;;) {
			int datum = bes.read();
			if (datum == -1)
				break;
			err.append((char)datum);
		}
		int result = process.waitFor();
		logger.info("stopAppmonDC() Output="+out);
		logger.info("stopAppmonDC() Error="+err);
		logger.info("stopAppmonDC() Result="+result);

//		Wait until the configured port and the next one are free
//		(default port 57900, at most 60 sec. each)
		int port = getPropertyFromConfigurationFile(configDirectory, "entirex.appmondc.port");
		waitUntilPortIsFree(port, 60);
		waitUntilPortIsFree(port+1, 60);
	}

	/**
	 * Reads the key from appmondc.properties in the config directory. A missing file, an absent
	 * key (parseInt of null throws) or a non-numeric value each fall back to 57900 and are only
	 * logged.
	 */
	private int getPropertyFromConfigurationFile(String configDirectory, String key) {
		int port = 57900;
		
		Properties properties = new Properties();
		try {
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(configDirectory + File.separator + "appmondc.properties"));
			properties.load(stream);
			stream.close();
			port = Integer.parseInt(properties.getProperty(key));
		} catch (Exception e) {
			logger.info("getPropertyFromConfigurationFile() Use default port! "+e);
		}
		logger.info("getPropertyFromConfigurationFile() Port="+port);
		return port;
	}
	
	/**
	 * Makes up to timeout connection attempts to localhost, one second apart. A successful connect
	 * means something still listens, so it sleeps and tries again; the first failure of any kind
	 * counts as free and returns. If the port is still busy after the last attempt, the method
	 * returns without any signal.
	 */
	private void waitUntilPortIsFree(int port, int timeout) {
		logger.info("waitUntilPortIsFree() timeout="+timeout+" port= "+port);
		for (int i = 0; i < timeout; i++) {
			try {
				Socket socket = new Socket("localhost", port);
				socket.close();
				logger.info("waitUntilPortIsFree() port= "+port+" is in use.");				
				try {
					// An interrupted sleep is ignored and the loop moves to the next attempt.
					Thread.sleep(1000);
				} catch (InterruptedException e) {}

			} catch (Exception e) {
				logger.info("waitUntilPortIsFree() port= "+port+" error="+e.getMessage());				
				logger.info("waitUntilPortIsFree() port= "+port+" is free.");				
				return;
			}
		}
	}

        /**
         * Returns a fixed label whatever the context and arguments.
         */
        public String getActionMessage(IFixActionContext context, Map<String,String> args){
            return "Stop AppmonDC";
        }
}
