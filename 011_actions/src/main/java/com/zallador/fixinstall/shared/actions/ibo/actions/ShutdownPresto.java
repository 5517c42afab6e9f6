/*
 * Shuts down a server that may sit in one of two product folders and also shuts down an "rtbs"
 * server if one exists. execute chooses the product and server directories by checking which
 * folders exist under the base directory. It then runs the matching shutdown script through
 * StartScript with timeout "-1", and does the same for the rtbs shutdown script when that folder
 * exists under the first product folder. Each script's status is ANDed into one flag. OK_STATUS is
 * returned only if every script that ran returned OK; otherwise a warning is logged and
 * CANCEL_STATUS is returned.
 */
package com.zallador.fixinstall.shared.actions.ibo.actions;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class ShutdownPresto implements IFixAction
{

	public static final String ACTION_NAME = "shutdownPresto";

	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> parameters) throws Exception {
		StartScript scriptStarter = new StartScript();
		String timeout = "-1";
		// Starts true and is ANDed with each script's result, so a single failed script makes the
		// whole action cancel.
		boolean serviceStopped = true;

		File installBaseDir = context.getTargetInstallation().getBaseDirectory();

		// check if Presto is installed inside MashZoneNG folder
		String productDir = "MashZoneNG";
		String serverDir = "apache-tomcat";
		File installDir = new File(installBaseDir, productDir);
		// Three outcomes are possible: if the first product folder is missing, the second product
		// folder with the jaxrs server is used; if it exists with the tomcat folder, that folder
		// is used; if it exists without the tomcat folder, the jaxrs server inside it is used.
		if (!installDir.exists()) {
			// MashZoneNG does not exist, Presto has its own folder
			productDir = "Presto";
			serverDir = "apache-tomee-jaxrs";
		}
		else {
			File apacheDir = new File(installDir, serverDir);
			if (!apacheDir.exists()) {
				// apache-tomcat not in MashZoneNG, then apache-tomee-jaxrs is used
				serverDir = "apache-tomee-jaxrs";
			}
		}

		// The caller's parameters are discarded; the new map holds only script, windows and
		// timeout.
		parameters = new LinkedHashMap<String, String>();
		if (SharedUtils.isWindows()) {
			parameters.put("script", productDir + "/" + serverDir + "/bin/shutdown.bat");
			parameters.put("windows", "true");
		}
		else {
			parameters.put("script", productDir + "/" + serverDir + "/bin/shutdown.sh");
			parameters.put("windows", "false");
		}
		parameters.put("timeout", timeout);
		IFixActionResponse scriptResult = scriptStarter.execute(context, parameters);
		// With &= a failure stays recorded even if the rtbs script later succeeds.
		serviceStopped &= scriptResult.getStatus().isOK();

		// shut down rtbs as well if its folder is installed
		String rtbsSubDir = "rtbs";
		// rtbsDir is resolved under installDir, which always refers to the first product folder,
		// so when that folder is missing the rtbs step is skipped.
		File rtbsDir = new File(installDir, rtbsSubDir);
		if (rtbsDir.exists()) {
			// Clearing reuses the same map, so no keys from the first script carry over.
			parameters.clear();
			if (SharedUtils.isWindows()) {
				parameters.put("script", productDir + "/" + rtbsSubDir + "/bin/shutdown.bat");
				parameters.put("windows", "true");
			}
			else {
				parameters.put("script", productDir + "/" + rtbsSubDir + "/bin/shutdown.sh");
				parameters.put("windows", "false");
			}
			parameters.put("timeout", timeout);
			scriptResult = scriptStarter.execute(context, parameters);
			serviceStopped &= scriptResult.getStatus().isOK();
		}

		// A new response is built, so none of the StartScript responses is returned directly.
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		if (serviceStopped) {
			response.setStatus(Status.OK_STATUS);
		}
		else {
			context.getLogger().warn(productDir + " is not stopped.");
			response.setStatus(Status.CANCEL_STATUS);
		}

		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

}
