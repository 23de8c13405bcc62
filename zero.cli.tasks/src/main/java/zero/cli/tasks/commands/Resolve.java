/*
 * Resolves an application's dependencies against an ivy descriptor in one of three modes: plain
 * resolve, update, or rollback. runTask finds the app root and calls resolve. resolve locates the
 * descriptor, restores the backed-up resolved history for a rollback, and sets up or removes the
 * shared peer workspace stored under "zero.workspace". It then runs either LocalThenRemoteResolve
 * or a named Resolver on the shared repository. Resolution failures are reported through the
 * global /config/exitCode value rather than thrown, and that value also decides whether a rollback
 * keeps its result or restores the history saved at the start.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.LocalThenRemoteResolve;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Resolve extends ZeroBaseTask {

   private static final String CLASS_NAME =
      Resolve.class.getCanonicalName();
   private static final Logger log =
      Logger.getLogger(CLASS_NAME);

   /**
    * Only update resolves unfiltered; rollback additionally swaps the resolved history before
    * resolving and settles it afterwards.
    */
   public enum ResolveType { resolve, update, rollback };
   
   /**
    * Constructor
    */
   public Resolve() {
   }

   public void runTask(List<String> args) {

      final String sourceMethod = "runTask";
      if (log.isLoggable(Level.FINEST))
         LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "resolve"); //$NON-NLS-1$
      
      try {
         File appRootDir = getAppRoot();
         resolve(args, appRootDir);
         
      } catch (CliException ex) {
         if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0)
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
      }
   }
  
   public void resolve(List<String> args, File appRootDir) 
         throws CliException {
      // Defaults to a plain resolve.
      resolve(args, appRootDir, ResolveType.resolve);
   }
   
   /**
    * Resolve the dependencies of the app for the given resolve type.
    * 
    * @param args
    * @param appRootDir
    * @param type
    * @throws CliException
    */
   public void resolve(List<String> args, File appRootDir, ResolveType type) 
         throws CliException {
      final String sourceMethod = "resolve";
      
      if (appRootDir == null) {
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Zero.appDirRequired")); //$NON-NLS-1$
         throw new CliException();
      }
      
      CommandLine parser = new CommandLine();
      parser.setValidOptions(getSupportedOptions(), 0);
      parser.parse(args);

      String ivy = parser.getOption("-ivy"); //$NON-NLS-1$
      File ivyFile;
      // Without a usable -ivy value the descriptor is config/ivy.xml under the app root, for
      // example myapp/config/ivy.xml.
      if (ivy != null && !"_DEFAULT_".equals(ivy)) { //$NON-NLS-1$
         if (log.isLoggable(Level.FINE))
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Resolve against specified ivy file {0}", new Object[]{ivy}); //$NON-NLS-1$
         ivyFile = new File(ivy);
      } else {
         ivy = "ivy.xml"; //$NON-NLS-1$
         ivyFile = new File(appRootDir,  "config"+File.separator+ivy);//$NON-NLS-1$
      }
      if (!ivyFile.exists()) {
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Zero.ivyFileDoesNotExist", ivyFile.getPath(), appRootDir.getPath())); //$NON-NLS-1$
         throw new CliException();
      }
   
      // Keep the current resolved history so it can be restored if a
      // rollback fails. The filtering is done in the repository so we need to
      // do some work with the history
      File appHistory = ZeroHistory.getResolvedHistory(appRootDir);
      // The history is read before anything changes, so a failed rollback can write this copy back
      // at the end.
      ZeroHistory origHistory = ZeroHistory.getHistory(appHistory);

      // Rollback case is easy to handle so dispense with it early
      if (type == ResolveType.rollback) {
         // A rollback copies the backup over the current history and then resolves as usual. If
         // either file is missing, the method returns at once and nothing is resolved.
         File appBackup = ZeroHistory.getResolvedBackup(appRootDir);
         if (!appHistory.exists() || !appBackup.exists()) {
            if (log.isLoggable(Level.FINE))
               LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "History not present; no rollback necessary"); //$NON-NLS-1$
            return;
         }
         try {
            ToolsUtils.copyFile(appBackup, appHistory);
         }
         catch (java.io.FileNotFoundException ex) {
            String msg = Messages.getString("couldNotFindHistory"); //$NON-NLS-1$
            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg, ex);
            throw new CliException(ex);
         }
         catch (IOException ex) {
            String msg = Messages.getString("couldNotFindHistory"); //$NON-NLS-1$
            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg, ex);
            throw new CliException(ex);
         }
      }

      String resolver = parser.getOption("-resolver"); //$NON-NLS-1$
      if (resolver == null)
         resolver = "localThenRemote"; //$NON-NLS-1$
   
      // With -ignorepeers the shared workspace is deleted. Otherwise it is rebuilt from -dir and
      // -module; if neither is given, the app root's parent is used, so /work/myapp yields /work.
      if (parser.hasOption("-ignorepeers")) {
         // remove any existing session workspace and start fresh
         ZeroWorkspace.deleteWorkspace("zero.workspace");
      } else {
         CLIWorkspace workspace = new CLIWorkspace();
         List<String> appRoots = parser.getOptionList("-dir");
         boolean useDefault = true;
         if (appRoots != null && appRoots.size() > 0) {
            useDefault = false;
            for (String root : appRoots) {
               workspace.addAppRoot(new File(root));
            }
         }
         List<String> modules = parser.getOptionList("-module");
         if (modules != null && modules.size() > 0) {
            useDefault = false;
            for (String module : modules) {
               workspace.addModule(new File(module));
            }
         } 
         if (useDefault) {
            // default is dir of current app root parent
            workspace.addAppRoot(appRootDir.getParentFile());
         }
         
         ZeroWorkspace.putWorkspace("zero.workspace", workspace);
      }
      
      // Allow default
      String natives = parser.getOption("-natives");
      // A -natives option given without a value is ignored, leaving the repository's configuration
      // unchanged.
      if (natives != null && !"_DEFAULT_".equals(natives))
         getRepository().setResolveConfiguration(natives);
         
      try {
         // Only update is unfiltered; other cases are pre-filtered
         Repository repository = getRepository();
         repository.setFiltered(type!=ResolveType.update);
         // Only the exact name "localThenRemote" selects the local-then-remote strategy; any other
         // name is passed to a plain Resolver as its resolver.
         if ("localThenRemote".equals(resolver)) { //$NON-NLS-1$
            LocalThenRemoteResolve localThenRemote = new LocalThenRemoteResolve(getRepository());
            localThenRemote.setReportOnly(parser.hasOption("-report")); //$NON-NLS-1$
            localThenRemote.resolveDependencies(ivyFile);
         } else {
            Resolver ivyResolver = new Resolver(getRepository());
            ivyResolver.setReportOnly(parser.hasOption("-report")); //$NON-NLS-1$
            ivyResolver.setResolver(resolver);
            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Zero.resolving", ivyFile.getAbsolutePath())); //$NON-NLS-1$
            ivyResolver.resolveDependencies(ivyFile);
         }
      } catch (ResolveException ex) {
         // print what was missing
         List<Dependency> missingDependencies = ex.getMissingDependencies();
         // Each missing dependency and each failed download goes on its own indented line, with a
         // blank separation only when both lists are non-empty.
         StringBuilder message = new StringBuilder();
         if (missingDependencies.size() > 0) {
            message.append(Messages.getString("Zero.missingDependencies")); //$NON-NLS-1$
            for (Dependency d : missingDependencies) {
               message.append("\n      "); //$NON-NLS-1$
               message.append(d.toString());
            }
         }
         List<Artifact> failedDownloads = ex.getFailedArtifactDownloads();
         if (failedDownloads.size() > 0) {
            if (message.length() > 0)
               message.append('\n');
            message.append(Messages.getString("Zero.failedDownloads")); //$NON-NLS-1$
            for (Artifact a : failedDownloads) {
               message.append("\n      "); //$NON-NLS-1$
               message.append(a.toString());
            }
         }
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message.toString());

         // Unlike the other handlers, this one sets 1 even if a different nonzero code was already
         // present.
         GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
      } catch (TimeOutException ex) {
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
         if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0)
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
      }
      
      // On rollback: if successful and not a report, remove the backup;
      // if it failed, restore the original history
      if (type == ResolveType.rollback) {
         // Any nonzero exit code in the global context counts as failure here, including one set
         // before this call.
         if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0) {
            // A report-only rollback keeps the backup file; a real successful rollback deletes it,
            // and a failed deletion only logs a warning.
            if (!parser.hasOption("-report")) {
               File appBackup = ZeroHistory.getResolvedBackup(appRootDir);
               if (!appBackup.delete()) {
                  LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(appBackup))); //$NON-NLS-1$
                  // not fatal though...
               }
            }
         }
         else {
            try {
               // On failure the history captured before the backup was copied is stored again,
               // undoing the rollback's copy.
               origHistory.store(appHistory);
            }
            catch (IOException e) {
               throw new CliException(e);
            }
         }
      }
   }

   public String getCommand() {
      return Messages.getString("ZeroCmd.resolve"); //$NON-NLS-1$
   }

   /**
    * Get supported options
    * @return options list
    */
   public List<String> getSupportedOptions() {
      List<String> options = new ArrayList<String>();
      options.add("-ivy");
      options.add("-resolver");
      options.add("-report");
      options.add("-ignorepeers");
      options.add("-dir");
      options.add("-module");
      options.add("-natives");
      return options;
   }
}
