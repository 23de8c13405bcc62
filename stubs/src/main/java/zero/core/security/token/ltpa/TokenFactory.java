/*
 * STAND-IN for outside code: the LTPA2 token provider of an application server.
 * A small replacement on JDK crypto (RSA signatures, AES/GCM encryption) with its own key-file
 * format, written from the callers in zero.core.security.token.ltpa.LTPATokenService. Its tokens
 * and key files are understood only by this stand-in, not by any application server.
 */
package zero.core.security.token.ltpa;

import java.util.Map;

/**
 * Makes and validates tokens.
 */
public interface TokenFactory {

    /**
     * @param config the keys ("ltpa_shared_key" byte[], "ltpa_public_key" LTPAPublicKey,
     *            "ltpa_private_key" LTPAPrivateKey) and "expiration" (Long, minutes)
     */
    void initialize(Map<String, Object> config) throws TokenException;

    /**
     * @param attributes "unique_id": the unique id of the user
     */
    Token createToken(Map<String, Object> attributes) throws TokenException;

    /**
     * @return the token, if the bytes are a token of this factory's keys that has not expired
     */
    Token validateTokenBytes(byte[] tokenBytes) throws TokenException;
}
