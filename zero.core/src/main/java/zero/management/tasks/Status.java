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
import zero.management.resource.MessagesConstants;

/**
 * This is the ZERO Status command, <code>$ ZERO status</code>, the Status command is usually used
 * to obtain the application process's current status, for example:
 * 
 *     ZERO status <br>
 * 
 */
public class Status extends ZeroBaseTask {
    private static final String CLASS_NAME = Status.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    public static final int MAX_STOP_WAIT_TIME = 60000;

    public static final int STOP_WAIT_CYCLE_TIME = 500;

    // Exit codes reported for the stopped and unknown states.
    public static final int EXIT_CODE_STOPPED = 3;
    public static final int EXIT_CODE_UNKNOWN = 2;
    
    public static final String OPTION_PID_ONLY = "-pidonly";

    @Override
    
    public String getCommand() {
        return MessagesConstants.getString("zero.management.StatusCmd.name");
    }

    @Override
    
    public void runTask(List<String> args) throws CliException {
        final CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<String>();
        options.add(OPTION_PID_ONLY);
        parser.setValidOptions(options, 0);
        parser.parse(args);

        File appHome = getResolvedAppRoot();

        // Verify that the directory is a valid application home directory.
        Application app = Application.getApplication(appHome);
        // Unlike stats and stop, any valid application is accepted here, whether or not it is a
        // ManagedApplication.
        if (app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);

            // Set the exit code to one (1) since this is an error case.
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            return;
        }
        Application.Status status;        
        // With -pidonly, getStatus is bypassed and only the running process is checked, so the
        // result is always STARTED or STOPPED and never UNKNOWN.
        boolean checkPidOnly = parser.hasOption(OPTION_PID_ONLY);
        if (!checkPidOnly) {
            // Get the Application's Status.
            status = app.getStatus();
        } else {
            // Only check if the PID is there and if a process is running there. 
            boolean isRunning = app.isAppStarted();
            if (isRunning) {
                // Process is running.
                status = Application.Status.STARTED;
            } else {
                // Not running anymore.
                status = Application.Status.STOPPED;
            }
        }
        
        // The status is printed in every case, including STOPPED and UNKNOWN, before the exit code
        // is chosen.
        System.out.println(MessagesConstants.getString("zero.management.StatusCmd.status", status));

        // STOPPED and UNKNOWN each get their own exit code.
        if (status == Application.Status.STOPPED) {
            // Both non-running states set the noMessage flag along with their exit code. STARTED
            // and any other status leave the exit code unset here.
            GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
            GlobalContext.zput("/config/exitCode", EXIT_CODE_STOPPED);
        } else if (status == Application.Status.UNKNOWN) {
            GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
            GlobalContext.zput("/config/exitCode", EXIT_CODE_UNKNOWN);            
        }
    }
}
