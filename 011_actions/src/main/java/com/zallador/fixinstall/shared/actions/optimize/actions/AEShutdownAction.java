/*
 * Runs the shutdown script that OptimizeUtil.shutdownAE finds under the target installation's base
 * directory, and reports OK or an ERROR status built from the exception. On install it also
 * records an uninstall instruction named like this action.
 */
package com.zallador.fixinstall.shared.actions.optimize.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.shared.actions.optimize.utils.OptimizeUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AEShutdownAction implements IFixAction {

	@Override
	public String getName() {
		return "shutdownAE";
	}

	public boolean isSingleton() {
		return true;
	}

	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		try {
			context.getLogger().console(Messages.AE_SHUTDOWN);
			// Blocks until the script's merged output closes; shutdown.bat is run when os.name
			// contains "Win", otherwise shutdown.sh, from optimize/analysis/bin.
			OptimizeUtil.shutdownAE(context.getTargetInstallation().getBaseDirectory());
			response.setStatus(Status.OK_STATUS);

			// rollback instructions are only added on install
			if (context.isInstall()) {
				// Add shutdown instruction for Rollback
				IInstruction backupInstruction = FixFrameworkUtil.createInstruction("shutdownAE");
				// The instruction name equals getName.
				response.addUnInstallInstruction(backupInstruction);
			}

		} catch (Exception ex) {
			// The stack trace goes to standard error, and no uninstall instruction is added once
			// the shutdown throws.
			ex.printStackTrace();
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),
					ex));
		}
		return response;
	}

	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
