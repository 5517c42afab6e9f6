/*
 * A checked exception, so callers must catch or declare it; each constructor hands its message,
 * cause and stack-trace options unchanged to Exception.
 */
package com.zallador.fixinstall.rest.api.exception;

public class FixException extends Exception {

	/**
	 * Throwable is Serializable, so this fixed id lets serialized instances be read back while the
	 * class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @see Exception#Exception()
	 */
	public FixException() {
		super();
	}

	/**
	 * @see Exception#Exception(String, Throwable, boolean, boolean)
	 */
	public FixException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		// When false, enableSuppression stops addSuppressed from recording exceptions and
		// writableStackTrace skips capturing the stack.
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * @see Exception#Exception(String, Throwable)
	 */
	public FixException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @see Exception#Exception(String)
	 */
	public FixException(String message) {
		super(message);
	}

	/**
	 * @see Exception#Exception(Throwable)
	 */
	public FixException(Throwable cause) {
		super(cause);
	}
}
