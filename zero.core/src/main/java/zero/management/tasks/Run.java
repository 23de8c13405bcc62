package zero.management.tasks;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Signal;
import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 * The ZERO Run command, <code>$ ZERO run</code>: runs the application in this process until it is
 * stopped (DaemonManager.stop(), e.g. from the stop task, or Ctrl-C / SIGTERM). It writes the
 * process id, fires startDaemon (which starts the HTTP listeners) and leaves Main waiting for the
 * stop.
 */
public class Run extends ZeroBaseTask {
    private static final String CLASS_NAME = Run.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.resource.messages");

    @Override
    public String getCommand() {
        return MessagesConstants.getString(MessagesConstants.Run_CMD_NAME);
    }

    @Override
    public void runTask(List<String> args) throws CliException {
        CommandLine parser = new CommandLine();
        // The option list is empty, so no options are accepted.
        parser.setValidOptions(new ArrayList<String>(), 0);
        parser.parse(args);

        File appHome = getResolvedAppRoot();
        Application app = Application.getApplication(appHome);
        if (!(app instanceof ManagedApplication)) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR", appHome);
            // The exit code is left set, so Main does not wait for a stop.
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            return;
        }
        ManagedApplication managedApp = (ManagedApplication) app;
        // The pid is written before the start, so it is present even when DaemonManager.start
        // fails.
        managedApp.writePID();

        try {
            DaemonManager.start();
        } catch (RuntimeException e) {
            System.out.println(MessagesConstants.getString(MessagesConstants.Run_CMD_FAILED, Integer.valueOf(1)));
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            return;
        }

        // Ctrl-C and SIGTERM stop the application the way DaemonManager.stop() does, so the
        // process ends through Main with its exit code.
        Signal.handle(new Signal("INT"), signal -> DaemonManager.requestStop());
        Signal.handle(new Signal("TERM"), signal -> DaemonManager.requestStop());

        URL httpURL = managedApp.getBaseURL("http");
        URL httpsURL = managedApp.getBaseURL("https");
        StringBuilder urls = new StringBuilder();
        // With both URLs the message gets "http-url https-url". With neither it gets an empty
        // string.
        if (httpURL != null) {
            urls.append(httpURL);
        }
        if (httpsURL != null) {
            urls.append(urls.length() > 0 ? " " : "").append(httpsURL);
        }
        System.out.println(MessagesConstants.getString(MessagesConstants.Run_CMD_SUCCESS, urls));

        // Main waits for DaemonManager.stop() only while no exit code is set.
        GlobalContext.zdelete("/config/exitCode");
    }
}
