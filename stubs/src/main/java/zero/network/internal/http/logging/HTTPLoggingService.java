/*
 * Stand-in for the application server's transport layer (zero.network): the logs an HTTP
 * endpoint writes to.
 */
package zero.network.internal.http.logging;

public interface HTTPLoggingService {

    AccessLog getAccessLog();

    DebugLog getDebugLog();

    AccessLog getFRCALog();
}
