/*
 * Implements a subcommand that deletes a named module group's directory from the repository.
 * runTask takes the group name from the first parsed argument. It refuses if that name equals the
 * module group recorded in the resolved history under the zero home (used by the CLI) or under the
 * application directory (used by the current module). Otherwise it removes the directory with
 * deleteDir. A refusal goes through CliException and sets exit code 1 only if it is still 0. The
 * normal path writes its own rc to "/config/exitCode" unconditionally.
 */
package zero.cli.tasks.commands.mg;

import static zero.cli.tasks.utils.ToolsUtils.deleteDir;
import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;
import static zero.core.logging.LogHelper.log;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.core.logging.LogHelper;

/**
 * Deletes moduleGroup from repo
 */
public class Destroy extends ZeroSubTask {
    private static final String CLASS_NAME = Destroy.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public void runTask(List<String> args) {

        String sourceMethod = "runTask";
        if (log.isLoggable(Level.FINEST)) {
            log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup destroy");
        }

        try {
            CommandLine commandLine = new CommandLine();
            
            // No options are accepted; get(0) below relies on parse having produced at least one
            // argument.
            commandLine.setValidOptions(null, 1);
            commandLine.parse(args);
            String mgName = commandLine.getArguments().get(0);


            //Get the module group name if it exists in history
            String cliModuleGroup = new ZeroHistory(ZeroHistory.getResolvedHistory(this.getRepository().getZerohome())).getModuleGroup();

            // make sure mgName not same as cli module group
            if (mgName.equals(cliModuleGroup)) {
                // If the history yields null for the group, String.equals returns false and this
                // check does not block the delete.
                log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Destroy.mgUsedByCli", mgName));
                throw new CliException();
            }

            //Get the module group name if it exists in history
            String applicationModuleGroup = new ZeroHistory(ZeroHistory.getResolvedHistory(this.getRepository().getAppdir())).getModuleGroup();

            // make sure mgName not same as module's module group
            if (mgName.equals(applicationModuleGroup)) {
                // Only decorates the warning, e.g. "(myorg)"; a failed lookup leaves it empty
                // rather than aborting.
                String moduleName = "";
                try {
                    Dependency module = ZeroBaseTask.getCurrentDependency();
                    if (module != null) {
                        moduleName =  "(" + module.getOrgName() + ")";
                    }
                } catch (Exception ex) {
                    // Ignore, just don't put the module name on the log message
                    if (log.isLoggable(Level.FINER)) {
                        LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not get the module name", ex);
                    }
                }
                log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Destroy.mgUsedByModule", mgName, moduleName));
                throw new CliException();
            }

            //Get a dir file object for the folder which we have to delete

            File moduleGroup = this.getRepository().getModuleGroupDir(mgName);
            // Stays 0 only when the directory existed and deleteDir reported success.
            int rc = 0;
            // If the moduleGroup directory exists then erase it
            if (moduleGroup.exists()) {
                // A failed recursive delete sets rc to 1 without logging anything here.
                if (!deleteDir(moduleGroup)) {
                    rc = 1;
                }
            } else {
                rc = 1;
                String msg = Messages.getString("ModuleGroup.mgNotFound", mgName);
                log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                if (log.isLoggable(Level.FINE)) {
                    // The FINE detail adds the repository root, to show which repository was
                    // searched.
                    log(log, Level.FINE, CLASS_NAME, sourceMethod, "modulegroup {0} not found in repository {1}", new Object[] {mgName, this.getRepository().getRepoRoot()});
                }
            }
            // Written unconditionally, so a successful destroy resets any nonzero code to 0,
            // unlike the catch below.
            zput("/config/exitCode", rc);
        } catch (CliException ex) {
            // Both refusal branches land here, raising the code to 1 only if it is still 0.
            if (zget("/config/exitCode", 0) == 0) {
                zput("/config/exitCode", 1);
            }
            return;
        }
    }


    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupDestroy");
    }    
}
