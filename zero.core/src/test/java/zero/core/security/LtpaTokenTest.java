/*
 * Creates one LTPA key file with password keypw, then starts two applications that import it. Each
 * protects /s/ with BASIC login and allows only alice there. The test logs in at the first
 * application, takes the zltpa2token cookie and checks that the cookie alone is accepted at both.
 * A token with one altered character must be refused.
 */
package zero.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.cfadapter.RunningApp;
import zero.core.security.token.ltpa.LTPAKeyInfoManager;

/**
 * Two "zero run" applications with the LTPA2 token, sharing one key file: a BASIC login at one
 * is carried by the token cookie to both.
 */
public class LtpaTokenTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static RunningApp first, second;

    private static RunningApp app(String name, String keyFile, String keyPassword) throws Exception {
        // Token expiration 30 and cookie name zltpa2token. The handlers come from SecurityTest's
        // builders, and each page's body is the application name.
        RunningApp app = new RunningApp(tmp.newFolder(name),
                "/config/security/token/tokenType = \"ltpa2\"\n"
                + "/config/security/token/ltpa2 = {\"keyImportFile\": \"" + keyFile + "\", \"keyPassword\": \""
                + keyPassword + "\", \"tokenExpiration\": 30, \"cookieName\": \"zltpa2token\"}\n"
                + "/config/security/userservice/users = {\"alice\": \"alicepw\"}\n"
                + SecurityTest.handlers(SecurityTest.secure("/s/.*", "{\"authType\": \"basic\"}"),
                        SecurityTest.authorize("/request/path =~ /s/.*", "{\"users\": [\"alice\"]}")));
        app.write("public/s/index.html", name);
        return app;
    }

    @BeforeClass
    public static void runApplications() throws Exception {
        String keyFile = new File(tmp.getRoot(), "ltpa.keys").getPath();
        // The key file is written before either application is configured or started.
        LTPAKeyInfoManager.createKeyFile(keyFile, "keypw".getBytes(StandardCharsets.UTF_8), "zeroRealm");
        first = app("first", keyFile, "keypw");
        // The second application gets its key password in <xor> form rather than as plain text.
        second = app("second", keyFile, "<xor>NDomLyg=");
        first.start();
        second.start();
    }

    @AfterClass
    public static void stopApplications() throws Exception {
        if (first != null) {
            first.stop();
        }
        if (second != null) {
            second.stop();
        }
    }

    @Test
    public void ltpa2TokenCarriesTheLoginToBothApplications() throws Exception {
        assertEquals(401, SecurityTest.status(first, "/s/index.html", null, null));
        String token = RunningApp.cookie(SecurityTest.get(first, "/s/index.html", "alice:alicepw", null), "zltpa2token");
        assertNotNull(token);
        assertEquals(200, SecurityTest.status(first, "/s/index.html", null, "zltpa2token=" + token));
        assertEquals(200, SecurityTest.status(second, "/s/index.html", null, "zltpa2token=" + token));

        // Sets index 20 to A, or to B when it already is A, so the token always changes.
        char changed = token.charAt(20) == 'A' ? 'B' : 'A';
        String tampered = token.substring(0, 20) + changed + token.substring(21);
        assertEquals(401, SecurityTest.status(second, "/s/index.html", null, "zltpa2token=" + tampered));
    }
}
