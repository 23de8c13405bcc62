package zero.monitor;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * The monitoring data of this application instance, as shown by "zero stats" and the ops-manager
 * stats query.
 */
public class Monitor {

    private static final String REQUEST_STATS_KEY = "requestStats";
    private static final String RESOURCE_STATS_KEY = "resourceStats";

    /**
     * Only static access; the class is never instantiated.
     */
    private Monitor() {
    }

    /**
     * @return the request statistics under "requestStats" and the resource statistics under
     *         "resourceStats", read from their context nodes
     */
    public static Map<String, Object> getMonitorData() {
        // Each call builds a new map holding whatever the two context nodes return at that moment;
        // nothing is cached between calls.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(REQUEST_STATS_KEY, GlobalContext.zget(MonitorURIs.Monitor.RequestStats._self));
        data.put(RESOURCE_STATS_KEY, GlobalContext.zget(MonitorURIs.Monitor.ResourceStats._self));
        return data;
    }
}
