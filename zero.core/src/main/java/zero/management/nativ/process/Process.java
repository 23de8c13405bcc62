package zero.management.nativ.process;

import java.util.concurrent.TimeUnit;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;

/**
 * An operating-system process: one this process started ({@link ProcessFactory#create}), one
 * found by its pid ({@link ProcessFactory#bindTo}) or this process itself
 * ({@link ProcessFactory#createSelf}).
 */
public class Process {

    /** How long {@link #stop()} waits for the process to end after asking it to. */
    private static final long GENTLE_STOP_WAIT_MS = 5000;

    private final ProcessHandle handle;

    /** Set only for a process this process started; it alone gives the exit code. */
    private final java.lang.Process child;

    /**
     * child is null for a process found by its pid and for this process itself.
     */
    Process(ProcessHandle handle, java.lang.Process child) {
        this.handle = handle;
        this.child = child;
    }

    /**
     * @return the pid as a decimal string
     */
    public String id() throws ProcessOpException {
        return String.valueOf(handle.pid());
    }

    public boolean isAlive() throws ProcessOpException {
        return handle.isAlive();
    }

    /**
     * Waits until the process has ended.
     */
    public void waitForTermination() throws ProcessOpException {
        try {
            // A started process is waited on through child, any other only through its handle.
            if (child != null) {
                child.waitFor();
            } else {
                handle.onExit().get();
            }
        } catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new ProcessOpException("Interrupted while waiting for process " + handle.pid(), e);
        } catch (Exception e) {
            throw new ProcessOpException("Could not wait for process " + handle.pid(), e);
        }
    }

    /**
     * @return the exit code of a process this process started, once it has ended
     */
    public int getExitCode() throws ProcessOpException {
        if (child == null) {
            throw new ProcessOpException("The exit code of process " + handle.pid() + " is known only to its parent");
        }
        try {
            // exitValue throws IllegalThreadStateException while the process is still running.
            return child.exitValue();
        } catch (IllegalThreadStateException e) {
            throw new ProcessOpException("Process " + handle.pid() + " has not ended", e);
        }
    }

    /**
     * Asks the process to end (SIGTERM) and waits a short time for it to do so.
     */
    public void stop() throws ProcessOpException {
        // An ended process gets its own exception, thrown before any stop is requested.
        if (!handle.isAlive()) {
            throw new ProcessHasExitedException("Process " + handle.pid() + " has exited");
        }
        boolean requested;
        try {
            // ProcessHandle.destroy throws IllegalStateException for the current process, and
            // returns false when the request cannot be made.
            requested = handle.destroy();
        } catch (IllegalStateException e) {
            throw new ProcessOpException("Process " + handle.pid() + " may not be stopped", e);
        }
        if (!requested) {
            throw new ProcessOpException("Stop of process " + handle.pid() + " could not be requested");
        }
        try {
            // A timeout is swallowed, so stop returns normally even when the process is still
            // running after 5000 ms.
            handle.onExit().get(GENTLE_STOP_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early; the flag is restored but no exception is thrown.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // still running after the wait; the caller decides whether to terminate it
        }
    }

    /**
     * Lets go of the process without affecting it.
     */
    public void release() throws ProcessOpException {
        // nothing is held open for a process
    }

    ProcessHandle getHandle() {
        return handle;
    }

    @Override
    public String toString() {
        return "Process[" + handle.pid() + "]";
    }
}
