package zero.core.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

/** Event handler that requires the request to use SSL.
 */
public class RequireSSLHandler {

    private static final String CLASS_NAME = RequireSSLHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger( CLASS_NAME, "zero.core.security.resource.messages" );
    /**
     * Stays null until a handler instance finds a positive configured port; until then a redirect
     * URL carries no port and uses the https default.
     */
    private static String SSL_PORT;  


    public RequireSSLHandler() {

        // Use the configured SSL port, if any.

        Long sslPort = GlobalContext.zget( "/config/https/port", Long.valueOf(0L) );
        // A zero or negative port leaves the previously stored value in place, since the field is
        // static and shared by all instances.
        if ( sslPort.intValue() > 0 ) {
            SSL_PORT = sslPort.toString();
        }
    }

    /** If SSL is required and the request is not https, a GET request is
     *  redirected to https when redirects are enabled; otherwise a 403 is
     *  rendered using the error view.
     */
    public void onPreauthenticate() {

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "onPreauthenticate");

        // If the client connection is not SSL, we redirect or answer with 403.

        boolean requireSSL = GlobalContext.zget(GlobalContextURIs.Event.REQUIRE_SSL, Boolean.FALSE).booleanValue();
        // A missing scheme compares as not https, so with SSL required such a request is
        // redirected or refused.
        if ( requireSSL && !"https".equalsIgnoreCase( (String) GlobalContext.zget( GlobalContextURIs.Request.SCHEME, null ))) {

            if (logger.isLoggable(Level.FINE)) {
                String context = "onPreauthenticate";
                String message = "Access forbidden because SSL is required: scheme=[" + GlobalContext.zget( "/request/scheme" ) + "]";
                LogHelper.log( logger, Level.FINE, CLASS_NAME, context, message );
            }

            // If we have a "GET" request and redirects are allowed, we bail
            // with a 302 redirect to SSL.

            if ( "GET".equals( GlobalContext.zget( GlobalContextURIs.Request.METHOD, null ) )) {
                boolean redirect = GlobalContext.zget( GlobalContextURIs.Event.REDIRECT_SSL, Boolean.FALSE ).booleanValue();
                if ( redirect ) {

                    // The status is set before rendering so the security chain sees
                    // "/request/status" and stops further events.
                    GlobalContext.zput( "/request/status", Integer.valueOf(302) );

                    StringBuilder httpsUrl = new StringBuilder( 40 );

                    httpsUrl.append("https://")
                            .append( (String)GlobalContext.zget( "/request/serverName" ));
                    if ( SSL_PORT != null ) {
                        httpsUrl.append( ':' )
                                .append( SSL_PORT );
                    }
                    httpsUrl.append( (String)GlobalContext.zget( "/request/uri" ) );

                    GlobalContext.zput( "/request/headers/out/Location", CSRFProtectorInternals.finalizePostSuccessAuthURI( httpsUrl.toString() ));
                    GlobalContext.zput( "/request/view", "error" );
                    ViewEngine.render();

                    // Return here so the 403 branch below does not overwrite the redirect status.
                    return;
                }
            }

            // Not a GET or redirects not allowed: plain 403.

            GlobalContext.zput( "/request/status", Integer.valueOf(403) );
            GlobalContext.zput( "/request/view", "error" );
            ViewEngine.render();

        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "onPreauthenticate");
    }
}
