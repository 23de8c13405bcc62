package zero.management.zso.configbuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.resource.MessagesConstants;

/**
 * Writes the file the zso supervisor reads when "zero start" launches it:
 * &lt;appHome&gt;/.zero/private/zso/zso.config, a properties file with
 * <ul>
 * <li>{@code java.arg.0 ...}: the arguments of the application's JVM up to and including the main
 * class (the -jvmarg values, the native library path, the classpath);</li>
 * <li>{@code task.arg.0 ...}: the arguments after the main class (the pre-task arguments, the run
 * task, the -arg values);</li>
 * <li>{@code /config/http/port}, {@code /config/https/port}, {@code /config/http/ipAddress}: where
 * the application listens;</li>
 * <li>{@code foreground}, {@code loggingLevel}, {@code maxStopTime} (seconds).</li>
 * </ul>
 * The supervisor runs {@code $JAVA_HOME/bin/java <java.args> <task.args>} in appHome.
 */
public class Builder {

    private static final String CLASS_NAME = Builder.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

    private static final String ZSO_CONFIG_FILE = ".zero/private/zso/zso.config";
    private static final String MAIN_CLASS = "zero.core.Main";

    private static final String JAVA_ARG_PREFIX = "java.arg.";
    private static final String TASK_ARG_PREFIX = "task.arg.";
    private static final String HTTP_PORT = "/config/http/port";
    private static final String HTTPS_PORT = "/config/https/port";
    private static final String HTTP_IP_ADDRESS = "/config/http/ipAddress";
    private static final String FOREGROUND = "foreground";
    private static final String LOGGING_LEVEL = "loggingLevel";
    private static final String MAX_STOP_TIME = "maxStopTime";

    private Builder() {
    }

    /**
     * @param app         the application to start
     * @param jvmArgs     arguments for the application's JVM, or null
     * @param preTaskArgs arguments for zero.core.Main ahead of the task, or null
     * @param taskArgs    arguments after the task, or null
     * @return true if the file was written
     */
    public static boolean createConfigFiles(Application app, List<String> jvmArgs, List<String> preTaskArgs, List<String> taskArgs) {
        List<String> javaArgs = new ArrayList<String>();
        if (jvmArgs != null) {
            javaArgs.addAll(jvmArgs);
        }
        String natives = app.getNativesPath();
        if (natives != null && natives.length() > 0) {
            javaArgs.add("-Djava.library.path=" + natives);
        }
        javaArgs.add("-cp");
        javaArgs.add(getFullClasspath(app));
        // The main class has to be the last JVM argument, since java passes everything after it to
        // main. So java.arg always ends with -cp, the classpath and this class.
        javaArgs.add(MAIN_CLASS);

        List<String> mainArgs = new ArrayList<String>();
        if (preTaskArgs != null) {
            mainArgs.addAll(preTaskArgs);
        }
        // The pre-task arguments go ahead of the task name, and the -arg values follow it.
        // task.arg therefore always holds at least the run task.
        mainArgs.add(MessagesConstants.getString(MessagesConstants.Run_CMD_NAME));
        if (taskArgs != null) {
            mainArgs.addAll(taskArgs);
        }

        Properties props = new Properties();
        putList(props, JAVA_ARG_PREFIX, javaArgs);
        putList(props, TASK_ARG_PREFIX, mainArgs);
        props.setProperty(HTTP_PORT, Integer.toString(app.getHttpPort()));
        props.setProperty(HTTPS_PORT, Integer.toString(app.getHttpsPort()));
        props.setProperty(HTTP_IP_ADDRESS, app.getIPAddress());
        props.setProperty(FOREGROUND, String.valueOf(GlobalContext.zget("/config/zso/foreground", Boolean.FALSE)));
        Level level = GlobalContext.zget("/config/zso/loggingLevel", Level.INFO);
        props.setProperty(LOGGING_LEVEL, level.getName());
        props.setProperty(MAX_STOP_TIME, Integer.toString(app.getMaxStopTime()));

        File configFile = new File(app.getAppHome(), ZSO_CONFIG_FILE);
        try {
            File dir = configFile.getParentFile();
            // Checking isDirectory first is needed because mkdirs returns false when the directory
            // already exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Could not create directory " + dir);
            }
            // An existing zso.config is overwritten, not appended to.
            OutputStream os = new FileOutputStream(configFile);
            try {
                props.store(os, "zso configuration of " + app.getName());
            } finally {
                os.close();
            }
        } catch (IOException e) {
            // The failure is logged and reported as false rather than thrown, so the caller
            // decides whether the start goes on.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "createConfigFiles", "ZSO_CONFIG_NOT_WRITTEN", new Object[] { configFile, e }, e);
            return false;
        }
        // The guard avoids building the string of all properties unless FINE is enabled.
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "createConfigFiles", "Wrote " + configFile + ": " + props);
        }
        return true;
    }

    /**
     * On this JDK nothing can be added to the system class loader at run time, so the JVM gets the
     * bootstrap classpath and the application's classpath together; the application runs on the
     * modules it resolved, not on the classpath of this JVM.
     */
    private static String getFullClasspath(Application app) {
        // The LinkedHashSet drops duplicates and keeps the first position, so bootstrap entries
        // keep precedence. On Unix, "a.jar:b.jar" plus "b.jar::c.jar" gives "a.jar:b.jar:c.jar".
        Set<String> entries = new LinkedHashSet<String>();
        addEntries(entries, app.getBootstrapClasspath());
        addEntries(entries, app.getClasspath());
        return String.join(File.pathSeparator, entries);
    }

    private static void addEntries(Set<String> entries, String classpath) {
        if (classpath != null) {
            for (String entry : classpath.split(File.pathSeparator)) {
                // Empty entries, from "::" or a leading or trailing separator, are skipped.
                if (entry.length() > 0) {
                    entries.add(entry);
                }
            }
        }
    }

    private static void putList(Properties props, String prefix, List<String> values) {
        // Keys are numbered from 0 without gaps, so three values give prefix0, prefix1 and
        // prefix2. An empty list writes no keys.
        for (int i = 0; i < values.size(); i++) {
            props.setProperty(prefix + i, values.get(i));
        }
    }
}
