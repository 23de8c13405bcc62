/*
 * Stand-in for the application server's transport layer (zero.network): a log that is turned
 * off and drops everything.
 */
package zero.network.internal.http.logging.impl;

import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.DebugLog;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public class DisabledLogger implements AccessLog, DebugLog {

    private static final DisabledLogger INSTANCE = new DisabledLogger();

    public static DisabledLogger getRef() {
        return INSTANCE;
    }

    public Format getFormat() {
        return Format.COMMON;
    }

    public void setFormat(Format format) {
    }

    public void log(HttpRequestMessage request, HttpResponseMessage response, String version, String userId,
            String remoteAddr, long numBytes) {
    }

    public void log(byte[] message) {
    }

    public void log(String message) {
    }

    public void stop() {
    }
}
