package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Switch the active module group
 *
 */
public class Switch extends ZeroBaseTask {

    private static final String CLASS_NAME = Switch.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Perform the task
     *
     * @param args Command line arguments
     */
    @Override
    public void runTask(final List<String> args) {
        String sourceMethod = "runTask";
        //
        // Parse the command options
        //
        try {
            List<String> options = getSupportedOptions();
            CommandLine parser = new CommandLine();
            parser.setValidOptions(options, 1);
            parser.parse(args);

            //
            // Determine the app home directory
            //
            File appRootDir = getAppRoot();
            if (appRootDir == null) {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Zero.appDirRequired"));
                throw new CliException();
            }
            // The module group is the first positional argument; "_DEFAULT_" or null skips the
            // switch entirely, with nothing written or resolved.
            String moduleGroup = parser.getArguments().get(0);
            if (moduleGroup != null && !"_DEFAULT_".equals(moduleGroup)) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "set module group to " + moduleGroup);
                }
                if (!getRepository().isModuleGroupConfigured(moduleGroup)) {
                    String msg = Messages.getString("ModuleGroup.mgNotFound", moduleGroup);
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    throw new CliException();
                }
                //
                // Load the resolved history from the app home
                //
                File appHistory = ZeroHistory.getResolvedHistory(appRootDir);
                // origHistory is a snapshot taken before anything is written, so it is the only
                // copy switchFailed can restore from or move to the backup file.
                ZeroHistory origHistory = ZeroHistory.getHistory(appHistory); // may be null if no history
                ZeroHistory history = new ZeroHistory(appHistory);
                try {
                    String currentModuleGroup = history.getModuleGroup();
                    //
                    // If the module group is not changing, just exit.
                    //
                    if (moduleGroup.equals(currentModuleGroup)) {
                        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Switch.moduleGroupUnchanged", moduleGroup));
                        return;
                    }
                    //
                    // Update the module group (in memory)
                    //
                    try {
                        // A fresh ZeroHistory is used so the stored file holds only the new module
                        // group; nothing else from the previous history is carried into it.
                        history = new ZeroHistory(); // no existing history
                        history.setModuleGroup(moduleGroup);
                        //
                        // Store the configuration
                        //
                        history.store(appHistory);
                    } catch (IOException ex) {
                        String msg = Messages.getString("moduleGroupIOError");
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                        throw new CliException(ex);
                    }
                    //
                    // Create resolve args
                    //
                    List<String> resolveArgs = new ArrayList<>();
                    for (String arg : args) {
                        // Only the options resolve understands are passed on; the module group
                        // name in args.get(0) is left out, along with anything else.
                        if (arg.startsWith("-ignorepeers") || arg.startsWith("-module") || arg.startsWith("-dir")) {
                            resolveArgs.add(arg);
                        }
                    }
                    //
                    // Now run resolve
                    //
                    Resolve resolve = new Resolve();
                    // resolve reports failure through the global exit code rather than by
                    // throwing, so the code is checked straight after this call.
                    resolve.resolve(resolveArgs, getAppRoot(), Resolve.ResolveType.update);
                    //
                    // If resolve fails, this command abends, and any module group change has been written to the history
                    //
                    int rc = GlobalContext.zget("/config/exitCode", 0);
                    // The new history is already on disk at this point, so a nonzero exit code
                    // goes through switchFailed to be rolled back.
                    if (rc != 0) {
                        throw new CliException();
                    }
                    //
                    // Resolve worked - if there is an original history, store it as the backup
                    //
                    if (origHistory != null) {
                        // The backup is written only after resolve succeeds, so a failed switch
                        // never replaces an existing backup.
                        File backupHistory = ZeroHistory.getResolvedBackup(appRootDir);
                        origHistory.store(backupHistory);
                    }
                } catch (CliException ex) {
                    // A CliException is rethrown as it is after rollback; any other exception is
                    // wrapped, so the outer handler sets the exit code either way.
                    switchFailed(appRootDir, moduleGroup, origHistory, ex);
                    throw ex;
                } catch (Exception ex) {
                    switchFailed(appRootDir, moduleGroup, origHistory, ex);
                    throw new CliException(ex);
                }
            }
        } catch (CliException ex) {
            // An exit code that is already nonzero, for example one set by resolve, is kept; 1 is
            // set only when nothing else was recorded.
            if (GlobalContext.zget("/config/exitCode", 0) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }

    /**
     * Handle the failure of the switch or resolve
     *
     * @param apphome      Zero root directory
     * @param moduleGroup  Module group
     * @param origHistory  Original zero history
     * @param ex           Exception
     * @throws CliException
     */
    private void switchFailed(File apphome, String moduleGroup, ZeroHistory origHistory, Exception ex) throws CliException {
        String sourceMethod = "moduleGroup";
        //
        // Log error
        //
        String msg = Messages.getString("Switch.switchFailed", moduleGroup);
        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
        //
        // If there was no previous history, remove the one we wrote
        //
        File appHistory = ZeroHistory.getResolvedHistory(apphome);
        if (origHistory == null) {
            // With no earlier history, the file written by this switch is deleted, leaving the app
            // as it was.
            appHistory.delete();
        } else {  // otherwise we restore the original module group
            try {
                origHistory.store(appHistory);
                //
                // Reload original modules
                //
                List<String> resolverOptions = new ArrayList<>();
                Resolve resolve = new Resolve();
                // resolve runs with no options here, so any -dir, -module or -ignorepeers given to
                // the switch are not applied when the original modules are reloaded.
                resolve.runTask(resolverOptions);
            } catch (IOException e) {
                // A failed restore is logged only as a warning, so the caller still reports the
                // original failure.
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, e.getMessage(), e);
            }
        }
    }

    public List<String> getSupportedOptions() {
        List<String> options = new ArrayList<>();
        options.add("-ignorepeers");
        options.add("-dir");
        options.add("-module");
        return options;
    }

    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.switch");
    }
}
