package com.zallador.fixinstall.sum.credentials.helper.exceptions;

/**
 * Checked; a value cannot be encrypted or decrypted, or the credentials store has no such entry.
 */
public class EncryptionException extends Exception {

	private static final long serialVersionUID = -1794580391645310618L;

	public EncryptionException(String message) {
		super(message);
	}

	/**
	 * Keeps the cipher or I/O failure as the cause.
	 */
	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
