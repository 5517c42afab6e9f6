/*
 * Holds the texts that the ODE start and stop actions log and return for display, each read once
 * from Messages when the class loads.
 */
package com.zallador.fixinstall.shared.actions.ode;

import com.zallador.fixinstall.shared.actions.resources.Messages;

/**
 * ODE messages used in fix actions
 * 
 */
public final class ODEMessages {

	private ODEMessages() {

	}

	public static final String ODE_SERVER_START = Messages.ODEMessages_ODE_SERVER_START_WL;

	/**
	 * The start action returns the successful text as its UI message and logs the unsuccessful one
	 * with the exception.
	 */
	public static final String ODE_SERVER_START_SUCCESSFUL = Messages.ODEMessages_ODE_START_OK_WL;
	public static final String ODE_SERVER_START_UNSUCCESSFUL = Messages.ODEMessages_ODE_START_FAIL_WL;

	public static final String ODE_SERVER_STOP_TRIGGERED = Messages.ODEMessages_ODE_STOP_TRIGGERED_WL;
	public static final String ODE_SERVER_STOP_SUCCESSFUL = Messages.ODEMessages_ODE_STOPPED_OK_WL;
	public static final String ODE_SERVER_STOP_UNSUCCESSFUL = Messages.ODEMessages_ODE_STOPPED_FAIL_WL;

}
