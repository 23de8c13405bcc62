/*
 * Deletes surplus revisions of modules from the module group's local repository, keeping the last
 * -n revisions of each org:name in the natural order of Dependency. Candidates come from the
 * dependency strings given as arguments or, if there are none, from the local repository filtered
 * with VersionFilterType.build. They are grouped per org:name into sorted sets and taken off the
 * front of each set until only the kept number remains. Revisions the CLI or the current module
 * depend on are warned about and not deleted, and with -report the candidates are only listed.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Version;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.DependencyListHelper;
import zero.cli.tasks.repo.management.VersionFilterType;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Prune extends ZeroSubTask
{
   private static final String CLASS_NAME = Prune.class.getCanonicalName();
   private static final Logger log = Logger.getLogger(CLASS_NAME);


   /**
    * {@inheritDoc}
    */
   @Override
   public void runTask(java.util.List<String> args)
   {
      String sourceMethod = "runTask";
      if (log.isLoggable(Level.FINEST))
      {
         LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup prune");
      }

      try
      {
         CommandLine parser = new CommandLine();
         java.util.List<String> options = new ArrayList<String>();
         // -n sets how many revisions per org:name to keep and -report lists instead of deleting;
         // each positional argument becomes a Dependency.
         options.add("-n");
         options.add("-report");
         parser.setValidOptions(options, -1);
         parser.parse(args);

         // Generate arrays of dependencies from the input arguments
         Dependency[] deps = null;
         java.util.List<String> arguments = parser.getArguments();
         if (!arguments.isEmpty())
         {
            deps = new Dependency[arguments.size()];
            for (int i = 0; i < arguments.size(); i++)
            {
               deps[i] = new Dependency(arguments.get(i));
            }
         }

         // set up the number of matching files to keep
         String numArg = parser.getOption("-n");
         // An absent -n or the _DEFAULT_ value keeps 1 revision; -n 0 makes every revision a
         // candidate, and any negative value skips the pruning block entirely.
         int numToKeep = (numArg == null || "_DEFAULT_".equals(numArg)) ? 1 : Integer.parseInt(numArg);

         File moduleGroupDir = getRepository().getModuleGroupDir();
         File moduleDir = getRepository().getLocalRepository(moduleGroupDir);

         if (numToKeep > -1)
         {
            if (deps == null)
            {
               // Without arguments the candidates are read from the local repository under the
               // module group directory.
               deps = DependencyListHelper.getArtifactsFromLocalRepo(
                  null,
                  null,
                  VersionFilterType.build,
                  moduleDir);
            }
            // Grouping by org:name means revisions of one module are compared only with each
            // other; a TreeSet also keeps just one of any entries that Dependency's ordering
            // treats as equal.
            Map<String, TreeSet<Dependency>> mods = new HashMap<String, TreeSet<Dependency>>();
            for (Dependency d : deps)
            {
               String key = d.org + ':' + d.name;
               TreeSet<Dependency> modSet = mods.get(key);
               if (modSet == null)
               {
                  modSet = new TreeSet<Dependency>();
                  mods.put(key, modSet);
               }

               modSet.add(d);
            }
            boolean report = parser.hasOption("-report");
            // In report mode the heading is logged once before any candidates.
            if (report)
            {
               String msg = Messages.getString("PruneRepo.report");
               LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
            }

            // find the excluded deps - exclude them from removal
            java.util.List<Dependency> cliExcludes = Version.getCliDependencies();
            java.util.List<Dependency> moduleExcludes = Version.getModuleDependencies();
            String moduleName = "";
            try
            {
               Dependency module = ZeroBaseTask.getCurrentDependency();
               if (module != null)
               {
                  // The org and name of the current module, in parentheses, fill the
                  // moduleUsingModule warning; if it cannot be found the message gets an empty
                  // string and the failure is only logged at FINER.
                  moduleName = "(" + module.getOrgName() + ")";
               }
            }
            catch (Exception ex)
            {
               if (log.isLoggable(Level.FINER))
               {
                  LogHelper.log(
                     log,
                     Level.FINER,
                     CLASS_NAME,
                     sourceMethod,
                     "Could not get the module name",
                     ex);
               }
            }

            // for each org:name remove the oldest versions beyond the number to keep
            for (Map.Entry<String, TreeSet<Dependency>> entry : mods.entrySet())
            {
               TreeSet<Dependency> modSet = entry.getValue();
               // Each pass takes the first element of the sorted set, and the set shrinks by one
               // every pass whether or not the revision was deleted, so protected revisions still
               // count as handled. Example: four revisions with -n 1 make the first three
               // candidates and keep the last.
               while (modSet.size() > numToKeep)
               {
                  Dependency toRemove = modSet.first();
                  // skip modules used by the CLI or the current module
                  if (cliExcludes.contains(toRemove))
                  {
                     LogHelper.log(
                        log,
                        Level.WARNING,
                        CLASS_NAME,
                        sourceMethod,
                        Messages.getString(
                           "Delete.cliUsingModule",
                           new String[] { toRemove.toString() }));
                  }
                  else if (moduleExcludes.contains(toRemove))
                  {
                     LogHelper.log(
                        log,
                        Level.WARNING,
                        CLASS_NAME,
                        sourceMethod,
                        Messages.getString(
                           "Delete.moduleUsingModule",
                           new String[] { toRemove.toString(), moduleName }));
                  }
                  else
                  {
                     if (log.isLoggable(Level.FINE))
                     {
                        LogHelper.log(
                           log,
                           Level.FINE,
                           CLASS_NAME,
                           sourceMethod,
                           Messages.getString("PruneRepo.removing", new Object[] { toRemove }));
                     }
                     // In report mode the candidate is only logged at INFO under the report
                     // heading and nothing is deleted.
                     if (report)
                     {
                        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, toRemove.toString());
                     }
                     else
                     {
                        if (!ToolsUtils.deleteArtifactFromRepo(toRemove, getRepository(), report))
                        {
                           // A failed delete sets exit code 1 and the loop goes on with the next
                           // revision.
                           GlobalContext.zput("/config/exitCode", 1);
                        }
                     }
                  }
                  modSet.remove(toRemove);
               }
            }
         }

      }
      catch (CliException ex)
      {
         // A CliException raises a zero exit code to 1; an earlier nonzero code stays.
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public String getCommand()
   {
      // The command name comes from the localized messages under ZeroCmd.moduleGroupPrune.
      return Messages.getString("ZeroCmd.moduleGroupPrune");
   }
}
