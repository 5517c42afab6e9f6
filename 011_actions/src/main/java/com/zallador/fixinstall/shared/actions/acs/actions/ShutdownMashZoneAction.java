/*
 * Stops MashZone by running the platform's stop script through StartScript, with an argument map
 * it builds itself. If the script is missing, it logs a warning and skips it. A failed script run
 * is logged as a warning, and the response status is always OK, so a stop failure never fails the
 * action.
 */
package com.zallador.fixinstall.shared.actions.acs.actions;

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

public class ShutdownMashZoneAction implements IFixAction {

    public static final String ACTION_NAME = "shutdownMashZone";

    public String getName() {
        return ACTION_NAME;
    }

    public boolean isSingleton() {
        return false;
    }

    public IFixActionResponse execute(IFixActionContext context, Map<String, String> parameters) throws Exception {

        // The caller's map is replaced, so none of the arguments passed in are read.
        parameters = new LinkedHashMap<String, String>();
        String script;
        // The .bat script is chosen on Windows and the .sh script elsewhere, and the matching
        // "windows" flag is passed to StartScript.
        if (SharedUtils.isWindows()) {
            script = "ppmmashzone/server/stop_mashzone.bat";
            parameters.put("windows","true");
        } else {
            script = "ppmmashzone/server/stop_mashzone.sh";
            parameters.put("windows","false");
        }

        parameters.put("script", script);
        // The value -1 is passed unchanged to StartScript, which decides how it is handled.
        parameters.put("timeout", "-1");

        // The existence check uses the same path under the base directory as the script argument
        // handed to StartScript.
        File scriptFile = new File(context.getTargetInstallation().getBaseDirectory().getAbsolutePath(), script);

        if (scriptFile.exists()) {
            StartScript scriptStarter = new StartScript();
            IFixActionResponse scriptResult = scriptStarter.execute(context, parameters);
            if (scriptResult.getStatus().isOK()) {
                context.getLogger().info("MashZone has been successfully stopped.");
            } else {
                context.getLogger().warn("MashZone could not be stopped!");
            }
        } else {
            context.getLogger().warn(scriptFile.toString() + " does not exist!");
        }

        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        response.setStatus(Status.OK_STATUS);
        return response;
    }

    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        return null;
    }
}
