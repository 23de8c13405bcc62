package zero.core.security.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text under a passphrase (the configured secret key) into cookie-safe text, and back.
 * <p>
 * The AES key is derived from the passphrase with PBKDF2 (HMAC-SHA256). Each text is encrypted
 * with AES/GCM under a fresh random IV, so a changed or truncated text fails to decrypt. The
 * result is the IV followed by the cipher text, in URL-safe Base64 without padding.
 */
public class SecretToken {

    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA256";

    private static final String CIPHER = "AES/GCM/NoPadding";

    /**
     * A fixed salt means a passphrase always derives the same key. The cache relies on this, and
     * it lets tokens made before a restart still decrypt.
     */
    private static final byte[] SALT = "zero.core.security.encryption.SecretToken".getBytes(StandardCharsets.UTF_8);

    private static final int ITERATIONS = 10000;

    private static final int KEY_BITS = 128;

    /**
     * Decryption reads exactly this many bytes from the front of the token as the IV.
     */
    private static final int IV_BYTES = 12;

    /**
     * doFinal appends a 16-byte tag. For example, 10 plaintext bytes give 12 + 10 + 16 = 38 bytes,
     * or 51 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom random = new SecureRandom();

    /** Derived keys by passphrase; deriving is slow on purpose and the passphrases are few. */
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<String, SecretKey>();

    private SecretToken() {
    }

    public static String encryptString(String secretKey, String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A fresh IV for every call, since GCM must never reuse an IV under the same key.
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key(secretKey), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] token = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
        System.arraycopy(encrypted, 0, token, IV_BYTES, encrypted.length);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    /**
     * @throws GeneralSecurityException if the text was not made by {@link #encryptString} under
     *             this passphrase, or was changed since
     * @throws IllegalArgumentException if the text is not URL-safe Base64
     */
    public static String decryptString(String secretKey, String cipherText) throws GeneralSecurityException {
        byte[] token = java.util.Base64.getUrlDecoder().decode(cipherText);
        // Rejects only inputs shorter than the IV. A token too short to hold the tag fails in
        // doFinal with a GeneralSecurityException.
        if (token.length < IV_BYTES) {
            throw new GeneralSecurityException("Token too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key(secretKey), new GCMParameterSpec(TAG_BITS, token, 0, IV_BYTES));
        byte[] plain = cipher.doFinal(token, IV_BYTES, token.length - IV_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKey key(String passphrase) throws GeneralSecurityException {
        SecretKey key = keys.get(passphrase);
        // Two threads may derive the same key at the same time. Both results are equal, so the
        // later put changes nothing.
        if (key == null) {
            PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT, ITERATIONS, KEY_BITS);
            byte[] encoded = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
            // Clears the spec's copy of the passphrase characters once the key bytes are derived.
            spec.clearPassword();
            key = new SecretKeySpec(encoded, "AES");
            keys.put(passphrase, key);
        }
        return key;
    }
}
