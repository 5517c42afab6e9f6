/*
 * Registers the installISPackage action, which hands the unchanged context and arguments to
 * PackageInstallAction.executeInstallWithoutISRunning and returns its response.
 */
package com.zallador.fixinstall.shared.actions.is;

import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.util.Map;

public class ISPackageInstallAction implements IFixAction {

	public String getName() {
		return "installISPackage";
	}

	public boolean isSingleton() {
		return false;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
		return PackageInstallAction.executeInstallWithoutISRunning(context, args);
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		// String concatenation shows null after the message text when the packageFile argument is
		// absent.
		return Messages.ISPackageInstallAction_INSTALLING_PCG + args.get("packageFile");
	}

}
