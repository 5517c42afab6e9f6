/*
 * Turns its parameters into one deferred uninstall instruction and changes nothing during install
 * itself. The "action" parameter names the instruction, and every other parameter is copied onto
 * it as an argument.
 */
package com.zallador.fixinstall.core.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IInstruction;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * This action is only used to add additional actions for uninstall
 *
 */
public class AddUninstallAction implements IFixAction {

	public static final String ACTION_NAME = "addUninstallAction";

	public static final String PARAMETER_ACTION = "action";

	@Override
	public String getName() {
		return ACTION_NAME;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> parameters) {
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		String action = parameters.get(PARAMETER_ACTION);

		// Without a target action there is nothing to register, so the response is cancelled
		// rather than failed.
		if (action == null) {
			context.getLogger().warn("No uninstall action is specified for \"" + ACTION_NAME + "\" action!");
			response.setStatus(Status.CANCEL_STATUS);
			return response;
		}
		IInstruction instruction = FixFrameworkUtil.createInstruction(action);
		// For {action=delete, file=lib/a.jar} this yields a "delete" instruction with the single
		// argument file=lib/a.jar; the "action" entry itself is skipped.
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (PARAMETER_ACTION.equals(entry.getKey()))
				continue;

			instruction.addArg(entry.getKey(), entry.getValue());
		}
		response.addUnInstallInstruction(instruction);
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	@Override
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		return null;
	}
}
