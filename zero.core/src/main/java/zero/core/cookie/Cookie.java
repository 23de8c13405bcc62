package zero.core.cookie;

/**
 * An HTTP cookie: the name and value a client sends, and the attributes sent with it in a
 * Set-Cookie header.
 */
public class Cookie {

    private final String name;
    private final String value;
    private String path;
    private String domain;
    /** -1: no Max-Age, the cookie ends with the browser session; 0: delete it. */
    private int maxAge = -1;
    private boolean secure = false;

    /**
     * Path, domain, Max-Age and Secure start unset, so CookieUtils writes only "name=value".
     */
    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getPath() {
        return path;
    }

    /**
     * A null path sends no Path attribute.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getDomain() {
        return domain;
    }

    /** A null domain sends no Domain attribute. */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean getSecure() {
        return secure;
    }

    /**
     * True adds the Secure attribute.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
