/*
 * Controls one application whose process may be separate or may be the current JVM, and picks for
 * each operation whether to act in this process or remotely. Start runs an external "start"
 * command. Stop, recycle and stats call in-process helpers when inAppProcess() holds, and
 * otherwise go through OpsManagerHandler with the local base URL. Whether the app is alive is
 * judged from pid files under the app home: one zso pid file and per-instance zero pid files. Each
 * pid is probed through the native process library or an OS fallback, and stale files are deleted
 * along the way. The results of inAppProcess and the loaded zso properties are cached in fields
 * after they are first computed.
 */
package zero.management.appconfig;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.process.ExternalZeroProcess;
import zero.cli.tasks.process.LoggingProcessWrapper;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.OpsManagerHandler;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.StopParams;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.monitor.Monitor;

public class ManagedApplication extends Application {

    /**
     * Default passed to zget for /config/id; getPID treats getting this value back as meaning no
     * pid has been stored yet.
     */
    private static final String UNKNOWN_PID = "unknown";

    private static final String CLASS_NAME = ManagedApplication.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    public static final String MONITORED_STATS_INFO_KEY = "monitoredStats";


    /**
     * JVM pid files live at <appHome>/.zero/private/instance/<instanceNumber>/zero.pid, the layout
     * writePID creates and getZeroPIDFiles scans.
     */
    private static final String JVM_PID_FILE_LOCATION_PATH = File.separator + ".zero" + File.separator + "private" + File.separator + "instance";
    /**
     * The zso pid file lives at <appHome>/.zero/private/zso/zso.pid; zso.properties is read from
     * the same directory.
     */
    private static final String ZSO_PID_FILE_LOCATION_PATH = File.separator + ".zero" + File.separator + "private" + File.separator + "zso";
    private static final String ZERO_PID_FILE = "zero.pid";
    private static final String ZSO_PID_FILE = "zso.pid";

    /**
     * Cached once loaded by getZSOPRoperties and never reloaded after that.
     */
    private Properties zsoProperties;
    /**
     * Null means not yet computed; after the first call it holds the final answer for this
     * object's lifetime.
     */
    private Boolean inAppProcess;

    public ManagedApplication(File appHome) {
        super(appHome);
    }

    @Override
    public void start() {

        if (logger.isLoggable(Level.FINE)) {
            String message = "Start requested for application [" + getName() + "]";
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", message);
        }

        // A start is attempted only when the status is not STARTED. Launch failures are logged
        // rather than thrown, so the caller gets no signal of failure.
        if (getStatus() != Status.STARTED) {

            Exception failureReason = null;
            try {
                ExternalZeroProcess zerocmd = new ExternalZeroProcess(getAppHome());
                executeStartCommand(zerocmd);
            } catch (ExternalProcessException ex) {
                failureReason = ex;
            } catch (CliException ex) {
                failureReason = ex;
            } catch (IOException ex) {
                failureReason = ex;
            }
            if (failureReason != null) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "start", "START_APP_FAILED", failureReason, failureReason);
            }
        }
    }
    
    /**
     * Runs the zero "start" command with the app home as working directory. The exit code and
     * output are only logged, so a non-zero exit is not treated as a failure here.
     */
    private void executeStartCommand(ExternalZeroProcess zerocmd) throws ExternalProcessException {
        String[] commandArgs = {"start"};
        zerocmd.setCommandArgs(commandArgs);
        zerocmd.setWorkingDir(getAppHome());

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Staring application via " + zerocmd.getClass().toString() + ", commandArgs = " + commandArgs[0]);
        }

        zerocmd.execute();

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Exit Code of start = " + zerocmd.getExitcode());
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Output start = " + zerocmd.getOutput());
        }
    }

    @Override
    public boolean stop() {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", "Stop requested for application [" + getName() + "]");
        }

        // In-process stop only asks DaemonManager to stop and returns true without waiting. A
        // separate process that is not STOPPED is stopped remotely, and false is returned only if
        // that call throws. An app already STOPPED returns true.
        if (inAppProcess()) {       // this is clearly our process - invoke stop directly
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", "Stopping directly via Main.requstStop()");
            }
            DaemonManager.requestStop();
            return true;
        } else if (getStatus() != Status.STOPPED) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "stop", "Stopping via URL");
            }
            URL baseUrl = getLocalBaseURL();
            try {
                OpsManagerHandler.stopApplication(baseUrl, getAppHome().getCanonicalPath());
            } catch (Exception ex) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "FORCE_STOP_OTHER_APP_FAILED", new Object[]{baseUrl, ex}, ex);
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Restarts the application. Failures are only logged and nothing is returned. The remote path
     * runs only when the status is exactly STARTED, unlike stop, which acts on any status other
     * than STOPPED.
     */
    public void recycle() {


        if (logger.isLoggable(Level.FINE)) {
            String message = "Restart requested for application [" + getName() + "]";
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "recycle", message);
        }

        // In-process restart records recycle reason 3 in the global context before requesting the
        // recycle, so the recycle can act on that reason.
        if (inAppProcess()) {
            // directly run stop via main class
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "recycle", "Restarting directly via Main.requstStop()");
            }

            // Restarting from own process. Recycle is called for this application.
            GlobalContext.zput("/tmp/zso/recycle/reason", 3);
            // 2nd step: recycle according to recycle_reason
            DaemonManager.requestRecycle();
        } else if (getStatus() == Status.STARTED) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "recycle", "Restarting via URL");
            }
            URL baseUrl = getLocalBaseURL();
            try {
                OpsManagerHandler.restartApplication(baseUrl, getAppHome().getCanonicalPath());
            } catch (Exception ex) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "recycle", "FORCE_RESTART_OTHER_APP_FAILED", new Object[]{baseUrl, ex}, ex);
            }
        }
    }

    /**
     * Returns null when the app is not STARTED. In-process, the map holds the monitor data under
     * MONITORED_STATS_INFO_KEY. Remotely, the handler's map replaces it. If the remote call
     * throws, the empty map created below is returned.
     */
    public Map<String, Object> getStats() {
        if (logger.isLoggable(Level.FINE)) {
            String message = "Stats requested for application [" + getName() + "]";
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStats", message);
        }


        Status status = getStatus(); //verify Status if it's running, then only Stats required

        if (status != Status.STARTED) {
            return null;
        }

        Map<String, Object> stats = new HashMap<String, Object>();

        if (inAppProcess()) {
            // directly get monitor data from current application
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStats", "Retrieving stats directly via getMonitorData()");
            }
            stats.put(MONITORED_STATS_INFO_KEY, Monitor.getMonitorData());

        } else if (status == Status.STARTED) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStats", "Retrieving Status via URL");
            }
            URL baseUrl = getLocalBaseURL();
            try {
                stats = OpsManagerHandler.getApplicationStats(baseUrl, getAppHome().getCanonicalPath());
            } catch (Exception ex) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStats", "GET_STATUS_OTHER_APP_FAILED", new Object[]{baseUrl, ex}, ex);
            }
        }

        return stats;
    }

    /**
     * Utility method to check if this application runs in the current process, by comparing the pid stored in the
     * instance's pid file with the pid of this JVM.
     */
    @Override
    public boolean inAppProcess() {
        // Set to FALSE before the check, so an unreadable pid file or an app other than this one
        // leaves the cached answer false for good. Otherwise the zero.pid of the current instance
        // number is read and compared with this JVM's pid from getPID.
        if (inAppProcess == null) {
            inAppProcess = Boolean.FALSE;
           // If this is this application then compute it properly.
            if (isThisApp() && GlobalContext.getContext() != null) {

                File pidPath = new File(getJVMPIDFilesDirectory(), getInstance().toString());
                File pidFile = new File(pidPath, ZERO_PID_FILE);
                String pid;

                try {
                    pid = loadFile(pidFile);
                    inAppProcess = pid.equals(getPID()); // compare their pid to our own.
                } catch (IOException e) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "inAppProcess", "IO_ERROR_CHECKING_FOR_PROCESS", new Object[]{pidFile, e}, e);
                    }

                }
            }
        }
        return inAppProcess;
    }


    @Override
    public boolean isAppStarted() {

        boolean result = false;

        // The zso pid is checked first. The zero pid files are consulted only if the zso process
        // is not found alive. Stale pid files are deleted as a side effect.
        File zsoPidFile = getZSOPIDFile();
        String pid = getPidFromFile(zsoPidFile);
        if (pid != null) {
            result = isProcessStarted(pid);
        }
        // The zso file is removed whenever no live zso process was found, including when the pid
        // could not be read; deleteAPidFile ignores a missing file.
        if (!result) {
            // if necessary, delete marker file
            deleteAPidFile(zsoPidFile);
        }
        if (!result) {  // zeroPIDFiles only needs to be consulted if there isnt any evidence yet.
            List<File> zeroPIDs = getZeroPIDFiles();
            for (File zeroPid : zeroPIDs) {
                pid = getPidFromFile(zeroPid);
                boolean isStarted = false;
                if (pid != null) {
                    isStarted = isProcessStarted(pid);
                    // The result is OR-accumulated and the loop keeps going, so every stale file
                    // is cleaned up. For example, with two instance files, one alive and one dead,
                    // the result is true and only the dead one is deleted.
                    result |= isStarted;
                }
               // if necessary, delete stale marker file
                if (!isStarted) {
                    deleteAPidFile(zeroPid);
                }
            }
        }
        return result;
    }
    
    /**
     *
     * @return File: the zso pid file
     */
    public File getZSOPIDFile() {
        return new File(getZSOPIDFilesDirectory(), ZSO_PID_FILE);
    }
    
    /**
     *
     * @return List the zero pid file
     */
    public List<File> getZeroPIDFiles() {
        // Collects zero.pid files one level down: inside each instance subdirectory, plus any
        // plain file directly in the directory whose path ends with zero.pid. An absent directory
        // yields an empty list.
        List<File> zeroPIDFiles = new ArrayList<File>();
        File appLogsDirFile = getJVMPIDFilesDirectory();
        if (appLogsDirFile.exists()) {
            for (File f : appLogsDirFile.listFiles()) {
                if (f.isDirectory()) {
                    File zeroPID = new File(f, ZERO_PID_FILE);
                    if (zeroPID.exists()) {
                        zeroPIDFiles.add(zeroPID);
                    }
                } else {
                    if (f.getPath().endsWith(ZERO_PID_FILE)) {
                        zeroPIDFiles.add(f);
                    }
                }
            }
        }
        return zeroPIDFiles;
    }

    /**
     * @return the jVMPIDFilesDirectory
     */
    protected File getJVMPIDFilesDirectory() {
        return new File(getAppHome(), JVM_PID_FILE_LOCATION_PATH);
    }

    /**
     * @return the zSOPIDFilesDirectory
     */
    protected File getZSOPIDFilesDirectory() {
        return new File(getAppHome(), ZSO_PID_FILE_LOCATION_PATH);
    }

    /**
     * Tries a graceful stop bounded by a timeout first, then falls back to the hard kill(). When
     * immediate is true it goes straight to kill().
     */
    @Override
    public boolean kill(boolean immediate) {
        if (immediate) {
            return kill();
        }

        boolean success = false;
        try {
            int maxStopTime = getMaxStopTime();
            // The max stop time in seconds is converted to milliseconds plus 10% slack; for
            // example, 30 gives 30000 + 3000 = 33000 ms.
            int stopTime = ((maxStopTime * 1000) + (maxStopTime * 100));
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", "Attempting timed stop for " + stopTime + "ms");
            }

            // start a stop (with max stop time how long to stop in)
            stop();
            // wait for stopping operation to go success or failure
            success = waitForStatusToEqual(Status.STOPPED, stopTime);
        } catch (Exception ex) {
            // getMaxStopTime or stop
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", "Caught Exception attempting stop:  Probably invalid config" + ex, ex);
            }
        }

        // Reached on timeout or on any exception from getMaxStopTime or stop. If this app is the
        // current process, kill() then throws IllegalStateException.
        if (!success) { // stopping operation failed, do another kind of kill stuff
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", "clean stop() with timeout failed.  Attempting kill.");
            }
            success = kill();
        }
        return success;
    }

    /**
     * This kill method <b>will not function on 'self'</b> -- calling this kill method on 'self' will result in an
     * exception.
     *
     */
    @Override
    public boolean kill() {

        // Hard-killing the current JVM is refused with an IllegalStateException.
        if (inAppProcess()) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", "kill() was called when isThisApp()==true -- not allowed");
            }
            throw new IllegalStateException("kill() not allowed on self");
        }
        // Starts true, so an app with no pid files, or whose processes are already gone, counts as
        // killed.
        boolean result = true;

        File zsoPidFile = getZSOPIDFile();
        String pid = getPidFromFile(zsoPidFile);
        if (pid != null && isProcessStarted(pid)) {
            result = killProcess(pid);
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "kill", "kill of zso pid(" + pid + ") was success=" + result);
            }
        }
        // if necessary, delete marker file
        if (result) {  // can only delete file if kill of zso was ok
            // The zso pid file is kept when its kill failed, so a later attempt can still find the
            // pid.
            deleteAPidFile(zsoPidFile);
        }

        List<File> zeroPIDFIleList = getZeroPIDFiles();

        // Each live JVM process is killed and its outcome is ANDed into the result. A file is
        // deleted when its kill succeeded or when there was nothing alive to kill.
        for (File zPIDFile : zeroPIDFIleList) {
            pid = getPidFromFile(zPIDFile);
            boolean tempResult = true;
            if (pid != null && isProcessStarted(pid)) {  // does this process still exist??
                tempResult = killProcess(pid);
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "kill", "kill of java pid(" + pid + ") was success=" + tempResult);
                }
                result = result && tempResult;
            }
           // Delete marker files
            if (tempResult) {
                deleteAPidFile(zPIDFile);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "kill", "Result of kill of application processes = " + result);
        }

        return result;
    }
    
    /**
     * Acts only on regular files. A failed delete is logged at FINER, under the method name "kill"
     * whatever the caller, and is not reported back.
     */
    private void deleteAPidFile(File aPidFile) {
        if (aPidFile.isFile()) {
            boolean deleted = aPidFile.delete();
            if (!deleted && logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "kill", "delete of pid file (" + aPidFile + ") was unsuccessful");
            }
        }
    }

    /**
     * Deletes the zso pid file and all zero pid files of this application.
     */
    public void deleteAllExistingPidFiles() {
        deleteAPidFile(getZSOPIDFile());
        for (File zPIDFile : getZeroPIDFiles()) {
            deleteAPidFile(zPIDFile);
        }
    }
    
    /**
     * Returns the file's contents as the pid, or null when the file is missing or cannot be read;
     * a read error is logged as SEVERE.
     */
    private String getPidFromFile(File pidFile) {
        String pid;
        if (pidFile.isFile()) {
            try {
                pid = loadFile(pidFile);
                return pid;
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "inAppProcess", "IO_ERROR_CHECKING_FOR_PROCESS", new Object[]{pidFile, e}, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * The native library is preferred. Failing to bind to the pid is treated as "not running", and
     * any other exception is logged and also gives false. The handle is released in finally even
     * if isAlive throws.
     */
    private boolean isProcessStarted(String pid) {
        boolean running = false;
        try {
            if (ProcessFactory.isLibraryAvailable()) {

                try {
                    zero.management.nativ.process.Process process = ProcessFactory.bindTo(pid);
                    try {
                        running = process.isAlive();
                    } finally {
                        process.release();
                    }

                } catch (ProcessHasExitedException alreadyExitedEx) {
                    // the process has already exited
                    running = false;

                } catch (ProcessOpException otherEx) {
                    if (logger.isLoggable(Level.FINE)) {
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessStarted", "ProcessOpException occurred -- assume process does not exist: " + otherEx, otherEx);
                    }
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessStarted", "Native library is not available, alternative method will be used");
                }
                running = isProcessRunningFallbackMethod(pid);
            }
        } catch (Exception ex) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isAppRunning", "IO_ERROR_CHECKING_FOR_PROCESS", new Object[]{pid, ex}, ex);
        }
        return running;
    }

    /**
     * Without the native library this returns false, so kill() reports failure and keeps the pid
     * files. A gentle stop is tried first, then a forced terminate if the process is still alive.
     * A process that has already exited counts as success.
     */
    private boolean killProcess(String pid) {
        if (!ProcessFactory.isLibraryAvailable()) {
            return false;
        }
        boolean result = true;
        // Connect to process
        try {
            zero.management.nativ.process.Process process = ProcessFactory.bindTo(pid);

            try {
                if (process.isAlive()) {
                    process.stop();

                    if (process.isAlive()) {
                        StopParams sp = new StopParams();
                        sp.setProcessID(pid);
                        sp.setStopMode(StopParams.STOP_MODE_FORCED);  // gentle was tried the first time, just go agro
                        ProcessFactory.terminate(sp);
                    }
                }
            } finally {
                process.release();
            }

        } catch (ProcessHasExitedException alreadyExitedEx) {
            // we will consider if the process has already exited that you had intended to succeed.
        } catch (ProcessOpException otherEx) {
            // if not able to attain a handle to the process, we assume the process was not killed.
            result = false;
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "killProcess", "ProcessOpException occurred -- assume kill failed: " + otherEx, otherEx);
            }
        }
        return result;
    }

    /**
     * Used only without the native library. On Linux the test is whether /proc/<pid> exists. On
     * Windows tasklist is run with a PID filter. On any other OS the process is assumed to be
     * running, so an existing pid file alone makes the app look started.
     */
    private boolean isProcessRunningFallbackMethod(String pid) throws IOException {
        String osName = System.getProperty("os.name");
        boolean running = false;
        if (osName.equalsIgnoreCase("Linux")) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessRunningFallBackMethod", "Using fallback method on Linux to determine if process exists");
            }
            File procPidFile = new File("/proc/" + pid);
            if (procPidFile.exists()) {
                running = true;
            }

        } else if (osName.toLowerCase().indexOf("win") != -1) {  //NOPMD
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessRunningFallBackMethod", "Using fallback method on Windows to determine if process exists");
            }

            String filter = "\"PID eq " + pid + "\"";
            String[] cmd = {"tasklist", "/FI", filter};
            ProcessBuilder procB = new ProcessBuilder(cmd);
            Map<String, String> envm = procB.environment();
            String path = envm.get("Path");
            String sysroot = envm.get("SystemRoot");
            // make sure the system directories are on the path of the tasklist process
            if (sysroot != null) {
                // Appends SystemRoot, System32 and System32\Wbem to the child's Path so that
                // tasklist can be found.
                path = path + ";" + sysroot + ";" + sysroot + "\\System32" + ";" + sysroot + "\\System32\\Wbem";
                envm.put("Path", path);
            }

            Process proc = procB.start();
            LoggingProcessWrapper pw = new LoggingProcessWrapper(proc);
            try {
                pw.waitFor();
                String op = pw.getOutput();
                // The pid must be surrounded by spaces in the tasklist output, so pid 12 matches a
                // row containing " 12 " but not one containing " 123 ". If the wait is
                // interrupted, running stays false.
                int idx = op.indexOf(" " + pid + " ");
                if (idx != -1) {
                    running = true;
                }

            } catch (InterruptedException e) {
            }
        } else {
            // don't know how to check process status -- will just have to assume process exists.
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "isProcessRunningFallBackMethod", "No fallback method available to determine if process exists, assuming true");
            }
            running = true;
        }

        return running;
    }

    /**
     * Accepts two response shapes. If a "<name>_STATUS_INFO" map is present, its apphome must
     * equal this app's canonical home, which rejects another app answering on the same address.
     * Otherwise the entry under the app name must equal the string form of Status.STARTED. A null
     * response is false.
     */
    @Override
    protected boolean verifyStatusResponse(Map<String, Object> statusResponse) {
        if (statusResponse == null) {
            return false;
        }

        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "verifyStatusResponse", "Status being verified for app, response body: " + statusResponse);
        }

        Map<String, Object> appInfo = (Map<String, Object>) statusResponse.get(getName() + "_" + "STATUS_INFO");
        if (appInfo != null) {
            String respondingAppsHome = (String) appInfo.get("apphome");
            try {
                if (respondingAppsHome == null || !getAppHome().getCanonicalPath().equals(respondingAppsHome)) {
                    if (logger.isLoggable(Level.FINE)) {
                        String message = "apphome returned by status request not equal this app's home -- must be another app answering.  apphome in response: " + respondingAppsHome;
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "verifyStatusResponse", message);
                    }
                    return false;
                }
            } catch (IOException e) {
                // getCanonicalPath of getAppHome failed.
                if (logger.isLoggable(Level.FINE)) {
                    String message = "Could not decode application info: ";
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "verifyStatusResponse", message + e, e);
                }
                return false;
            }

        } else {
            String appsStatusString = (String) statusResponse.get(getName());
            if (appsStatusString == null || !appsStatusString.equals(Status.STARTED.toString())) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "verifyStatusResponse", "Status returned by application did not have the correct app name");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Instance number from the global config, 0 by default; it picks the instance subdirectory
     * used for zero.pid.
     */
    protected Integer getInstance() {
        return GlobalContext.zget("/config/instanceNumber", Integer.valueOf(0));
    }

    /**
     * Writes this JVM's pid into the zero.pid of the current instance, which inAppProcess later
     * compares against. The file is marked for deletion when the JVM exits. The pid is also
     * published under /config/id, so later getPID calls return it without the native lookup.
     */
    public void writePID() {
        Integer id = getInstance();
 
        // Write JVM PID
        File privateIDDir = new File(getJVMPIDFilesDirectory(), id.toString());
        privateIDDir.mkdirs();
        String pid = getPID();
        
        File pidFile = new File(privateIDDir, ZERO_PID_FILE);
        try {
            saveFile(pidFile, pid);
            pidFile.deleteOnExit(); // delete this file when the JVM exits.
        } catch (IOException e) {
            LogHelper.log(logger,
                    Level.SEVERE,
                    CLASS_NAME, "writePid", "PID_FILE_ERROR", e.getMessage(),
                    e);

        }

        if (pid != null) {
            // Write in zconfig so one can consult this place for a PID
            GlobalContext.zput("/config/id", pid);
        }
    }


    /**
     * Return Pid of the current JVM process
     * NB! This is not to confuse with Pid of zso (any application)
     * @return String - current JVM Pid
     */
    protected String getPID() {
        // see if we have a value stored.
        String pid = GlobalContext.zget("/config/id", UNKNOWN_PID);

        // The native self-handle is tried first. The JMX fallback parses a runtime name such as
        // "4321@host": at is 4, giving "4321". If there is no '@', or it is at index 0, the
        // unknown marker is returned. getPID itself does not store the result.
        if (pid == UNKNOWN_PID) {   // we havent ever fetched the PID -- lets fetch it, now.
            try {
                zero.management.nativ.process.Process thisProcess = ProcessFactory.createSelf();
                pid = thisProcess.id();
                thisProcess.release();
            } catch (ProcessOpException ex) {
                // For some reasons we were unable to obtain PID using native bindings - 
                // try to get PID from JMX
                LogHelper.log(logger,
                        Level.WARNING,
                        CLASS_NAME, "getPid", "UNABLE_TO_OBTAIN_PID_DIRECTLY", ex, ex);

                RuntimeMXBean rmxBean = ManagementFactory.getRuntimeMXBean();
                String id = rmxBean.getName();
                int at = (id == null) ? 0 : id.indexOf('@');
                if (at > 0) {
                    pid = id.substring(0, at);
                }
            }
        }
        return pid;
    }

    @Override
    public int getHttpPort() {
        // While zso properties are available, the port comes from them, or -1 if the key is
        // absent; a non-numeric value makes parseInt throw. Otherwise the superclass value is
        // used.
        Properties p = getZSOPRoperties();
        if (p != null) {
            return Integer.parseInt(p.getProperty("/config/http/port", "-1"));
        } else {
            return super.getHttpPort();
        }
    }

    @Override
    public int getHttpsPort() {
        Properties p = getZSOPRoperties();
        if (p != null) {
            return Integer.parseInt(p.getProperty("/config/https/port", "-1"));
        } else {
            return super.getHttpsPort();
        }
    }

    @Override
    public String getIPAddress() {
        // Uses "*" when the zso properties lack an address; otherwise falls back to the
        // superclass.
        Properties p = getZSOPRoperties();
        if (p != null) {
            return p.getProperty("/config/http/ipAddress", "*");
        } else {
            return super.getIPAddress();
        }
    }

    /**
     * isAppStarted runs on every call, before the cache test, so each port or address lookup
     * probes processes and may delete stale pid files. Loading happens only while the app is
     * started. Once loaded, the cached properties are returned even if the app later stops.
     */
    private Properties getZSOPRoperties() {
        if (isAppStarted() && zsoProperties ==null) {
            File zsoConfig = new File(getAppHome(), ".zero/private/zso/zso.properties");
            if (zsoConfig.exists()) {
                try {
                    zsoProperties = ToolsUtils.getProperties(zsoConfig);
                } catch (IOException e) {
                    LogHelper.log(logger,
                            Level.SEVERE,
                            CLASS_NAME, "getZSOProperties", e.getMessage(),
                            e);
                }
            }
        }
        return zsoProperties;
    }
}
