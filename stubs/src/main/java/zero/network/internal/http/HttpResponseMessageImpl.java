/*
 * Stand-in for the application server's transport layer (zero.network): the status and headers
 * of an HTTP response before they are sent.
 */
package zero.network.internal.http;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

public class HttpResponseMessageImpl implements HttpResponseMessage {

    private int statusCode = 200;
    private final HeaderList headers = new HeaderList();

    public void setStatusCode(int status) {
        this.statusCode = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Vector<String> getAllHeaders() {
        return new Vector<String>(headers.names());
    }

    public String getHeaderAsString(String name) {
        return headers.get(name);
    }

    public String getHeaderAsString(HttpHeaderKeys key) {
        return headers.get(key.getName());
    }

    public void appendHeader(String name, String value) {
        headers.add(name, value);
    }

    public void appendHeader(HttpHeaderKeys key, String value) {
        headers.add(key.getName(), value);
    }

    public void setHeader(HttpHeaderKeys key, byte[] value) {
        headers.set(key.getName(), new String(value, StandardCharsets.ISO_8859_1));
    }

    public void removeHeader(HttpHeaderKeys key) {
        headers.remove(key.getName());
    }

    HeaderList getHeaders() {
        return headers;
    }
}
