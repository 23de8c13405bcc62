package zero.core.logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.ParsedArgs;

/**
 * Logging configuration class (named in java.util.logging.config.class by Main): the LogManager
 * creates it, and the constructor configures the LogManager from the properties file _logProps
 * with the command line logging options of _parsedArgs applied over it, in this order:
 * <ul>
 * <li>-v sets the root level and the ConsoleHandler level to FINE, -d to FINEST (-d wins);</li>
 * <li>each -loglevel entry "logger=LEVEL" sets "logger.level" (".level=LEVEL" is the root);</li>
 * <li>-logfile sets the FileHandler pattern to the file and adds the FileHandler to the root
 * handlers;</li>
 * <li>each -logprop entry "key=value" sets that property.</li>
 * </ul>
 * Finally every "${name}" in a value is replaced by the system property of that name (Main sets
 * zero.root for this), and the directory of the FileHandler pattern is created if it has no
 * "%" place holder.
 */
public class LoggingConfigurator {

    /** The parsed command line, set by Main before the LogManager is reset. */
    public static ParsedArgs _parsedArgs;

    /** The logging properties file, set by Main before the LogManager is reset. */
    public static File _logProps;

    static final String HANDLERS = "handlers";

    static final String ROOT_LEVEL = ".level";

    static final String LEVEL_SUFFIX = ".level";

    static final String CONSOLE_LEVEL = "java.util.logging.ConsoleHandler.level";

    static final String FILE_HANDLER = "java.util.logging.FileHandler";

    static final String FILE_PATTERN = FILE_HANDLER + ".pattern";

    private static final Pattern SYSTEM_PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

    public LoggingConfigurator() throws IOException {
        // Read from static fields because the LogManager creates this class through its
        // no-argument constructor.
        Properties props = getProperties(_logProps, _parsedArgs);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        props.store(bytes, null);
        // readConfiguration takes a stream, so the merged properties are stored and read back.
        // store escapes them in the format load expects.
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(bytes.toByteArray()));
        // Creates the root handlers now, while System.err is still the real one: Main then
        // redirects System.out and System.err, and a ConsoleHandler created later would write
        // every log record into the redirected stream, logging it a second time.
        Logger.getLogger("").getHandlers();
    }

    /**
     * Returns the logging properties of logProps (none if null) with the options of args (none if
     * null) applied.
     */
    static Properties getProperties(File logProps, ParsedArgs args) throws IOException {
        Properties props = new Properties();
        if (logProps != null) {
            InputStream in = new FileInputStream(logProps);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }

        if (args != null) {
            String level = args.debug ? "FINEST" : (args.verbose ? "FINE" : null);
            if (level != null) {
                // ConsoleHandler is lowered too, since its own level, INFO by default, would still
                // drop FINE records.
                props.setProperty(ROOT_LEVEL, level);
                props.setProperty(CONSOLE_LEVEL, level);
            }

            for (String loglevel : args.loglevels) {
                // Splits at the last '=': "com.x=FINE" sets "com.x.level", and ".level=FINE" sets
                // ".level". An entry without '=' makes substring throw.
                int eq = loglevel.lastIndexOf('=');
                String name = loglevel.substring(0, eq);
                props.setProperty(name.equals(ROOT_LEVEL) ? ROOT_LEVEL : name + LEVEL_SUFFIX,
                        loglevel.substring(eq + 1));
            }

            if (args.logfile != null) {
                props.setProperty(FILE_PATTERN, args.logfile);
                String handlers = props.getProperty(HANDLERS, "").trim();
                // The space padding matches whole names in a comma or space separated list. For
                // example, "java.util.logging.ConsoleHandler" becomes
                // "java.util.logging.ConsoleHandler, java.util.logging.FileHandler".
                if (!(" " + handlers.replace(',', ' ') + " ").contains(" " + FILE_HANDLER + " ")) {
                    props.setProperty(HANDLERS, handlers.length() == 0 ? FILE_HANDLER : handlers + ", "
                            + FILE_HANDLER);
                }
            }

            for (String logprop : args.logprops) {
                // Splits at the first '=', so values may contain '=': "a=b=c" sets a to "b=c".
                // These are applied last and override every option above.
                int eq = logprop.indexOf('=');
                props.setProperty(logprop.substring(0, eq), logprop.substring(eq + 1));
            }
        }

        // Runs after the options, so values from the command line are expanded as well.
        for (String key : props.stringPropertyNames()) {
            props.setProperty(key, expand(props.getProperty(key)));
        }

        String pattern = props.getProperty(FILE_PATTERN);
        if (pattern != null) {
            // Example: "logs/zero.log" creates logs under the working directory. A pattern with
            // '%' is resolved only by FileHandler, so its directory is not known here.
            File dir = new File(pattern).getAbsoluteFile().getParentFile();
            if (dir != null && dir.getPath().indexOf('%') == -1) {
                dir.mkdirs();
            }
        }
        return props;
    }

    /**
     * Replaces each "${name}" in value by the system property name; unknown names are left as
     * they are.
     */
    static String expand(String value) {
        Matcher m = SYSTEM_PROPERTY.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement = System.getProperty(m.group(1));
            // quoteReplacement keeps '$' and '\' in values literal. Replaced text is not scanned
            // again.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
