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
 * Action that handle ODE stop.
 * 
 */
public class ODStopAction implements IFixAction {
	/**
	 * Retrieve the action name
	 * 
	 * @return "odStopAction"
	 */
	@Override
	public String getName() {
		return "odStopAction";
	}

	/**
	 * This action is not singleton.
	 */
	public boolean isSingleton() {
		return false;
	}

	/**
	 * Executes this fix action: stops ODE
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
			logger.info(ODEMessages.ODE_SERVER_STOP_TRIGGERED);
			ODUtil.stopCommonRuntime(context);
			// The stop script is awaited; the 5-second pause follows it before later steps.
			Thread.sleep(5000);
			response.setStatus(Status.OK_STATUS);
			// Logged after the fixed wait; it means no exception was thrown, not that ODE actually
			// stopped.
			logger.info(ODEMessages.ODE_SERVER_STOP_SUCCESSFUL);
		} catch (Exception ex) {
			logger.error(ODEMessages.ODE_SERVER_STOP_UNSUCCESSFUL, ex);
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
		return ODEMessages.ODE_SERVER_STOP_SUCCESSFUL;
	}
}
