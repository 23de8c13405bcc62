/*
 * Stand-in for the application server's transport layer (zero.network): header names. The $WS*
 * headers are private headers a front-end web server plug-in adds when it forwards a request.
 */
package zero.network.vendor.http.channel;

public class HttpConstants {

    public static final String HDR_CONTENT_TYPE = "Content-Type";

    /** Scheme the client used. */
    public static final String HDR_$WSSC = "$WSSC";

    /** Server name the client used. */
    public static final String HDR_$WSSN = "$WSSN";

    /** Server port the client used. */
    public static final String HDR_$WSSP = "$WSSP";

    /** Remote host. */
    public static final String HDR_$WSRH = "$WSRH";

    /** Remote address. */
    public static final String HDR_$WSRA = "$WSRA";

    /** Protocol the client used. */
    public static final String HDR_$WSPR = "$WSPR";
}
