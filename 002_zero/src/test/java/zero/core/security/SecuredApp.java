package zero.core.security;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An application in a temporary directory run with "zero run" in its own process, and requests to
 * it on 127.0.0.1 that carry cookies and credentials by hand.
 */
class SecuredApp {

    final File root;
    final int port;
    private Process process;

    SecuredApp(File root, String config) throws IOException {
        this.root = root;
        File home = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (!new File(home, "002_zero/config/zero.config").isFile()) {
            home = home.getParentFile();
        }
        port = freePort();
        write(".zero/private/resolved.properties", "dependencies=app,zero.core,zero.cli.tasks\n"
                + "_self=" + root.getCanonicalPath() + "\nzero.core=" + new File(home, "002_zero")
                + "\nzero.cli.tasks=" + new File(home, "001_zero") + "\nzero.kernel=" + home
                + "\nzerohome=" + home + "\nclasspath.cli=" + root.getCanonicalPath() + "\nnatives=\n");
        write(".zero/shared/resolve.history", "dependencies=zero\\:zero.core\\:1.1.0,zero\\:zero.cli.tasks\\:1.1.0\n");
        write("config/ivy.xml", "<ivy-module version=\"1.3\"><info organisation=\"zero\" module=\"app\"/></ivy-module>\n");
        write("config/zero.config", "/config/http/ipAddress = \"127.0.0.1\"\n/config/http/port = " + port + "\n" + config);
        write("public/index.html", "open");
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    void write(String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs "zero run" in the application and waits until it answers. */
    void start() throws Exception {
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classpath,
                "zero.core.Main", "run").directory(root).redirectErrorStream(true)
                .redirectOutput(new File(root, "run.out")).start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                request("GET", "/index.html", null, null).getResponseCode();
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("zero run did not start: "
                            + new String(Files.readAllBytes(new File(root, "run.out").toPath()), StandardCharsets.UTF_8), e);
                }
                Thread.sleep(200);
            }
        }
    }

    void stop() throws Exception {
        if (process != null) {
            process.destroy();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * @param user "user:password" sent as BASIC credentials, or null
     * @param cookies the Cookie header, or null
     */
    HttpURLConnection request(String method, String path, String user, String cookies) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (user != null) {
            c.setRequestProperty("Authorization",
                    "Basic " + java.util.Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
        if (method.equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new byte[0]);
            }
        }
        return c;
    }

    int status(String path, String user, String cookies) throws IOException {
        return request("GET", path, user, cookies).getResponseCode();
    }

    /** The cookies a response sets, as a Cookie header ("a=1; b=2"). */
    static String cookies(HttpURLConnection c) throws IOException {
        c.getResponseCode();
        List<String> pairs = new ArrayList<String>();
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                pairs.add(setCookie.split(";", 2)[0].trim());
            }
        }
        return String.join("; ", pairs);
    }

    /** The value of a cookie in a Cookie header, or null. */
    static String cookie(String cookies, String name) {
        for (String pair : cookies.split("; ")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
