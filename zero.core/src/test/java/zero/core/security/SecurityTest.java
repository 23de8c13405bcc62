/*
 * Starts two applications that share a secret key. app protects several path trees with
 * SecurityHandler registrations, AuthorizationHandler rules, RequireSSLHandler and a
 * trust-association handler. other only lets any authenticated user reach /s/. secure, authorize
 * and handlers build the JSON handler registrations appended to zero.config, and LtpaTokenTest
 * uses them too. get adds Basic credentials and cookies when given, and status returns only the
 * response code.
 */
package zero.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.cfadapter.RunningApp;
import zero.core.security.encryption.SecretToken;

/**
 * "zero run" applications protecting paths: BASIC login carried by the simple token cookie,
 * authorization rules, require SSL, trust association, CSRF protection and Cache-Control, over
 * HTTP on 127.0.0.1.
 */
public class SecurityTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static RunningApp app, other;

    /**
     * This port is never opened by the test. It is only written as /config/https/port, so the
     * expected redirect Location can name it.
     */
    private static int httpsPort;

    /**
     * The same string goes into both applications' secretKey, and the test also uses it to build
     * an expired token.
     */
    private static final String SECRET = "s3cret shared by both applications";

    static String secure(String regex, String instanceData) {
        // The regex goes after =~ unquoted: secure("/s/.*", ...) yields the condition
        // /request/path =~ /s/.*.
        return "{\"events\": \"secure\", \"handler\": \"zero.core.security.SecurityHandler.class\", "
                + "\"conditions\": \"/request/path =~ " + regex + "\", \"instanceData\": " + instanceData + "}";
    }

    static String authorize(String condition, String instanceData) {
        // The condition is taken whole, so callers can use either == or =~.
        return "{\"events\": \"authorize\", \"handler\": \"zero.core.security.authorization.AuthorizationHandler.class\", "
                + "\"conditions\": \"" + condition + "\", \"instanceData\": " + instanceData + "}";
    }

    static String handlers(String... registrations) {
        // Joins the registrations with commas into one += list, e.g. two registrations give [ a, b
        // ] on separate lines.
        return "/config/handlers += [\n" + String.join(",\n", registrations) + "\n]\n";
    }

    /** A GET with BASIC credentials ("user:password") and a Cookie header, either may be null. */
    static HttpURLConnection get(RunningApp app, String path, String user, String cookies) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        if (user != null) {
            // Basic scheme: base64 of the UTF-8 bytes of "user:password", e.g. alice:alicepw.
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        if (cookies != null) {
            headers.put("Cookie", cookies);
        }
        return app.get(path, headers);
    }

    static int status(RunningApp app, String path, String user, String cookies) throws IOException {
        return get(app, path, user, cookies).getResponseCode();
    }

    @BeforeClass
    public static void runApplications() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            httpsPort = socket.getLocalPort();
        }
        // RequireSSLHandler runs on preauthenticate for /ssl/. TrustedUserHeaderTAI answers
        // TAIValidateRequest for the tai authType. Each protected tree has its own authorize rule.
        app = new RunningApp(tmp.newFolder("app"),
                "/config/https/port = " + httpsPort + "\n"
                + "/config/security/secretKey = \"" + SECRET + "\"\n"
                + "/config/security/userservice/users = {\"alice\": \"alicepw\", \"bob\": \"<xor>PTA9Lyg=\"}\n"
                + "/config/security/userservice/groups = {\"admins\": [\"alice\"], \"staff\": [\"bob\"]}\n"
                + "/config/security/roles = {\"manager\": {\"groups\": [\"staff\"]}}\n"
                + "/config/security/cacheControl = [\"no-store\"]\n"
                + handlers(secure("/s/.*", "{\"authType\": \"basic\"}"),
                        secure("/csrf/.*", "{\"authType\": \"basic\", \"csrfProtect\": true}"),
                        secure("/ssl/.*", "{\"authType\": \"basic\"}"),
                        secure("/tai/.*", "{\"authType\": \"tai\"}"),
                        "{\"events\": \"preauthenticate\", \"handler\": \"zero.core.security.RequireSSLHandler.class\", "
                        + "\"conditions\": \"/request/path =~ /ssl/.*\", \"instanceData\": {\"requireSSL\": true, \"redirectSSL\": true}}",
                        authorize("/request/path =~ /s/all/.*", "{\"groups\": [\"ALL_AUTHENTICATED_USERS\"]}"),
                        authorize("/request/path =~ /s/byuser/.*", "{\"users\": [\"bob\"]}"),
                        authorize("/request/path =~ /s/bygroup/.*", "{\"groups\": [\"admins\"]}"),
                        authorize("/request/path =~ /s/byrole/.*", "{\"roles\": [\"manager\"]}"),
                        authorize("/request/path == /s/home/{remoteUser}/index.html", "{}"),
                        authorize("/request/path =~ /csrf/.*", "{\"groups\": [\"ALL_AUTHENTICATED_USERS\"]}"),
                        authorize("/request/path =~ /ssl/.*", "{\"groups\": [\"ALL_AUTHENTICATED_USERS\"]}"),
                        authorize("/request/path =~ /tai/.*", "{\"groups\": [\"admins\"]}"),
                        "{\"events\": \"TAIValidateRequest\", \"handler\": \"zero.core.security.TrustedUserHeaderTAI.class\"}"));
        app.write("public/index.html", "open");
        // Each page's body is its directory name, which tells which rule served it.
        for (String dir : new String[] { "s/all", "s/byuser", "s/bygroup", "s/byrole", "s/home/alice", "s/home/bob", "csrf", "ssl", "tai" }) {
            app.write("public/" + dir + "/index.html", dir);
        }
        // Shares the secret key and the user bob; its login cannot be set up (no such callback handler).
        other = new RunningApp(tmp.newFolder("other"),
                "/config/security/secretKey = \"" + SECRET + "\"\n"
                + "/config/security/userservice/users = {\"bob\": \"bobpw\"}\n"
                + "/config/security/jaas/callbackHandler = \"zero.core.security.NoSuchCallbackHandler\"\n"
                + handlers(secure("/s/.*", "{\"authType\": \"basic\"}"),
                        authorize("/request/path =~ /s/.*", "{\"groups\": [\"ALL_AUTHENTICATED_USERS\"]}")));
        other.write("public/s/index.html", "other");
        // Both are started only after all their files are written.
        app.start();
        other.start();
    }

    @AfterClass
    public static void stopApplications() throws Exception {
        if (app != null) {
            app.stop();
        }
        if (other != null) {
            other.stop();
        }
    }

    @Test
    public void basicLoginIsCarriedByTheTokenCookie() throws Exception {
        HttpURLConnection c = get(app, "/s/all/index.html", null, null);
        assertEquals(401, c.getResponseCode());
        // Without credentials the answer is 401 with the Basic challenge; a wrong password also
        // gets 401.
        assertEquals("Basic realm=\"Secure Area\"", c.getHeaderField("WWW-Authenticate"));
        assertEquals(401, status(app, "/s/all/index.html", "alice:wrong", null));

        c = get(app, "/s/all/index.html", "alice:alicepw", null);
        assertEquals(200, c.getResponseCode());
        // A successful login sets zsimpletoken, which then authenticates on its own.
        String token = RunningApp.cookie(c, "zsimpletoken");
        assertNotNull(token);
        assertEquals(200, status(app, "/s/all/index.html", null, "zsimpletoken=" + token));

        // Sets index 10 to A, or to B when it already is A. The changed token must be refused.
        char changed = token.charAt(10) == 'A' ? 'B' : 'A';
        String tampered = token.substring(0, 10) + changed + token.substring(11);
        assertEquals(401, status(app, "/s/all/index.html", null, "zsimpletoken=" + tampered));
        // Made with the same secret but an expiration one second in the past, so it is refused for
        // its age alone.
        String expiredToken = SecretToken.encryptString(SECRET,
                "{\"username\": \"alice\", \"expiration\": \"" + (System.currentTimeMillis() - 1000) + "\"}");
        assertEquals(401, status(app, "/s/all/index.html", null, "zsimpletoken=" + expiredToken));
    }

    @Test
    public void simpleTokenIsAcceptedByAnotherApplicationWithTheSameSecretKey() throws Exception {
        // bob logs in at app. other has a bob and the same secret, so it accepts the token without
        // a login there.
        String token = RunningApp.cookie(get(app, "/s/all/index.html", "bob:bobpw", null), "zsimpletoken");
        assertEquals(200, status(other, "/s/index.html", null, "zsimpletoken=" + token));
    }

    @Test
    public void loginThatCannotBeSetUpIsAChallengeNotAnError() throws Exception {
        // The failure must come back as a 401 with the same Basic challenge as an ordinary
        // refusal.
        HttpURLConnection c = get(other, "/s/index.html", "alice:alicepw", null);
        assertEquals(401, c.getResponseCode());
        assertEquals("Basic realm=\"Secure Area\"", c.getHeaderField("WWW-Authenticate"));
    }

    @Test
    public void authorizationRules() throws Exception {
        // alice is in admins; bob (password in <xor> form) is in staff, which has the role manager.
        assertEquals(200, status(app, "/s/byuser/index.html", "bob:bobpw", null));
        // The byuser rule names only bob, so alice gets 403 despite a correct password.
        assertEquals(403, status(app, "/s/byuser/index.html", "alice:alicepw", null));
        assertEquals(200, status(app, "/s/bygroup/index.html", "alice:alicepw", null));
        assertEquals(403, status(app, "/s/bygroup/index.html", "bob:bobpw", null));
        assertEquals(200, status(app, "/s/byrole/index.html", "bob:bobpw", null));
        assertEquals(403, status(app, "/s/byrole/index.html", "alice:alicepw", null));
        // {remoteUser} in the condition is matched against the logged-in user, so alice reaches
        // her own home but gets 403 on bob's.
        assertEquals(200, status(app, "/s/home/alice/index.html", "alice:alicepw", null));
        assertEquals(403, status(app, "/s/home/bob/index.html", "alice:alicepw", null));
    }

    @Test
    public void requireSSLRedirectsGetAndRefusesPost() throws Exception {
        // The GET is redirected to the HTTPS port with path and query kept; a POST to the same
        // path gets 403 instead.
        HttpURLConnection c = get(app, "/ssl/index.html?a=1", null, null);
        assertEquals(302, c.getResponseCode());
        assertEquals("https://127.0.0.1:" + httpsPort + "/ssl/index.html?a=1", c.getHeaderField("Location"));
        assertEquals(403, app.post("/ssl/index.html", "text/plain", new byte[0]).getResponseCode());
    }

    @Test
    public void trustAssociationAuthorizesTheVouchedUser() throws Exception {
        // The X-Trusted-User header names the user: alice is in admins and passes, bob is not.
        // With no header the answer is 403, not a 401 challenge.
        assertEquals(200, app.get("/tai/index.html", Map.of("X-Trusted-User", "alice")).getResponseCode());
        assertEquals(403, app.get("/tai/index.html", Map.of("X-Trusted-User", "bob")).getResponseCode());
        assertEquals(403, status(app, "/tai/index.html", null, null));
    }

    @Test
    public void csrfProtectedLoginRedirectsWithTheCredential() throws Exception {
        // With csrfProtect, the login answers 302 to the same path with zcsrftoken in the query,
        // and sets both zsimpletoken and zcsrftoken cookies.
        HttpURLConnection c = get(app, "/csrf/index.html", "alice:alicepw", null);
        assertEquals(302, c.getResponseCode());
        String csrf = RunningApp.cookie(c, "zcsrftoken");
        String cookies = "zsimpletoken=" + RunningApp.cookie(c, "zsimpletoken") + "; zcsrftoken=" + csrf;
        String location = c.getHeaderField("Location");
        assertEquals("/csrf/index.html?zcsrftoken=" + csrf, location);
        // The redirect target with both cookies succeeds; the same cookies without the query
        // parameter give 403.
        assertEquals(200, status(app, location, null, cookies));
        assertEquals(403, status(app, "/csrf/index.html", null, cookies));
    }

    @Test
    public void protectedResponsesCarryTheConfiguredCacheControl() throws Exception {
        HttpURLConnection c = get(app, "/s/all/index.html", "alice:alicepw", null);
        assertEquals(200, c.getResponseCode());
        // The configured cacheControl is sent on the protected response but not on the open
        // /index.html.
        assertEquals("no-store", c.getHeaderField("Cache-Control"));
        assertTrue(app.get("/index.html", null).getHeaderField("Cache-Control") == null);
    }
}
