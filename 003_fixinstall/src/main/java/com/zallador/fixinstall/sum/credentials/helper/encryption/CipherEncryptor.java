package com.zallador.fixinstall.sum.credentials.helper.encryption;

import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The credentials store of an update manager home: store/.shadow holds one entry per key
 * (empower.user, empower.pass, proxy), each AES/GCM encrypted with the installation's own key in
 * store/.key, which is made on the first store. The entry's key is bound into its encryption, so
 * an entry only decrypts under its own key. An entry is Base64 of the 12-byte IV followed by the
 * cipher text.
 */
public class CipherEncryptor {

	/**
	 * The key of the proxy password.
	 */
	public static final String PROXY_KEY = "proxy";

	private static final String STORE_DIR = "store";

	private static final String SHADOW_FILE = ".shadow";

	private static final String KEY_FILE = ".key";

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	/**
	 * The IV is stored in front of every entry. Changing the length makes existing entries
	 * unreadable.
	 */
	private static final int IV_LENGTH = 12;

	/**
	 * doFinal appends a 16-byte tag. An 8-byte UTF-8 value gives 12 + 8 + 16 = 36 bytes, which is
	 * 48 Base64 characters.
	 */
	private static final int TAG_BITS = 128;

	private final File storeDir;

	/**
	 * Nothing is created here. The first store() makes the directory and the key.
	 */
	public CipherEncryptor(String sumHome) {
		this.storeDir = new File(sumHome, STORE_DIR);
	}

	/**
	 * @return the stored value of the key
	 * @throws EncryptionException
	 *             if the store has no such entry or it does not decrypt
	 * @throws IOException
	 *             if the store cannot be read
	 */
	public char[] decrypt(String key) throws EncryptionException, IOException {
		// A missing shadow file reads as empty, so every key then has no entry.
		String value = loadShadow().getProperty(key);
		if (value == null) {
			throw new EncryptionException("No entry '" + key + "' in the credentials store " + getShadowFile());
		}
		return decrypt(key, value.toCharArray());
	}

	/**
	 * Decrypts a value of the store given as it is written there.
	 * 
	 * @throws EncryptionException
	 *             if the value does not decrypt under this key
	 * @throws IOException
	 *             if the installation key cannot be read
	 */
	public char[] decrypt(String key, char[] value) throws EncryptionException, IOException {
		byte[] data;
		try {
			// trim drops whitespace around a value taken from a file or a command line.
			data = Base64.getDecoder().decode(new String(value).trim());
		} catch (IllegalArgumentException e) {
			throw new EncryptionException("The value of '" + key + "' is no stored value", e);
		}
		// A value no longer than the IV has no cipher text. Values shorter than IV plus tag fail
		// later in doFinal.
		if (data.length <= IV_LENGTH) {
			throw new EncryptionException("The value of '" + key + "' is no stored value");
		}
		File keyFile = getKeyFile();
		// decrypt never creates a key. Without one, nothing can have been stored with it.
		if (!keyFile.isFile()) {
			throw new EncryptionException("The credentials store has no key: " + keyFile);
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, readKey(keyFile), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			// The AAD must be the same key name as at encryption and must come before doFinal. An
			// entry copied under another name fails the tag check.
			cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
			// A wrong key, name or altered data throws AEADBadTagException here, which the catch
			// turns into an EncryptionException.
			byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
			// The plain bytes are cleared. The result is a char[] so the caller can clear it too.
			Arrays.fill(plain, (byte) 0);
			char[] result = new char[chars.remaining()];
			chars.get(result);
			return result;
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("The value of '" + key + "' does not decrypt", e);
		}
	}

	/**
	 * Encrypts the value and stores it under the key, replacing an earlier entry.
	 */
	public void store(String key, char[] value) throws EncryptionException, IOException {
		Properties shadow = loadShadow();
		// The whole file is rewritten, and the other entries survive only because they were loaded
		// first.
		shadow.setProperty(key, encrypt(key, value));
		// encrypt() has run by now and created the store directory, so opening the file does not
		// fail for lack of it.
		try (OutputStream out = new FileOutputStream(getShadowFile())) {
			shadow.store(out, null);
		}
	}

	private String encrypt(String key, char[] value) throws EncryptionException, IOException {
		ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(value));
		byte[] plain = new byte[bytes.remaining()];
		bytes.get(plain);
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV for every value, because GCM must never reuse an IV under the same key.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(TAG_BITS, iv));
			cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
			byte[] encrypted = cipher.doFinal(plain);
			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(data);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("The value of '" + key + "' cannot be encrypted", e);
		} finally {
			// Cleared on failure as well.
			Arrays.fill(plain, (byte) 0);
		}
	}

	private Properties loadShadow() throws IOException {
		Properties shadow = new Properties();
		File shadowFile = getShadowFile();
		if (shadowFile.isFile()) {
			try (InputStream in = new FileInputStream(shadowFile)) {
				shadow.load(in);
			}
		}
		return shadow;
	}

	private SecretKey getOrCreateKey() throws GeneralSecurityException, IOException {
		File keyFile = getKeyFile();
		if (keyFile.isFile()) {
			return readKey(keyFile);
		}
		// An existing directory is fine. Only a failed creation is an error.
		if (!storeDir.isDirectory() && !storeDir.mkdirs()) {
			throw new IOException("Cannot create the credentials store " + storeDir);
		}
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		// Generated only when no key file exists. Replacing the key would make every stored entry
		// undecryptable.
		generator.init(256);
		SecretKey key = generator.generateKey();
		// Written as Base64, the form readKey decodes.
		Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
		return key;
	}

	private static SecretKey readKey(File keyFile) throws IOException {
		// The key length comes from the file. Anything but 16, 24 or 32 bytes fails in Cipher.init
		// as a GeneralSecurityException.
		byte[] encoded = Base64.getDecoder().decode(Files.readAllBytes(keyFile.toPath()));
		return new SecretKeySpec(encoded, "AES");
	}

	private File getShadowFile() {
		return new File(storeDir, SHADOW_FILE);
	}

	private File getKeyFile() {
		return new File(storeDir, KEY_FILE);
	}
}
