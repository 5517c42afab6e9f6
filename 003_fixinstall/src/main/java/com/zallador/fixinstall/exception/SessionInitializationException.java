/*
 * Checked exception with the four standard constructors, so any method throwing it must declare it
 * and its callers must handle it.
 */
package com.zallador.fixinstall.exception;

public class SessionInitializationException extends Exception {

	private static final long serialVersionUID = 3238228322900912038L;

	public SessionInitializationException() {
	}

	public SessionInitializationException(String message) {
		super(message);
	}

	public SessionInitializationException(Throwable cause) {
		super(cause);
	}

	public SessionInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

}
