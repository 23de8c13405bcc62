package zero.core.security;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of zero's user name and password login modules. It asks the callback handler for the
 * user name and password and hands them to {@link #login(String, char[])}; subclasses add their
 * principals to the subject in {@code commit()}.
 */
public abstract class AbstractLoginModule implements LoginModule {

    /** Whether the last {@link #login()} succeeded. */
    protected boolean authenticated;

    /** The subject being authenticated. */
    protected Subject subject;

    /**
     * Supplies the credentials. login() throws when it is null.
     */
    protected CallbackHandler callbackHandler;

    /**
     * sharedState and options are not kept. Each initialize starts unauthenticated.
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.authenticated = false;
    }

    /**
     * Retrieves the user name and password through the callback handler and validates them.
     *
     * @return true if the user is authenticated
     * @throws LoginException if the credentials cannot be retrieved or are not valid
     */
    public boolean login() throws LoginException {
        // Cleared first, so any failure below leaves the module unauthenticated rather than
        // keeping an earlier success.
        authenticated = false;
        if (callbackHandler == null) {
            throw new LoginException("No callback handler to retrieve the credentials");
        }
        NameCallback nameCallback = new NameCallback("username: ");
        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        try {
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
        } catch (IOException | UnsupportedCallbackException e) {
            LoginException le = new LoginException("Cannot retrieve the credentials");
            le.initCause(e);
            throw le;
        }
        String user = nameCallback.getName();
        char[] pwd = passwordCallback.getPassword();
        passwordCallback.clearPassword();
        // A missing name or password fails here, so login(String, char[]) is never called with
        // null.
        if (user == null || pwd == null) {
            throw new FailedLoginException("No credentials");
        }
        authenticated = login(user, pwd);
        if (!authenticated) {
            // Failure is reported by an exception, never by returning false. The message carries
            // the user name.
            throw new FailedLoginException("Invalid credentials for user " + user);
        }
        return true;
    }

    /**
     * Another login module failed: forget this attempt.
     */
    public boolean abort() throws LoginException {
        // Always succeeds. Only the flag is reset; the subject is left as it is.
        authenticated = false;
        return true;
    }

    /**
     * Validates the user name and password.
     *
     * @return true if they are valid
     */
    protected abstract boolean login(String user, char[] pwd);
}
