package zero.core.views;

import java.util.Map;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;

/**
 * Sends an error (or redirect) response: the status, the given response headers and the "error"
 * view with an optional message.
 */
public class ErrorPage {

    public static void send(int status, Map<String, Object> headers, String message) {
        // The status is stored before rendering because render reads it for the page title.
        GlobalContext.zput(GlobalContextURIs.Request.STATUS, Integer.valueOf(status));
        if (headers != null) {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // Each header key becomes a path segment. For example, "Location" is stored at
                // "/request/headers/out/Location".
                GlobalContext.zput("/request/headers/out/" + header.getKey(), header.getValue());
            }
        }
        // A null message leaves any message stored earlier in place.
        if (message != null) {
            GlobalContext.zput(ViewEngine.ERROR_MESSAGE, message);
        }
        GlobalContext.zput(ViewEngine.VIEW, ViewEngine.ERROR_VIEW);
        ViewEngine.render();
    }

    /**
     * The same as {@link #send(int, Map, String)}; the throwable is the cause the caller has
     * logged, it is not shown to the client.
     */
    public static void send(int status, Map<String, Object> headers, String message, Throwable t) {
        // The throwable is ignored here.
        send(status, headers, message);
    }
}
