/*
 * Stand-in for the application server's transport layer (zero.network): the request line and
 * headers of one HTTP request. Header names are matched ignoring case.
 */
package zero.network.vendor.http.channel;

import java.util.List;

import zero.core.cookie.Cookie;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

public interface HttpRequestMessage {

    String getMethod();

    /** The path of the request target, as sent (not decoded), without the query. */
    String getRequestURI();

    /** The query as sent, or null when the target has none. */
    String getQueryString();

    /** "HTTP/1.1" or "HTTP/1.0". */
    String getVersion();

    /** "http" or "https". */
    String getScheme();

    /** The host named by the Host header, or null when there is none. */
    String getVirtualHost();

    /** The port named by the Host header, or -1 when it names none. */
    int getVirtualPort();

    /** The Content-Length header, or -1 when there is none. */
    int getContentLength();

    boolean containsHeader(String name);

    /** The first value of the header, or null. */
    String getHeaderAsString(String name);

    String getHeaderAsString(HttpHeaderKeys key);

    /** The first value of the header as a number, or -1 when there is none. */
    int getHeaderAsInteger(String name);

    List<String> getHeaderStringValues(String name);

    /** The header names in the order they came, each once, spelled as the client sent it. */
    List<String> getAllHeaders();

    /** The cookies of all Cookie headers. */
    List<Cookie> getAllCookies();
}
