/*
 * Hashes a secret with PBKDF2-HMAC-SHA256 and a fresh random salt. It later checks a candidate
 * against the stored text by rehashing the candidate with the salt taken from that text.
 */
package net.dratenix.nojs.feature.ca.service;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Keeps a secret as "salt:hash", the hash being PBKDF2 with HMAC-SHA256, both in Base64.
 */
public class Challenges {

    private static final int ITERATIONS = 210000;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Challenges() { }

    public static String pbkdf2(String secret) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        // A 16-byte salt encodes to 24 Base64 characters and the 256-bit hash to 44, so with the
        // colon the result is 69 characters.
        return encoder.encodeToString(salt) + ":" + encoder.encodeToString(hash(secret, salt));
    }

    /**
     * True only when secret is the one that gave stored.
     */
    public static boolean check(String secret, String stored) {
        String[] saltAndHash = stored.split(":");
        Base64.Decoder decoder = Base64.getDecoder();
        // stored must be in the form pbkdf2 returns. MessageDigest.isEqual compares the hashes in
        // time that does not depend on where they differ.
        return MessageDigest.isEqual(decoder.decode(saltAndHash[1]), hash(secret, decoder.decode(saltAndHash[0])));
    }

    private static byte[] hash(String secret, byte[] salt) {
        try {
            PBEKeySpec keySpec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
