package zero.management.nativ.process;

import java.util.Arrays;

/**
 * What {@link ProcessFactory#create(CreationParams)} starts: the executable, its arguments,
 * working directory, environment and umask, whether it runs detached in a new session, and where
 * its standard streams go.
 */
public class CreationParams {

    /** File descriptor number of standard output, for {@link #setStdFileName(int, String)}. */
    public static final int STDOUT = 1;
    /** File descriptor number of standard error, for {@link #setStdFileName(int, String)}. */
    public static final int STDERR = 2;

    /**
     * Any negative value keeps the mask of this process; toString prints such values as
     * "inherited".
     */
    private int umask = -1;
    private String executable;
    private String workingDirectory;
    /**
     * Never null: the setter turns null into an empty array, so callers can iterate without
     * checking.
     */
    private String[] commandLineArgs = new String[0];
    private boolean detachProcess;
    private boolean inheritParentStreams;
    private String stdOutFileName;
    private String stdErrFileName;
    private String[] environment;

    /**
     * @param umask the file mode creation mask of the new process (for example 18, octal 022); -1
     *              keeps the mask of this process
     */
    public void setUmask(int umask) {
        this.umask = umask;
    }

    public int getUmask() {
        return umask;
    }

    public void setExecutable(String executable) {
        this.executable = executable;
    }

    public String getExecutable() {
        return executable;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setCommandLineArgs(String[] commandLineArgs) {
        // The given array is stored, not copied, so later changes by the caller show up here.
        this.commandLineArgs = (commandLineArgs == null) ? new String[0] : commandLineArgs;
    }

    public String[] getCommandLineArgs() {
        return commandLineArgs;
    }

    /**
     * @param detachProcess true to start the process in a new session, so it outlives this one
     */
    public void setDetachProcess(boolean detachProcess) {
        this.detachProcess = detachProcess;
    }

    public boolean isDetachProcess() {
        return detachProcess;
    }

    /**
     * @param inheritParentStreams true to give the process this process's stdin, stdout and
     *                             stderr; otherwise its output goes to the files set with
     *                             {@link #setStdFileName(int, String)}, or is discarded
     */
    public void setInheritParentStreams(boolean inheritParentStreams) {
        this.inheritParentStreams = inheritParentStreams;
    }

    public boolean isInheritParentStreams() {
        return inheritParentStreams;
    }

    /**
     * @param fd       {@link #STDOUT} or {@link #STDERR}
     * @param fileName the file that receives that stream
     */
    public void setStdFileName(int fd, String fileName) {
        if (fd == STDOUT) {
            stdOutFileName = fileName;
        } else if (fd == STDERR) {
            stdErrFileName = fileName;
        } else {
            // Only standard output and standard error can be redirected; standard input (0) or any
            // other descriptor is rejected.
            throw new IllegalArgumentException("fd must be 1 or 2: " + fd);
        }
    }

    public String getStdFileName(int fd) {
        // Unlike the setter, an unknown descriptor gives null instead of throwing.
        return (fd == STDOUT) ? stdOutFileName : (fd == STDERR) ? stdErrFileName : null;
    }

    /**
     * @param environment the whole environment of the new process, each entry "NAME=value"; null
     *                    gives it this process's environment
     */
    public void setEnvironment(String[] environment) {
        // Stored as given, without copying; null and an empty array stay distinct.
        this.environment = environment;
    }

    public String[] getEnvironment() {
        return environment;
    }

    @Override
    public String toString() {
        // The umask is shown in octal, so 18 prints as 22; for the environment only the number of
        // entries is shown, not their values.
        return "CreationParams[executable=" + executable + ", args=" + Arrays.toString(commandLineArgs)
               + ", workingDirectory=" + workingDirectory + ", umask=" + ((umask < 0) ? "inherited" : Integer.toOctalString(umask))
               + ", detach=" + detachProcess + ", inheritParentStreams=" + inheritParentStreams
               + ", stdout=" + stdOutFileName + ", stderr=" + stdErrFileName
               + ", environment=" + ((environment == null) ? "inherited" : environment.length + " entries") + "]";
    }
}
