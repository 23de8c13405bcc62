/*
 * Reads the request's Authorization header and, when it uses the Basic scheme, base64-decodes the
 * text after the scheme, turns those bytes into a UTF-8 string and splits it at the first colon.
 * The user name and password are then stored in the event context. An absent header, another
 * scheme, or text with no colon after at least one character leaves the event context unchanged.
 */
package zero.core.security.basic;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.security.util.Base64;
import zero.util.UTF8Constants;

/**
 * Provides BASIC authentication as an alternative to form authentication.
 */
public class BasicUserInfoResolver  {

    private static final String CLASS_NAME = BasicUserInfoResolver.class.getCanonicalName();

    private static final Logger logger =
            Logger.getLogger(BasicUserInfoResolver.CLASS_NAME,
                                    "zero.core.security.resource.messages");

    /**
     * On each request we parse the 'Authorization' header to find the base64 encoded
     * username password pair and put it into the event context.
     */
    public void onRetrieveCredentials() {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, "onRetrieveCredentials");
        }

        final String auth = (String) GlobalContext.zget(GlobalContextURIs.Request.Headers.IN_AUTHORIZATION,null);
        if (auth != null && auth.startsWith("Basic ")) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "BasicAuthCallbackHandler start with Basic");
            }
            // The offset 6 skips exactly the six characters "Basic " that startsWith has just
            // matched.
            final String authSub = auth.substring(6, auth.length());
            final ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(authSub));
            final String res = UTF8Constants.UTF_8_CHARSET.decode(bytes).toString();
            int separatorIndex = res.indexOf(':');
            // A value above zero rejects both a missing colon (-1) and an empty user name (colon
            // at 0). Because only the first colon splits, "bob:a:b" gives user "bob" and password
            // "a:b", and "bob:" gives an empty password.
            if (separatorIndex > 0) {
                final String user = res.substring(0, separatorIndex);
                final String password = res.substring(separatorIndex + 1);
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "user:" + user);
                }
                //put into event context
                GlobalContext.zput(GlobalContextURIs.Event.USERNAME,user);
                GlobalContext.zput(GlobalContextURIs.Event.PASSWORD,password);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, "onRetrieveCredentials");
        }
    }
}
