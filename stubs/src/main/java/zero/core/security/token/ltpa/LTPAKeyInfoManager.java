/*
 * STAND-IN for outside code: the LTPA2 token provider of an application server.
 * A small replacement on JDK crypto (RSA signatures, AES/GCM encryption) with its own key-file
 * format, written from the callers in zero.core.security.token.ltpa.LTPATokenService. Its tokens
 * and key files are understood only by this stand-in, not by any application server.
 */
package zero.core.security.token.ltpa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads LTPA2 key files and keeps their keys, by file name.
 * <p>
 * Key file format (java.util.Properties, values in Base64):
 * <pre>
 * version=1
 * realm=&lt;realm, plain text&gt;
 * salt=&lt;16 random bytes&gt;
 * publicKey=&lt;RSA public key, X.509&gt;
 * privateKey=&lt;12-byte IV + AES/GCM cipher text of the RSA private key, PKCS#8&gt;
 * sharedKey=&lt;12-byte IV + AES/GCM cipher text of the 128-bit AES shared key&gt;
 * </pre>
 * The AES key that protects the private and shared keys is derived from the key password with
 * PBKDF2 (HMAC-SHA256, the salt, 10000 rounds). {@link #createKeyFile} writes such a file with
 * new keys; servers that share the file (and its password) accept each other's tokens.
 */
public class LTPAKeyInfoManager {

    private static final LTPAKeyInfoManager instance = new LTPAKeyInfoManager();

    private static final String CIPHER = "AES/GCM/NoPadding";

    static final int IV_BYTES = 12;

    private static final int TAG_BITS = 128;

    private static final int ITERATIONS = 10000;

    private static final SecureRandom random = new SecureRandom();

    private final Map<String, KeyInfo> keyInfos = new HashMap<String, KeyInfo>();

    private LTPAKeyInfoManager() {
    }

    public static LTPAKeyInfoManager getInstance() {
        return instance;
    }

    /**
     * Reads and decrypts the key file, unless it was read already with the same password and has
     * not changed since.
     *
     * @throws TokenException if the file cannot be read or the password does not open it
     */
    public synchronized void prepareLTPAKeyInfo(String keyImportFile, byte[] keyPassword) throws TokenException {
        if (keyImportFile == null) {
            throw new TokenException("No key import file configured");
        }
        File file = new File(keyImportFile);
        KeyInfo known = keyInfos.get(keyImportFile);
        if (known != null && known.lastModified == file.lastModified() && known.length == file.length()
                && Arrays.equals(known.password, keyPassword)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new TokenException("Cannot read the key import file \"" + keyImportFile + "\"", e);
        }
        KeyInfo info = new KeyInfo();
        info.lastModified = file.lastModified();
        info.length = file.length();
        info.password = keyPassword.clone();
        info.realm = props.getProperty("realm");
        info.publicKey = decode(props.getProperty("publicKey"));
        byte[] salt = decode(props.getProperty("salt"));
        byte[] privateKey = decode(props.getProperty("privateKey"));
        byte[] sharedKey = decode(props.getProperty("sharedKey"));
        if (salt != null) {
            SecretKeySpec fileKey = fileKey(keyPassword, salt);
            try {
                info.privateKey = privateKey == null ? null : crypt(Cipher.DECRYPT_MODE, fileKey, privateKey);
                info.secretKey = sharedKey == null ? null : crypt(Cipher.DECRYPT_MODE, fileKey, sharedKey);
            } catch (GeneralSecurityException e) {
                throw new TokenException("The key password does not open the key import file \"" + keyImportFile + "\"", e);
            }
        }
        keyInfos.put(keyImportFile, info);
    }

    /** @return the private key (PKCS#8) of the prepared file, or null */
    public synchronized byte[] getPrivateKey(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.privateKey;
    }

    /** @return the public key (X.509) of the prepared file, or null */
    public synchronized byte[] getPublicKey(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.publicKey;
    }

    /** @return the shared AES key of the prepared file, or null */
    public synchronized byte[] getSecretKey(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.secretKey;
    }

    /** @return the realm of the prepared file, or null */
    public synchronized String getRealm(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.realm;
    }

    /**
     * Writes a key file with a new RSA key pair (2048 bits) and a new AES shared key.
     */
    public static void createKeyFile(String keyImportFile, byte[] keyPassword, String realm) throws TokenException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            KeyPair pair = generator.generateKeyPair();
            KeyGenerator aes = KeyGenerator.getInstance("AES");
            aes.init(128, random);
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            SecretKeySpec fileKey = fileKey(keyPassword, salt);

            Properties props = new Properties();
            props.setProperty("version", "1");
            props.setProperty("realm", realm);
            props.setProperty("salt", Base64.getEncoder().encodeToString(salt));
            props.setProperty("publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            props.setProperty("privateKey", Base64.getEncoder().encodeToString(
                    crypt(Cipher.ENCRYPT_MODE, fileKey, pair.getPrivate().getEncoded())));
            props.setProperty("sharedKey", Base64.getEncoder().encodeToString(
                    crypt(Cipher.ENCRYPT_MODE, fileKey, aes.generateKey().getEncoded())));
            try (OutputStream out = new FileOutputStream(keyImportFile)) {
                props.store(out, "LTPA2 keys (zero stand-in format)");
            }
        } catch (GeneralSecurityException e) {
            throw new TokenException("Cannot create the keys", e);
        } catch (IOException e) {
            throw new TokenException("Cannot write the key file \"" + keyImportFile + "\"", e);
        }
    }

    /**
     * Writes a key file: {@code <file> <password> <realm>}.
     */
    public static void main(String[] args) throws TokenException {
        if (args.length != 3) {
            System.err.println("usage: " + LTPAKeyInfoManager.class.getName() + " <key file> <password> <realm>");
            System.exit(2);
        }
        createKeyFile(args[0], args[1].getBytes(StandardCharsets.UTF_8), args[2]);
    }

    private static SecretKeySpec fileKey(byte[] password, byte[] salt) throws TokenException {
        try {
            PBEKeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, ITERATIONS, 128);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new TokenException("Cannot derive the key from the password", e);
        }
    }

    /**
     * AES/GCM: encrypts to a new random IV followed by the cipher text, or decrypts that form.
     */
    static byte[] crypt(int mode, SecretKeySpec key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        if (mode == Cipher.ENCRYPT_MODE) {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_BYTES + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_BYTES, encrypted.length);
            return result;
        }
        if (data.length < IV_BYTES) {
            throw new GeneralSecurityException("Cipher text too short");
        }
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
        return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
    }

    private static byte[] decode(String value) throws TokenException {
        if (value == null) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(value.trim());
        } catch (IllegalArgumentException e) {
            throw new TokenException("Invalid Base64 value in the key file", e);
        }
    }

    private static class KeyInfo {
        long lastModified;
        long length;
        byte[] password;
        String realm;
        byte[] publicKey;
        byte[] privateKey;
        byte[] secretKey;
    }
}
