package com.zallador.fixinstall.shared.actions.ode;

/**
 * Contains the string constants used by ODE
 * 
 */
public final class ODEConstants {
	
	private ODEConstants() {
		
	}
	/**
	 * The values are the base names of the scripts under profiles/ODE/bin; ODUtil appends ".sh" or
	 * ".bat", so "shutdown" becomes shutdown.sh on UNIX.
	 */
	public static final String OD_STOP = "shutdown", OD_START = "startup";
}
