/*
 * Prepares an application directory, runs "zero run" on it in a child JVM and sends HTTP requests
 * to it. The constructor finds the checkout by walking up from user.dir, takes a free port, and
 * writes resolution files and zero.config pointing the modules at that checkout. write can add
 * more files before start. start launches the process and polls / until it answers; stop waits for
 * the run message in run.out, then asks the process to end and returns its exit code. get, post,
 * body and cookie are the request helpers the tests use.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import zero.management.resource.MessagesConstants;

/**
 * An application in a temporary directory, run with "zero run" in its own process, and requests to
 * it on 127.0.0.1.
 */
public class RunningApp {

    /**
     * The application directory, also the child's working directory and where run.out goes.
     */
    final File root;
    /**
     * The same port is written into zero.config and used in every request URL.
     */
    final int port;
    /**
     * Null until start, which stop relies on having run.
     */
    private Process process;

    /** A resolved application on the modules of this checkout; config is added to its zero.config. */
    public RunningApp(File root, String config) throws IOException {
        this.root = root;
        // Climbs parent directories until one holds zero.core/config/zero.config, so tests work
        // from the checkout or from a module directory.
        File home = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(home, "zero.core/config/zero.config").isFile()) {
            home = home.getParentFile();
        }
        // Port 0 lets the system pick a free port. The socket is closed at once, so the child can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Lists app, zero.core and zero.cli.tasks as dependencies, with module paths inside the
        // checkout and _self as the canonical application path.
        write(".zero/private/resolved.properties", "dependencies=app,zero.core,zero.cli.tasks\n"
                + "_self=" + root.getCanonicalPath() + "\nzero.core=" + new File(home, "zero.core")
                + "\nzero.cli.tasks=" + new File(home, "zero.cli.tasks") + "\nzero.kernel=" + home
                + "\nzerohome=" + home + "\nclasspath.cli=" + root.getCanonicalPath() + "\nnatives=\n");
        write(".zero/shared/resolve.history", "dependencies=zero\\:zero.core\\:1.1.0,zero\\:zero.cli.tasks\\:1.1.0\n");
        write("config/ivy.xml", "<ivy-module version=\"1.3\"><info organisation=\"zero\" module=\"app\"/></ivy-module>\n");
        write("config/zero.config", "/config/http/ipAddress = \"127.0.0.1\"\n/config/http/port = " + port + "\n" + config);
    }

    public void write(String path, String text) throws IOException {
        File file = new File(root, path);
        // Creates missing parent directories, so nested paths such as public/dir/a.txt work; an
        // existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs "zero run" in the application and waits until it answers. */
    public void start() throws Exception {
        // surefire.test.class.path is used when set, otherwise java.class.path, so the child sees
        // the same classes as the tests.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Uses the tests' own java executable and merges stderr into stdout in run.out. output()
        // reads that file for failure messages and for stop's wait.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
                "zero.core.Main", "run").directory(root).redirectErrorStream(true)
                .redirectOutput(new File(root, "run.out")).start();
        // Allows up to 60 seconds. A refused connection throws IOException, while any HTTP status
        // means the listener is up.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                get("/", null).getResponseCode();
                return;
            } catch (IOException e) {
                // Gives up early once the process has exited, and includes its output.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("zero run did not start: " + output(), e);
                }
                Thread.sleep(200);
            }
        }
    }

    /** Stops the process with SIGTERM, as Ctrl-C does; its exit code. */
    public int stop() throws Exception {
        // Main waits for the stop only once the run task has returned.
        String running = MessagesConstants.getString(MessagesConstants.Run_CMD_SUCCESS, "").trim();
        // Waits up to 100 times 100 ms for the run command's success text. If it never appears,
        // the stop still goes ahead.
        for (int i = 0; i < 100 && !output().contains(running); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        // destroy sends the normal termination request (SIGTERM on Unix), not a kill.
        process.destroy();
        // If the process is still alive after 60 seconds, it is killed and stop throws with the
        // output.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("zero run did not stop: " + output());
        }
        return process.exitValue();
    }

    String output() throws IOException {
        return new String(Files.readAllBytes(new File(root, "run.out").toPath()), StandardCharsets.UTF_8);
    }

    public HttpURLConnection get(String path, Map<String, String> headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so tests can check 301 and 302 and their Location.
        c.setInstanceFollowRedirects(false);
        if (headers != null) {
            headers.forEach(c::setRequestProperty);
        }
        return c;
    }

    public HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
        // Reuses get for the URL and redirect setting. The body is written and the stream closed
        // here; the caller reads the response.
        HttpURLConnection c = get(path, null);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    /** The value of the cookie the response sets under this name, or null. */
    public static String cookie(HttpURLConnection c, String name) throws IOException {
        // Forces the response, so its headers can be read.
        c.getResponseCode();
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        // With no Set-Cookie header the loop is empty and the result is null. The value lies
        // between name= and the first semicolon, e.g. zsimpletoken=abc; Path=/ gives abc.
        for (String setCookie : setCookies == null ? List.<String>of() : setCookies) {
            if (setCookie.startsWith(name + "=")) {
                return setCookie.substring(name.length() + 1).split(";", 2)[0];
            }
        }
        return null;
    }

    public static String body(HttpURLConnection c) throws IOException {
        // For 400 and above getInputStream throws, so the error stream is read; a null stream
        // gives "".
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources on the existing variable closes the stream after reading.
        try (in) {
            return in.readAllBytes();
        }
    }
}
