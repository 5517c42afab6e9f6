/*
 * Checked exception the OSGi install action throws for missing arguments, units absent from the
 * fix repository, unknown profile names and unpublishable fixes.
 */
package com.zallador.fixinstall.shared.actions.osgi.actions;

public class OSGiActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public OSGiActionException() {
		super();
	}

	public OSGiActionException(String message) {
		super(message);
	}

	public OSGiActionException(Throwable cause) {
		super(cause);
	}

	public OSGiActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
