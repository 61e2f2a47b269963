/*
 * Encrypts strings with a fresh random IV on every call and decrypts them back. Both directions
 * build their cipher through cipher, which reads Secret.key from the plugin's live config on each
 * call, so a changed Secret.key leaves earlier ciphertext unreadable.
 */
package me.solremex.authvh.cryptography;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.solremex.authvh.Main;

/**
 * AES-256-GCM keyed by SHA-256 of the config's Secret.key and the given key; text is Base64 of IV and ciphertext.
 */
public class AES256 {

    /**
     * 12 bytes is the standard GCM nonce size. decrypt takes exactly this many leading bytes as
     * the IV, so both methods must use the same value.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(String text, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV per call makes the same text and key encrypt differently each time, and GCM
            // must never reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is the 12 IV bytes, then the ciphertext with its 16-byte tag appended. A
            // 7-byte text gives 12+7+16 = 35 bytes, which is 48 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException exception) {
            // Encryption failures surface as unchecked exceptions, not as a null result.
            throw new IllegalStateException(exception);
        }
    }

    // Null when it can't decrypt: null or malformed text, another key or Secret.key.
    public static String decrypt(String text, String key) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            // The rest after the IV is ciphertext plus tag. A wrong key fails the tag check with
            // AEADBadTagException, which the catch turns into null.
            byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LENGTH)).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException exception) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        String secret = Main.getInstance().getConfig().getString("Secret.key");
        // Appending key to Secret.key and hashing gives exactly the 32 bytes that AES-256 needs.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((secret + key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits.
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
