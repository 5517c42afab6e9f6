package com.zallador.fixinstall.sum.credentials.helper.encryption;

import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password encryption of script and configuration files (the "encrypt a password" job,
 * app.CipherSession): the same in every installation, so that a file written by one update manager
 * or by the platform manager can be read by another. A value is Base64 of a 12-byte IV followed by
 * the AES/GCM (128-bit tag) cipher text of the UTF-8 password; the AES-128 key is the first 16
 * bytes of the SHA-256 of {@value #KEY_SEED} (UTF-8).
 * <p>
 * Values in this form are migrated into the installation's credentials store (CipherEncryptor).
 */
public class CipherEncryptorLegacy {

	/**
	 * Every installation derives the same key from this seed. Changing it makes all values already
	 * written unreadable.
	 */
	static final String KEY_SEED = "com.zallador.fixinstall.sum.credentials.helper";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	/**
	 * @return the encrypted form of the password
	 */
	public String encrypt(String password) throws EncryptionException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A random IV per call, so the same password gives a different value each time. Values
			// can only be compared by decrypting them.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			// No AAD here, unlike the credentials store, so a value decrypts wherever it is
			// placed.
			byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(data);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("The password cannot be encrypted", e);
		}
	}

	/**
	 * @return the password of an encrypted value
	 * @throws EncryptionException
	 *             if the value is not in the encrypted form or does not decrypt
	 */
	public String decrypt(String encrypted) throws EncryptionException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(encrypted.trim());
		} catch (IllegalArgumentException e) {
			throw new EncryptionException("The value is not an encrypted password", e);
		}
		if (data.length <= IV_LENGTH) {
			throw new EncryptionException("The value is not an encrypted password");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// A wrong key or changed data fails the tag check and gets the same message as a
			// malformed value.
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("The value is not an encrypted password", e);
		}
	}

	/**
	 * Decrypts a proxy password kept in the encrypted form and stores it in the credentials store
	 * of the update manager home under "proxy".
	 * 
	 * @return the password
	 */
	public String decryptAndStore(String sumHome, String encrypted) throws EncryptionException {
		// A value that does not decrypt throws before anything is stored.
		String password = decrypt(encrypted);
		char[] chars = password.toCharArray();
		try {
			new CipherEncryptor(sumHome).store(CipherEncryptor.PROXY_KEY, chars);
		} catch (IOException e) {
			throw new EncryptionException("The proxy password cannot be stored in " + sumHome, e);
		} finally {
			// Only the char copy is cleared. The returned String stays as it is.
			Arrays.fill(chars, '\0');
		}
		return password;
	}

	/**
	 * Computed again on every call; the result is always the same.
	 */
	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
		// The 32-byte SHA-256 digest is cut to its first 16 bytes, an AES-128 key.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
