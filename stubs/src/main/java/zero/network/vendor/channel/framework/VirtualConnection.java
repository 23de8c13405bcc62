/*
 * Stand-in for the application server's transport layer (zero.network): the state of one
 * connection as the channels see it.
 */
package zero.network.vendor.channel.framework;

import java.util.Map;

public interface VirtualConnection {

    Map<Object, Object> getStateMap();
}
