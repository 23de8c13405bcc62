package zero.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.util.http.HttpHeaderUtil;

/**
 * One HTTP or HTTPS request and its response, on the JDK's HttpURLConnection. The request is sent
 * by {@link #getResponse()}; the whole response body is read then.
 *
 * Protocol configuration keys (see {@link #setProtocolConfiguration(String, Map)}):
 * "connectTimeout" and "readTimeout", in milliseconds (0 waits without limit).
 */
public class Connection {

    public enum Operation {
        GET, POST, DELETE
    }

    private static final String CONNECT_TIMEOUT = "connectTimeout";
    private static final String READ_TIMEOUT = "readTimeout";

    private final String url;
    private final Operation operation;
    private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, Object>> protocolConfigurations = new HashMap<String, Map<String, Object>>();
    private String requestBody;
    private HttpURLConnection connection;
    private Response response;

    public Connection(String url, Operation operation) {
        this.url = url;
        this.operation = operation;
    }

    public void addRequestHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    /**
     * @param protocol "http" or "https"
     * @param params   settings used when the URL has that protocol
     */
    public void setProtocolConfiguration(String protocol, Map<String, Object> params) {
        protocolConfigurations.put(protocol, params);
    }

    /**
     * @param body sent as UTF-8
     */
    public void setRequestBody(String body) {
        this.requestBody = body;
    }

    /**
     * Sends the request (once) and reads the response.
     *
     * @throws ConnectionException if the URL is not an http or https URL
     * @throws IOException         if the server cannot be reached or the exchange fails
     */
    public Response getResponse() throws IOException, ConnectionException {
        // The first response is cached. Later calls return it without sending again, and headers
        // or body set after that are ignored.
        if (response != null) {
            return response;
        }
        URL target;
        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            throw new ConnectionException("Invalid URL: " + url, e);
        }
        String protocol = target.getProtocol();
        // Schemes other than http and https are refused before any connection is opened.
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new ConnectionException("Unsupported protocol: " + url);
        }

        // requests go to the given host itself, never through a configured proxy
        connection = (HttpURLConnection) target.openConnection(Proxy.NO_PROXY);
        connection.setRequestMethod(operation.name());
        // Redirects are not followed. A 3xx comes back as the response, with its own body.
        connection.setInstanceFollowRedirects(false);
        // Configuration is chosen by the URL's protocol. A missing key or a non-Number value gives
        // 0, which means no limit. Without a configuration the JDK defaults remain.
        Map<String, Object> config = protocolConfigurations.get(protocol);
        if (config != null) {
            connection.setConnectTimeout(getMillis(config, CONNECT_TIMEOUT));
            connection.setReadTimeout(getMillis(config, READ_TIMEOUT));
        }
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (requestBody != null) {
            byte[] body = requestBody.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Content-Length is the UTF-8 byte count, not the character count. For example, "é" is
            // sent as 2 bytes.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
        }

        int status = connection.getResponseCode();
        // From status 400 upward the body is taken from the error stream. That stream can be null,
        // which leaves the body empty.
        InputStream is = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
        byte[] body = new byte[0];
        if (is != null) {
            try {
                body = is.readAllBytes();
            } finally {
                is.close();
            }
        }
        response = new Response(status, body, connection.getContentType());
        return response;
    }

    /**
     * The cached response stays readable after close, since its body is already in memory.
     */
    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private static int getMillis(Map<String, Object> config, String key) {
        Object value = config.get(key);
        // For example, 5000L gives 5000, while the String "5000" gives 0.
        return (value instanceof Number) ? ((Number) value).intValue() : 0;
    }

    /**
     * The status and body of a response.
     */
    public static class Response {

        private final int status;
        private final byte[] body;
        private final String contentType;

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        /**
         * @return the status code as text, for example "200"
         */
        public String getResponseStatus() {
            return String.valueOf(status);
        }

        public String getResponseBodyAsString(String charset) throws UnsupportedEncodingException {
            return new String(body, charset);
        }

        /**
         * @return the body decoded with the charset of the response's Content-Type, else UTF-8
         */
        public String getResponseBodyAsString() throws UnsupportedEncodingException {
            return getResponseBodyAsString(getCharset());
        }

        private String getCharset() {
            String charset = HttpHeaderUtil.getCharacterEncoding(contentType);
            return (charset != null) ? charset : "UTF-8";
        }
    }
}
