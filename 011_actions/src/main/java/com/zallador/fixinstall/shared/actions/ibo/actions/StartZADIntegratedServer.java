package com.zallador.fixinstall.shared.actions.ibo.actions;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class StartZADIntegratedServer implements IFixAction
{

	public static final String ACTION_NAME = "startZADIntegratedServer";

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
		File installBaseDir = context.getTargetInstallation().getBaseDirectory();
		// The path is built by string concatenation on the File's text, with forward slashes.
		String adapaStoreLocation = installBaseDir + "/profiles/CTP/configuration/adapa/adapa-store";
		// mkdir creates only the last directory level and its boolean result is ignored, so an
		// existing directory or a missing parent does not stop the action.
		new File(adapaStoreLocation).mkdir();
		StartScript scriptStarter = new StartScript();
		String timeout = "-1";
		ZementisStore zementisStore = new ZementisStore();
		boolean serviceStarted = true;

		String productDir = "profiles/CTP";
		// The URL is built once, before the server starts, from the port that getCTPPort reports.
		String adapaServerURL="http://localhost:"+zementisStore.getCTPPort(context) + "/adapaconsole";

		parameters = new LinkedHashMap<String, String>();
		if (SharedUtils.isWindows()) {
			parameters.put("script", productDir + "/bin/startup.bat");
			parameters.put("windows", "true");
		}
		else {
			parameters.put("script", productDir + "/bin/startup.sh");
			parameters.put("windows", "false");
		}
		parameters.put("timeout", timeout);
		IFixActionResponse scriptResult = scriptStarter.execute(context, parameters);
		serviceStarted &= scriptResult.getStatus().isOK();
		boolean isApplicationUp = false;
		// The post-decrement in the condition allows exactly 12 passes, as checksLeft goes from 12
		// down to 1.
		int checksLeft = 12;
		// poll the console until it answers with HTTP 200, at most 12 times
		while (!isApplicationUp && checksLeft-- > 0) {
			// Waits 100 seconds before each check, so a console that never returns 200 delays the
			// action by 20 minutes at most.
			Thread.sleep(100000);
			URL url = new URL(adapaServerURL);
			// A new connection is opened for each check; if nothing is listening yet, connect
			// throws an IOException that propagates out of execute.
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			// Any other code, such as 404 or 503, leads to another wait and check while checks
			// remain.
			if (connection.getResponseCode() == 200) {
				isApplicationUp = true;
			}

		}
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// The flag comes from the startup script's status.
		if (serviceStarted) {
			response.setStatus(Status.OK_STATUS);
			context.getLogger().info("ZAD STARTED");
		}
		else {
			context.getLogger().warn("ZAD could not be started!");
			response.setStatus(Status.CANCEL_STATUS);
		}
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}

}
