/*
 * Changes nothing in the installation but lets its arguments steer the result. The fail argument
 * turns the run into an error. Otherwise it may register a post-install OK dialog and request that
 * the SPM OSGi profile start. It always returns a NOA uninstall instruction, which can itself be
 * set up to fail.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.framework.ActionDialog;
import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IInstruction;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * 
 * NO Action NO Action is used for fixes that do not require any action to be performed. e.g. No changes to installation and only intended for documentation purpose.
 *
 */

public class NoAction implements IFixAction {

	@Override
	public String getName() {
		return "NOA";
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {
		context.getLogger().info("Inside NOA action for fix " + context.getFixId() + "_" + context.getFixVersion());
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		// Only the text 'true', in any case, fails the run; this check comes first, so nothing
		// else is registered on failure.
		if (Boolean.parseBoolean(args.get("fail"))) {
			response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.actions", "NOA action failed"));
			return response;
		}
		Map<String, String> argsFinal = args;
		if (argsFinal.get("postInstallMessage") != null && context.isInstall()) {
			// The message is read from the map each time getMessage is called rather than copied
			// now.
			ActionDialog actionDialog = new ActionDialog() {
				@Override
				public String getMessage() {
					return argsFinal.get("postInstallMessage");
				}
			};
			actionDialog.setType(IFixDialog.Type.OK);
			// In silent mode the dialog is answered OK automatically.
			actionDialog.setSilentModeResponse(IFixDialog.Response.OK);
			context.addPostInstallDialog(actionDialog);
		}
		// Only the argument's presence is checked, so even 'false' triggers the profile request.
		if (argsFinal.get("generatePostProvAction") != null) {
			response.addOSGIProfilesToStart(Arrays.asList("SPM"));
		}
		/*
		 * If failUnInstall is true, the uninstall instruction is made to fail during uninstall
		 */
		if (argsFinal.get("failUnInstall") != null) {
			// With failUnInstall true, the uninstall instruction passes fail=true back to this
			// same action, so the uninstall run returns an error; it also carries an exitOnFailure
			// flag.
			if (Boolean.valueOf(argsFinal.get("failUnInstall"))) {
				IInstruction uninstallInstruction = FixFrameworkUtil.createInstruction("NOA");
				uninstallInstruction.addArg("fail","true");
				uninstallInstruction.addArg("exitOnFailure","true");
				response.addUnInstallInstruction(uninstallInstruction);
			}else {
				IInstruction uninstallInstruction = FixFrameworkUtil.createInstruction("NOA");
				response.addUnInstallInstruction(uninstallInstruction);
			}
		}else {
			IInstruction uninstallInstruction = FixFrameworkUtil.createInstruction("NOA");
			response.addUnInstallInstruction(uninstallInstruction);
		}
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return "Executing NOA action for fix " + context.getFixId() + "_" + context.getFixVersion();
	}

}
