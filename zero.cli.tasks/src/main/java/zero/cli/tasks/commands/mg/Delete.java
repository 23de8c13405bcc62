/*
 * Implements a subcommand that removes one or more artifacts from the task's repository, each
 * named by a dependency string. runTask parses the arguments, which may include a -report switch.
 * It looks up the current module's org name only to add detail to warnings. It then handles the
 * arguments in order: malformed ones, and ones that the CLI or the current module depend on, are
 * logged and skipped. The rest are passed to ToolsUtils.deleteArtifactFromRepo. Failures show up
 * in the global "/config/exitCode" value, which is set to 1 only while it is still 0, so an
 * earlier nonzero code is kept.
 */
package zero.cli.tasks.commands.mg;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;
import static zero.core.logging.LogHelper.log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Version;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Deletes a artifact from the repository
 */
public class Delete extends ZeroSubTask {
    private static final String CLASS_NAME = Delete.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public void runTask(List<String> args) {

        String sourceMethod = "runTask";
        if (log.isLoggable(Level.FINEST)) {
            log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup delete");
        }

        try {
            CommandLine parser = new CommandLine();
            List<String> options = new ArrayList<String>();
            options.add("-report");
            parser.setValidOptions(options, -1);
            // A parse error throws CliException, which the outer catch turns into exit code 1.
            parser.parse(args);

            List<String> parsedArgs = parser.getArguments();
            // With no positional arguments, the else branch logs an error and sets the exit code
            // instead of throwing.
            if (parsedArgs.size() > 0) {
                // Stays empty if there is no current dependency or the lookup throws; otherwise it
                // becomes the org name in parentheses, e.g. "(myorg)", used only in the
                // module-in-use warning.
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
                // Arguments are independent: a skipped one (continue) does not stop later ones,
                // but a failed deletion throws and abandons every argument after it.
                for (String arg : parsedArgs) {
                    Dependency d = new Dependency(arg);
                    if (d.isMalformed()) {
                        String msg = Messages.getString("Zero.dependencyMalformed", d);
                        log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        // Only raises the code from 0 to 1, so a nonzero code recorded earlier in
                        // the run is never overwritten.
                        if (zget("/config/exitCode", 0) == 0) {
                            zput("/config/exitCode", 1);
                        }
                        continue;
                    }
                    // Prevent deletion of zero-cli or zero-utils.  CLI is running with them
                    if (Version.getCliDependencies().contains(d)) {
                        log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Delete.cliUsingModule", d.toString()));
                        if (zget("/config/exitCode", 0) == 0) {
                            zput("/config/exitCode", 1);
                        }
                        continue;
                    }
                    // Prevent deletion of the zero plugin for the current module
                    else if (Version.getModuleDependencies().contains(d)) {
                        log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Delete.moduleUsingModule", d.toString(), moduleName));
                        if (zget("/config/exitCode", 0) == 0) {
                            zput("/config/exitCode", 1);
                        }
                        continue;
                    }
                    // Read again for each argument but the same for all; it is passed to
                    // deleteArtifactFromRepo along with the repository.
                    boolean reportOnly = parser.hasOption("-report");

                    // Delete the module from the repo
                    boolean deleted = ToolsUtils.deleteArtifactFromRepo(d, getRepository(), reportOnly);
                    // A false result logs a severe message and throws CliException, so the catch
                    // below ends the whole command with exit code 1.
                    if (deleted) {
                        log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteModule", d));
                    } else {
                        log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Repository.moduleNotDeletedFromRepo", d));
                        throw new CliException();
                    }
                }
            } else {
                log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Parser.expectedAtLeastOneArg"));
                if (zget("/config/exitCode", 0) == 0) {
                    zput("/config/exitCode", 1);
                }
            }
        } catch (CliException ex) {
            // Reached from parse errors and failed deletions; the same only-if-still-0 rule
            // applies.
            if (zget("/config/exitCode", 0) == 0) {
                zput("/config/exitCode", 1);
            }
            return;
        }
    }

    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupDelete");
    }
}
