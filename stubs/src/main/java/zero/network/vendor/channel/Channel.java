/*
 * Stand-in for the application server's transport layer (zero.network): an application channel
 * that the transport asks for one connection link per virtual connection.
 */
package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

public interface Channel {

    ConnectionLink getConnectionLink(VirtualConnection vc);

    void init();

    void start();

    void stop(long millisec);

    void destroy();
}
