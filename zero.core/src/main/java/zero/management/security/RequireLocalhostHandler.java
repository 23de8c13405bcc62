/*
 * Request-begin hook that, when the global flag /event/requireLocalhost is true, rejects any
 * request whose remote address fails the inherited isALocalAdapter check. It does this by setting
 * status 403 and rendering the "error" view. When the flag is absent or false, the request passes
 * untouched.
 */
package zero.management.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.AllowLocalAccessHandler;
import zero.core.views.ViewEngine;

@Deprecated
public class RequireLocalhostHandler extends AllowLocalAccessHandler {

    public static final String CLASS_NAME = RequireLocalhostHandler.class.getCanonicalName();
    public static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    public static final String REQUIRE_LOCALHOST_GC = "/event/requireLocalhost";

    public void onRequestBegin() {
        // check to see if requireLocalhost is set to true, otherwise do nothing
        boolean requireLocalHost = GlobalContext.zget(REQUIRE_LOCALHOST_GC, Boolean.FALSE);
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "onRequestBegin", "requireLocalhost " + requireLocalHost);
        }

        if (requireLocalHost) {
            String remoteAddress = (String)GlobalContext.zget("/request/remoteAddress"); 
            boolean isLocalhost = isALocalAdapter(remoteAddress); 
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "onRequestBegin", "isLocalhost " + isLocalhost);
            }


            if (!isLocalhost) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "Access forbidden because request is not from local machine: remoteAddress=[" + remoteAddress + "]");
                }
                // The response is produced during onRequestBegin itself; renderErrorPage must set
                // status and view before calling ViewEngine.render, or the error page would not
                // carry the 403.
                renderErrorPage();
            }
        }
    }

    private void renderErrorPage() {
        GlobalContext.zput("/request/status", 403);
        GlobalContext.zput("/request/view", "error");
        ViewEngine.render();
    }    
}
