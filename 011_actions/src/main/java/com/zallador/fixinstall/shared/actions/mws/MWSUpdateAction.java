/*
 * Runs the MWS update tool for every MWS instance found under the target installation, keeping the
 * outcome in a response held in a field. execute resets that response to OK, then updateInstances
 * logs each instance's result. A failure on one instance marks the response fatal with an ERROR
 * status, and the loop carries on with the remaining instances. On install, when at least one
 * instance exists, an uninstall instruction named after this action is recorded.
 */
package com.zallador.fixinstall.shared.actions.mws;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;
import com.zallador.fixinstall.framework.IInstruction;
import com.zallador.fixinstall.products.mws.utils.MWSUtil;
import com.zallador.fixinstall.shared.actions.resources.Messages;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;

public class MWSUpdateAction implements IFixAction {

	private static final String MWS_UPDATE_ACTION_NAME = "mwsUpdate";
	private static final String MWS_UPDATE_MSG = "MWS Update";

	/**
	 * execute assigns a new response before calling updateInstances, which writes into it, so
	 * nothing carries over between calls.
	 */
	private IFixActionResponse response;

	@Override
	public String getName() {
		return MWS_UPDATE_ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context,
			Map<String, String> args) throws Exception {

		String installDir = context.getTargetInstallation().getBaseDirectory().getAbsolutePath();

		response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(Status.OK_STATUS);

		updateInstances(installDir, context);

		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context,
			Map<String, String> args) {
		return MWS_UPDATE_MSG;
	}

	private void updateInstances(String installDir, IFixActionContext context) {

		final IFixLogger logger = context.getLogger();
		List<String> mwsInstances = MWSUtil.findInstances(installDir, logger);

		if (mwsInstances.size() > 0) {
			for (String instance : mwsInstances) {
				try {
					final String updateResult = MWSUtil.update(logger, installDir, instance);
					logger.info(updateResult);
				} catch (Exception e) {
					logger.error(Messages.MWS_UPDATE_ERROR, e);
					// Each failing instance overwrites the status, so the exception kept is the
					// one from the last failure.
					response.setFatalError(true);
					response.setStatus(new Status(Status.ERROR, "com.zallador.fixinstall.shared.actions",
							Messages.MWS_UPDATE_ERROR, e));
				}
			}

			// This point is reached even when some instances failed. With no instances found, the
			// else branch runs instead and no instruction is added.
			if (context.isInstall()) {
				IInstruction backupInstruction = FixFrameworkUtil.createInstruction(MWS_UPDATE_ACTION_NAME);
				response.addUnInstallInstruction(backupInstruction);
			}

		} else {
			response.setStatus(Status.OK_STATUS);
		}
	}
}
