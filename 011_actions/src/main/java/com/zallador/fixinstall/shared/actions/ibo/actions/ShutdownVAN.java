/*
 * Stops a fixed product subdirectory by running its shutdown script through StartScript with
 * timeout "-1". Windows gets the ".bat" script and other systems get the extensionless "shutdown".
 * OK_STATUS is returned when the script's status is OK; otherwise a warning is logged and
 * CANCEL_STATUS is returned.
 */
package com.zallador.fixinstall.shared.actions.ibo.actions;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class ShutdownVAN implements IFixAction
{

	public static final String ACTION_NAME = "shutdownVAN";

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
		boolean serviceStopped = true;

		// A relative path that is joined into the "script" parameter as plain text.
		String productDir = "MashZoneNG/VisualAnalytics";

		// The incoming parameters are ignored; only the three keys set here reach StartScript.
		parameters = new LinkedHashMap<String, String>();
		if (SharedUtils.isWindows()) {
			parameters.put("script", productDir + "/bin/shutdown.bat");
			parameters.put("windows", "true");
		}
		else {
			// On Unix the script has no ".sh" suffix, unlike the Windows ".bat".
			parameters.put("script", productDir + "/bin/shutdown");
			parameters.put("windows", "false");
		}
		parameters.put("timeout", timeout);
		IFixActionResponse scriptResult = scriptStarter.execute(context, parameters);
		// Only one script runs, so the flag simply mirrors its status.
		serviceStopped &= scriptResult.getStatus().isOK();

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		if (serviceStopped) {
			response.setStatus(Status.OK_STATUS);
		}
		else {
			context.getLogger().warn("VAN could not be stopped!");
			response.setStatus(Status.CANCEL_STATUS);
		}

		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

}
