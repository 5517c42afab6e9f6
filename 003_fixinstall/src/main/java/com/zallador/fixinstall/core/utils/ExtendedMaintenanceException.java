package com.zallador.fixinstall.core.utils;

/**
 * Thrown when the only fixes that satisfy a requirement are Extended Maintenance fixes the
 * customer has no licence for; the error code travels with it.
 */
public class ExtendedMaintenanceException  extends DependencyException {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -7688804399672199506L;

	/**
	 * Constructs a new Extended Maintenance Exception with
	 * the specified error code.
	 *
	 * @param errorCode
	 *            the error code
	 */
	public ExtendedMaintenanceException(final int errorCode) {
		super(errorCode);
	}

	/**
	 * Constructs a new Extended Maintenance Exception with
	 * the specified error message and code.
	 *
	 * @param message
	 *            the error message
	 * @param errorCode
	 *            the error code
	 */
	public ExtendedMaintenanceException(final String message, final int errorCode) {
		super(message, errorCode);
	}
}
