/*
 * Publishes a module to a repository through a Publisher, taking its artifacts from an export
 * directory and its ivy descriptor from a file, a zip, or the app root. runTask parses the command
 * line and passes the shared repository and the parsed options to publishModule. publishModule
 * picks the export directory and descriptor either from the zip named by -f or from the app root's
 * export directory, then configures the Publisher and runs it. When the descriptor has to come out
 * of a zip, getIvyFileFromZip copies it into a temp directory that publishModule deletes in its
 * finally block. Failures surface as CliException, which runTask turns into exit code 1. The
 * localRepo and resolver fields must be set through their setters before the task runs.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.repo.management.Publisher;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Publish extends ZeroBaseTask {
   
   private static final String CLASS_NAME =
         Publish.class.getCanonicalName();
   private static final Logger log =
         Logger.getLogger(CLASS_NAME);
   
   /**
    * Local repository if not using default
    */
   private File localRepo = null;
   
   /**
    * Resolver to use
    */
   private String resolver = null;
   
   /**
    * Constructor
    */
   public Publish() {
   }

   /**
    * Errors are not rethrown here, only recorded in the global exit code; a nonzero code that is
    * already there is left unchanged.
    */
   public void runTask(List<String> args) {

      final String sourceMethod = "runTask";
      if (log.isLoggable(Level.FINEST))
         LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "publish"); //$NON-NLS-1$
      
      try {
         CommandLine parser = new CommandLine();
         parser.setValidOptions(getSupportedOptions(), -1);
         parser.parse(args);
         
         publishModule(getRepository(), parser);
         
      } catch (CliException ex) {
         if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0)
            GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
      }
   }
   
   /**
    * Publish the module
    * @param repository
    * @param parser
    * @throws CliException
    */
   public void publishModule(Repository repository, CommandLine parser)
         throws CliException {
      
      final String sourceMethod = "publishModule";
      // Each branch below assigns exportDir or throws, so it is never null by the time it reaches
      // setExportDir.
      File exportDir = null;

      File ivyTmpFile = null;
      File tempDir = null;
      
      try {
         Publisher publisher = new Publisher();
         publisher.setRepository(repository);
         
         String zipFileOption = parser.getOption("-f");
         File appRootDir = null;
         
         // The temp dir is obtained before any zip extraction, so the finally block removes every
         // extracted descriptor on both success and failure.
         tempDir = ToolsUtils.getTempDir();
         File ivyFile = null;
         String ivyFileOption = parser.getOption("-ivy");
         if (ivyFileOption != null) {
            ivyFile = new File(ivyFileOption);
         }
         
         if (zipFileOption != null) {
            // The parser's _DEFAULT_ value is rejected with the missing-argument message, so -f
            // needs an explicit path.
            if ("_DEFAULT_".equals(zipFileOption)) { //$NON-NLS-1$
               String msg = Messages.getString("Publish.missingZipFileArg"); //$NON-NLS-1$
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
               throw new CliException(msg);
            }
            File zipFile = new File(zipFileOption);
            if (!zipFile.exists()) {
               String msg = Messages.getString("Publish.zipDoesNotExist", zipFileOption); //$NON-NLS-1$
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
               throw new CliException(msg);
            }
            
            try {
               // Canonicalising first makes relative names work: for a bare "app.zip",
               // getParentFile on the raw File would be null, but on the canonical file it is the
               // current directory.
               exportDir = zipFile.getCanonicalFile().getParentFile();
            }
            catch (IOException ex) {
               String msg = Messages.getString("exportDirIOError"); //$NON-NLS-1$
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
               throw new CliException(ex);
            }
            
            // An explicit -ivy file wins in this branch; otherwise the descriptor is extracted
            // from the zip itself.
            if (ivyFile == null) {
               ivyTmpFile = getIvyFileFromZip(tempDir, zipFile);
               ivyFile = ivyTmpFile;
            }
            if (log.isLoggable(Level.FINE))
               LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "publish "+ToolsUtils.getPath(zipFile)); //$NON-NLS-1$
         }
         else {
            // Without -f, the module is published from the app root's export directory, which must
            // already exist.
            appRootDir = getAppRoot();
            if (appRootDir == null) {
               throw new CliException(Messages.getString("Zero.appDirRequired")); //$NON-NLS-1$
            }
            if (log.isLoggable(Level.FINE))
               LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "publish "+ToolsUtils.getPath(appRootDir)); //$NON-NLS-1$
            
            exportDir = new File(appRootDir, "export"); //$NON-NLS-1$
            if (!exportDir.exists()) {
               String msg = Messages.getString("Zero.exportDirDoesNotExist", ToolsUtils.getPath(exportDir)); //$NON-NLS-1$
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
               // The message has already been logged, so the exception carries none.
               throw new CliException();
            }
            
            // We need to see if the artifact type is zip
            if (isPublishZipArtifact(appRootDir)) {
               // With a single zip artifact declared, the export dir is searched: no zip is an
               // error, one zip supplies the descriptor, and several zips only log an info message
               // and leave the choice to the fallback below.
               List<File> zipFiles = getZips(exportDir);
               if (zipFiles.size() == 0) {
                  LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Publish.mustCallPackage")); //$NON-NLS-1$
                  throw new CliException();
               } else if (zipFiles.size() == 1) {
                  ivyTmpFile = getIvyFileFromZip(tempDir, zipFiles.get(0));
                  ivyFile = ivyTmpFile;
               } else { // we don't know which zip we are publishing
                  LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Publish.moreThanOneZip", ToolsUtils.getPath(ToolsUtils.getIvyFile(appRootDir)))); //$NON-NLS-1$
               }
            }
            
            // This fallback applies when neither -ivy nor a single exported zip supplied a
            // descriptor.
            if (ivyFile == null) {
               ivyFile = ToolsUtils.getIvyFile(appRootDir);
            }

            if (log.isLoggable(Level.FINE))
               LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "publish from export "+ToolsUtils.getPath(exportDir)); //$NON-NLS-1$
         }
   
         publisher.setIvyFile(ivyFile);
         if (localRepo != null)
            publisher.setLocalRepositoryDir(localRepo);
         publisher.setExportDir(exportDir);
         // The default is written back into the field, so getResolver returns "userhome" after a
         // run that had no resolver set.
         if (resolver == null)
            resolver = "userhome"; //$NON-NLS-1$
         publisher.setResolverName(resolver);
         publisher.setHaltOnMissing(true);
         String appname = parser.getOption("-appname");
         // An -appname given without a value arrives as _DEFAULT_ and is ignored, like an absent
         // option.
         if (appname != null && !"_DEFAULT_".equals(appname))
            publisher.setAppName(appname);
         
         boolean overwrite = parser.hasOption("-overwrite");
         publisher.setOverwrite(overwrite);
         
         publisher.publish();
      }
      finally {
         // This runs after publish() returns, so the extracted descriptor stays available for the
         // whole publish.
         if (tempDir != null) {
            ToolsUtils.deleteDir(tempDir);
         }
      }
   }
   
   /**
    * Get supported options
    * @return options list
    */
   public List<String> getSupportedOptions() {
      List<String> options = new ArrayList<String>();
      options.add("-f");
      options.add("-dir");
      options.add("-ivy");
      options.add("-overwrite");
      options.add("-appname");
      return options;
   }

   public String getCommand() {
      return Messages.getString("ZeroCmd.publish"); //$NON-NLS-1$
   }

   public void setLocalRepository(File localRepo) {
      this.localRepo = localRepo;
   }

   public String getResolver() {
      return resolver;
   }

   public void setResolver(String resolver) {
      this.resolver = resolver;
   }   

   // Create a temp dir and copy the ivy.xml from the zip file into it
   protected File getIvyFileFromZip(File tempDir, File zipFile) throws CliException {
      
      final String sourceMethod = "getIvyFileFromZip";
      File ivyFile = null;
      
      try {
         // make sure stale artifacts are removed first
         File ivyFileTmpDir = new File(tempDir, zipFile.getName());
         if (ivyFileTmpDir.exists()) {
            if (ivyFileTmpDir.isDirectory()) {
               if (!ToolsUtils.deleteDir(ivyFileTmpDir))
                  throw new CliException();
            } else if (!ivyFileTmpDir.delete()) {
               LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(ivyFileTmpDir))); //$NON-NLS-1$
               throw new CliException();
            }               
         }
         ToolsUtils.mkdirs(ivyFileTmpDir);
         
         ivyFile = ToolsUtils.createFile(ivyFileTmpDir, "ivy.xml"); //$NON-NLS-1$
         IvyUtils.copyIvyFrom(zipFile, ivyFile);
      }
      catch (java.io.FileNotFoundException fnfe) {
         LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, fnfe.getLocalizedMessage(), fnfe);
         throw new CliException(fnfe);
      }
      catch (Exception ex) {
         LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("noIvyInZip", ToolsUtils.getPath(zipFile)), ex);  //$NON-NLS-1$
         throw new CliException(ex);
      }
      
      return ivyFile;
   }


   /**
    * Returns true only when the app's ivy file exists and declares exactly one publication of type
    * "zip"; two publications give false even if both are zips. Parse and read errors are logged at
    * FINEST and also give false, so publishModule then uses the app's ivy file.
    */
   protected boolean isPublishZipArtifact(File appRootDir) {
      final String sourceMethod = "isPublishZipArtifact";
      boolean result = false;
      File ivyFile = ToolsUtils.getIvyFile(appRootDir);
      if (ivyFile.exists()) {
         try {
            Publication[] publications = IvyUtils.getPublications(ivyFile);
            if (publications.length==1) {
               Publication art = publications[0];
               if ("zip".equals(art.type))
                  result = true;
            }
         } catch (org.xml.sax.SAXException ex) {
            if (log.isLoggable(Level.FINEST))
               LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Determining artifact type failed", ex); //$NON-NLS-1$
         } catch (javax.xml.parsers.ParserConfigurationException ex) {
            if (log.isLoggable(Level.FINEST))
               LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Determining artifact type failed", ex); //$NON-NLS-1$
         } catch (java.io.IOException ex) {
            if (log.isLoggable(Level.FINEST))
               LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "Determining artifact type failed", ex); //$NON-NLS-1$
         }
      }
      return result;
   }


   /**
    * Only direct entries whose names end in lowercase ".zip" are collected. No subdirectories are
    * searched, and the order is whatever File.list returns.
    */
   protected List<File> getZips(File exportDir) {
      List<File> zipFiles = new ArrayList<File>();
      String[] files = exportDir.list();
      for (String file : files) {
         if (file.endsWith(".zip"))
            zipFiles.add(new File(exportDir, file));
      }
      
      return zipFiles;
   }
}
