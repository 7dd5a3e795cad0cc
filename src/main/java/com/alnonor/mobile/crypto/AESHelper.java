/*
 * Provides static helpers that encrypt strings to Base64 text and decrypt them back, and that
 * compute message digests. encipher and decipher both go through encryptionOperation, which on
 * first use calls init to register BouncyCastle, build a 32-byte AES key from a built-in seed and
 * create an AES/ECB/PKCS7Padding cipher. The key and cipher are static and shared, and the cipher
 * is re-initialised with the requested mode on every call. Failures are logged and give null. The
 * hashing helpers are separate: an optional salt is fed to the digest before the string, and
 * getRandomSalt supplies 16 bytes from SecureRandom.
 */
package com.alnonor.mobile.crypto;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class AESHelper {
    private static final String TAG = "AESHelper";
    /**
     * Both statics stay null until the first encryptionOperation and are reused after that.
     */
    private static SecretKeySpec secretKey = null;
    private static Cipher cipher = null;

    public static String decipher(String base64Text) {
        String result = null;
        try {
            // Any exception, including a null input or bad Base64, is logged and gives a null
            // result.
            byte[] enciphered = Base64.decode(base64Text.getBytes());
            byte[] plainText = encryptionOperation(Cipher.DECRYPT_MODE, enciphered);

            if (plainText != null) {
                result = new String(plainText).trim();
            }
        } catch (Exception ex) {
            Log.e(TAG, "decipher", ex);
        }

        return result;
    }


    public static String encipher(String input) {
        String result = null;

        // A null input gives null, while a failed encryption gives an empty string.
        byte[] inputBarray = input == null ? null : input.getBytes();
        if (inputBarray != null) {
            byte[] enciphered = encryptionOperation(Cipher.ENCRYPT_MODE, input.getBytes());

            result = enciphered != null ? new String(Base64.encode(enciphered)) : "";
        }
        return result;
    }

    private static byte[] encryptionOperation(int operationType, byte[] input) {
        byte[] output = null;
        try {
            if (secretKey == null ||
                    cipher == null) {
                init();
            }
            // The shared cipher is re-initialised on every call, so a single object can switch
            // between encrypting and decrypting; ECB takes no IV.
            cipher.init(operationType, secretKey);

            // getOutputSize is an upper bound, and the whole array is returned, so unused trailing
            // bytes stay zero; for example, a 16-byte block that decrypts to 5 bytes leaves 11
            // zeros.
            int expectedBytes = cipher.getOutputSize(input.length);
            output = new byte[expectedBytes];

            int bytesProcessed = cipher.update(input,
                    0,
                    input.length,
                    output,
                    0);

            // doFinal writes the final padded block, or strips the padding, at the offset just
            // after the bytes that update produced.
            int bytesAdded = cipher.doFinal(output,
                    bytesProcessed);

            bytesAdded += bytesProcessed;

            Log.i(TAG, String.format("encryptionOperation: enciphered %1$d bytes", bytesAdded));

        } catch (Exception ex) {
            Log.e(TAG, "encryptionOperation", ex);
            output = null;
        }
        return output;
    }

    private static void init() throws Exception {

        // Registering the provider makes the "BC" lookup below succeed; if the provider is already
        // installed, addProvider leaves it in place.
        Security.addProvider(new BouncyCastleProvider());
        String key = "<AES_KEY_SEED>";

        // Repeat the seed until it fills a 32-byte key
        while (key.length() < 32) {
            // Doubling grows the length, e.g. 10 → 20 → 40, and the result is then cut to 32
            // characters.
            key = key + key;
        }
        key = key.substring(0, 32);
        // With single-byte characters, 32 characters give a 32-byte, 256-bit AES key.
        byte[] keyBytes = key.getBytes();
        secretKey = new SecretKeySpec(keyBytes, "AES");
        cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
    }



    public static byte[] hashString(String string, MessageDigestAlgorithm algorithmEnum) {
        // Same as hashStringWithSalt with no salt, so only the string's bytes are digested.
        return AESHelper.hashStringWithSalt(string, null, algorithmEnum);
    }

    public static byte[] hashStringWithSalt(String string, byte[] salt, MessageDigestAlgorithm algorithmEnum) {
        byte[] hashedBytes = null;
        try {
            MessageDigest digester = MessageDigest.getInstance(algorithmEnum.getAlgorithm());
            digester.reset();
            // The salt goes in first, so the digest covers the salt followed by the string's
            // bytes. An unknown algorithm name is logged and gives null, while a null string
            // throws, because only NoSuchAlgorithmException is caught.
            if (salt != null) {
                digester.update(salt);
            }
            hashedBytes = digester.digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "hashStringWithSalt", e);
        }
        return hashedBytes;
    }

    public static byte[] getRandomSalt() {
        // Each call creates a new SecureRandom and returns 16 fresh bytes.
        SecureRandom srand = new SecureRandom();
        byte[] salt = new byte[16];
        srand.nextBytes(salt);
        return salt;
    }

    /**
     * Maps each constant to the algorithm name passed to MessageDigest.getInstance; whether an
     * algorithm exists depends on the installed providers.
     */
    public enum MessageDigestAlgorithm {
        MD2("MD2"),
        MD5("MD5"),
        SHA_1("SHA-1"),
        SHA_256("SHA-256"),
        SHA_384("SHA-384"),
        SHA_512("SHA-512");

        private final String algorithm;

        private MessageDigestAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }
}
