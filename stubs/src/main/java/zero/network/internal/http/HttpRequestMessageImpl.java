/*
 * Stand-in for the application server's transport layer (zero.network): an HTTP/1.1 request line
 * and its headers, read from a connection.
 */
package zero.network.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import zero.core.cookie.Cookie;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

public class HttpRequestMessageImpl implements HttpRequestMessage {

    private final String method;
    private final String requestURI;
    private final String queryString;
    private final String version;
    private final String scheme;
    private final HeaderList headers;

    HttpRequestMessageImpl(String method, String target, String version, String scheme, HeaderList headers) {
        this.method = method;
        int q = target.indexOf('?');
        this.requestURI = q < 0 ? target : target.substring(0, q);
        this.queryString = q < 0 ? null : target.substring(q + 1);
        this.version = version;
        this.scheme = scheme;
        this.headers = headers;
    }

    /**
     * Reads a request line and its headers.
     *
     * @return the request, or null when the stream ends before a request begins
     * @throws ProtocolException when the text is not an HTTP request
     */
    static HttpRequestMessageImpl read(InputStream in, String scheme) throws IOException {
        String line = readLine(in);
        // Empty lines before a request line are allowed.
        while (line != null && line.length() == 0) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] parts = line.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.") || !parts[1].startsWith("/") && !parts[1].equals("*")) {
            throw new ProtocolException("Bad request line: " + line);
        }
        HeaderList headers = new HeaderList();
        String[] last = null;
        while (true) {
            line = readLine(in);
            if (line == null) {
                throw new ProtocolException("Connection closed in the headers");
            }
            if (line.length() == 0) {
                break;
            }
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last != null) {
                // A folded line continues the value of the header before it.
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                throw new ProtocolException("Bad header line: " + line);
            }
            last = headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return new HttpRequestMessageImpl(parts[0], parts[1], parts[2], scheme, headers);
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public String getMethod() {
        return method;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getQueryString() {
        return queryString;
    }

    public String getVersion() {
        return version;
    }

    public String getScheme() {
        return scheme;
    }

    public String getVirtualHost() {
        String host = getHeaderAsString("Host");
        if (host == null || host.length() == 0) {
            return null;
        }
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
        return end > 0 ? host.substring(0, end) : host;
    }

    public int getVirtualPort() {
        String host = getHeaderAsString("Host");
        if (host == null) {
            return -1;
        }
        int colon = host.lastIndexOf(':');
        if (colon < 0 || colon < host.lastIndexOf(']')) {
            return -1;
        }
        try {
            return Integer.parseInt(host.substring(colon + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getContentLength() {
        return getHeaderAsInteger("Content-Length");
    }

    public boolean containsHeader(String name) {
        return headers.get(name) != null;
    }

    public String getHeaderAsString(String name) {
        return headers.get(name);
    }

    public String getHeaderAsString(HttpHeaderKeys key) {
        return headers.get(key.getName());
    }

    public int getHeaderAsInteger(String name) {
        String value = headers.get(name);
        return value == null ? -1 : Integer.parseInt(value.trim());
    }

    public List<String> getHeaderStringValues(String name) {
        return headers.getAll(name);
    }

    public List<String> getAllHeaders() {
        return headers.names();
    }

    public List<Cookie> getAllCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String header : headers.getAll("Cookie")) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                String value = pair.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                cookies.add(new Cookie(pair.substring(0, eq).trim(), value));
            }
        }
        return cookies;
    }

    HeaderList getHeaders() {
        return headers;
    }
}
