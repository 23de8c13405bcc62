/*
 * Implements the package command, which packages the application under the app root in either the
 * shared (default) or the standalone layout. runTask checks the single optional type argument. It
 * then applies -natives, -export, -overwrite, -includeSrc and -excludes to a Packaging object
 * built on the task's repository and calls createPackage. Each failure, including unresolved
 * dependencies and failed downloads, is logged and sets exit code 1 unless a non-zero code is
 * already recorded.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Packaging;
import zero.cli.tasks.PackagingType;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SharedPackaging;
import zero.cli.tasks.StandalonePackaging;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Zero ziP command helps to package Zero ziP application to *stand alone* or *shared* version.
 */
public class Package extends ZeroBaseTask
{
   private static final String CLASS_NAME = Package.class.getCanonicalName();
   private static final Logger log = Logger.getLogger(CLASS_NAME);

   public static final String OPTION_INCLUDESRC = "-includeSrc";
   public static final String OPTION_EXCLUDES = "-excludes";

   @Override
   public void runTask( List<String> args )
   {
      final String sourceMethod = "runTask";

      if ( log.isLoggable(Level.FINEST) )
      {
         LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "package");
      }

      CommandLine parser = new CommandLine();
      List<String> options = getSupportedOptions();
      // The list from getSupportedOptions defines the options this command looks up.
      parser.setValidOptions(options, -1);

      try
      {
         parser.parse(args);

         List<String> parsedArgs = parser.getArguments();

         File appRootDir = getAppRoot();

         // The app root is checked before any option is applied, so no export directory is created
         // without one.
         if ( appRootDir == null )
         {
            String msg = Messages.getString("Zero.appDirRequired");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException();
         }

         PackagingType type = PackagingType.shared;
         // The first positional argument picks the layout; when it is absent or equal to
         // "_DEFAULT_", the shared layout is kept.
         String _type = ( parsedArgs.isEmpty() ) ? null : parsedArgs.get(0);

         if ( null != _type && !"_DEFAULT_".equals(_type) )
         {
            type = PackagingType.getPackagingType(_type);

            if ( type == PackagingType.unknown )
            {
               String msg = Messages.getString("Package.unknownType", _type);
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
               throw new CliException();
            }
         }

         // Extra arguments are checked after the type, so an unknown type is reported before a
         // wrong argument count; the message gives 1 as the expected count.
         if ( parsedArgs.size() > 1 )
         {
            String msg = Messages.getString("Parser.wrongNumberOfArgs", Integer.valueOf(1), Integer.valueOf(parsedArgs.size()));
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException();
         }

         String natives = parser.getOption("-natives");

         if ( null != natives && !"_DEFAULT_".equals(natives) )
         {
            // -natives sets the repository's resolve configuration before any packaging object is
            // created from that repository.
            getRepository().setResolveConfiguration(natives);
         }

         String export = parser.getOption("-export");
         File exportDir;

         if ( null != export && !"_DEFAULT_".equals(export) )
         {
            exportDir = new File(export);
         }
         else
         {
            // Without -export, output goes to export under the app root; the directory is created
            // if needed in either case.
            exportDir = new File(appRootDir, "export");
         }

         ToolsUtils.mkdirs(exportDir);

         Packaging packaging = null;

         // Every accepted type other than standalone, including shared, uses SharedPackaging.
         if ( PackagingType.standalone == type )
         {
            packaging = new StandalonePackaging(getRepository(), exportDir);
         }
         else
         {
            packaging = new SharedPackaging(getRepository(), exportDir);
         }

         packaging.setOverwrite(parser.hasOption("-overwrite"));
         packaging.setSrcFlag(parser.hasOption(OPTION_INCLUDESRC));

         String excludes = parser.getOption(OPTION_EXCLUDES);

         if ( excludes != null )
         {
            // Takes a comma-separated list, e.g. "-excludes a,b" passes ["a", "b"]; entries are
            // not trimmed.
            packaging.addExcludes(excludes.split(","));
         }

         LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Package.packaging", appRootDir));

         packaging.createPackage();
      }
      catch ( ResolveException ex )
      {
          // Builds one report that lists each missing dependency and then each failed download on
          // its own tab-indented line, each group under its own heading, and logs it at INFO.
          List<Dependency> missingDependencies = ex.getMissingDependencies();
          StringBuilder message = new StringBuilder();

          if ( missingDependencies.size() > 0 )
          {
              message.append(Messages.getString("Zero.missingDependencies"));

              for( Dependency d: missingDependencies )
              {
                  message.append("\n\t");
                  message.append(d.toString());
              }
          }

          List<Artifact> failedDownloads = ex.getFailedArtifactDownloads();

          if ( failedDownloads.size() > 0 )
          {
              if ( message.length() > 0 )
              {
                  message.append('\n');
              }

              message.append(Messages.getString("Zero.failedDownloads"));

              for ( Artifact a: failedDownloads )
              {
                  message.append("\n\t");
                  message.append(a.toString());
              }
          }

          LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, message.toString());

          // As in the other handlers, exit code 1 is set only if no non-zero code has been
          // recorded.
          if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
          {
              GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
          }
      }
      catch ( TimeOutException ex )
      {
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);

         if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
         {
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
         }
      }
      catch ( IOException ex )
      {
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("ioException"), ex);

         if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
         {
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
         }
      }
      catch ( CliException ex )
      {
         if ( GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0 )
         {
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
         }
      }
   }

   /**
    * Lists the options runTask looks up: -export, -excludes and -natives are read as values, while
    * -overwrite and -includeSrc are read as flags through hasOption.
    */
   public List<String> getSupportedOptions()
   {
      List<String> options = new ArrayList<String>();
      options.add("-export"); //$NON-NLS-1$
      options.add(OPTION_EXCLUDES); //$NON-NLS-1$
      options.add("-overwrite"); //$NON-NLS-1$
      options.add(OPTION_INCLUDESRC); //$NON-NLS-1$
      options.add("-natives");

      return options;
   }

   @Override
   public String getCommand()
   {
       return Messages.getString("ZeroCmd.package"); //$NON-NLS-1$
   }
}
