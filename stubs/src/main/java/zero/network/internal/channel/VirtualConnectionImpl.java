/*
 * Stand-in for the application server's transport layer (zero.network): a virtual connection,
 * one per request.
 */
package zero.network.internal.channel;

import java.util.HashMap;
import java.util.Map;

import zero.network.vendor.channel.framework.VirtualConnection;

public class VirtualConnectionImpl implements VirtualConnection {

    private final Map<Object, Object> stateMap = new HashMap<Object, Object>();

    public Map<Object, Object> getStateMap() {
        return stateMap;
    }
}
