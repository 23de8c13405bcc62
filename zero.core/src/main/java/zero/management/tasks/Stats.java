package zero.management.tasks;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 * This is the ZERO Stats command, <code>$ ZERO stats</code>, the Stats command is usually used
 * to obtain the application process's current statistics, for example:
 * 
 *     ZERO stats <br>
 * 
 */
public class Stats extends ZeroBaseTask {
    private static final String CLASS_NAME = Stats.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    @Override
    
    public String getCommand() {
        return MessagesConstants.getString("zero.management.StatsCmd.name");
    }

    @Override
    
    public void runTask(List<String> args) throws CliException {
        final CommandLine parser = new CommandLine();
        parser.setValidOptions(null, 0);
        parser.parse(args);

        File appHome = getResolvedAppRoot();

        // Verify that the directory is a valid application home directory which is also a managed application.
        Application app = Application.getApplication(appHome);
        // A null result means appHome is not an application directory, so nothing is printed and
        // the exit code is set to 1.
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

        Application.Status status = app.getStatus();
        // Stats are requested only from a STARTED application. Any other status is printed
        // instead, and the exit code is not changed.
        if (status != Application.Status.STARTED) {
            System.out.println(MessagesConstants.getString("zero.management.StatusCmd.status", status));
        } else {
            try {
                // Cast it to managed as we have verified that it is managed above.
                ManagedApplication managedApp = (ManagedApplication) app;
                System.out.println(MessagesConstants.getString("zero.management.StatsCmd.stats", Json.encode(managedApp.getStats())));
            } catch (Exception e) {
                // Any failure while fetching or encoding the stats is rethrown as an unchecked
                // exception, not as a CliException, and no exit code is set.
                throw new RuntimeException(e);
            }
        }
    }
}
