package com.zallador.fixinstall.exception;

/**
 * Checked; thrown when a fix repository cannot be named, reached or loaded.
 */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = -2203906131935538224L;

	public RepositoryException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, such as an I/O error, as the cause.
	 */
	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
