/*
 * Computes the lowercase hex SHA-256 of a whole stream, read in 65535-byte chunks until end of
 * stream. The caller keeps ownership of the stream, which is not closed here.
 */
package com.zallador.fixinstall.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
	
	
	static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	static String HASH_ALGORITHM = "SHA-256";
	static int READ_BUFFER_LENGTH = 65535;
	public static final String HASH_PROP_KEY = "download.sha256";
	
	public static String computeHash(InputStream input) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
		byte[] rBuffer = new byte[READ_BUFFER_LENGTH];
		int read = input.read(rBuffer, 0, READ_BUFFER_LENGTH);
		while (read > -1) {
			digest.update(rBuffer, 0, read);
			read = input.read(rBuffer, 0, READ_BUFFER_LENGTH);
		}
		
		byte[] hashBytes = digest.digest();
		int hashLength = hashBytes.length;
		// Each byte becomes two hex characters, so a 32-byte SHA-256 digest gives a 64-character
		// string.
		char[] result = new char[hashLength << 1];
		int index = 0;
		for (int i = 0; i < hashLength; i++) {
			// The high nibble is written first. For example, byte 0xA3 becomes "a3".
			result[index++] = HEX_DIGITS[(0xf0 & hashBytes[i]) >>> 4];
			result[index++] = HEX_DIGITS[0x0f & hashBytes[i]];
		}
		
		return new String(result);
	}
	
	private HashUtil() {
		
	}
}
