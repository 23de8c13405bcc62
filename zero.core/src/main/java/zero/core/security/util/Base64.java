package zero.core.security.util;

/**
 * Base64 with the standard alphabet and padding (RFC 4648), as used by BASIC credentials and
 * token cookies.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String encoded) {
        // The basic decoder rejects line breaks and the URL-safe characters "-" and "_".
        return java.util.Base64.getDecoder().decode(encoded);
    }

    public static String encode(byte[] bytes) {
        // Output is padded and has no line breaks.
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
