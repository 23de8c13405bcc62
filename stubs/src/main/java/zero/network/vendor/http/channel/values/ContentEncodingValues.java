/*
 * Stand-in for the application server's transport layer (zero.network): the content codings of
 * HTTP/1.1.
 */
package zero.network.vendor.http.channel.values;

import java.nio.charset.StandardCharsets;

public enum ContentEncodingValues {

    GZIP("gzip"),
    XGZIP("x-gzip"),
    DEFLATE("deflate"),
    IDENTITY("identity"),
    COMPRESS("compress"),
    XCOMPRESS("x-compress"),
    UNDEF("");

    private final String token;

    ContentEncodingValues(String token) {
        this.token = token;
    }

    public byte[] getByteArray() {
        return token.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * The coding named by s.substring(offset, offset + length), ignoring case; null when the text
     * names none.
     */
    public static ContentEncodingValues match(String s, int offset, int length) {
        String name = s.substring(offset, offset + length);
        for (ContentEncodingValues value : values()) {
            if (value != UNDEF && value.token.equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
