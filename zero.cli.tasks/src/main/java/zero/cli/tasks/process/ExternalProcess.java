/*
 * Runs an external command once as a child process and records its exit code and captured output.
 * Callers set the arguments, and optionally the working directory, the failure policy and the
 * output encoding, then call execute. execute builds the command through getCommand, lets
 * setEnvironment adjust the child's environment, starts the process and waits through
 * LoggingProcessWrapper. Subclasses change the command line and the environment by overriding
 * those two hooks.
 */
package zero.cli.tasks.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

/**
 * Used to simplify execution of external systems commands via a simple command
 * line parameter array API.
 *
 */
public class ExternalProcess {

    private static final String CLASS_NAME = ExternalProcess.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    //
    public static final boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Win") ? true : false;
    public static final String WINDOWS_SHELL_CMD_PREFIX = "cmd";
    public static final String NIX_SHELL_CMD_PREFIX = "sh";
    public static final String javaHome = System.getProperty("java.home");
    //
    private String[] commandArgs = null;
    private File workingDir = null;
    private boolean executed = false;
    /**
     * Starts at 1, so before a successful run, or after a failed start, the exit code reads as a
     * failure.
     */
    private int exitcode = 1;
    private String output = "";
    //
    private File appHome = null;
    /**
     * When true, a nonzero exit code makes execute throw; when false, the caller must check
     * getExitcode itself.
     */
    private boolean failOnError = true;
    //
    private String outputEncoding;

    public ExternalProcess() throws ExternalProcessException, CliException, IOException {
        this(null);
    }

    /**
     * appHome is only stored; this class does not use it when building the command.
     */
    public ExternalProcess(File appHome) throws ExternalProcessException, CliException, IOException {
        this.appHome = appHome;
    }

    public String[] getCommandArgs() {
        return commandArgs;
    }

    public void setCommandArgs(String... commandArgs) {
        this.commandArgs = commandArgs;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public int getExitcode() {
        return exitcode;
    }

    public String getOutput() {
        return output;
    }

    /**
     * Executes the command returned by {@link #getCommand()}, with a working
     * directory set to workingDir.
     * <p>
     * This method is intended to be run only once. After it executes the output
     * values are stored in the {@link #exitcode} and {@link #output} fields and
     * can be accessed via getters.
     *
     * @throws ExternalProcessException
     */
    public void execute() throws ExternalProcessException {
        //
        // this guards one-time execution
        if (this.executed) {
            throw new ExternalProcessException("External Tool Processes can only be executed once");
        }
        // Set before the command is built or started, so even a run that throws cannot be retried
        // on this instance.
        this.executed = true;

        // get the command
        List<String> completeCmd = getCommand();
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "execute", "Running command [" + completeCmd + "]");
        }
        String[] cmdArray = completeCmd.toArray(new String[completeCmd.size()]);
        //
        // Start the process
        Process process;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmdArray);
            // A null working directory makes the child inherit the current directory of this JVM.
            pb.directory(workingDir);
            Map<String, String> env = pb.environment();
            // The map starts as a copy of this JVM's environment; entries the hook puts in it
            // reach only the child.
            setEnvironment(env);

            process = pb.start();

            LoggingProcessWrapper wrapper = new LoggingProcessWrapper(process, outputEncoding);
            // Blocks until the process ends; the wrapper then waits up to two seconds for each
            // reader thread so that the captured output is complete.
            exitcode = wrapper.waitFor();
            output = wrapper.getOutput();
        } catch (Exception ex) {
            // Any failure to start or to wait, including an interrupt, is logged and rethrown as
            // ExternalProcessException wrapping the cause.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "execute",
                    Messages.getString("Process.errorRunningCommand", completeCmd, ex), ex);
            throw new ExternalProcessException(ex);
        }

        // Output and exit code are already stored, so a caller that catches this exception can
        // still read them.
        if (exitcode != 0 && failOnError) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "execute",
                    Messages.getString("Process.cmdDidNotCompleteSuccessfully", completeCmd));
            throw new ExternalProcessException("Command did not complete successfully: " + completeCmd);
        }
    }

    /**
     * The default command is the arguments as given, with no shell: for example, {"ls", "-l"} runs
     * ls directly.
     */
    protected List<String> getCommand() throws ExternalProcessException {
        List<String> completeCmd = new ArrayList<String>();
        Collections.addAll(completeCmd, getCommandArgs());
        return completeCmd;
    }

    /**
     * Hook that does nothing here; subclasses add or change variables in the child's environment.
     */
    protected void setEnvironment(Map<String, String> env) {
    }

    public File getAppHome() {
        return appHome;
    }

    public void setAppHome(File appHome) {
        this.appHome = appHome;
    }

    public boolean isFailOnError() {
        return failOnError;
    }

    public void setFailOnError(boolean failOnError) {
        this.failOnError = failOnError;
    }

    public void setOutputEncoding(String outputEncoding) {
        this.outputEncoding = outputEncoding;
    }
}
