/*
 * Each test drives the zero command line inside this JVM against one temporary application, which
 * createApplication builds once with hand-written resolution files and a fixed loopback port. The
 * zero helper swaps standard output and error for a buffer, runs Main.invoke, stores the printed
 * text in the shared field out and reads the exit code from the global context. So assertions on
 * out must follow the call they check. The start helper adds polling over HTTP until the
 * application answers. After each test, stopAndRestore force-stops whatever zso still runs and
 * resets logging, so the next test starts from a stopped application.
 */
package zero.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.LogManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.cfadapter.RunningApp;
import zero.core.context.GlobalContext;
import zero.core.security.token.LocalTokenUtils;
import zero.json.Json;

/**
 * start, stop, status, stats, recycle, info, modproxy and the ops-manager API, run on one
 * temporary application as a user runs them: the zso supervisor of this checkout
 * (stubs/zero.management.zso) runs the application in its own JVM on a free port of 127.0.0.1.
 * One application serves every test, because Start keeps the log directory of the first start.
 */
public class ManagementTest {

    /**
     * As a class rule, the folder lives across all tests and is deleted only after the last one,
     * so the same application home serves every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Canonical, so it matches the apphome the running application reports, as checked in the
     * ops-manager status test.
     */
    private static File root;
    private static int port;
    /**
     * Holds the output of the latest zero call only; each call overwrites it.
     */
    private static String out;

    @BeforeClass
    public static void createApplication() throws IOException {
        // Climbs from the working directory to the checkout root, found by its zero.core config,
        // so the test runs from the module or from the root.
        File home = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(home, "zero.core/config/zero.config").isFile()) {
            home = home.getParentFile();
        }
        root = tmp.newFolder("my-app").getCanonicalFile();
        // Port 0 lets the system pick a free port; the socket closes at once so zso's free-port
        // check and the application can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Falls back to java.class.path when surefire's property is absent; the value becomes
        // classpath.cli.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Written directly so zero finds its dependencies without resolving; zero.management.zso
        // points at the checkout's stub module, whose scripts run the supervisor.
        write(".zero/private/resolved.properties", "dependencies=my-app,zero.core,zero.cli.tasks,zero.management.zso\n"
                + "_self=" + root + "\nzero.core=" + new File(home, "zero.core") + "\nzero.cli.tasks=" + new File(home, "zero.cli.tasks")
                + "\nzero.management.zso=" + new File(home, "stubs/zero.management.zso") + "\nzero.kernel=" + home
                + "\nzerohome=" + home + "\nclasspath.cli=" + classpath + "\nnatives=\n");
        write(".zero/shared/resolve.history", "dependencies=zero#zero.core;1.1.0,zero#zero.cli.tasks;1.1.0\n");
        write("config/ivy.xml", "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"my-app\"/></ivy-module>\n");
        write("config/zero.config", "/config/http/ipAddress = \"127.0.0.1\"\n/config/http/port = " + port
                + "\n/config/contextRoot = \"/my-app\"\n");
        write("public/index.html", "hello");
    }

    @After
    public void stopAndRestore() throws IOException {
        // zso deletes its own pid file when it ends, so the file exists only while a supervisor
        // may still run; -force ends it without waiting on a clean stop.
        if (new File(root, ".zero/private/zso/zso.pid").exists()) {
            zero("stop", "-force");
        }
        // Running zero can install a logging configuration class; clearing it and rereading
        // restores default logging for the next test.
        System.clearProperty("java.util.logging.config.class");
        LogManager.getLogManager().readConfiguration();
    }

    @Test
    public void startServesTheApplicationUntilStop() throws Exception {
        start();
        assertTrue(out, out.contains("http://localhost:" + port + "/my-app/"));
        assertEquals("hello", RunningApp.body(request("GET", "/my-app/index.html", null, null)));
        assertEquals(0, zero("status"));
        assertTrue(out, out.contains("STARTED"));
        assertEquals(0, zero("info"));
        assertTrue(out, out.contains("http://localhost:" + port + "/my-app/"));

        assertEquals(0, zero("stop"));
        assertTrue(out, out.contains("STOPPED"));
        // A stopped application gives status exit code 3.
        assertEquals(3, zero("status"));
        // Binding succeeds only if the application released the port; otherwise the constructor
        // throws and the test fails.
        new ServerSocket(port).close();
    }

    @Test
    public void statsCountRequestsAndResources() throws Exception {
        start();
        request("GET", "/my-app/index.html", null, null).getResponseCode();
        request("GET", "/my-app/missing.html", null, null).getResponseCode();

        // the application counts a request at requestEnd, after it has sent the response, so the
        // counts may lag behind the responses for a moment
        Map<?, ?> stats = stats();
        // At most 50 polls of 100 ms, about 5 seconds, until at least two requests and one failure
        // are counted.
        for (int i = 0; i < 50 && (count(stats, "instanceRequests") < 2 || count(stats, "instanceFailedRequests") < 1); i++) {
            Thread.sleep(100);
            stats = stats();
        }
        assertTrue(stats.toString(), count(stats, "instanceRequests") >= 2);
        assertTrue(stats.toString(), count(stats, "instanceFailedRequests") >= 1);
        Map<?, ?> resources = (Map<?, ?>) stats.get("resourceStats");
        // read trims the pid file, so the reported pid must equal that exact string.
        assertEquals(read(".zero/private/instance/0/zero.pid"), resources.get("pid"));
        assertTrue(resources.toString(), ((Number) resources.get("instanceResidentMemory")).longValue() > 0);
    }

    @Test
    public void recycleRestartsTheApplication() throws Exception {
        start();
        // This is the application JVM's pid; on recycle zso relaunches the JVM after its exit code
        // 99, so this pid changes while zso's does not.
        String pid = read(".zero/private/instance/0/zero.pid");

        assertEquals(0, zero("recycle"));
        // Up to 100 polls of 200 ms, about 20 seconds; a missing pid file reads as "" and already
        // differs, so answers() is needed as well.
        for (int i = 0; i < 100 && (pid.equals(read(".zero/private/instance/0/zero.pid")) || !answers()); i++) {
            Thread.sleep(200);
        }
        assertNotEquals(pid, read(".zero/private/instance/0/zero.pid"));
        assertEquals("hello", RunningApp.body(request("GET", "/my-app/index.html", null, null)));
    }

    @Test
    public void stopForceKillsTheProcesses() throws Exception {
        start();
        long zso = Long.parseLong(read(".zero/private/zso/zso.pid"));
        long jvm = Long.parseLong(read(".zero/private/instance/0/zero.pid"));

        assertEquals(0, zero("stop", "-force"));
        // An empty ProcessHandle means the process is gone, which orElse(false) counts as not
        // alive.
        assertFalse(ProcessHandle.of(zso).map(ProcessHandle::isAlive).orElse(false));
        assertFalse(ProcessHandle.of(jvm).map(ProcessHandle::isAlive).orElse(false));
    }

    @Test
    public void startRefusesAStartedApplicationAndForceDropsOldPidFiles() throws Exception {
        start();
        assertEquals(1, zero("start"));
        assertTrue(out, out.contains("already started"));
        assertEquals(0, zero("stop"));

        // a pid file left behind that names a live process other than the application
        Process other = new ProcessBuilder("sleep", "60").start();
        try {
            // The pid names a live process that is not the application; start -force must remove
            // the file anyway.
            write(".zero/private/instance/1/zero.pid", Long.toString(other.pid()));
            assertEquals(0, zero("start", "-force"));
            assertFalse(new File(root, ".zero/private/instance/1/zero.pid").exists());
        } finally {
            // Ends the sleep process whether or not the assertions passed.
            other.destroy();
        }
    }

    @Test
    public void startReportsATakenPort() throws Exception {
        // Holding the port makes zso's bind check fail, so zso exits with 22 and writes that
        // status to zsoExit.log; zero start itself reports 1.
        try (ServerSocket taken = new ServerSocket(port)) {
            assertEquals(1, zero("start"));
        }
        assertTrue(out, out.contains("port " + port + " is already in use"));
        assertEquals("ExitStatus: 22", read("logs/zsoExit.log"));
    }

    @Test
    public void startInTheForegroundRunsUntilStoppedThroughTheApi() throws Exception {
        // Stays -1 if the thread never finishes, so a start still running after the join timeout
        // fails the assertion.
        AtomicInteger exitCode = new AtomicInteger(-1);
        // the other thread runs zero; this one only talks HTTP, so the two never share the context
        Thread foreground = new Thread(() -> exitCode.set(zero("start", "-fg")));
        foreground.start();
        awaitAnswers();

        String token = LocalTokenUtils.createToken(root.getPath());
        try {
            // A DELETE on _self with a valid token stops the application, which ends the
            // foreground start.
            assertEquals(204, request("DELETE", "/my-app/opsmanager/application/_self", token, null).getResponseCode());
        } finally {
            LocalTokenUtils.deleteToken(root.getPath(), token);
        }
        foreground.join(60000);
        assertEquals(0, exitCode.get());
        assertFalse(answers());
    }

    @Test
    public void opsManagerApiNeedsTheTokenAndAnswersStatusStatsInfoAndRecycle() throws Exception {
        start();
        String path = "/my-app/opsmanager/application/_self";
        // Without a token, or with a wrong one, the API answers 403.
        assertEquals(403, request("GET", path + "?q=status", null, null).getResponseCode());
        assertEquals(403, request("DELETE", path, "123", null).getResponseCode());

        String token = LocalTokenUtils.createToken(root.getPath());
        try {
            Map<?, ?> status = (Map<?, ?>) Json.decode(RunningApp.body(request("GET", path + "?q=status", token, null)));
            assertEquals("STARTED", status.get("my-app"));
            assertEquals(root.getPath(), ((Map<?, ?>) status.get("my-app_STATUS_INFO")).get("apphome"));
            assertTrue(RunningApp.body(request("GET", path + "?q=stats", token, null)).contains("\"requestStats\""));
            assertTrue(RunningApp.body(request("GET", path + "?q=info", token, null)).contains("\"baseURL\""));

            String pid = read(".zero/private/instance/0/zero.pid");
            // A recycle through the API also relaunches the JVM; the loop polls up to about 20
            // seconds for a new pid.
            assertEquals(204, request("POST", path, token, "{\"operation\":\"recycle\"}").getResponseCode());
            for (int i = 0; i < 100 && pid.equals(read(".zero/private/instance/0/zero.pid")); i++) {
                Thread.sleep(200);
            }
            assertNotEquals(pid, read(".zero/private/instance/0/zero.pid"));
        } finally {
            LocalTokenUtils.deleteToken(root.getPath(), token);
        }
    }

    @Test
    public void modproxyGenerateWritesTheApacheSnippet() throws Exception {
        File conf = new File(tmp.getRoot(), "generated.conf");
        assertEquals(0, zero("modproxy", "generate", "-o=" + conf));
        String text = read(conf);
        assertTrue(text, text.contains("<LocationMatch \"/my-app\" >"));
        // (?s) lets .* cross lines; the line needs a tab, ProxyPass, any host, the chosen port and
        // the context root, then a newline.
        assertTrue(text, text.matches("(?s).*\tProxyPass http://\\S+:" + port + "/my-app\n.*"));
    }

    @Test
    public void modproxyMergeBalancesTheRootsOfSeveralFiles() throws Exception {
        File a = new File(tmp.getRoot(), "a.conf");
        File b = new File(tmp.getRoot(), "b.conf");
        File merged = new File(tmp.getRoot(), "merged.conf");
        // Both files share the /my-app root on different hosts; /a/b appears only in a.conf.
        Files.write(a.toPath(), "\tProxyPassReverse  http://host1:8080/my-app\n\tProxyPassReverse  http://host1:8080/a/b\n".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "\tProxyPassReverse  http://host2:8081/my-app\n".getBytes(StandardCharsets.UTF_8));

        assertEquals(0, zero("modproxy", "merge", "-o=" + merged, "-balancer", a.getPath(), b.getPath()));
        String text = read(merged);
        // Members are numbered by file order, a.conf as mem0 and b.conf as mem1, so /a/b, found
        // only in a.conf, gets mem0.
        assertTrue(text, text.contains("\tBalancerMember http://host1:8080/my-app route=mem0\n\tBalancerMember http://host2:8081/my-app route=mem1\n"));
        assertTrue(text, text.contains("\tBalancerMember http://host1:8080/a/b route=mem0\n"));
        assertTrue(text, text.contains("ProxyPass balancer://my-appCluster stickysession=zsessionid"));
    }

    /** Runs zero in the application; keeps what it printed in {@link #out}; returns the exit code. */
    private static int zero(String... args) {
        // -apphome goes first so every command targets the test application.
        String[] all = new String[args.length + 1];
        all[0] = "-apphome=" + root;
        System.arraycopy(args, 0, all, 1, args.length);
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, and both streams share one buffer, so out holds standard output and error
        // interleaved.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            System.clearProperty("java.util.logging.config.class");
            Main.invoke(all);
            // zero reports its exit code in the global context instead of exiting the JVM; -1
            // means none was set.
            return GlobalContext.zget("/config/exitCode", -1);
        } finally {
            // In finally, so a throwing command still gets its streams restored and its output
            // kept.
            System.setOut(stdout);
            System.setErr(stderr);
            out = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs "zero start"; zso writes its pid before the application listens, so this then waits
     * until the application answers.
     */
    private static void start() throws InterruptedException {
        int exitCode = zero("start");
        assertEquals(out, 0, exitCode);
        awaitAnswers();
    }

    private static void awaitAnswers() throws InterruptedException {
        // Up to 300 polls of 200 ms, about 60 seconds; a timeout returns quietly and leaves the
        // failure to the next assertion.
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(200);
        }
    }

    /**
     * Runs "zero stats" and returns the monitoredStats of the JSON line it printed (a logger that
     * echoes standard output may print that line again).
     */
    private static Map<?, ?> stats() throws IOException {
        assertEquals(0, zero("stats"));
        // Takes the first JSON object up to the end of its line, so an echoed copy of the line is
        // ignored.
        int json = out.indexOf('{');
        return (Map<?, ?>) ((Map<?, ?>) Json.decode(out.substring(json, out.indexOf('\n', json)))).get("monitoredStats");
    }

    private static long count(Map<?, ?> stats, String name) {
        return ((Number) ((Map<?, ?>) stats.get("requestStats")).get(name)).longValue();
    }

    private static HttpURLConnection request(String method, String path, String token, String json) throws IOException {
        // Opens without connecting; getResponseCode or reading the body sends the request.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty(LocalTokenUtils.SECURITY_TOKEN_HEADER, token);
        }
        if (json != null) {
            // Needed before writing a body; the method set above stays in effect.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static boolean answers() {
        try {
            return request("GET", "/my-app/index.html", null, null).getResponseCode() == 200;
        } catch (IOException e) {
            // Connection refused while the application starts counts as not answering.
            return false;
        }
    }

    private static String read(String path) throws IOException {
        try {
            // A missing file reads as "", which polling loops treat as not matching any pid; trim
            // drops a trailing newline.
            return read(new File(root, path)).trim();
        } catch (NoSuchFileException e) {
            return "";
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates the parent directories, such as .zero/private, on first write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
