/*
 * Stand-in for the application server's transport layer (zero.network): one link of the chain
 * that carries a connection from the device (the HTTP transport) to the application.
 */
package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

public interface ConnectionLink {

    /** The object the link above uses to talk to this link (for HTTP: the service context). */
    Object getChannelAccessor();

    /** The connection has a request ready for this link. */
    void ready(VirtualConnection vc);

    /** The link is done with the connection; e is the error that ended it, or null. */
    void close(VirtualConnection vc, Exception e);

    /** The link below this one, or null. */
    ConnectionLink getDeviceLink();
}
