/*
 * Stand-in for the application server's transport layer (zero.network): the status and headers
 * of one HTTP response. Header names are matched ignoring case.
 */
package zero.network.vendor.http.channel;

import java.util.Vector;

import zero.network.vendor.http.channel.values.HttpHeaderKeys;

public interface HttpResponseMessage {

    void setStatusCode(int status);

    int getStatusCode();

    /** The header names, each once. */
    Vector<String> getAllHeaders();

    /** The first value of the header, or null. */
    String getHeaderAsString(String name);

    String getHeaderAsString(HttpHeaderKeys key);

    void appendHeader(String name, String value);

    void appendHeader(HttpHeaderKeys key, String value);

    /** Replaces every value of the header with this one (ISO-8859-1 bytes). */
    void setHeader(HttpHeaderKeys key, byte[] value);

    void removeHeader(HttpHeaderKeys key);
}
