package zero.util;

import java.nio.charset.Charset;

/**
 * The UTF-8 charset, used wherever text is read or written independent of the platform default.
 */
public class UTF8Constants {

    /**
     * Looked up once, at class load. Every Java platform must support UTF-8, so this cannot fail.
     */
    public static final Charset UTF_8_CHARSET = Charset.forName("UTF-8");

    /**
     * Returns the UTF-8 bytes of s.
     */
    public static byte[] getUTF8Bytes(String s) {

        return s.getBytes(UTF_8_CHARSET);
    }

}
