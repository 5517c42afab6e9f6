package com.zallador.fixinstall.core.utils;

/**
 * Unchecked; ends dependency resolution. The error code is one of ExitStatusCode's values.
 */
public class DependencyException extends RuntimeException {

	private static final long serialVersionUID = 2871467094413523195L;

	private final int errorCode;

	/**
	 * Without a message, only the error code tells the cause.
	 */
	public DependencyException(final int errorCode) {
		this.errorCode = errorCode;
	}

	public DependencyException(final String message, final int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}
}
