package zero.core.security;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;

/**
 * Request state and credential of the CSRF protection. A login on a CSRF protected resource
 * attaches a new random credential as a cookie and redirects to a URI that carries the same
 * value as the request parameter {@value #CSRF_TOKEN_NAME}. A later request proves it was made
 * by the application (not by a foreign page) when its parameter (or header
 * {@value #CSRF_TOKEN_HEADER}) equals the cookie; its subject then carries the CSRF code
 * principal, which the authorization of protected resources requires.
 * <p>
 * All state is kept in the request zone, so it lives for one request only.
 */
public class CSRFProtectorInternals {

    /** Name of the credential cookie and of the request parameter. */
    public static final String CSRF_TOKEN_NAME = "zcsrftoken";

    /** Request header that can carry the credential instead of the parameter. */
    public static final String CSRF_TOKEN_HEADER = "X-Zero-CSRF-Token";

    /**
     * Both keys live in the request zone, so nothing carries over to the next request.
     */
    private static final String PROTECTED = "/request/csrf/protected";

    private static final String NEW_CREDENTIAL = "/request/csrf/credential";

    /**
     * CodePrincipal equality goes by class and name, so any CodePrincipal named "zero.csrf"
     * matches this one.
     */
    private static final Principal CSRF_PRINCIPAL = new CodePrincipal("zero.csrf");

    private static final SecureRandom random = new SecureRandom();

    private CSRFProtectorInternals() {
    }

    /**
     * Records whether the current resource is CSRF protected; null counts as false.
     */
    public static void setCurrentResourceIsCSRFProtected(Boolean csrfProtected) {
        GlobalContext.zput(PROTECTED, Boolean.valueOf(Boolean.TRUE.equals(csrfProtected)));
    }

    public static boolean currentResourceIsCSRFProtected() {
        return Boolean.TRUE.equals(GlobalContext.zget(PROTECTED, Boolean.FALSE));
    }

    /**
     * @return the code principal a subject carries when its request passed the CSRF check.
     */
    public static Principal getCSRFPrincipal() {
        return CSRF_PRINCIPAL;
    }

    /**
     * @return true if the request carries the credential cookie and the same value as parameter
     *         or header.
     */
    public static boolean validateToken() {
        // An empty cookie, as deleteCredential leaves, never validates.
        String credential = getCookieValue();
        if (credential == null || credential.length() == 0) {
            return false;
        }
        // The parameter takes precedence. When it is present but wrong, the header is not tried.
        String presented = (String) GlobalContext.zget("/request/params/" + CSRF_TOKEN_NAME, null);
        if (presented == null) {
            presented = (String) GlobalContext.zget("/request/headers/in/" + CSRF_TOKEN_HEADER, null);
        }
        // With neither a parameter nor a header, presented is null and this is false.
        return credential.equals(presented);
    }

    /**
     * Creates a new credential and sends it as a cookie.
     */
    public static void attachNewCredential() {
        // 18 bytes give exactly 24 URL-safe Base64 characters with no padding. That fits a cookie
        // value and a query parameter.
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String credential = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // A negative age leaves the cookie's max age unset.
        addCookie(credential, -1);
        // Kept so that finalizePostSuccessAuthURI, in the same request, can put the value into the
        // redirect URI.
        GlobalContext.zput(NEW_CREDENTIAL, credential);
    }

    /**
     * Expires the credential cookie.
     */
    public static void deleteCredential() {
        // An age of 0 expires the cookie. Removing the stored value keeps it out of any redirect
        // URI built later in this request.
        addCookie("", 0);
        GlobalContext.zdelete(NEW_CREDENTIAL);
    }

    /**
     * @return the URI of the current request, the place to go back to after a successful login,
     *         without any credential parameter.
     */
    public static String preparePostSuccessAuthURI() {
        // A missing URI in the context gives "/".
        String uri = GlobalContext.zget("/request/uri", "/");
        int query = uri.indexOf('?');
        if (query < 0) {
            return uri;
        }
        StringBuilder sb = new StringBuilder(uri.substring(0, query));
        char sep = '?';
        // Drops empty pairs and any credential parameter, with or without a value.
        // "/p?a=1&zcsrftoken=x&&b" gives "/p?a=1&b". A name that only starts with zcsrftoken, like
        // "zcsrftokenX=1", is kept.
        for (String param : uri.substring(query + 1).split("&")) {
            if (param.length() == 0 || param.equals(CSRF_TOKEN_NAME) || param.startsWith(CSRF_TOKEN_NAME + "=")) {
                continue;
            }
            sb.append(sep).append(param);
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * @return the URI with the credential attached in this request added as parameter; the URI
     *         unchanged if none was attached.
     */
    public static String finalizePostSuccessAuthURI(String uri) {
        String credential = (String) GlobalContext.zget(NEW_CREDENTIAL, null);
        if (credential == null) {
            return uri;
        }
        String param = CSRF_TOKEN_NAME + "=" + URLEncoder.encode(credential, StandardCharsets.UTF_8);
        // The parameter goes before any fragment. "/p?a=1#top" gives "/p?a=1&zcsrftoken=…#top".
        int fragment = uri.indexOf('#');
        String head = fragment < 0 ? uri : uri.substring(0, fragment);
        String tail = fragment < 0 ? "" : uri.substring(fragment);
        return head + (head.indexOf('?') < 0 ? '?' : '&') + param + tail;
    }

    @SuppressWarnings("unchecked")
    private static String getCookieValue() {
        // When several cookies share the name, only the first is used.
        List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#" + CSRF_TOKEN_NAME, null);
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        return cookies.get(0).getValue();
    }

    @SuppressWarnings("unchecked")
    private static void addCookie(String value, int maxAge) {
        Cookie cookie = new Cookie(CSRF_TOKEN_NAME, value);
        cookie.setPath("/");
        // The cookie is marked Secure only on https requests.
        cookie.setSecure("https".equalsIgnoreCase((String) GlobalContext.zget("/request/scheme", null)));
        if (maxAge >= 0) {
            cookie.setMaxAge(maxAge);
        }
        // The outgoing cookie list must already exist. It is written back after the add.
        List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
        cookies.add(cookie);
        GlobalContext.zput("/request/cookies/out", cookies);
    }
}
