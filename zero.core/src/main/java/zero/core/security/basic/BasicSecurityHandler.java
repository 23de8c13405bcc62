package zero.core.security.basic;

import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.views.ViewEngine;

/**
 * Provides BASIC authentication as an alternative to form authentication.
 */
public class BasicSecurityHandler  {

    private static final String CLASS_NAME = BasicSecurityHandler.class.getCanonicalName();

    private static final Logger logger =
            Logger.getLogger(BasicSecurityHandler.CLASS_NAME,
                                    "zero.core.security.resource.messages");

    private static final String REALM_STRING = "Basic realm=\"";
    private static final String AUTH_CHALLENGE_HEADER = "WWW-Authenticate";

    /**
     * Validate the token of the request; if there is none or it is invalid, try to log in.
     * A successful login on a CSRF protected resource is redirected to a safe location.
     * If no principals remain, a 401 BASIC challenge is sent.
     */
    public void onAuthenticate() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onAuthenticate" );
        }

        // Must be set before login so that the CSRF checks below and in authorization reflect this
        // event's setting.
        CSRFProtectorInternals.setCurrentResourceIsCSRFProtected((Boolean) GlobalContext.zget("/event/csrfProtect"));
        Subject sub = TokenService.validateToken();
        // An existing token is tried first; a fresh login from request credentials is attempted
        // only when it yields no principals.
        if (sub.getPrincipals().isEmpty()) {
            // subject is empty try to authenticate anyway
            sub = TokenService.login();
            if (sub == null) {
                sub = new Subject();
            }
            // Only a fresh login on a CSRF protected resource is redirected; a request with a
            // valid token goes through normally.
            if (!sub.getPrincipals().isEmpty() && CSRFProtectorInternals.currentResourceIsCSRFProtected()) {
                //redirect to the CSRF safe location
                String safeLoc = CSRFProtectorInternals.preparePostSuccessAuthURI();
                // A 302 with a Location header; the error view supplies the response body.
                GlobalContext.zput("/request/status",Integer.valueOf(HttpURLConnection.HTTP_MOVED_TEMP));
                GlobalContext.zput("/request/headers/out/Location",
                                   CSRFProtectorInternals.finalizePostSuccessAuthURI(safeLoc));
                GlobalContext.zput("/request/view","error");
                ViewEngine.render();
            }
        }
        // Covers both a failed token and a failed login; after a successful redirect the subject
        // has principals, so no 401 follows.
        if (sub.getPrincipals().isEmpty()) {
            handleFailedTokenValidation();
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onAuthenticate" );
        }
    }

    /**
     * Invalidates the token, then sends 401 with a BASIC challenge so the client asks for
     * credentials again.
     */
    private void handleFailedTokenValidation() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "handleFailedTokenValidation");
        }
        // send 401

        //invalidate the old token
        TokenService.invalidateToken();

        GlobalContext.zput("/request/status",Integer.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED));
        String realm = GlobalContext.zget("/config/security/realm","Secure Area");
        // With no configured realm the header is: Basic realm="Secure Area".
        GlobalContext.zput("/request/headers/out/WWW-Authenticate",REALM_STRING + realm +"\"");
        GlobalContext.zput("/request/view","error");
        ViewEngine.render();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "handleFailedTokenValidation");
        }
    }

}
