/*
 * Serves one inbound HTTP connection. When the channel reports it ready, the link initializes
 * itself with the virtual connection and builds a new request and response wrapper around the
 * channel's service context. It hands both to the request handler and then closes the connection.
 * An optional TCP connection listener has its active-connection count raised before the handler
 * call and lowered after it.
 */
package zero.core.cfadapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.channel.base.InboundApplicationLink;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

public class ZeroLink extends InboundApplicationLink {
    private static final String CLASS_NAME = ZeroLink.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

    /** request handler for this link */
    private ZeroHttpRequestHandler requestHandler = null;
    private TCPConnectionListener listener = null;

    public ZeroLink(ZeroHttpRequestHandler requestHandler, TCPConnectionListener listener) {
        this.requestHandler = requestHandler;
        this.listener = listener;
    }

    protected void destroyLink(Exception e) {
        LogHelper.log(logger,
                      Level.WARNING,
                CLASS_NAME,
                      "destroyLink",
                      "LINK_DESTROYED",
                      e.getMessage(),
                      e);
    }

    public void ready(VirtualConnection _vc) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, 
            		               Level.FINER, 
            		               CLASS_NAME, 
                       "ready", 
            		               "entering ready(VirtualConnection)");
        }
        init(_vc);
        doWork();
    }

    public void doWork() {
        ZeroHttpRequestImpl request = new ZeroHttpRequestImpl();
        ZeroHttpResponseImpl response = new ZeroHttpResponseImpl();
        // The device link's channel accessor is cast to the HTTP service context, and both
        // wrappers read and write through this same context.
        HttpInboundServiceContext isc = (HttpInboundServiceContext)getDeviceLink().getChannelAccessor();
        request.init(isc);
        response.init(isc, this.requestHandler);

        // Any exception from the handler is logged rather than rethrown, so the connection is
        // still closed below.
        try {
            increaseActiveConnections();
            this.requestHandler.service(request, response);
        } catch (Exception e) {
            LogHelper.log(logger, 
            		Level.SEVERE, 
            		CLASS_NAME, 
                       "doWork", 
            		"ERROR_SERVICING_REQUEST", 
            		e.getMessage(), 
            		e);
        } finally {
            // This sits in finally, so the listener's count drops once for every increase, even
            // when service throws.
            decreaseActiveConnections();
        }

        // The last thing to do, after decreaseActiveConnections, is to close the request
        close();
    }

    public void close() {

        if (logger.isLoggable(Level.FINER)) {
            logger.logp(Level.FINER, CLASS_NAME, "completeRequest", "Completing the request and closing the connection");
        }
        try{
            // Closes this link's virtual connection with a null exception argument; a
            // NullPointerException here is logged instead of being passed on.
            super.close(this.vc, null);
        }catch (NullPointerException npe){
            LogHelper.log(logger, 
            		Level.SEVERE, 
            		CLASS_NAME, 
                       "close", 
            		"CLOSING_CONNECTION_ERROR");
        }
    }

    private void increaseActiveConnections() {
        // With no listener, connection counting is skipped.
        if (this.listener != null) {
            this.listener.increaseActiveConnections();
        }
    }
    private void decreaseActiveConnections() {
        if (this.listener != null) {
            this.listener.decreaseActiveConnections();
        }
    }

}
