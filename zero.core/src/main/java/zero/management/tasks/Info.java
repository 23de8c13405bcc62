/*
 * CLI task that prints the base URL of the application found at the resolved application root. If
 * no application is found there, it logs an error and sets the exit code to 1 instead.
 */
package zero.management.tasks;

import java.io.File;
import java.net.URL;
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

public class Info extends ZeroBaseTask {

    private static final String CLASS_NAME = Info.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

    public static final int MAX_STOP_WAIT_TIME = 60000;

    public static final int STOP_WAIT_CYCLE_TIME = 500;


    public String getCommand() {
        return MessagesConstants.getString(MessagesConstants.Info_CMD_NAME);
    }

    public void runTask(List<String> args) throws CliException {
        
        // check if commands are supported
        CommandLine parser = new CommandLine();
        // The parse result is never read; the call serves only CommandLine's own checking of args
        // against the settings given above.
        parser.setValidOptions(null, 0);
        parser.parse(args);

        final File appHome = getResolvedAppRoot();

        Application app = Application.getApplication(appHome);
        if (app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
            // Failure is reported through the global exit code rather than by throwing, so the
            // task returns normally.
            GlobalContext.zput("/config/exitCode", 1);
            return;
        }

        URL baseUrl = app.getBaseURL();

        // The URL is inserted into the Info_CMD_BASEURL pattern through the varargs getString.
        System.out.println(MessagesConstants.getString(MessagesConstants.Info_CMD_BASEURL, baseUrl));
        return;
    }
}
