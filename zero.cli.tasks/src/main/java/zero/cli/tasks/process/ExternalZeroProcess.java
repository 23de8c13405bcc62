/*
 * Runs the zero command-line tool as a child process through ExternalProcess. Construction finds
 * the tool's home directory, first from the zerohome entry of the application's resolved
 * properties and then from the ZERO_HOME environment variable. It fails when the chosen value is
 * not an existing directory. getCommand puts the launcher path before the caller's arguments,
 * wrapped in cmd /c on Windows, adds a verbosity flag that matches this class's logger level, and
 * setEnvironment sets JAVA_HOME and ZERO_EXIT_CMD for the child.
 */
package zero.cli.tasks.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Used to simplify execution of zero commands.
 *
 */
public class ExternalZeroProcess extends ExternalProcess {

    private static final String CLASS_NAME = ExternalZeroProcess.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    //
    // use OS specific calls to invoke zero
    public static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Win") ? true : false;
    public static final String ZERO_TOOLS_WIN_CMD = "zero.bat";
    public static final String ZERO_TOOLS_NIX_CMD = "zero";
    public static final String WINDOWS_SHELL_CMD_PREFIX = "cmd";
    public static final String NIX_SHELL_CMD_PREFIX = "sh";
    public static final String javaHome = System.getProperty("java.home");
    //
    private File zeroHome = null;

    public ExternalZeroProcess() throws ExternalProcessException, CliException, IOException {
        this(null);
    }

    /**
     * Throws instead of returning an object without a home, so getCommand can rely on zeroHome.
     */
    public ExternalZeroProcess(File appHome) throws ExternalProcessException, CliException, IOException {
        super(appHome);

        // Need to find zerohome from
        // 1) the resolved properties of the app home
        // 2) the ZERO_HOME env variable
        //
        zeroHome = findZerohome(appHome);
        if (zeroHome == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "ExternalZeroToolsProcess",
                    Messages.getString("Process.unableToFindZeroHome"));
            throw new ExternalProcessException("Unable to locate zerohome");
        }
    }

    public File getZeroHome() {
        return zeroHome;
    }

    @Override
    protected void setEnvironment(Map<String, String> env) {
        // Overrides any inherited JAVA_HOME with the home of the running JVM, so the tool runs on
        // the same Java as this process.
        env.put("JAVA_HOME", javaHome);
        env.put("ZERO_EXIT_CMD", "true");
    }

    /**
     * Root directory chosen in this order: the given appHome, then /config/root from the global
     * context if a context exists, then the current directory.
     */
    protected final File findZerohome(File appHome) throws CliException, IOException {
        File rootDir = null;
        if (appHome != null) {
            rootDir = appHome;
        } else {
            String root = null;
            if (GlobalContext.getContext() != null) {
                root = (String) GlobalContext.zget("/config/root");
            }
            if (root != null) {
                rootDir = new File(root);
            } else {
                rootDir = new File(".");
            }
        }
        return findZerohomeFromAppHome(rootDir);
    }

    protected File findZerohomeFromAppHome(File appHome) throws CliException, IOException {
        File result = null;

        // read zerohome from the resolved properties of the app
        File propsFile = ToolsUtils.getZeroResolvedProperty(appHome);
        // Null properties, or properties without zerohome, fall through to the environment
        // variable.
        Properties resolvedProps = ToolsUtils.getProperties(propsFile);
        if (resolvedProps != null && resolvedProps.containsKey("zerohome")) {
            result = new File(resolvedProps.getProperty("zerohome"));
        }

        // backup to check env
        if (result == null) {
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "findZerohomeFromAppHome", "zerohome not found - trying to use backup of ZERO_HOME env");
            }
            String zerohomeEnv = System.getenv("ZERO_HOME");
            if (zerohomeEnv != null) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "fineZerohomeFromAppHome", "Found ZERO_HOME with value of " + zerohomeEnv);
                }
                result = new File(zerohomeEnv);
            }
        }
        // A candidate that is not an existing directory is rejected with no further fallback: a
        // stale zerohome in the properties yields null even when ZERO_HOME is valid.
        if (result != null && result.isDirectory()) {
            return result;
        }
        return null;
    }

    @Override
    protected List<String> getCommand() throws ExternalProcessException {
        List<String> baseCommand = new ArrayList<String>(10);
        String zeroExecutable;

        // On Windows the batch launcher runs through cmd /c, giving for example [cmd, /c,
        // <home>\zero.bat, args...]; elsewhere the launcher path is run directly.
        if (IS_WINDOWS) {
            baseCommand.add(WINDOWS_SHELL_CMD_PREFIX);
            baseCommand.add("/c");
            zeroExecutable = ZERO_TOOLS_WIN_CMD;
        } else {
            zeroExecutable = "zero";
        }
        //
        // validate that concatenation is correct
        File cmd = new File(getZeroHome(), zeroExecutable);
        // isFile confirms that the launcher exists as a regular file under the home before the
        // command is built.
        if (cmd.isFile()) {
            String cmdPath = null;
            try {
                // The canonical path resolves links and dot segments; if that fails, the absolute
                // path is used instead.
                cmdPath = cmd.getCanonicalPath();
            } catch (IOException ex) {
                cmdPath = cmd.getAbsolutePath();
            }
            baseCommand.add(cmdPath);
            // FINEST adds -v and FINER adds -d. Because the checks are exclusive and FINEST
            // implies FINER, only -v is added at FINEST.
            if (logger.isLoggable(Level.FINEST)) {
                baseCommand.add("-v");
            } else if (logger.isLoggable(Level.FINER)) {
                baseCommand.add("-d");
            }
            // add command args to complete command
            //
            List<String> completeCmd = new ArrayList<String>(baseCommand);
            // Caller arguments come last, after the launcher path and any flag: for example,
            // [<home>/zero, -d, arg1].
            Collections.addAll(completeCmd, getCommandArgs());
            return completeCmd;
        } else {
            // Thrown from execute before any process starts; executed is already true at that
            // point, so the instance cannot be run again.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "ExternalZeroToolsProcess",
                    Messages.getString("Process.unableToFindUsableZeroCmd", zeroHome));
            throw new ExternalProcessException("Unable to find usable zero cmd");
        }
    }
}
