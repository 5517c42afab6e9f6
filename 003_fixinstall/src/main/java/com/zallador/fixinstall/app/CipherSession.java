package com.zallador.fixinstall.app;

import com.zallador.fixinstall.sum.credentials.helper.encryption.CipherEncryptorLegacy;
import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

/**
 * Encrypts the passwords written to script, preference and configuration files and decrypts
 * them when read, in the form every update manager and the platform manager share
 * (CipherEncryptorLegacy).
 */
public class CipherSession {

	private CipherEncryptorLegacy encryptor;

	/**
	 * @param context the application's context, or null where there is none
	 */
	public void initialize(AppContext context) {
		// The context is not used. encrypt and decrypt need this call first, or they throw
		// NullPointerException on the null encryptor.
		encryptor = new CipherEncryptorLegacy();
	}

	/**
	 * @return the encrypted form of the password, null when it cannot be encrypted
	 */
	public String encrypt(String password) {
		try {
			return encryptor.encrypt(password);
		} catch (EncryptionException e) {
			// Null means failure; callers must not treat it as an empty password.
			return null;
		}
	}

	/**
	 * @return the password, null when the value is not an encrypted password (e.g. plain text)
	 */
	public String decrypt(String encrypted) {
		try {
			return encryptor.decrypt(encrypted);
		} catch (EncryptionException e) {
			return null;
		}
	}
}
