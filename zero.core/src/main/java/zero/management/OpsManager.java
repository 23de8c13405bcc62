package zero.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.utils.Utils;
import zero.monitor.Monitor;

/**
 * The operations behind the ops-manager API (/opsmanager/application): status, statistics and
 * information of this application ("self"), of a named application beside it (a sibling
 * directory of /config/root) or of all of them, and starting, stopping and recycling them.
 *
 * Reply shapes: status is {"&lt;name&gt;": "STARTED|STOPPED|UNKNOWN", "&lt;name&gt;_STATUS_INFO": info};
 * stats is {"monitoredStats": ...}; info is {"baseURL", "managed", "apphome"}. For all
 * applications, each application's reply is merged (status) or put under its name (stats, info).
 */
public class OpsManager {

    /**
     * Holds only static operations and is never instantiated.
     */
    private OpsManager() {
    }

    // ---------------------------------------------------------------- status

    public static Map<String, Object> getSelfStatus() throws ManagementException {
        // This application always reports STARTED, since it is the one answering.
        return statusOf(getSelf());
    }

    public static Map<String, Object> getStatus(String appName) throws ManagementException {
        return statusOf(getNamed(appName));
    }

    public static Map<String, Object> getAllStatus() throws ManagementException {
        // Replies are merged into one flat map. Keys differ per application because each carries
        // the directory name. With no applications the result is empty.
        Map<String, Object> result = new HashMap<String, Object>();
        for (Application app : getAll()) {
            result.putAll(statusOf(app));
        }
        return result;
    }

    // ---------------------------------------------------------------- stats

    /**
     * @return the monitor data of this process, as ManagedApplication.getStats() gives it in
     *         process
     */
    public static Map<String, Object> getSelfStats() throws ManagementException {
        Map<String, Object> result = new HashMap<String, Object>();
        // Read directly from this process's monitor; no HTTP call is made.
        result.put(ManagedApplication.MONITORED_STATS_INFO_KEY, Monitor.getMonitorData());
        return result;
    }

    public static Map<String, Object> getStats(String appName) throws ManagementException {
        Application app = getNamed(appName);
        // Asking this application over HTTP would make it call itself, so it answers from its own
        // monitor.
        if (app.isThisApp()) {
            return getSelfStats();
        }
        return statsOf(app);
    }

    public static Map<String, Object> getAllStats() throws ManagementException {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Application app : getAll()) {
            // Applications that are not managed get no entry at all, rather than an empty one.
            if (app instanceof ManagedApplication) {
                result.put(app.getName(), app.isThisApp() ? getSelfStats() : statsOf(app));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- info

    public static Map<String, Object> getSelfInfo() throws ManagementException {
        return getSelf().getInfo();
    }

    public static Map<String, Object> getInfo(String appName) throws ManagementException {
        return getNamed(appName).getInfo();
    }

    public static Map<String, Object> getAllInfo() throws ManagementException {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Application app : getAll()) {
            result.put(app.getName(), app.getInfo());
        }
        return result;
    }

    // ---------------------------------------------------------------- stop

    /**
     * Asks this process to stop; it stops after the reply has been sent.
     */
    public static void stopSelf() throws ManagementException {
        // Returns at once; the stop itself happens later.
        DaemonManager.requestStop();
    }

    public static void stop(String appName) throws ManagementException {
        Application app = getNamed(appName);
        if (app.isThisApp()) {
            stopSelf();
        } else if (!app.stop()) {
            throw new ManagementException("Application " + appName + " could not be stopped");
        }
    }

    /**
     * Stops the other applications, then this one.
     */
    public static void stopAll() throws ManagementException {
        // Stopping this process is requested last, so every other application has been asked
        // first. The results of the other stops are ignored here.
        boolean stopSelf = false;
        for (Application app : getAll()) {
            if (app.isThisApp()) {
                stopSelf = true;
            } else {
                app.stop();
            }
        }
        if (stopSelf) {
            stopSelf();
        }
    }

    // ---------------------------------------------------------------- start

    public static void start(String appName) throws ManagementException {
        // Throws ManagementException for an application that is not managed. No status check is
        // made here, unlike in startAll.
        managed(getNamed(appName)).start();
    }

    /**
     * Starts every managed application that is not started.
     */
    public static void startAll() throws ManagementException {
        for (Application app : getAll()) {
            // This application is skipped because it is already running to answer the call.
            if ((app instanceof ManagedApplication) && !app.isThisApp() && app.getStatus() != Application.Status.STARTED) {
                app.start();
            }
        }
    }

    // ---------------------------------------------------------------- recycle

    /**
     * Asks this process to recycle: it stops and its supervisor starts it again.
     */
    public static void recycleSelf() throws ManagementException {
        // The reason is stored first, so it is already set when requestRecycle is called.
        GlobalContext.zput("/tmp/zso/recycle/reason", DaemonManager.RECYCLE_REQUESTED);
        DaemonManager.requestRecycle();
    }

    public static void recycle(String appName) throws ManagementException {
        // The managed check comes before the self check, so even this application must be a
        // ManagedApplication to be recycled by name.
        ManagedApplication app = managed(getNamed(appName));
        if (app.isThisApp()) {
            recycleSelf();
        } else {
            app.recycle();
        }
    }

    /**
     * Recycles the other started managed applications, then this one.
     */
    public static void recycleAll() throws ManagementException {
        boolean recycleSelf = false;
        for (Application app : getAll()) {
            if (!(app instanceof ManagedApplication)) {
                continue;
            }
            if (app.isThisApp()) {
                recycleSelf = true;
            } else {
                ((ManagedApplication) app).recycle();
            }
        }
        // This process is recycled last, after every other managed application has been asked.
        if (recycleSelf) {
            recycleSelf();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> statusOf(Application app) {
        Map<String, Object> result = new HashMap<String, Object>();
        // the application answering this request is started; asking it would query itself
        Application.Status status = app.isThisApp() ? Application.Status.STARTED : app.getStatus();
        result.put(app.getName(), status.toString());
        // getInfo builds a new map on each call, so replacing apphome changes only this reply.
        Map<String, Object> info = app.getInfo();
        // ManagedApplication.verifyStatusResponse compares apphome with the canonical path
        info.put(Application.APP_HOME_INFO_KEY, canonicalPath(app.getAppHome()));
        result.put(app.getName() + Application.APP_STATUS_INFO_EXTENSION, info);
        return result;
    }

    private static Map<String, Object> statsOf(Application app) throws ManagementException {
        Map<String, Object> stats = managed(app).getStats();
        // A null reply becomes an empty map, so every stats entry is a map.
        return (stats == null) ? new HashMap<String, Object>() : stats;
    }

    private static ManagedApplication managed(Application app) throws ManagementException {
        if (!(app instanceof ManagedApplication)) {
            throw new ManagementException("Application " + app.getName() + " is not a managed application");
        }
        return (ManagedApplication) app;
    }

    private static Application getSelf() throws ManagementException {
        // Unset when this process has loaded no application.
        String root = (String) GlobalContext.zget("/config/root");
        Application app = (root == null) ? null : Application.getApplication(new File(root));
        if (app == null) {
            throw new ManagementException("This process runs no application");
        }
        return app;
    }

    private static Application getNamed(String appName) throws ManagementException {
        Application app = null;
        // a name is a directory beside this application, never a path
        if (appName != null && appName.length() > 0 && appName.indexOf('/') == -1 && appName.indexOf('\\') == -1
            && !appName.equals(".") && !appName.equals("..")) {
            // An unknown name and a rejected name both end in the same exception below.
            app = Application.getApplication(appName);
        }
        if (app == null) {
            throw new ManagementException("No application named " + appName);
        }
        return app;
    }

    /**
     * @return the applications in the directory that holds this application, this one included
     */
    private static List<Application> getAll() throws ManagementException {
        // getAbsoluteFile comes first, so a relative appHome such as "app" still has a parent. At
        // a filesystem root the parent is null and the list is empty.
        File parent = getSelf().getAppHome().getAbsoluteFile().getParentFile();
        List<Application> result = new ArrayList<Application>();
        // listFiles gives null on an I/O error, which also yields an empty list.
        File[] children = (parent == null) ? null : parent.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && Utils.isZeroApp(child)) {
                    // Looked up by name, so it is resolved against getParentDir, not taken from
                    // child. A null result is skipped.
                    Application app = Application.getApplication(child.getName());
                    if (app != null) {
                        result.add(app);
                    }
                }
            }
        }
        return result;
    }

    private static String canonicalPath(File file) {
        try {
            // If canonicalization fails, the absolute path is used instead.
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
