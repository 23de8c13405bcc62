/*
 * STAND-IN for outside code: the LTPA2 token provider of an application server.
 * A small replacement on JDK crypto (RSA signatures, AES/GCM encryption) with its own key-file
 * format, written from the callers in zero.core.security.token.ltpa.LTPATokenService. Its tokens
 * and key files are understood only by this stand-in, not by any application server.
 */
package zero.core.security.token.ltpa;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA public key of a key file (X.509 encoded), used to verify token signatures.
 */
public class LTPAPublicKey {

    private final byte[] encoded;

    public LTPAPublicKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    PublicKey toPublicKey() throws TokenException {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            throw new TokenException("Invalid public key", e);
        }
    }
}
