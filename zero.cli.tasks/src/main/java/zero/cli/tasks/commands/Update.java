/*
 * Runs the update command by handing the arguments and app root unchanged to Resolve with the
 * update resolve type. A CliException is caught rather than propagated, and failure is reported
 * only through the global exit code.
 */
package zero.cli.tasks.commands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

///
/// Update one or more modules.
///
public class Update extends ZeroBaseTask {

    private static final String CLASS_NAME = Update.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    ///
    /// Perform the task
    ///
    /// @param args Command line arguments
    ///
    @Override
    public void runTask(List<String> args) {
        String sourceMethod = "runTask";
        // The check skips building the log call when FINEST logging is off.
        if (log.isLoggable(Level.FINEST)) {
            LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "update");
        }
        try {
            Resolve resolve = new Resolve();
            resolve.resolve(args, getAppRoot(), Resolve.ResolveType.update);  // update option
        } catch (CliException ex) {
            // Keeps any nonzero exit code already set, and otherwise records 1 so the failure is
            // still visible.
            if (GlobalContext.zget("/config/exitCode", 0) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }

    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.update");
    }
}
