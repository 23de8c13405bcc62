package zero.core.security;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import zero.core.events.EventEngine;

/**
 * JAAS callback handler named by /config/security/jaas/callbackHandler. It fires the
 * retrieveCredentials event and answers the name and password callbacks with the "username" and
 * "password" a handler of that event (for BASIC, BasicUserInfoResolver) put into the event data.
 */
public class CredentialsCallbackHandler implements CallbackHandler {

    private static final String RETRIEVE_CREDENTIALS_EVENT = "retrieveCredentials";

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        String username = null;
        String password = null;
        try {
            // When the event returns no data, both values stay null, and AbstractLoginModule then
            // fails with "No credentials".
            Map<String, Object> returnedEventData = EventEngine.fire(RETRIEVE_CREDENTIALS_EVENT, null);
            if (returnedEventData != null) {
                username = (String) returnedEventData.get("username");
                password = (String) returnedEventData.get("password");
            }
        } catch (Exception e) {
            // Any failure of the event reaches the caller as an IOException, which
            // AbstractLoginModule turns into a LoginException.
            IOException ioe = new IOException("Failed to fire the " + RETRIEVE_CREDENTIALS_EVENT + " event");
            ioe.initCause(e);
            throw ioe;
        }
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password != null ? password.toCharArray() : null);
            } else {
                // Callbacks before an unsupported one have already been filled when this is
                // thrown.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
