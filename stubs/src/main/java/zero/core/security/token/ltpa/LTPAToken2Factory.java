/*
 * STAND-IN for outside code: the LTPA2 token provider of an application server.
 * A small replacement on JDK crypto (RSA signatures, AES/GCM encryption) with its own key-file
 * format, written from the callers in zero.core.security.token.ltpa.LTPATokenService. Its tokens
 * and key files are understood only by this stand-in, not by any application server.
 */
package zero.core.security.token.ltpa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes and validates LTPA2 tokens.
 * <p>
 * A token holds the unique id and the expiry time (ms since the epoch), signed with SHA256withRSA
 * under the private key; the whole is encrypted with AES/GCM under the shared key. Token bytes:
 * 12-byte IV, then the cipher text of
 * {@code int bodyLength, body (UTF unique id, long expiry), signature}.
 */
public class LTPAToken2Factory implements TokenFactory {

    private static final String SIGNATURE = "SHA256withRSA";

    private SecretKeySpec sharedKey;

    private PublicKey publicKey;

    private PrivateKey privateKey;

    private long expirationMillis;

    public void initialize(Map<String, Object> config) throws TokenException {
        Object shared = config.get("ltpa_shared_key");
        Object pub = config.get("ltpa_public_key");
        Object priv = config.get("ltpa_private_key");
        Object expiration = config.get("expiration");
        if (!(shared instanceof byte[]) || !(pub instanceof LTPAPublicKey) || !(priv instanceof LTPAPrivateKey)) {
            throw new TokenException("The token factory needs ltpa_shared_key, ltpa_public_key and ltpa_private_key");
        }
        if (!(expiration instanceof Number)) {
            throw new TokenException("The token factory needs the expiration (minutes)");
        }
        sharedKey = new SecretKeySpec((byte[]) shared, "AES");
        publicKey = ((LTPAPublicKey) pub).toPublicKey();
        privateKey = ((LTPAPrivateKey) priv).toPrivateKey();
        expirationMillis = ((Number) expiration).longValue() * 60L * 1000L;
    }

    public Token createToken(Map<String, Object> attributes) throws TokenException {
        Object uniqueId = attributes.get("unique_id");
        if (!(uniqueId instanceof String)) {
            throw new TokenException("No unique_id for the token");
        }
        long expires = System.currentTimeMillis() + expirationMillis;
        try {
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bodyBytes);
            body.writeUTF((String) uniqueId);
            body.writeLong(expires);
            body.flush();
            byte[] signed = bodyBytes.toByteArray();

            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initSign(privateKey);
            signature.update(signed);

            ByteArrayOutputStream plainBytes = new ByteArrayOutputStream();
            DataOutputStream plain = new DataOutputStream(plainBytes);
            plain.writeInt(signed.length);
            plain.write(signed);
            plain.write(signature.sign());
            plain.flush();

            byte[] token = LTPAKeyInfoManager.crypt(Cipher.ENCRYPT_MODE, sharedKey, plainBytes.toByteArray());
            return new LTPAToken2(token, (String) uniqueId, expires);
        } catch (IOException | GeneralSecurityException e) {
            throw new TokenException("Cannot create the token", e);
        }
    }

    public Token validateTokenBytes(byte[] tokenBytes) throws TokenException {
        if (tokenBytes == null || tokenBytes.length <= LTPAKeyInfoManager.IV_BYTES) {
            throw new TokenException("Not a token");
        }
        byte[] plain;
        try {
            plain = LTPAKeyInfoManager.crypt(Cipher.DECRYPT_MODE, sharedKey, tokenBytes);
        } catch (GeneralSecurityException e) {
            throw new TokenException("The token cannot be decrypted with the shared key: changed, or made with other keys", e);
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            int bodyLength = in.readInt();
            if (bodyLength < 0 || bodyLength > plain.length - 4) {
                throw new TokenException("Malformed token");
            }
            byte[] signed = new byte[bodyLength];
            in.readFully(signed);
            byte[] sig = new byte[plain.length - 4 - bodyLength];
            in.readFully(sig);

            Signature signature = Signature.getInstance(SIGNATURE);
            signature.initVerify(publicKey);
            signature.update(signed);
            if (!signature.verify(sig)) {
                throw new TokenException("The token signature is not valid");
            }
            DataInputStream body = new DataInputStream(new ByteArrayInputStream(signed));
            String uniqueId = body.readUTF();
            long expires = body.readLong();
            if (expires <= System.currentTimeMillis()) {
                throw new TokenException("The token of " + uniqueId + " has expired");
            }
            return new LTPAToken2(tokenBytes.clone(), uniqueId, expires);
        } catch (IOException e) {
            throw new TokenException("Malformed token", e);
        } catch (GeneralSecurityException e) {
            throw new TokenException("The token signature cannot be verified", e);
        }
    }

    /**
     * A token made or validated by this factory.
     */
    static class LTPAToken2 implements Token {

        private final byte[] bytes;

        private final String id;

        private final long expiration;

        LTPAToken2(byte[] bytes, String id, long expiration) {
            this.bytes = bytes;
            this.id = id;
            this.expiration = expiration;
        }

        public byte[] getBytes() {
            return bytes.clone();
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "LTPAToken2[id=" + id + ", expiration=" + expiration + "]";
        }
    }
}
