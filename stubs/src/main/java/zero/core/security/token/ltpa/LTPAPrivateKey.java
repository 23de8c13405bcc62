/*
 * STAND-IN for outside code: the LTPA2 token provider of an application server.
 * A small replacement on JDK crypto (RSA signatures, AES/GCM encryption) with its own key-file
 * format, written from the callers in zero.core.security.token.ltpa.LTPATokenService. Its tokens
 * and key files are understood only by this stand-in, not by any application server.
 */
package zero.core.security.token.ltpa;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The RSA private key of a key file (PKCS#8 encoded), used to sign tokens.
 */
public class LTPAPrivateKey {

    private final byte[] encoded;

    public LTPAPrivateKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    PrivateKey toPrivateKey() throws TokenException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new TokenException("Invalid private key", e);
        }
    }
}
