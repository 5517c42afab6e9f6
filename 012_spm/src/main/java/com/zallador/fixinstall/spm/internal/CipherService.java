package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.logger.Logger;
import com.zallador.fixinstall.spm.logger.LoggerFactory;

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
 * Encrypts the passwords handed to the Update Manager (script files, SSL configuration) in the form
 * the Update Manager decrypts them: Base64 of a 12-byte IV followed by the AES/GCM (128-bit tag)
 * cipher text of the password; the AES-128 key is the first 16 bytes of the SHA-256 of the UTF-8
 * key seed, the same in every installation.
 */
public class CipherService {

    private static final Logger logger = LoggerFactory.getLogger(CipherService.class);

    private static final String KEY_SEED = "com.zallador.fixinstall.sum.credentials.helper";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private SecretKeySpec key;

    public void initialize() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
            // AES-128 takes the first 16 of the 32 SHA-256 bytes.
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            // On failure key stays null, so later encrypt and decrypt calls fail in Cipher.init
            // and return null.
            logger.error("Password encryption is not available", e);
        }
    }

    /**
     * @param password the password, UTF-8
     * @return the encrypted form, null when it cannot be encrypted
     */
    public String encryptPassword(byte[] password) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call makes the same password encrypt to a different text
            // each time. GCM requires that an IV never repeats under one key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(password);
            // The layout is IV in bytes 0-11, then the cipher text with the 16-byte tag at its
            // end. For example, an 8-byte password gives 12 + 8 + 16 = 36 bytes, which is 48
            // Base64 characters.
            byte[] data = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, data, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            logger.error("The password cannot be encrypted", e);
            return null;
        }
    }

    /**
     * @return the password (UTF-8), null when the value is not an encrypted password
     */
    public byte[] decryptPassword(String encrypted) {
        try {
            // Input that is not Base64 throws IllegalArgumentException, and a null value throws
            // NullPointerException; both end in the null return.
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            // Twelve bytes or fewer leave nothing after the IV, so the value is rejected before
            // any Cipher is created.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // A wrong key or altered text fails the tag check with AEADBadTagException, a
            // GeneralSecurityException, which ends in the null return.
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | RuntimeException e) {
            logger.warn("The value is not an encrypted password");
            return null;
        }
    }
}
