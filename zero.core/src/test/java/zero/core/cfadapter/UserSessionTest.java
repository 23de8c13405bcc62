/*
 * Runs two applications side by side: one with the default user-zone serializer, one with
 * JavaGCSerializer. Each serves a Groovy script that counts requests in /user/count and can
 * invalidate the session. count sends a zsessionid cookie and returns the body plus any newly
 * issued id. newSession starts a fresh session and checks that its count is 1. Expiry is imitated
 * by back-dating a session's entry in .zero/private/userzoneStore. Cleanup runs in this JVM
 * through Main.invoke on an application's directory, after which the store is inspected.
 */
package zero.core.cfadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.context.GlobalContext;

/**
 * The /user zone under "zero run": one session per zsessionid cookie, a new session for a request
 * without one or whose session was invalidated or expired, and /user#cleanup removing the files
 * of the ended sessions, with the JSON serializer (the default) and with the Java serializer.
 */
public class UserSessionTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static RunningApp json, java;

    @BeforeClass
    public static void runApplications() throws Exception {
        json = start(tmp.newFolder("json"), "");
        // Only this application overrides the serializer for the user zone; json keeps the
        // default.
        java = start(tmp.newFolder("java"), "/config/zoneSerializers += {\"user\": \"zero.core.context.zones.JavaGCSerializer\"}\n");
    }

    private static RunningApp start(File root, String config) throws Exception {
        RunningApp app = new RunningApp(root, config);
        // With an invalidate parameter the script posts /user#invalidate and writes nothing.
        // Otherwise it adds 1 to /user/count (0 when absent) and prints the new value.
        app.write("public/count.groovy", "def onGET() {\n"
                + "    if (zget('/request/params/invalidate')) { zpost('/user#invalidate', true); return }\n"
                + "    def n = zget('/user/count', 0) + 1\n"
                + "    zput('/user/count', n)\n"
                + "    zget('/request/writer').print(n)\n"
                + "}\n");
        app.start();
        return app;
    }

    @AfterClass
    public static void stopApplications() throws Exception {
        // Stops each application that was assigned; if the first start fails, java stays null.
        for (RunningApp app : new RunningApp[] { json, java }) {
            if (app != null) {
                app.stop();
            }
        }
    }

    /** GET /count.groovy with the session cookie given (none for null): "body newSessionId". */
    private static String count(RunningApp app, String session, String params) throws Exception {
        // With no session, no headers are sent, so the server has to issue a new cookie.
        HttpURLConnection c = app.get("/count.groovy" + params,
                session == null ? null : Collections.singletonMap("Cookie", "zsessionid=" + session));
        assertEquals(200, c.getResponseCode());
        String body = RunningApp.body(c);
        String cookie = c.getHeaderField("Set-Cookie");
        // A reply with no Set-Cookie gives the literal "null", meaning the session was kept. A
        // first call gives "1 <id>", and a later call with that id gives "2 null".
        return body + " " + (cookie == null ? null : cookie.substring("zsessionid=".length(), cookie.indexOf(';')));
    }

    private static String newSession(RunningApp app) throws Exception {
        String[] reply = count(app, null, "").split(" ");
        // A new session has no count yet, so the script prints 0 + 1.
        assertEquals("1", reply[0]);
        return reply[1];
    }

    private static File store(RunningApp app) {
        return new File(app.root, ".zero/private/userzoneStore");
    }

    @Test
    public void valueStaysWithItsSessionCookie() throws Exception {
        String a = newSession(json);
        // a and b keep separate counters: a reaches 3 while b, created in between, only reaches 2.
        assertEquals("2 null", count(json, a, ""));
        String b = newSession(json);
        assertNotEquals(a, b);
        assertEquals("3 null", count(json, a, ""));
        assertEquals("2 null", count(json, b, ""));
    }

    @Test
    public void invalidatedOrExpiredSessionIsReplacedByANewOne() throws Exception {
        String invalidated = newSession(json);
        // The invalidate call writes no body, and its reply is not checked.
        count(json, invalidated, "?invalidate=1");
        String expired = newSession(json);
        // unused for longer than /config/userzone/idleTimeout (1800 seconds)
        new File(store(json), expired).setLastModified(System.currentTimeMillis() - 3600000);
        for (String ended : new String[] { invalidated, expired }) {
            // Both ended sessions are treated like no cookie: the count restarts at 1 under a new
            // id.
            String[] reply = count(json, ended, "").split(" ");
            assertEquals("1", reply[0]);
            assertNotNull(reply[1]);
            assertNotEquals(ended, reply[1]);
        }
    }

    @Test
    public void cleanupRemovesTheFilesOfEndedSessions() throws Exception {
        for (RunningApp app : new RunningApp[] { json, java }) {
            // Three sessions per application: one stays live, one is invalidated and one is
            // back-dated past the idle timeout.
            String live = newSession(app);
            String invalidated = newSession(app);
            count(app, invalidated, "?invalidate=1");
            String expired = newSession(app);
            new File(store(app), expired).setLastModified(System.currentTimeMillis() - 3600000);

            // as the management cleanup does before a start, in a zero process of the application
            System.clearProperty("java.util.logging.config.class");
            // Running the version command with -apphome sets up that application's context in this
            // JVM, so the zpost next reaches its /user zone.
            Main.invoke(new String[] { "-apphome=" + app.root.getPath(), "version" });
            GlobalContext.zpost("/user#cleanup", Boolean.TRUE);

            // The zsessionid directory holds one file per session, named by its id followed by a
            // dot and a suffix; only the live one may remain.
            String lockFiles = Arrays.toString(new File(store(app), "zsessionid").list());
            assertTrue(lockFiles, lockFiles.contains(live + "."));
            assertFalse(lockFiles, lockFiles.contains(invalidated) || lockFiles.contains(expired));
            assertTrue(new File(store(app), live).isDirectory());
            // An invalidated session's directory carries an INV_ prefix. Cleanup must remove it
            // along with the expired one.
            assertFalse(new File(store(app), "INV_" + invalidated).exists());
            assertFalse(new File(store(app), expired).exists());
        }
    }
}
