/*
 * Checked exception that callers must declare or catch; besides the usual constructors it exposes
 * the Throwable constructor that can turn off suppression and stack trace capture.
 */
package com.zallador.fixinstall.exception;

public class FixException extends Exception {

	private static final long serialVersionUID = 372546652446940887L;

	public FixException() {
	}

	public FixException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public FixException(String message, Throwable cause) {
		super(message, cause);
	}

	public FixException(String message) {
		super(message);
	}

	public FixException(Throwable cause) {
		super(cause);
	}
}
