package zero.management.nativ.process;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;

/**
 * Starts processes and finds running ones by pid, on the JDK's ProcessBuilder and ProcessHandle.
 * A umask is applied through /bin/sh and a detached process is started through setsid, so both
 * need a POSIX system; each of them replaces itself with the executable, which keeps the pid.
 */
public class ProcessFactory {

    private static final String SHELL = "/bin/sh";
    /**
     * Checked in this order; the first path that exists and is executable is used.
     */
    private static final String[] SETSID_LOCATIONS = { "/usr/bin/setsid", "/bin/setsid" };

    /** Sets the umask, then replaces the shell with the program named by $0. */
    private static final String UMASK_SCRIPT = "umask %s && exec \"$0\" \"$@\"";

    /**
     * Only static methods are offered, so no instance is ever made.
     */
    private ProcessFactory() {
    }

    public static EnvUtil getEnvUtil() {
        return new EnvUtil();
    }

    /**
     * Processes are handled through the JDK, which is always there.
     */
    public static boolean isLibraryAvailable() {
        return true;
    }

    /**
     * Builds the command as [setsid] [/bin/sh -c script] executable args, in that order. For
     * example, a detached launch with umask 18 (octal 22) runs setsid /bin/sh -c "umask 22 && exec
     * \"$0\" \"$@\"" exe arg1. There sh takes exe as $0 and arg1 as $@, so the executable must
     * follow the script directly.
     */
    public static Process create(CreationParams params) throws ProcessOpException {
        if (params.getExecutable() == null) {
            throw new ProcessOpException("No executable given: " + params);
        }
        List<String> command = new ArrayList<String>();
        if (params.isDetachProcess()) {
            command.add(findSetsid());
        }
        // A negative umask leaves the inherited one in place, while 0 still runs "umask 0".
        if (params.getUmask() >= 0) {
            command.add(SHELL);
            command.add("-c");
            command.add(String.format(UMASK_SCRIPT, Integer.toOctalString(params.getUmask())));
        }
        command.add(params.getExecutable());
        for (String arg : params.getCommandLineArgs()) {
            command.add(arg);
        }

        ProcessBuilder pb = new ProcessBuilder(command);
        if (params.getWorkingDirectory() != null) {
            pb.directory(new File(params.getWorkingDirectory()));
        }
        if (params.getEnvironment() != null) {
            Map<String, String> env = pb.environment();
            // A non-null list replaces the whole inherited environment, so only the listed
            // variables reach the child. Entries split at the first '=', so "A=b=c" sets A to
            // "b=c". Entries with no '=' or an empty name are skipped.
            env.clear();
            for (String entry : params.getEnvironment()) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    env.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        if (params.isInheritParentStreams()) {
            pb.inheritIO();
        } else {
            pb.redirectOutput(toRedirect(params.getStdFileName(CreationParams.STDOUT)));
            pb.redirectError(toRedirect(params.getStdFileName(CreationParams.STDERR)));
        }

        try {
            java.lang.Process child = pb.start();
            if (!params.isInheritParentStreams()) {
                // the process reads end-of-file rather than waiting on this process
                child.getOutputStream().close();
            }
            return new Process(child.toHandle(), child);
        } catch (IOException e) {
            throw new ProcessOpException("Could not start " + params, e);
        }
    }

    /**
     * @param pid decimal pid, surrounding white space allowed
     * @return the running process with that pid
     * @throws ProcessHasExitedException if no such process is running
     */
    public static Process bindTo(String pid) throws ProcessOpException {
        long id;
        try {
            // A null pid fails here with a NullPointerException, not a ProcessOpException. For
            // example, " 42 " parses to 42.
            id = Long.parseLong(pid.trim());
        } catch (NumberFormatException e) {
            throw new ProcessOpException("Not a process id: " + pid, e);
        }
        Optional<ProcessHandle> handle = ProcessHandle.of(id);
        // An unknown pid and a pid whose process has ended are reported the same way.
        if (!handle.isPresent() || !handle.get().isAlive()) {
            throw new ProcessHasExitedException("Process " + id + " has exited");
        }
        return new Process(handle.get(), null);
    }

    /**
     * Ends the process named in the parameters: stop mode 1 kills it at once, any other mode asks
     * it to end.
     */
    public static void terminate(StopParams params) throws ProcessOpException {
        ProcessHandle handle = bindTo(params.getProcessID()).getHandle();
        boolean requested;
        try {
            // ProcessHandle throws IllegalStateException for the current process and returns false
            // when the request cannot be made.
            requested = (params.getStopMode() == StopParams.STOP_MODE_FORCED) ? handle.destroyForcibly() : handle.destroy();
        } catch (IllegalStateException e) {
            throw new ProcessOpException("Process " + handle.pid() + " may not be terminated", e);
        }
        // True only means the stop was requested; the process may still be running.
        if (!requested) {
            throw new ProcessOpException("Could not terminate process: " + params);
        }
    }

    /**
     * @return this process
     */
    public static Process createSelf() throws ProcessOpException {
        return new Process(ProcessHandle.current(), null);
    }

    private static Redirect toRedirect(String fileName) {
        return (fileName == null) ? Redirect.DISCARD : Redirect.to(new File(fileName));
    }

    private static String findSetsid() throws ProcessOpException {
        for (String location : SETSID_LOCATIONS) {
            if (new File(location).canExecute()) {
                return location;
            }
        }
        throw new ProcessOpException("setsid not found; a detached process cannot be started");
    }
}
