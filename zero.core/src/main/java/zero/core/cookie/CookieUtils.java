package zero.core.cookie;

/**
 * Cookie helpers.
 */
public class CookieUtils {

    /**
     * The value of a Set-Cookie header for the cookie, e.g.
     * "name=value; Domain=example.com; Path=/; Max-Age=0; Secure". Attributes that are not set are
     * left out.
     */
    public static String toString(Cookie cookie) {
        StringBuilder sb = new StringBuilder();
        sb.append(cookie.getName()).append('=');
        // A null value gives "name=" with an empty value.
        if (cookie.getValue() != null) {
            sb.append(cookie.getValue());
        }
        if (cookie.getDomain() != null) {
            sb.append("; Domain=").append(cookie.getDomain());
        }
        if (cookie.getPath() != null) {
            sb.append("; Path=").append(cookie.getPath());
        }
        // The default of -1 is left out. A value of 0 is written as "Max-Age=0".
        if (cookie.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.getSecure()) {
            sb.append("; Secure");
        }
        return sb.toString();
    }
}
