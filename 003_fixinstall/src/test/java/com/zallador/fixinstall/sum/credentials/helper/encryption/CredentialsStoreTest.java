/*
 * Checks how passwords move between two encryptors: CipherEncryptorLegacy encrypts and decrypts
 * strings on its own, and decryptAndStore hands a legacy value over to a CipherEncryptor store
 * kept in store/.shadow under the given SUM home. The store binds each value to its key, so a
 * value decrypts only under the key it was stored with, and neither format is accepted by the
 * other encryptor.
 */
package com.zallador.fixinstall.sum.credentials.helper.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.fixinstall.sum.credentials.helper.exceptions.EncryptionException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsStoreTest {

	@TempDir
	Path sumHome;

	@Test
	void legacyPasswordMovesIntoTheStore() throws Exception {
		CipherEncryptorLegacy legacy = new CipherEncryptorLegacy();
		String encrypted = legacy.encrypt("pr0xy-p\u00e4ss");
		// Encrypting the same text twice gives different results, so the test compares decrypted
		// text, never ciphertext.
		assertNotEquals(encrypted, legacy.encrypt("pr0xy-p\u00e4ss"));

		// decryptAndStore returns the clear text and also writes it into the store under the key
		// proxy, which the next lines read back.
		assertEquals("pr0xy-p\u00e4ss", legacy.decryptAndStore(sumHome.toString(), encrypted));

		CipherEncryptor store = new CipherEncryptor(sumHome.toString());
		assertArrayEquals("pr0xy-p\u00e4ss".toCharArray(), store.decrypt("proxy"));
		Properties shadow = new Properties();
		// The shadow file is a plain properties file, so loading it yields the stored, still
		// encrypted form of each value.
		try (InputStream in = new FileInputStream(sumHome.resolve("store/.shadow").toFile())) {
			shadow.load(in);
		}
		// The two-argument decrypt takes the stored form directly instead of looking the key up.
		assertArrayEquals("pr0xy-p\u00e4ss".toCharArray(), store.decrypt("proxy", shadow.getProperty("proxy").toCharArray()));
	}

	@Test
	void valuesOnlyDecryptWhereTheyBelong() throws Exception {
		CipherEncryptor store = new CipherEncryptor(sumHome.toString());
		store.store("empower.pass", "secret".toCharArray());
		Properties shadow = new Properties();
		try (InputStream in = new FileInputStream(sumHome.resolve("store/.shadow").toFile())) {
			shadow.load(in);
		}
		char[] stored = shadow.getProperty("empower.pass").toCharArray();

		assertThrows(EncryptionException.class, () -> store.decrypt("empower.user"));
		// Even the right ciphertext fails under another key, so the key is part of what is
		// encrypted.
		assertThrows(EncryptionException.class, () -> store.decrypt("empower.user", stored));
		// A value in the store's format is rejected by the legacy decryptor, as is text that was
		// never encrypted.
		assertThrows(EncryptionException.class, () -> new CipherEncryptorLegacy().decrypt(new String(stored)));
		assertThrows(EncryptionException.class, () -> new CipherEncryptorLegacy().decrypt("plain text"));
	}
}
