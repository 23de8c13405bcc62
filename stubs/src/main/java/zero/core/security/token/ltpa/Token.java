/*
 * STAND-IN for outside code: the LTPA2 token provider of an application server.
 * A small replacement on JDK crypto (RSA signatures, AES/GCM encryption) with its own key-file
 * format, written from the callers in zero.core.security.token.ltpa.LTPATokenService. Its tokens
 * and key files are understood only by this stand-in, not by any application server.
 */
package zero.core.security.token.ltpa;

/**
 * A token: the bytes that travel in the cookie, and the unique id of the user it stands for.
 */
public interface Token {

    /** @return the encrypted, signed token */
    byte[] getBytes();

    /** @return the unique id, e.g. {@code user:<realm>/<username>} */
    String getId();
}
