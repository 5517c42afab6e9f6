package com.zallador.fixinstall.exception;

/**
 * Checked; thrown when a login to a fix repository is refused.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 5113402874526517304L;

	/**
	 * Only a message; no cause is kept.
	 */
	public AuthenticationException(String message) {
		super(message);
	}
}
