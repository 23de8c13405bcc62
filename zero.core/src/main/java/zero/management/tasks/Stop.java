package zero.management.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 * This is the ZERO Stop command, <code>$ ZERO stop</code>, the Stop command is usually used
 * to stop an application process currently running.
 *     ZERO stop [-force]<br>
 * where:
 * <ul>
 * <li><code>-force</code> kill the process instead of requesting a normal stop</li>
 * </ul>

 */
public class Stop extends ZeroBaseTask {
    private static final String CLASS_NAME = Stop.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    public static final String OPTION_FORCE = "-force";
    
    public static final int MAX_STOP_WAIT_TIME = 60000;

    public static final int STOP_WAIT_CYCLE_TIME = 500;

    @Override
    
    public String getCommand() {
        return MessagesConstants.getString("zero.management.StopCmd.name");
    }

    @Override
    
    public void runTask(List<String> args) throws CliException {
        final CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<String>();
        options.add(OPTION_FORCE);
        parser.setValidOptions(options, 0);
        parser.parse(args);

        // With -force, the normal stop request is skipped and the process is killed directly.
        boolean force = parser.hasOption(OPTION_FORCE);

        File appHome = getResolvedAppRoot();

        // Verify that the directory is a valid application home directory which is also a managed application.
        Application app = Application.getApplication(appHome);
        if (app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);

            // Set the exit code to one (1) since this is an error case.
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            return;
        } else if (!(app instanceof ManagedApplication)) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION", appHome);

            // Set the exit code to one (1) since this is an error case.
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            return;
        }

        ManagedApplication managedApp = (ManagedApplication) app;
        if (force) {
            executeForcedStop(managedApp);
        } else {
            executeStop(managedApp);
        }

        // The status is read again after stopping, so the exit code reflects the state after all
        // waiting, not the result of stop().
        Application.Status status = app.getStatus();
        System.out.println(MessagesConstants.getString("zero.management.StopCmd.status", status));
        if (status != Application.Status.STOPPED) {
            // Set the exit code to one (1) since we were not able to stopped it (or a process was not actually started).
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
        }
    }

    public void executeStop(ManagedApplication app) {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "executeStop", "Executing a normal stop of application.");
        }

        // stop() returns false when the application could not be reached. In that case there is no
        // wait, and the status check below decides whether to kill.
        boolean successfullyReachedApp = app.stop();
        if (successfullyReachedApp) {
            app.waitForStatusToEqual(Application.Status.STOPPED, getMaxWaitTimeMs(app));
        }

        Application.Status status = app.getStatus();
        // A normal stop escalates to a kill whenever the application is not STOPPED after the
        // wait. The total wait can therefore reach twice getMaxWaitTimeMs.
        if (status != Application.Status.STOPPED) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "executeStop", "ZSO_SWITCHING_TO_FORCED_STOP");

            executeForcedStop(app);
        }
    }

    public void executeForcedStop(ManagedApplication app) {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "executeForcedStop", "Executing a Forced Kill of application.");
        }
        app.kill();

        // The same limit is used after the kill. This method reports nothing itself; callers read
        // the status afterwards.
        app.waitForStatusToEqual(Application.Status.STOPPED, getMaxWaitTimeMs(app));
    }

    private int getMaxWaitTimeMs(Application app) {
        // getMaxStopTime is in seconds; the result is in milliseconds plus 10%, with integer
        // division. For example, 30 gives 30000 + 3000 = 33000, and 0 gives 0.
        int result = app.getMaxStopTime() * 1000;
        // Add 10% extra time
        result += (result / 10);

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "getMaxWaitTimeMs", "Max Wait Time being used: " + result);
        }
        return result;
    }
}
