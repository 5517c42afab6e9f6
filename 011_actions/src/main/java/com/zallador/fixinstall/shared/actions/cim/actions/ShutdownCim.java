/*
 * Stops the CIM service by running two shutdown scripts one after the other through StartScript:
 * first the InstanceManager script, then the CTP profile script, using the .bat form when
 * SharedUtils.isWindows() is true and the .sh form otherwise. Each run gets its own parameter map
 * holding the script path, a windows flag and the shared timeout. The two results are combined
 * into one flag, so the action is OK only if both scripts report OK; otherwise it logs a warning
 * and returns a cancel status.
 */
package com.zallador.fixinstall.shared.actions.cim.actions;

import com.zallador.fixinstall.core.actions.StartScript;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.shared.util.SharedUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class ShutdownCim implements IFixAction{

	/**
	 * Value returned by getName, the name the framework knows this action by.
	 */
	public final static String ACTION_NAME = "shutdownCim";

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
		// One timeout string, passed unchanged to both script runs.
		String timeout = "90";

		// Starts true and is ANDed with each script's isOK(), so a single failing script makes it
		// false. The second script still runs after the first one fails, because its execute call
		// comes before the &=.
		boolean serviceStoped = true;
		IFixActionResponse scriptResult;

		if (SharedUtils.isWindows()) {
            // Replaces the caller's map, so the incoming parameters are never used. LinkedHashMap
            // keeps the keys in insertion order.
            parameters = new LinkedHashMap<String, String>();
            parameters.put("script", "InstanceManager/bin/shutdown.bat");
            parameters.put("windows", "true");
            parameters.put("timeout", timeout);

            scriptResult = scriptStarter.execute(context, parameters);
            serviceStoped &= scriptResult.getStatus().isOK();

            parameters = new LinkedHashMap<String, String>();
            parameters.put("script", "profiles/CTP/bin/shutdown.bat");
            parameters.put("windows", "true");
            parameters.put("timeout", timeout);

            scriptResult = scriptStarter.execute(context, parameters);
            serviceStoped &= scriptResult.getStatus().isOK();
        } else {
        	parameters = new LinkedHashMap<String, String>();
    		parameters.put("script", "InstanceManager/bin/shutdown.sh");
            parameters.put("windows", "false");
    		parameters.put("timeout", timeout);

    		scriptResult = scriptStarter.execute(context, parameters);
            serviceStoped &= scriptResult.getStatus().isOK();

    		parameters = new LinkedHashMap<String, String>();
    		parameters.put("script", "profiles/CTP/bin/shutdown.sh");
            parameters.put("windows", "false");
    		parameters.put("timeout", timeout);

    		scriptResult = scriptStarter.execute(context, parameters);
            serviceStoped &= scriptResult.getStatus().isOK();
        }

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        if (serviceStoped) {
		    response.setStatus(Status.OK_STATUS);
        } else {
            context.getLogger().warn("The CIM service is not stopped.");
		    // Failure is reported as CANCEL_STATUS, not as an ERROR severity; its isOK() is false.
		    response.setStatus(Status.CANCEL_STATUS);
        }

        return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		// No action message is given for this action.
		return null;
	}

}
