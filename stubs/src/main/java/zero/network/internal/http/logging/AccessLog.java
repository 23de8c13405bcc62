/*
 * Stand-in for the application server's transport layer (zero.network): the HTTP access log the
 * transport writes one entry to per request.
 */
package zero.network.internal.http.logging;

import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public interface AccessLog {

    enum Format { COMMON, COMBINED }

    Format getFormat();

    void setFormat(Format format);

    void log(HttpRequestMessage request, HttpResponseMessage response, String version, String userId,
            String remoteAddr, long numBytes);

    void log(byte[] message);

    void log(String message);

    void stop();
}
