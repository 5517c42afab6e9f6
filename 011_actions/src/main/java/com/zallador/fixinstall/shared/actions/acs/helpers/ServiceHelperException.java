package com.zallador.fixinstall.shared.actions.acs.helpers;

/**
 * Raised when a service command cannot be run or its result cannot be read.
 */
public class ServiceHelperException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes only a message, so no cause is chained.
	 */
	public ServiceHelperException(String message) {
		super(message);
	}
}
