/*
 * Stand-in for the application server's transport layer (zero.network): a service the transport
 * uses and destroys when it shuts down.
 */
package zero.network.vendor.channel.framework;

public interface ChannelFrameworkService {

    void destroy();
}
