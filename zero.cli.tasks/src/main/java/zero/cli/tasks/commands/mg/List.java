/*
 * Lists the modules of the module group's local repository and, on request, checks the checksum
 * files next to each module's Ivy file and artifact. runTask hands the listing to Search and calls
 * validate only when -validate is given without -json. validate finds the modules again, builds
 * the paths of each one's Ivy file and artifact, reads the artifact type through getArtifactType
 * and passes each file with its checksum files to verifyChecksum. Checksum problems are logged as
 * warnings and set exit code 1 without stopping the run, so the remaining files are still checked.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.ivy.util.ChecksumHelper;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Search;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class List extends ZeroSubTask
{
   private static final String CLASS_NAME = List.class.getCanonicalName();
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
         LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup list");
      }
      try
      {
         CommandLine parser = new CommandLine();
         java.util.List<String> options = new ArrayList<String>();
         options.add("-json");
         // The accepted options are -json and -validate.
         options.add("-validate");
         parser.setValidOptions(options, 0);
         parser.parse(args);

         // list the modules in the local repository
         Search repoSearch = new Search();
         // The pattern *:*:* matches every org, name and revision on the local resolver; the
         // parsed command line is passed along to the search.
         repoSearch.search(new Dependency("*:*:*"), "local", getRepository(), parser);

         // If json format was requested, no need to validate
         if (!parser.hasOption("-json") && parser.hasOption("-validate"))
         {
            validate();
         }
      }
      catch (CliException ex)
      {
         // ignore exception we won't add any more to the message
         if (GlobalContext.zget("/config/exitCode", 0) == 0)
         {
            GlobalContext.zput("/config/exitCode", 1);
         }
      }
   }


   /**
    * Validates the checksums on the artifacts in the module group
    * 
    * @throws CliException
    */
   protected void validate()
      throws CliException
   {
      Search repoSearch = new Search();

      Dependency dependency = new Dependency("*:*");
      String resolver = "local";
      // This search uses the overload without the command line and returns the matches as
      // Dependency objects for the checks below.
      java.util.List<Dependency> results = repoSearch.search(dependency, resolver, getRepository());

      // now do the checksum verification for all artifacts
      for (Dependency dep : results)
      {
         // The layout checked is localRepo/org/name with ivys and <type>s directories below it;
         // missing directories or files are not reported, they are just not checked.
         File moduleGroupDir = getRepository().getModuleGroupDir();
         File localRepo = getRepository().getLocalRepository(moduleGroupDir);
         File orgDir = new File(localRepo, dep.org);
         File moduleDir = new File(orgDir, dep.name);
         // zip is assumed when no Ivy file is found; getArtifactType may replace it, including
         // with null, which skips the artifact check.
         String artifactType = "zip";
         File ivysDir = new File(moduleDir, "ivys");
         if (ivysDir.exists())
         {
            // Example: revision 1.0 gives ivys/ivy-1.0.xml, checked against ivy-1.0.xml.sha1 and
            // ivy-1.0.xml.md5.
            File ivyFile = new File(ivysDir, "ivy-" + dep.revision + ".xml");
            if (ivyFile.exists())
            {
               File sha1 = new File(ivysDir, "ivy-" + dep.revision + ".xml.sha1");
               verifyChecksum(dep, ivyFile, sha1, "sha1");
               File md5 = new File(ivysDir, "ivy-" + dep.revision + ".xml.md5");
               verifyChecksum(dep, ivyFile, md5, "md5");
               artifactType = getArtifactType(ivyFile);
            }
         }
         if (artifactType != null)
         {
            // The directory is the type plus s; for module m, revision 1.0 and type zip the file
            // is zips/m-1.0.zip with m-1.0.zip.sha1 and m-1.0.zip.md5 beside it.
            File artifactsDir = new File(moduleDir, artifactType + "s");
            if (artifactsDir.exists())
            {
               String extension = "." + artifactType;
               File artifactFile = new File(artifactsDir, dep.name + '-' + dep.revision + extension);
               if (artifactFile.exists())
               {
                  File sha1 = new File(artifactsDir, dep.name + '-' + dep.revision + extension + ".sha1");
                  verifyChecksum(dep, artifactFile, sha1, "sha1");
                  File md5 = new File(artifactsDir, dep.name + '-' + dep.revision + extension + ".md5");
                  verifyChecksum(dep, artifactFile, md5, "md5");
               }
            }
         }
      }
   }


   /**
    * Attempts to get the artifact type from an ivy file
    * 
    * @param ivyFile
    *           the ivy file to get the type from
    * @return the type or null if the file could not be inspected
    */
   protected String getArtifactType(File ivyFile)
   {
      String sourceMethod = "getArtifactType";
      // zip stays the result unless the Ivy file declares exactly one publication, whose type is
      // then used; no publications or several keep zip.
      String type = "zip";
      try
      {
         Publication[] publications = IvyUtils.getPublications(ivyFile);
         if (publications != null && publications.length == 1)
         {
            type = publications[0].type;
         }
      }
      catch (IOException ex)
      {
         if (log.isLoggable(Level.FINER))
         {
            LogHelper.log(
               log,
               Level.FINER,
               CLASS_NAME,
               sourceMethod,
               "Could not determine artifact type from {0}",
               new Object[] { ToolsUtils.getPath(ivyFile) },
               ex);
         }
         // Null tells validate to skip the artifact check for this module; the cause is only
         // logged at FINER.
         type = null;
      }
      catch (ParserConfigurationException ex)
      {
         if (log.isLoggable(Level.FINER))
         {
            LogHelper.log(
               log,
               Level.FINER,
               CLASS_NAME,
               sourceMethod,
               "Could not determine artifact type from {0}",
               new Object[] { ToolsUtils.getPath(ivyFile) },
               ex);
         }
         type = null;
      }
      catch (SAXException ex)
      {
         if (log.isLoggable(Level.FINER))
         {
            LogHelper.log(
               log,
               Level.FINER,
               CLASS_NAME,
               sourceMethod,
               "Could not determine artifact type from {0}",
               new Object[] { ToolsUtils.getPath(ivyFile) },
               ex);
         }
         type = null;
      }
      return type;
   }


   /**
    * Verify the checksum for an artifact
    * 
    * @param dep
    *           the dependency being verified
    * @param artifact
    *           the artifact whose checksum will be verified
    * @param csFile
    *           the checksum file
    * @param algorithm
    *           the checksum algorithm (should == checksum file extension)
    */
   protected void verifyChecksum(Dependency dep, File artifact, File csFile, String algorithm)
   {
      String sourceMethod = "verifyChecksums";
      // A missing checksum file counts as a failure too: it is logged as a warning and sets the
      // exit code like a failed check.
      if (csFile.exists())
      {
         try
         {
            // Any IOException from Ivy's ChecksumHelper.check is reported as a failed checksum for
            // this artifact; the method returns normally so the caller goes on with the next file.
            ChecksumHelper.check(artifact, csFile, algorithm);
            if (log.isLoggable(Level.FINER))
            {
               LogHelper.log(
                  log,
                  Level.FINER,
                  CLASS_NAME,
                  sourceMethod,
                  "Checksum check {0} for {1} succeeded",
                  new Object[] { algorithm,  ToolsUtils.getPath(csFile) });
            }
         }
         catch (IOException ex)
         {
            LogHelper.log(
               log,
               Level.WARNING,
               CLASS_NAME,
               sourceMethod,
               Messages.getString(
                  "List.checksumFailed",
                  new String[] { algorithm, ToolsUtils.getPath(artifact), dep.toString() }));
            // Exit code 1 is set only if the code is still 0, keeping any earlier nonzero code.
            if (GlobalContext.zget("/config/exitCode", 0) == 0)
            {
               GlobalContext.zput("/config/exitCode", 1);
            }
         }
      }
      else
      {
         LogHelper.log(
            log,
            Level.WARNING,
            CLASS_NAME,
            sourceMethod,
            Messages.getString("List.noChecksumFile", new String[] { algorithm, ToolsUtils.getPath(artifact) }));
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
      // The command name comes from the localized messages under ZeroCmd.moduleGroupList.
      return Messages.getString("ZeroCmd.moduleGroupList");
   }
}
