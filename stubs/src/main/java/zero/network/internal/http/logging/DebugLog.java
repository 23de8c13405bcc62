/*
 * Stand-in for the application server's transport layer (zero.network): the transport's debug
 * log. Nothing is written to it here.
 */
package zero.network.internal.http.logging;

public interface DebugLog {
}
