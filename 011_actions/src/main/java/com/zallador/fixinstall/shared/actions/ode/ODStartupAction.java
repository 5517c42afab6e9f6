package com.zallador.fixinstall.shared.actions.ode;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Action that handle ODE startup.
 * 
 */
public class ODStartupAction implements IFixAction {
	/**
	 * Retrieve the action name
	 * 
	 * @return "odStartupAction"
	 */
	@Override
	public String getName() {
		return "odStartupAction";
	}

	/**
	 * This action is not singleton.
	 */
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Executes this fix action: starts ODE
	 * 
	 * @param context
	 *            IFixActionContext
	 * @param args
	 *            map that contain the arguments
	 */
	public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) throws Exception {

		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		IFixLogger logger = context.getLogger();
		try {
			logger.info(ODEMessages.ODE_SERVER_START);
			ODUtil.startCommonRuntime(context);
			// start() returns as soon as the script is launched, so this fixed 5-second pause
			// gives ODE time to come up. It is not a readiness check.
			Thread.sleep(5000);
			response.setStatus(Status.OK_STATUS);
		} catch (Exception ex) {
			// Failures are caught and turned into an ERROR status, so execute never throws despite
			// its signature.
			logger.error(ODEMessages.ODE_SERVER_START_UNSUCCESSFUL, ex);
			response.setStatus(new Status(IStatus.ERROR, "com.zallador.fixinstall.shared.actions", ex.getMessage(),
					ex));
		}
		return response;
	}

	/**
	 * Get the message to be displayed in UI
	 * 
	 * @param context
	 *            IFixActionContext
	 * @param args
	 *            map that contain the arguments
	 */
	public String getActionMessage(IFixActionContext context, Map<String, String> args) {
		// The success text is returned whatever the outcome of execute.
		return ODEMessages.ODE_SERVER_START_SUCCESSFUL;
	}
}
