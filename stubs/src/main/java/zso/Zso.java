/*
 * Stand-in for the native "zso" supervisor of the zero.management.zso module (outside code, a
 * platform binary in the product). "zero start" launches it as
 *   ${/config/dependencies/zero.management.zso}/lib/<arch>/<os>/zso <appHome>
 * and the scripts at those places (stubs/zero.management.zso/lib/...) run this class in their
 * own process. It does what the program expects of the supervisor:
 * - reads <appHome>/.zero/private/zso/zso.config (written by zero.management.zso.configbuilder.Builder);
 * - checks that the HTTP and HTTPS ports are free (exit status 22 / 23 otherwise);
 * - runs the application's JVM ($JAVA_HOME/bin/java <java.args> <task.args>) in appHome with
 *   -Dzero.recycle.supported=true and -Dzero.firstrun, and runs it again when it exits with 99
 *   (recycle);
 * - writes <appHome>/.zero/private/zso/zso.properties (/config/http/port, /config/https/port,
 *   /config/http/ipAddress), then zso.pid (its own pid, no newline) before it runs the JVM, whose
 *   startup reads both (ManagedApplication deletes a zso.pid that it cannot read);
 * - on failure writes <appHome>/logs/zsoExit.log with "ExitStatus: N" and exits with N.
 * Unlike the product, it does not bind the sockets for the application; the application binds
 * them itself, a moment after "zero start" has returned.
 */
package zso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class Zso {

    // exit statuses the program knows (zero.management.tasks.Start.logZsoError)
    static final int INVALID_HOME_DIR = 2;
    static final int MKDIR_ERROR = 5;
    static final int OPEN_FILE_ERROR = 7;
    static final int UNABLE_TO_FIND_JAVA = 8;
    static final int EXEC_ERROR = 13;
    static final int FILE_WRITE_ERROR = 17;
    static final int HTTP_BIND_ERROR = 22;
    static final int HTTPS_BIND_ERROR = 23;

    static final int RECYCLE_EXIT_CODE = 99;

    private File appHome;
    private File pidFile;
    private boolean verbose;
    private volatile Process child;
    private long maxStopTimeMs = 60000;

    public static void main(String[] args) {
        System.exit(new Zso().run(args));
    }

    int run(String[] args) {
        if (args.length < 1 || !new File(args[0]).isDirectory()) {
            System.err.println("zso: usage: zso <appHome> (an existing directory)");
            return INVALID_HOME_DIR;
        }
        appHome = new File(args[0]).getAbsoluteFile();
        File zsoDir = new File(appHome, ".zero/private/zso");
        if (!mkdirs(zsoDir) || !mkdirs(new File(appHome, "logs"))) {
            return fail(MKDIR_ERROR, "cannot create " + zsoDir + " or the logs directory");
        }
        pidFile = new File(zsoDir, "zso.pid");

        Properties config = new Properties();
        try (InputStream is = new FileInputStream(new File(zsoDir, "zso.config"))) {
            config.load(is);
        } catch (IOException e) {
            return fail(OPEN_FILE_ERROR, "cannot read zso.config: " + e);
        }
        try {
            verbose = Level.parse(config.getProperty("loggingLevel", "INFO")).intValue() <= Level.FINE.intValue();
        } catch (IllegalArgumentException e) {
            verbose = false;
        }
        maxStopTimeMs = Long.parseLong(config.getProperty("maxStopTime", "60")) * 1000;

        String ipAddress = config.getProperty("/config/http/ipAddress", "*");
        int httpPort = Integer.parseInt(config.getProperty("/config/http/port", "-1"));
        int httpsPort = Integer.parseInt(config.getProperty("/config/https/port", "-1"));
        if (httpPort > 0 && !isFree(ipAddress, httpPort)) {
            return fail(HTTP_BIND_ERROR, "HTTP port " + httpPort + " is in use");
        }
        if (httpsPort > 0 && !isFree(ipAddress, httpsPort)) {
            return fail(HTTPS_BIND_ERROR, "HTTPS port " + httpsPort + " is in use");
        }

        String javaHome = System.getenv("JAVA_HOME");
        File java = new File(javaHome == null ? "" : javaHome, "bin/java");
        if (javaHome == null || !java.canExecute()) {
            return fail(UNABLE_TO_FIND_JAVA, "no java at $JAVA_HOME/bin/java (JAVA_HOME=" + javaHome + ")");
        }

        Properties zsoProperties = new Properties();
        zsoProperties.setProperty("/config/http/port", Integer.toString(httpPort));
        zsoProperties.setProperty("/config/https/port", Integer.toString(httpsPort));
        zsoProperties.setProperty("/config/http/ipAddress", ipAddress);
        try (OutputStream os = new FileOutputStream(new File(zsoDir, "zso.properties"))) {
            zsoProperties.store(os, "written by zso");
        } catch (IOException e) {
            return fail(FILE_WRITE_ERROR, "cannot write zso.properties: " + e);
        }

        Runtime.getRuntime().addShutdownHook(new Thread(this::stopChild));
        try {
            Files.write(pidFile.toPath(), Long.toString(ProcessHandle.current().pid()).getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            return fail(FILE_WRITE_ERROR, "cannot write " + pidFile + ": " + e);
        }

        boolean firstRun = true;
        int rc;
        while (true) {
            List<String> command = new ArrayList<String>();
            command.add(java.getPath());
            command.add("-Dzero.recycle.supported=true");
            command.add("-Dzero.firstrun=" + firstRun);
            command.addAll(list(config, "java.arg."));
            command.addAll(list(config, "task.arg."));
            log("launching " + command);
            try {
                child = new ProcessBuilder(command).directory(appHome).inheritIO().start();
            } catch (IOException e) {
                deletePidFile();
                return fail(EXEC_ERROR, "cannot run " + java + ": " + e);
            }
            firstRun = false;
            rc = waitForChild();
            log("the application ended with " + rc);
            if (rc != RECYCLE_EXIT_CODE) {
                break;
            }
        }
        child = null;
        deletePidFile();
        return rc;
    }

    private int waitForChild() {
        while (true) {
            try {
                return child.waitFor();
            } catch (InterruptedException e) {
                // keep waiting; the shutdown hook ends the child
            }
        }
    }

    private static boolean isFree(String ipAddress, int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind("*".equals(ipAddress) ? new InetSocketAddress(port) : new InetSocketAddress(ipAddress, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Shutdown hook: when zso is asked to end, the application is asked to end too. */
    private void stopChild() {
        Process p = child;
        if (p != null && p.isAlive()) {
            log("stopping the application");
            p.destroy();
            try {
                if (!p.waitFor(maxStopTimeMs, TimeUnit.MILLISECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        }
        deletePidFile();
    }

    private void deletePidFile() {
        try {
            String pid = new String(Files.readAllBytes(pidFile.toPath()), StandardCharsets.US_ASCII);
            if (pid.equals(Long.toString(ProcessHandle.current().pid()))) {
                Files.delete(pidFile.toPath());
            }
        } catch (IOException e) {
            // not written, or already gone
        }
    }

    private int fail(int status, String message) {
        System.err.println("zso: " + message + " (exit status " + status + ")");
        if (appHome != null) {
            File exitLog = new File(appHome, "logs/zsoExit.log");
            try {
                Files.write(exitLog.toPath(), ("ExitStatus: " + status + "\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                System.err.println("zso: cannot write " + exitLog + ": " + e);
            }
        }
        return status;
    }

    private void log(String message) {
        if (verbose) {
            System.out.println("zso: " + message);
        }
    }

    private static List<String> list(Properties config, String prefix) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; config.getProperty(prefix + i) != null; i++) {
            result.add(config.getProperty(prefix + i));
        }
        return result;
    }

    private static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
