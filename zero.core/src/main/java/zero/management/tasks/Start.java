package zero.management.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.ParsedArgs;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.EnvUtil;
import zero.management.nativ.process.Process;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.resource.MessagesConstants;
import zero.management.zso.configbuilder.Builder;
import zero.util.UTF8FileReader;

public class Start extends ZeroBaseTask {
    private static final String      CLASS_NAME        = Start.class.getName();
    private static final Logger      logger            = Logger.getLogger(CLASS_NAME,
                                                               "zero.management.resource.messages");

    public static final String       TASK_NAME         = "start";
    public static final String       OPTION_FOREGROUND = "-fg";
    public static final String       OPTION_JVMARG     = "-jvmarg";

    public static final String       OPTION_PRETASKARG            = "-pretaskarg";
    public static final String       OPTION_TASKARG               = "-arg";
    public static final String       OPTION_CONFIG_OVERRIDE       = "-G";
    public static final String       OPTION_FORCE                 = "-force";
    public static final String       OPTION_LOGLEVEL              = "-loglevel";
    public static final String       OPTION_DEBUG                 = "-d";
    public static final String       OPTION_VERBOSE               = "-v";

    public static final String       JAVA_HOME_ENV                = "JAVA_HOME=";

    /**
     * These paths are resolved once, when the class loads, from /config/appLogDir. They do not
     * follow later changes to that setting.
     */
    public static final File LOG_DIRECTORY        = new File((String)GlobalContext.zget("/config/appLogDir"));
    public static final File ZSO_EXIT_LOG_FILE    = new File(Start.LOG_DIRECTORY, "zsoExit.log");
    public static final File ZSO_STD_OUT_FILE     = new File(Start.LOG_DIRECTORY, "zsostdout.log");
    public static final File ZSO_STD_ERR_FILE     = new File(Start.LOG_DIRECTORY, "zsostderr.log");


    @Override
    public String getCommand() {
        return MessagesConstants.getString("zero.management.StartCmd.name");
    }

    @Override
    public void runTask(List<String> args) throws CliException {
        // add and parse the arguments
        CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<>();
        options.add(OPTION_FOREGROUND);
        options.add(OPTION_JVMARG);
        options.add(OPTION_PRETASKARG);
        options.add(OPTION_TASKARG);
        options.add(OPTION_CONFIG_OVERRIDE);
        options.add(OPTION_LOGLEVEL);
        options.add(OPTION_DEBUG);
        options.add(OPTION_VERBOSE);
        options.add(OPTION_FORCE);

        parser.setValidOptions(options, 0);
        parser.parse(args);

        // get the current app home and the desired foreground status
        File appHome = getResolvedAppRoot();
        boolean foreground = parser.hasOption(OPTION_FOREGROUND);

        boolean deletePidsIfNecessary = parser.hasOption(OPTION_FORCE);
        ManagedApplication managedApp = getRunnableManagedApp(appHome, deletePidsIfNecessary);
        // The reason has already been logged by the runnable checks, so only the exit code is set
        // here.
        if (managedApp == null) {
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            return;
        }
        if (deletePidsIfNecessary) {
            managedApp.deleteAllExistingPidFiles();
        }

        File zsoExecutable = findZso();
        if (zsoExecutable == null) {
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
        } else {
            // Cleanup runs before any config is generated, so that a stale zsoExit.log from an
            // earlier run cannot be read as this launch's exit status.
            performCleanup(managedApp.getAppHome());

            ParsedArgs cliArgs = (ParsedArgs)GlobalContext.zget("/event/parsedArgs");

            if (!generateConfigFiles(managedApp,
                                parser.getOptionList(OPTION_JVMARG),
                                getAllPreTaskArgs(parser, cliArgs),
                                parser.getOptionList(OPTION_TASKARG),
                                foreground)) {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
                return;
            }

            try {
                int launchResult = launchZso(getFileString(zsoExecutable), getFileString(appHome), foreground);

                if (launchResult == 0) {

                    //
                    // Retrieve the baseURL of the started app and print it for the user
                    //

                    URL httpURL = managedApp.getBaseURL("http");
                    URL httpsURL = managedApp.getBaseURL("https");

                    // When both base URLs exist they are printed separated by a space. When
                    // neither exists, nothing is printed, even though the start succeeded.
                    if (httpURL != null && httpsURL != null) {

                        StringBuilder sb = new StringBuilder().append(httpURL).append(" ").append(httpsURL);
                        System.out.println(MessagesConstants.getString("zero.management.StartCmd.success",
                                                                       sb.toString()));

                    } else if (httpURL != null) {

                        System.out.println(MessagesConstants.getString("zero.management.StartCmd.success", httpURL));

                    } else if (httpsURL != null) {

                        System.out.println(MessagesConstants.getString("zero.management.StartCmd.success", httpsURL));
                    }

                } else {
                    logZsoError(managedApp, launchResult);
                    System.out.println(MessagesConstants.getString("zero.management.StartCmd.failed", launchResult));
                    GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
                }
            } catch (ProcessOpException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "ZSO_COULD_NOT_BE_STARTED", e, e);
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
    }

    /**
     * Generates all the necessary ZSO and Zero files that will be needed to start up the application.
     *
     * @param  app               The managed Zero application that is about to be started
     * @param  jvmArgs           A list of all the JVM arguments that are to be applied to the JVM when it starts up
     * @param  preTaskArgs       A list of the arguments to be passed ahead of the task
     * @param  taskArgs          A list of the arguments to be passed to the task
     * @param  foreground        If true, indicates that the application is being launched in the foreground
     * @return boolean           Indicator to whether the generate operation was successful.
     */
    private boolean generateConfigFiles(Application   app,
                                        List<String>  jvmArgs,
                                        List<String>  preTaskArgs,
                                        List<String>  taskArgs,
                                        boolean       foreground) {
        // The foreground flag is set only when true. A true value left from an earlier put in the
        // same context is not cleared here.
        if (foreground) {
            GlobalContext.zput("/config/zso/foreground", Boolean.valueOf(foreground));
        }

        // Logging level of cli needs to be passed into zso via config
        GlobalContext.zput("/config/zso/loggingLevel", getLoggingLevel(logger));

        return Builder.createConfigFiles(app, jvmArgs, preTaskArgs, taskArgs);
    }

    /**
     * Launches the ZSO program
     *
     * @param  exe         Path of the ZSO executable
     * @param  appHome     Path of the application's home directory
     * @param  foreground  If true, waits for the process to terminate
     * @return int         0 if ZSO started, otherwise its exit code
     * @throws ProcessOpException
     */
    private int launchZso(String exe, String appHome, boolean foreground) throws ProcessOpException {
        CreationParams createParams = new CreationParams();
        // Fails with a ClassCastException if /config/zso/umask is not a Number, or with a
        // NullPointerException if it is unset.
        createParams.setUmask(((Number)GlobalContext.zget("/config/zso/umask")).intValue());
        createParams.setExecutable(exe);
        createParams.setWorkingDirectory(appHome);
        createParams.setCommandLineArgs(new String[] { appHome });

        if (foreground) {
            createParams.setDetachProcess(false);
            createParams.setInheritParentStreams(true);
        } else {
            createParams.setDetachProcess(true);                        //create the process in a new group
            createParams.setInheritParentStreams(false);                //do not inherit the parent's standard streams

            //
            // Only redirect the standard output and error to files when FINE logging is enabled.
            //
            if (logger.isLoggable(Level.FINE)) {
                createParams.setStdFileName(1, getFileString(ZSO_STD_OUT_FILE));
                createParams.setStdFileName(2, getFileString(ZSO_STD_ERR_FILE));
            }
        }

        EnvUtil envUtil = ProcessFactory.getEnvUtil();
        String[] environment = envUtil.getEnvironment();
        environment = addJavaHome(environment);

        createParams.setEnvironment(environment);

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "launchZso", "launching process with " + createParams);               //$NON-NLS-1$ //$NON-NLS-2$
        }
        Process process = ProcessFactory.create(createParams);

        // In the foreground, the child's own exit code is returned as is, so a zero exit is
        // reported as a successful start.
        if (foreground) {
            //wait for the zso process to terminate and then get the exit code
            process.waitForTermination();
            return process.getExitCode();
        }

        // Background launch counts as started only once zso.pid holds this process's id within
        // 10000 ms. If the process dies or the wait times out, the exit code is read from
        // zsoExit.log instead.
        if (didZSOStart(appHome, process, 10000)) {
            return 0;
        }

        // Gives -1 when zsoExit.log has no "ExitStatus:" marker or its value does not parse.
        // Callers treat any non-zero value as a failed start.
        return getZsoExitCode(new File(appHome));
    }

    /**
     * Collects the arguments to be passed ahead of the task: the -pre and -post configs, -pretaskarg entries,
     * -G config overrides, -loglevel options and the -d and -v flags.
     *
     * @param  parser   The parsed command line of this task
     * @param  cliArgs  The arguments parsed by the cli
     * @return The list of arguments, or null if there are none
     */
    @SuppressWarnings("boxing")
    protected List<String> getAllPreTaskArgs(CommandLine parser, ParsedArgs cliArgs) {
        ArrayList<String> result = new ArrayList<String>();
        for (String config : cliArgs.preconfig) {
            result.add("-pre=" + config);                           //$NON-NLS-1$ <-- Notice we add the '='
        }
        for (String config : cliArgs.postconfig) {
            result.add("-post=" + config);                          //$NON-NLS-1$ <-- Notice we add the '='
        }

        List<String> args = null;

        args = parser.getOptionList(OPTION_PRETASKARG);             // pick up -pretaskarg entries
        if (args != null) {
            result.addAll(args);
        }

        args = parser.getOptionList(OPTION_CONFIG_OVERRIDE);        // pick up -G config overrides
        if (args != null) {
            // Entries from the cli's manualconfig are appended to the list returned for -G. That
            // list comes from the parser and is modified in place.
            args.addAll(cliArgs.manualconfig);
        } else {
            args = cliArgs.manualconfig;
        }
        if (args != null) {
            for (String arg : args) {
                result.add("-G=" + arg);            //$NON-NLS-1$ <-- Notice we add the '='
            }
        }

        // pick up -loglevel options
        args = parser.getOptionList(OPTION_LOGLEVEL);
        if (args != null) {
            for (int i = 0; i < args.size(); ++i) {
                String arg = args.get(i);
                // A bare level such as "FINE" becomes "-loglevel=FINE". A value that already
                // contains '=', such as "a.b=FINE", becomes "-loglevel:a.b=FINE".
                if (arg.indexOf("=") == -1) {
                    arg = "-loglevel=" + arg;
                } else {
                    arg = "-loglevel:" + arg;
                }
                // This rewrites the parser's own option list in place, so any later reader of
                // -loglevel on this parser sees the prefixed values.
                args.set(i, arg);
            }
            result.addAll(args);
        }

        // see if debug (-d) was specified, if so, add it as a pre task argument
        if (cliArgs.debug || parser.hasOption(OPTION_DEBUG)) {
            result.add(OPTION_DEBUG);
        }

        // see if verbosity was specified, if so, add it as a pre task argument
        if (cliArgs.verbose || parser.hasOption(OPTION_VERBOSE)) {
            result.add(OPTION_VERBOSE);
        }

        // Returns null rather than an empty list when there are no pre-task arguments.
        return (result.size() == 0) ? null : result;
    }

    /**
     * Looks up the ZSO executable based on the OS
     *
     * @return File       The handle to the ZSO executable or null if it can't be found
     * @throws CliException
     */
    private File findZso() throws CliException {
        File result = null;
        String osName = null, archName = null;

        try {
            osName = ToolsUtils.getOsName();
            archName = ToolsUtils.getOsArch();
        } catch (IOException ex) {
            throw new CliException(ex);
        }

        String zsoPackagePath = (String)GlobalContext.zget("/config/dependencies/zero.management.zso");
        String directory = zsoPackagePath + '/' + "lib" + '/' + archName + '/' + osName;
        File dirFile = new File(directory);
        File tempExecutable = null;
        if (osName.equals("windows")) {
            tempExecutable = new File(dirFile, "zso.exe");
        } else {
            tempExecutable = new File(dirFile, "zso");
        }

        if (tempExecutable.isFile()) {
            result = tempExecutable;

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", "Found ZSO executable == " + result); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger,
                              Level.FINE,
                              CLASS_NAME,
                              "runTask", "Could not find ZSO executable at == " + tempExecutable); //$NON-NLS-1$ //$NON-NLS-2$
            }
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "ZSO_NOT_FOUND", new Object[] { osName, archName });
        }

        return result;
    }

    /**
     * Gets the path string to the specified file.
     *
     * @param  file  The file for which its path is to be retrieved.
     * @return String The path string (based on the file's canonical path) for the file.
     */
    private String getFileString(File file) {
        // The absolute path is the fallback, used when canonical resolution throws an IOException.
        String result = file.getAbsolutePath();

        try {
            result = file.getCanonicalPath();
        } catch (IOException ioex) {
        }
        ;

        return result;
    }

    /**
     * Sets the JAVA_HOME entry in the given environment values, replacing an existing entry in place
     * or returning a new array with the entry appended.
     *
     * @param  environment  The environment values
     * @return The environment values containing the JAVA_HOME entry
     */
    private String[] addJavaHome(String[] environment) {
        // The child's JAVA_HOME is pointed at the JVM running this task, overriding any inherited
        // value.
        String javaHome = System.getProperty("java.home");          //$NON-NLS-1$

        for (int i = 0; i < environment.length; ++i) {
            String entry = environment[i];
            // The name match ignores case, but the replacement is always written with the
            // upper-case JAVA_HOME= prefix. Only the first matching entry is replaced, and the
            // array passed in is modified.
            if (entry.toUpperCase().startsWith(JAVA_HOME_ENV)) {
                String newJavaHome = JAVA_HOME_ENV + javaHome;
                environment[i] = newJavaHome;
                return environment;
            }
        }

        // No JAVA_HOME entry was present, so the array grows by one. For example, 12 entries
        // become 13, with JAVA_HOME last.
        String[] newEnvironment = new String[environment.length + 1];
        System.arraycopy(environment, 0, newEnvironment, 0, environment.length);
        newEnvironment[newEnvironment.length - 1] = JAVA_HOME_ENV + javaHome;

        return newEnvironment;
    }

    /**
     * Checks to see if ZSO started, by waiting until the process id is written to the zso.pid file
     *
     * @param  appHome
     * @param  process  The launched ZSO process
     * @param  timeOut  The maximum time to wait in milliseconds
     * @return boolean
     */
    private boolean didZSOStart(String appHome, Process process, long timeOut) {
        boolean started = false;
        long currentTime = System.currentTimeMillis();
        // timeOut changes from a duration into an absolute deadline here. For example, a start
        // time of 1,000,000 ms plus 10000 gives a deadline of 1,010,000 ms.
        timeOut += currentTime;
        File zsoPid = new File(GlobalContext.zget("/config/root") + File.separator + ".zero" + File.separator
                               + "private" + File.separator + "zso" + File.separator + "zso.pid");
        try {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger,
                              Level.FINE,
                              CLASS_NAME,
                              "didZSOStart", "Waiting for ZSO to start:  Need " + zsoPid + " to have " + process.id() + " written to it"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // The loop exits early when the process dies, so a child that fails fast is not waited
            // on for the full timeout. The pid file is polled every 500 ms, which is about 20
            // reads for a 10000 ms timeout.
            while ((timeOut > currentTime) && process.isAlive()) {
                String pidFromFile = readFile(zsoPid);
                // readFile never returns null, so a missing or empty pid file simply fails the
                // comparison and polling continues.
                if (pidFromFile.equals(process.id())) {
                    started = true;
                    break;
                }
                // An interrupt only cuts this sleep short. The loop keeps polling until the
                // deadline is reached, and the interrupt status is not restored.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                }
                currentTime = System.currentTimeMillis();
            }
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger,
                              Level.FINE,
                              CLASS_NAME,
                              "didZSOStart",
                              "Dropping out of did ZSO start: started = " + started + ": isAlive = " + process.isAlive()
                              + ": timeout occurred = "
                              + (timeOut <= currentTime));
            }
            return started;
        } catch (ProcessOpException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "didZSOStart", "ZSO_CHECK_EXCEPTION", e, e);
        }
        return started;
    }

    /**
     * Reads the first line of the file specified and returns it trimmed
     *
     * @param  file The file to read the contents of
     *
     * @return The file's first line, or an empty String if the file doesn't exist, has no data or could not be read
     */
    private String readFile(File file) {
        String result = "";
        if (file.exists()) {
            UTF8FileReader fr = null;
            BufferedReader br = null;

            try {
                fr = new UTF8FileReader(file);
                br = new BufferedReader(fr);

                // Only the first line is used, trimmed. A file without any lines yields "".
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    result = line.trim();

                    break;
                }
            } catch (IOException ioex) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger,
                                  Level.FINE,
                                  CLASS_NAME,
                                  "readZsoPidFile", "IOException occurred reading zso pid file: " + ioex, ioex); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile", "zso pid file does not exist yet");
            }
        }
        ;
        return result;
    }

    /**
     * Return ManagedApplication instance which is ready to be started
     *
     * @param  appHome     The application's home directory
     * @param  deletePids If true, the application's status is not checked
     * @return ManagedApplication instance. Null if the application is not runnable.
     */
    public static ManagedApplication getRunnableManagedApp(
                                                           File appHome,
                                                           boolean deletePids
    ) {
        ManagedApplication managedApp = null;

        Application app = Application.getApplication(appHome);
        if (isRunnable(app, appHome, deletePids)) {
            managedApp = (ManagedApplication)app;
        }

        return managedApp;
    }

    /**
     * Is this application runnable.
     *
     * @param  app     The application instance
     * @param  appHome     The application's home directory
     * @param  deletePids If true, the application's status is not checked
     * @return boolean
     */
    public static boolean isRunnable(
                                     Application app,
                                     File appHome,
                                     boolean deletePids) {
        boolean runnable = false;

        if (app != null) {
            // The checks short-circuit from left to right. With -force, the stopped-status check
            // is skipped entirely.
            if (isAppManged(app, appHome) && (deletePids || isAppStopped(app, appHome)) && isContextRootValid(app.getContextRoot(), appHome)) {
                runnable = true;
            }
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isRunnable", "NOT_VALID_APPLICATION_DIR", appHome);
        }

        return runnable;
    }

    /**
     * Is this application managed
     *
     * @param  app The application instance
     * @param  appHome The application's home directory
     * @return True or false which indicates whether this is a managed application or not
     */
    public static boolean isAppManged(
                                      Application app,
                                      File appHome) {
        boolean managed = false;

        if (app instanceof ManagedApplication) {
            managed = true;
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isAppManaged", "NOT_MANAGED_APPLICATION", appHome);
        }

        return managed;
    }

    /**
     * Is this application stopped
     *
     * @param  app The application instance
     * @param  appHome The application's home directory
     * @return True or false which indicates whether app is stopped or not
     */
    public static boolean isAppStopped(
                                       Application app,
                                       File appHome) {
        Application.Status status = app.getStatus();
        if (status == Application.Status.STOPPED) {
            return true;
        }

        if (status == Application.Status.STARTED) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "isAppStarted", "APPLICATION_ALREADY_STARTED", appHome);
        }

        if (status == Application.Status.UNKNOWN) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "isAppStarted", "APPLICATION_CANNOT_START_UNKNOWN_STATE");
        }

        return false;
    }

    /**
     * Return true if context root is valid, false otherwise.
     *
     * @param  contextRoot The application's context root.
     * @param  appHome The application's home directory
     * @return True or false which indicates whether this app has a valid contextRoot
     */
    public static boolean isContextRootValid(String contextRoot, File appHome) {
        boolean valid = false;

        // A null context root is treated as blank for trimming and is reported as invalid below.
        String trimCtxRoot = (contextRoot == null) ? "" : contextRoot.trim();

        // A null root is invalid. A non-blank root must begin with "/". A blank root passes this
        // check and then goes on to the URI syntax check.
        if (contextRoot == null || (trimCtxRoot.length() > 0 && !trimCtxRoot.startsWith("/"))) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isContextRootValid", "CONTEXTROOT_INVALID", new String[] { appHome.getAbsolutePath(), contextRoot });
        } else {
            try {
                new URI(contextRoot);
                valid = true;
            } catch (URISyntaxException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isContextRootValid", "CONTEXTROOT_NOT_URI", new String[] { appHome.getAbsolutePath(), contextRoot, e.getMessage() });
            }
        }

        return valid;
    }

    private void performCleanup(File appHome) {
        resetZsoLogFile(appHome);
        CleanupUtil.cleanup(appHome);
    }

    private void resetZsoLogFile(File apphome) {
        File zsoLogFile = Start.ZSO_EXIT_LOG_FILE;
        File logsDir = zsoLogFile.getParentFile();

        // A failed delete is only logged at FINE. The old file then remains, and its ExitStatus
        // could be read by getZsoExitCode.
        if (zsoLogFile.isFile()) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "old zso log file exists - deleting file");
            }
            if (!zsoLogFile.delete()) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "old zso log file could not be deleted");
                }
            }
        }

        if (logsDir != null && !logsDir.exists()) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "resetZsoLogFile", "logs directory doesn't exist -- creating it: " + logsDir);
            }
            // mkdir creates only the last directory level, so this fails when the parent of the
            // logs directory is missing.
            if (!logsDir.mkdir()) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", "attempt to create logs directory did not succeed");
                }
            }
        }
    }

    /**
     * Reads the ZSO zsoExit.log file to determine the exit code given by the ZSO process
     *
     * @param  apphome
     * @return int
     */
    private int getZsoExitCode(File apphome) {
        int result = -1;

        String zsoLogFileContents = readZsoLogFileContents(apphome);

        String exitcodeMarker = "ExitStatus:";
        // Uses the first "ExitStatus:" in the text. readFile returns only the first line, so the
        // marker has to appear on that line.
        int index = zsoLogFileContents.indexOf(exitcodeMarker);

        if (index >= 0) {

            // Everything after the marker is parsed as the code. For example, "ExitStatus: 22"
            // gives 22, while "ExitStatus: 22 x" fails to parse and leaves -1.
            String subString = zsoLogFileContents.substring(index + exitcodeMarker.length());
            subString = subString.trim();
            try {
                int rc = Integer.parseInt(subString);
                result = rc;
            } catch (NumberFormatException ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getZsoExitCode", "COULD_NOT_PARSE_ZSO_EXIT_LOG", subString, ex);
            }
        }
        return result;
    }

    /**
     * Retrieves the contents of the ZSO zsoExit.log file
     *
     * @param  apphome
     * @return String
     */
    private String readZsoLogFileContents(File apphome) {
        File zsoLogFile = Start.ZSO_EXIT_LOG_FILE;
        String zsoLogFileContents = readFile(zsoLogFile);

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoLogFileContents", "zsoExit.log contents: " + zsoLogFileContents);
        }

        return zsoLogFileContents;
    }

    /**
     * Return the current level of the given logger by scanning up the tree for a logger that isn't null.
     */
    private static Level getLoggingLevel(Logger logger) {
        Level currentLoggersLevel = logger.getLevel();
        Level result;

        if (currentLoggersLevel != null) {
            result = currentLoggersLevel;
        } else {
            Logger parentLogger = logger.getParent();

            if (parentLogger != null) {
                result = getLoggingLevel(parentLogger);
            } else {
                // When no logger up the chain sets a level, ALL is reported.
                result = Level.ALL;
            }
        }

        return result;
    }

    /**
     * Logs a message based on what zso error occured
     *
     * @param  app          The application that was being started
     * @param  zsoExitCode  The exit code of the ZSO process
     */
    private void logZsoError(Application app, int zsoExitCode) {
        // Handle possible error codes from zso.exe
        switch (zsoExitCode)
        {
        case 1:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_ALLOCATION_ERROR");
            break;
        case 2:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_INVALID_HOME_DIR");
            break;
        case 3:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR");
            break;
        case 4:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_CHDIR_ERROR");
            break;
        case 5:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_MKDIR_ERROR");
            break;
        case 6:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_OPEN_DIR_ERROR");
            break;
        case 7:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_OPEN_FILE_ERROR");
            break;
        case 8:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA");
            break;
        case 9:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_LAUNCH_ERROR");
            break;
        case 10:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_SOCKET_CREATION_ERROR");
            break;
        case 11:
            // Exit codes 11, 22 and 23 share the bind-error message. Code 11 carries -1 because no
            // port is known, while 22 and 23 carry the HTTP and HTTPS ports.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_BIND_ERROR", -1);
            break;
        case 12:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_LISTEN_ERROR");
            break;
        case 13:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_EXEC_ERROR");
            break;
        case 14:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_BAD_CHILD");
            break;
        case 15:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_STATS_RETRIEVAL");
            break;
        case 16:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR");
            break;
        case 17:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_FILE_WRITE_ERROR");
            break;
        case 18:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_CLOSE_ERROR");
            break;
        case 19:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_READ_ERROR");
            break;
        case 20:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR");
            break;
        case 21:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR");
            break;
        case 22:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_BIND_ERROR", Long.toString(app.getHttpPort()));
            break;
        case 23:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_BIND_ERROR", Long.toString(app.getHttpsPort()));
            break;
        default:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError", "ZSO_EXIT_CODE_UNKNOWN_ERROR");
            break;
        }
    }
}
