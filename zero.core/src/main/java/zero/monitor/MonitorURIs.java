/*
 * Names the global-context URIs of the monitoring nodes as constants, grouped by scope in nested
 * classes. Each scope's _self is a full node path. Most other strings are bare keys naming entries
 * in the map that a node's get returns, while those starting with a slash are full storage paths.
 * Paths under /app hold values kept across instances, paths under /tmp hold values for the running
 * instance, and the path under /request holds one request's start time.
 */
package zero.monitor;

import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

/**
 * This class contains all the URIs used by the Monitoring subsystem
 * and defines <b>contracts</b> for accessing those URIs.
 *
 * Each final class represents a URI scope in the hierarchy,
 * and the public strings are the leaf nodes or wild-card nodes.
 *
 * The string values themselves <b>should</b> have the same values
 * as their corresponding names. For instance, {@code MonitorURIs.Monitor.RequestStats.totalRequests}
 * is assigned <b>with</b> the string {@code "totalRequests"}.
 */
public final class MonitorURIs {
    public static final class Monitor {
            public static final String _self = "/tmp/zero.monitor";
            public static final String all = "/tmp/zero.monitor/all";
            /**
             * The bare keys in this scope name the uptime, CPU, memory and pid entries of the
             * resource stats map.
             */
            public static final class ResourceStats {
                public static final String _self = "/tmp/zero.monitor/resourceStats";
                public static final String totalUpTime = "totalUpTime";
                public static final String instanceUpTime = "instanceUpTime";
                public static final String instanceCpuUsage = "instanceCpuUsage";
                public static final String cpuUtilSinceInstanceStart = "cpuUtilSinceInstanceStart";
                public static final String instanceResidentMemory = "instanceResidentMemory";
                public static final String pid = "pid";
                /**
                 * Kept under /app, so it outlives an instance and totalUpTime is measured from it;
                 * the /tmp counterpart below starts over with each instance and feeds
                 * instanceUpTime.
                 */
                public static final String firstRequestTime = "/app/zero.monitor/statsStorage/firstRequestTime";
                public static final String firstRequestThisInstanceTime = "/tmp/zero.monitor/statsStorage/firstRequestThisInstanceTime";
            }
            public static final class JvmStats {
                public static final String _self = "/tmp/zero.monitor/jvmStats";
                public static final String heapUsed = "heapUsed";
                public static final String heapCommitted = "heapCommitted";
                public static final String heapMax = "heapMax";
                public static final String nonHeapUsed = "nonHeapUsed";
                public static final String activeThreads = "activeThreads";
                public static final String garbageCollectCount = "garbageCollectCount";
                public static final String garbageCollectTime = "garbageCollectTime";
            }
            public static final class RequestStats {
                public static final String _self = "/tmp/zero.monitor/requestStats";
                public static final String totalRequests = "totalRequests";
                public static final String instanceRequests = "instanceRequests";
                public static final String totalFailedRequests = "totalFailedRequests";
                public static final String instanceFailedRequests = "instanceFailedRequests";
                public static final String averageInstanceRequestTime = "averageInstanceRequestTime";
                /**
                 * When an instance stops, the per-instance /tmp counters are added into these /app
                 * totals while each is locked, so the totals sum the counts of all stopped
                 * instances.
                 */
                public static final String totalRequestsStorage = "/app/zero.monitor/statsStorage/totalRequests";
                public static final String totalFailedRequestsStorage = "/app/zero.monitor/statsStorage/totalFailedRequests";
                public static final String instanceRequestsStorage = "/tmp/zero.monitor/statsStorage/instanceRequests";
                public static final String instanceFailedRequestsStorage = "/tmp/zero.monitor/statsStorage/instanceFailedRequests";
                /**
                 * Lives under /request so each request has its own start time; at request end it
                 * is subtracted from the current time and the difference is added to
                 * requestTotalTime.
                 */
                public static final String requestStartTimeRequestsStorage = "/request/statsStorage/requestStartTime";
                public static final String requestTotalTimeRequestsStorage = "/tmp/zero.monitor/statsStorage/requestTotalTime";
                /**
                 * Parsed once when the class initializes; these four paths are read or written on
                 * every request and are passed in parsed form.
                 */
                public static final ParsedURI REQUEST_START_TIME = URIParser.parse(requestStartTimeRequestsStorage);
                public static final ParsedURI REQUEST_TOTAL_TIME = URIParser.parse(requestTotalTimeRequestsStorage);
                public static final ParsedURI INSTANCE_TOTAL_REQUESTS = URIParser.parse(instanceRequestsStorage);
                public static final ParsedURI INSTANCE_TOTAL_FAILED_REQUESTS = URIParser.parse(instanceFailedRequestsStorage);
            }
            /**
             * Root of the /app subtree that holds the cross-instance storage paths above.
             */
            public static final class MonitorPersistent {
                public static final String _self = "/app/zero.monitor";
            }
    }
}
