package com.zallador.fixinstall.shared.actions.ode;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

/**
 * ODE Package Extraction Action
 * 
 * Does no work of its own, we simply return an OK response
 * 
 */
public class ODEPackageExtractAction implements IFixAction {

	/**
	 * Retrieve the action name
	 * 
	 * @return "extractODEPackage"
	 */
	@Override
	public String getName() {
		return "extractODEPackage";
	}

	/**
	 * Indicates whether this fix action is singleton or not Returns false.
	 * 
	 * @return boolean false
	 */
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Executes this fix action
	 * 
	 * @param context
	 *            IFixActionContext
	 * @param args
	 *            map with arguments for this fix action
	 * @return IFixActionResponse
	 * @throws Exception
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {

		// The response is always OK; nothing is read from the context or the arguments.
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(Status.OK_STATUS);
		return response;
	}

	/**
	 * Get the message to be displayed to the end user
	 * 
	 * @param context
	 *            IFixActionContext
	 * @param args
	 *            map with arguments for this fix action
	 */
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {

		// Returns null, so there is no user-facing message for this action.
		return null;
	}

}
