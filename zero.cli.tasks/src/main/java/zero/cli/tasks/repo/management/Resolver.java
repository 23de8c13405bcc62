package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.event.EventManager;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.search.ModuleEntry;
import org.apache.ivy.core.search.OrganisationEntry;
import org.apache.ivy.core.search.RevisionEntry;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.circular.CircularDependencyException;
import org.apache.ivy.plugins.latest.ArtifactInfo;
import org.apache.ivy.plugins.latest.LatestStrategy;
import org.apache.ivy.plugins.matcher.Matcher;
import org.apache.ivy.plugins.matcher.PatternMatcher;
import org.apache.ivy.plugins.resolver.AbstractResolver;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.util.filter.Filter;

import zero.cli.tasks.CliException;
import zero.cli.tasks.DefaultMonitor;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.commands.Version;
import zero.cli.tasks.commands.mg.Info;
import zero.cli.tasks.concurrent.InvalidLockException;
import zero.cli.tasks.concurrent.Lock;
import zero.cli.tasks.concurrent.ReadWriteLock;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * This class is a key component of the zero package management system. The Resolver class's role is the resolution of
 * dependencies specified in an ivy.xml or ivy file.
 * This class depends on the functionality provided with apache's Ivy to resolve the dependencies against a zero
 * packaging repository.
 * A Resolver utilizes a {@link Retriever} to locate the deployed artifacts within the zero packaging repository.
 */
public class Resolver {

   /**
    * Fully qualified name of this class.
    */
   private static final String CLASS_NAME = Resolver.class.getCanonicalName();

   /**
    * The java.util.logging.Logger instance reference.
    */
   private static final Logger log = Logger.getLogger(CLASS_NAME);

   /**
    * The repository reference provides the zerohome and appdir
    */
   private Repository repository;

   /**
    * Whether maven2 poms should be generated alongside the ivy files.
    */
   private Boolean maven2 = Boolean.TRUE;

   /**
    * Name of the resolver to resolve dependencies against. If this value is not specified the default "local"
    * resolver is utilized.
    */
   private String resolver = "local";

   /**
    * Attribute to determine whether the class should write the resolved properties file. The file does not get
    * written if this attribute is set to false or in the resolve only operation.
    */
   private Boolean writeResolvedProperties = Boolean.TRUE;

   /**
    * Implementation of a TransferListener class to be notified of events on remote repository interactions.
    */
   private Monitor monitor = null;

   /**
    * Whether to include the root project in resolution/retrieval
    */
   private Boolean includeRootProject = Boolean.TRUE;

   /**
    * Collection of extensions to perform on each file in the zerorepo.
    */
   private List<ToolCallable> extensions = null;

   /**
    * Whether or not the class should warn and log any errors that occur during report processing.
    */
   private boolean warnReportFailures = true;

   /**
    * Flag denoting if the resolver should just resolve dependencies and not actually retrieve the modules
    */
   private boolean reportOnly = false;

   /**
    * Map of ModuleRevisionId objects to ErrorReport objects for reporting missing exclude/include modules and conflicts
    */
   private Map<String, List<ErrorReport>> moduleErrors = null;

   /**
    * Local repository passed directly to the manager.
    */
   File localRepo = null;

   /**
    * The default timeout in milliseconds
    */
   private static long TIMEOUT = 180000;

   /**
    * Constructor
    * 
    * @param repository Repository
    */
   public Resolver(Repository repository) {
      // Every resolver starts with a DefaultMonitor, which setMonitor may replace before
      // resolving.
      setMonitor(new DefaultMonitor());
      this.repository = repository;
   }

   /**
    * Resolve dependencies based on the ivy file passed in. When resolving, the zerohome must be specified and the
    * appdir must also be named. If this is not the case, then the resolve operation cannot occur, since it utilizes
    * the repository to locate modules.
    * 
    * @param ivyFile Ivy or ivy.xml file that the resolve utilizes to resolve artifacts
    * @return List of files that were resolved
    * @throws CliException If the ivy file doesn't exist or other problems regarding repository related settings
    * @throws ResolveException in case of error while resolving
    * @throws TimeOutException If this resolver is unable to acquire a lock on the requested module
    */
   public List<File> resolveDependencies(File ivyFile) throws CliException, ResolveException, TimeOutException {

      final String sourceMethod = "resolveDependencies";
      List<File> files = new ArrayList<>();

      // Validate the repository
      if (repository == null) {
         final String msg = Messages.getString("Zero.repositoryNotFound");
         LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
         throw new CliException();
      }

      // Get zerohome and appdir
      File zeroHome = repository.getZerohome();
      if (zeroHome == null) {
         final String msg = Messages.getString("Zero.requiredParameter", "zerohome");
         // warnReportFailures only controls logging. The CliException is thrown either way.
         if (isWarnReportFailures()) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
         }
         throw new CliException(msg);
      }

      File appDir = repository.getAppdir();
      if (appDir == null) {
         // No resolved properties file to try to write
         final String msg = Messages.getString("Zero.appDirRequired");
         if (isWarnReportFailures()) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
         }
         throw new CliException(msg);
      }

      // ivyFile must not be null. It must name an existing regular file; a directory is rejected
      // next.
      if (!ivyFile.exists()) {
         final String msg = Messages.getString("Zero.ivyFileDoesNotExist", ToolsUtils.getPath(ivyFile));
         if (isWarnReportFailures()) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
         }
         throw new CliException(msg);
      }

      if (ivyFile.isDirectory()) {
         final String msg = Messages.getString("Zero.fileNotAFile", ToolsUtils.getPath(ivyFile));
         if (isWarnReportFailures()) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
         }
         throw new CliException(msg);
      }

      // A stale resolved properties file is removed before resolving, so a resolve that fails
      // later cannot leave the old one behind. Report-only runs and runs with writing disabled
      // keep the existing file. A failed delete is only warned about.
      if (writeResolvedProperties && !reportOnly) {
         // Remove any old resolved properties file
         final File resolvedProperties = ToolsUtils.getZeroResolvedProperty(appDir);
         if (resolvedProperties.exists() && !resolvedProperties.delete()) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", ToolsUtils
               .getPath(resolvedProperties)));
         }
      }

      // Validate the ivy file prior to resolving it
      Manager manager;
      try {
         URL ivySchema = null;
         try {
            // A missing schema is not an error. getDocument then receives null and the ivy file is
            // only parsed, not checked against the schema.
            ivySchema = IvyUtils.getIvySchema(zeroHome);
         } catch (Exception ex) {
            if (log.isLoggable(Level.FINE)) {
               LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                  "The ivy.xsd file could not be located, the ivy file will not be validated against the schema", ex);
            }
         }
         IvyUtils.getDocument(ivyFile, ivySchema);
         // Assigning null here gives the outer finally a definitely assigned variable. If
         // createManager fails below, manager stays null and done() is skipped.
         manager = null;
      } catch (Exception ex) {
         if (isWarnReportFailures()) {
            final String msg = Messages.getString("invalidIvy", ToolsUtils.getPath(ivyFile));
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
         }
         throw new CliException(ex);
      }

      try {

         // create manager
         manager = createManager();
         Ivy ivy = manager.getIvy();
         ResolveReport report = null;

         /*
          * PUSH a NEW CONTEXT ***********************
          */
         Lock lock = null;
         try {
            // Set module errors which can be null
            ZeroContext.pushNewContext();
            ZeroContext.getContext().set("modules", moduleErrors);

            // Set the current module group
            ZeroContext.getContext().set("current_module_group", repository.getModuleGroup());

            // Get and store the resolver-host map
            try {
               Map<String, String> hostMap = Info.getResolverWithHostMap(repository, repository.getModuleGroup());
               ZeroContext.getContext().set("zero.context.resolver.hosts", hostMap);
            } catch (Exception ex) {
               if (log.isLoggable(Level.FINER)) {
                  LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                     "could not obtain the resolver to host map", ex);
               }
            }

            // Acquire a write lock on the module group directory
            try {

               // The wait is TIMEOUT, 180000 ms, which is three minutes. If the lock file cannot
               // be created, the InvalidLockException is only logged and the resolve goes on with
               // lock still null. That is why the unlock below checks for null.
               lock = ReadWriteLock.writeLock(repository.getModuleGroupDir(), TIMEOUT);
            } catch (InvalidLockException ex) {
               if (log.isLoggable(Level.FINER)) {
                  LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not create lock file", ex);
               }
            }

            // get the appdir historical record
            File appHistory = ZeroHistory.getResolvedHistory(appDir);
            ZeroHistory origHistory = ZeroHistory.getHistory(appHistory);

            try {
               // Get the resolve options
               ResolveOptions resolveOptions = getResolveOptions(ivy);

               // set the zero.app.home variable
               String appHome = repository.isFiltered() ? ToolsUtils.getPath(appDir) : null;
               // When the repository is not filtered, the variable is set to null rather than the
               // appdir path.
               ivy.getSettings().setVariable("zero.app.home", appHome);

               // Try and convert the ivy file to a URL
               URL ivySource = null;
               try {
                  ivySource = ivyFile.toURI().toURL();
               } catch (MalformedURLException ex) {
                  final String msg = Messages.getString("malformedURL", ToolsUtils.getPath(ivyFile));
                  LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                  throw new CliException(ex);
               }

               // Resolve dependencies for the ivy file
               try {
                  // Each failure kind is logged with its own message and rethrown as a
                  // CliException. The report stays null, so the finally below only logs that there
                  // is no report.
                  report = ivy.resolve(ivySource, resolveOptions);
               } catch (CircularDependencyException ex) {
                  // This exception is thrown if the project of interest is on the
                  // dependency chain
                  LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString(
                     "Resolver.circularDependency", ex.getMessage()), ex);
                  throw new CliException(ex);
               } catch (IllegalArgumentException ex) {
                  // This exception is thrown in the case of something major like
                  // a resolver does not exist (and ivy directed to use it)

                  final String msg = Messages.getString("Resolver.illegalArgument", ex.getMessage(), ToolsUtils
                     .getPath(ivyFile));
                  LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                  throw new CliException(ex);
               } catch (IOException ex) {
                  // This exception is thrown if the module could not be written or the local
                  // repository is not accessible
                  final String msg = Messages.getString("resolveIOError", ToolsUtils.getPath(ivyFile));
                  LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                  throw new CliException(ex);
               }

               // Retrieve the modules if allowed. Report only has not been requested
               if (!isReportOnly()) {

                  Retriever retriever = new Retriever(repository);
                  if (extensions != null) {
                     retriever.setExtensions(extensions);
                  }
                  retriever.setWriteResolvedProperties(getWriteResolvedProperties());
                  retriever.setIncludeRootProject(getIncludeRootProject());
                  try {
                     // The retriever gets the same ivy and manager used for the resolve, so
                     // retrieval works from the report just produced.
                     files = retriever.retrieve(ivy, report, manager);
                  } catch (IOException ex) {
                     final String msg = Messages.getString("retrieveIOError", ToolsUtils.getPath(ivyFile));
                     LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                     throw new CliException(ex);
                  }

               } // end retrieve
            } catch (ParseException ex) {
               // This exception is thrown if the ivy specified is not valid
               final String msg = Messages.getString("invalidIvy", ToolsUtils.getPath(ivyFile));
               LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
               throw new CliException(ex);
            } finally {

               // Check error report
               if (report != null) {

                  if (report.hasError()) {

                     // Errors occurred reporting
                     reportError(ivy, report);
                  } else {
                     // Re-create the history, then write it out if different from the prior entry
                     ZeroHistory history = new ZeroHistory(report);
                     history.setModuleGroup(repository.getModuleGroup());

                     // get native descriptor info
                     try {
                        // A failure to read native descriptor info is only warned about. The
                        // history is still compared and stored without it.
                        history.setNatives(repository.getResolveConfiguration());
                     } catch (IOException e) {
                        LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, e.getMessage(), e);
                     }

                     // Report-only output comes from the freshly built history. The history files
                     // on disk are left untouched.
                     if (reportOnly) {
                        // Display the report results to the output stream
                        final String message = Messages.getString("Version.moduleInformation");
                        Version.displayModuleDependencies(history, message, appDir);
                     } // end report only
                     else {
                        // History is only stored when it differs from the prior record. The
                        // previous record is then saved as the backup, so an unchanged resolve
                        // rewrites neither file.
                        boolean hasChanged = !history.equals(origHistory);
                        if (hasChanged) {
                           try {

                              // Write the new history and back up the previous one
                              history.store(appHistory);
                              // On the first resolve of an appdir there is no prior history, so no
                              // backup is written.
                              if (origHistory != null) {
                                 origHistory.store(ZeroHistory.getResolvedBackup(appDir));
                              }

                           } catch (IOException e) {
                              throw new CliException(e);
                           }
                        } // has changed
                     } // end else
                  } // end report ok
               } else {
                  // No local ivy report
                  if (log.isLoggable(Level.FINE)) {
                     LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Resolver.noIvyReport"));
                  } // end logging
               } // end no local report
            } // end finally
            // Only reached when nothing above threw, so the download time is not logged for a
            // failed resolve.
            if (report != null && log.isLoggable(Level.FINE)) {
               LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Resolver.resolveTime", Long
                  .valueOf(report.getDownloadTime())));
            }
         } finally {

            if (lock != null) {
               lock.unlock();
            }

            /*
             * POP the CONTEXT ******************
             */
            ZeroContext.popContext();
         }
      } finally {
         // The manager is released last, after the lock and the context, whatever the outcome.
         if (manager != null) {
            manager.done();
         }
      }
      return files;
   }

   /**
    * Get the value of generate maven2 pom
    * 
    * @return value of the flag to generate maven poms
    */
   public Boolean getMaven2() {
      // A null set through setMaven2 reads back as true.
      if (maven2 == null) {
         // default to true
         maven2 = Boolean.TRUE;
      }
      return maven2;
   }

   /**
    * Set whether ivy should generate maven version poms
    * 
    * @param maven2 whether ivy should generate maven version poms
    */
   public void setMaven2(Boolean maven2) {
      this.maven2 = maven2;
   }

   /**
    * Get the name of the resolver to be used for resolving the dependencies
    * 
    * @return name of the specified resolver
    */
   public String getResolver() {
      return resolver;
   }

   /**
    * Sets which resolver to be used for resolving the dependencies
    * 
    * @param resolver The resolver to be used for resolving the dependencies
    */
   public void setResolver(String resolver) {
      this.resolver = resolver;
   }

   /**
    * Gets whether the class should write the resolved properties file or not
    * 
    * @return whether or not to write the resolved properties
    */
   public Boolean getWriteResolvedProperties() {
      return writeResolvedProperties;
   }

   /**
    * Sets whether the class should write the resolved properties file or not
    * 
    * @param writeResolvedProperties whether to write out or not
    */
   public void setWriteResolvedProperties(Boolean writeResolvedProperties) {
      this.writeResolvedProperties = writeResolvedProperties;
   }

   /**
    * Interrupt an operating thread
    * 
    * @param operatingThread the element to interrupt
    */
   public void interrupt(Thread operatingThread) {
      // Only the Ivy bound to the current IvyContext is interrupted. When none is bound, nothing
      // happens.
      Ivy ivy = IvyContext.getContext().getIvy();
      if (ivy != null) {
         // ZeroIvy instances get their own interruptSafely path instead of the plain Ivy
         // interrupt.
         if (ivy instanceof ZeroIvy) {
            ((ZeroIvy) ivy).interruptSafely(operatingThread);
         } else {
            ivy.interrupt(operatingThread);
         }
      }
   }

   /**
    * Get the list of extensions to perform during retrieve
    * 
    * @return List of ToolCallable extensions to perform during retrieve
    */
   public List<ToolCallable> getExtensions() {
      return extensions;
   }

   /**
    * Set the list of extensions to perform during retrieve
    * 
    * @param extensions List of ToolCallable extensions to perform during retrieve
    */
   public void setExtensions(List<ToolCallable> extensions) {
      this.extensions = extensions;
   }

   /*
    * Private methods
    */

   /**
    * Get the resolve options to be used during the resolve
    * 
    * @param ivy the Ivy object reference
    * @return ResolveOptions Required to perform the ivy.resolve() method call
    * @throws CliException in case of error
    */
   private ResolveOptions getResolveOptions(Ivy ivy) throws CliException {

      EventManager eventManager = ivy.getEventManager();
      // The monitor is added as a transfer listener on each call. Each resolve builds its own
      // manager and Ivy instance.
      eventManager.addTransferListener(monitor);

      String[] confs;
      boolean transitive, useCacheOnly, outputReport, validate, download, useOrigin;

      String revision;
      Filter artifactFilter;

      // Setup defaults
      transitive = true;
      useCacheOnly = false;
      artifactFilter = null;
      revision = null;
      // Report-only resolves compute the dependency graph without downloading artifacts.
      download = !isReportOnly();
      validate = false;
      useOrigin = true;

      // Generate reports in the appdir
      outputReport = false;
      File appDir = repository.getAppdir();
      // XML reports are written under appdir/reports only when the appdir already exists.
      // Otherwise no report is produced.
      if (appDir != null && appDir.exists()) {
         File reports = ToolsUtils.createFile(appDir, "reports");
         ToolsUtils.mkdirs(reports);
         ZeroXmlReportOutputter outputter = new ZeroXmlReportOutputter();
         outputter.setReportParentDir(reports);
         ivy.getSettings().addReportOutputter(outputter);
         outputReport = true;
      }

      // Set the default cache ivy patterns
      ivy.getSettings().setDefaultCacheIvyPattern(
         "[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
      ivy.getSettings().setDefaultCacheArtifactPattern(
         "[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
      ivy.getSettings().setDefaultUseOrigin(useOrigin);

      // "*" selects every configuration of the module.
      confs = new String[] { "*" };

      return new ResolveOptions().setConfs(confs).setRevision(revision).setValidate(validate).setUseCacheOnly(
         useCacheOnly).setTransitive(transitive).setDownload(download).setOutputReport(outputReport).setArtifactFilter(
         artifactFilter);
   }

   /**
    * Report the errors
    * 
    * @param ivy the IVy object reference
    * @param report the ResolveReport object reference
    * @throws ResolveException resolve report errors wrapper
    */
   protected void reportError(Ivy ivy, ResolveReport report) throws ResolveException {

      if (isWarnReportFailures()) {
         Report.reportErrors(report);
      }
      // The ResolveException is always thrown. warnReportFailures only decides whether the errors
      // are also reported.
      throw new ResolveException(report);
   }

   /**
    * List the orgs for the configured resolver
    * 
    * @return a string array containing the orgs
    * @throws CliException in case of error
    */
   @SuppressWarnings("unchecked")
   public String[] listOrgsByResolver() throws CliException {

      Manager manager = null;
      try {
         manager = createManager();
         IvySettings settings = manager.getIvy().getSettings();

         List<String> orgs = new ArrayList<>();
         // Check each resolver
         DependencyResolver dependencyResolver = settings.getResolver(getResolver());
         // An unknown resolver name returns an empty array rather than failing.
         if (dependencyResolver != null) {
            addOrgs(orgs, dependencyResolver);
         }

         return orgs.toArray(new String[orgs.size()]);
      } finally {
         if (manager != null) {
            manager.done();
         }
      }
   }

   /**
    * Adds any matching orgs for a resolver
    * 
    * @param orgs list of orgs
    * @param dependencyResolver a resolver
    */
   @SuppressWarnings("unchecked")
   protected void addOrgs(List<String> orgs, DependencyResolver dependencyResolver) {

      // Chains are searched depth first, and nested chains are flattened. Entries from several
      // resolvers are all added, so the same org can appear more than once.
      if (dependencyResolver instanceof ChainResolver) {
         // recurse here
         List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
         for (Object dResolver : resolvers) {
            if (dResolver instanceof DependencyResolver) {
               addOrgs(orgs, (DependencyResolver) dResolver);
            }
         }
      } else {
         // delegate
         OrganisationEntry[] entries = dependencyResolver.listOrganisations();
         if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
               if (entries[i] != null) {
                  orgs.add(entries[i].getOrganisation());
               }
            }
         }
      }
   }

   /**
    * List the modules for a particular resolver for a specific org.
    * 
    * @param org a string denoting an org
    * @return a string array containing the modules
    * @throws CliException in case of error
    */
   @SuppressWarnings("unchecked")
   public String[] listModulesByResolver(String org) throws CliException {

      Manager manager = null;
      try {
         manager = createManager();
         IvySettings settings = manager.getIvy().getSettings();

         List<String> mods = new ArrayList<>();
         // Check each resolver
         DependencyResolver dependencyResolver = settings.getResolver(getResolver());
         // An unknown resolver name yields an empty array.
         if (dependencyResolver != null) {
            addModules(mods, dependencyResolver, org);
         }

         return mods.toArray(new String[mods.size()]);
      } finally {
         if (manager != null) {
            manager.done();
         }
      }
   }

   /**
    * Adds any matching modules for an org in a resolver
    * 
    * @param mods list of modules
    * @param dependencyResolver a resolver
    * @param org a string denoting an org
    */
   @SuppressWarnings("unchecked")
   protected void addModules(List<String> mods, DependencyResolver dependencyResolver, String org) {

      // Same depth-first walk as addOrgs. A module offered by several resolvers appears once per
      // resolver.
      if (dependencyResolver instanceof ChainResolver) {
         // recurse here
         List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
         for (Object dResolver : resolvers) {
            if (dResolver instanceof DependencyResolver) {
               addModules(mods, (DependencyResolver) dResolver, org);
            }
         }
      } else {
         // delegate
         ModuleEntry[] entries = dependencyResolver.listModules(new OrganisationEntry(dependencyResolver, org));
         if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
               if (entries[i] != null) {
                  mods.add(entries[i].getModule());
               }
            }
         }
      }
   }

   /**
    * List the dependencies available in the repository related to the parameters specified.
    * 
    * @param org the organization of the module to return
    * @param name the name of the module to return
    * @return the list of modules
    * @throws CliException in case of error
    */
   public Dependency[] listModulesByResolver(String org, String name) throws CliException {

      Manager manager = null;
      try {
         manager = createManager();

         // Null or empty means match everything. Otherwise each shell-style "*" becomes the regex
         // ".*" for the exactOrRegexp matcher. For example, "zero*" becomes "zero.*", and a value
         // with no "*" stays an exact match.
         if (org == null || org.equals("")) {
            org = "*";
         } else {
            org = org.replace("*", ".*");
         }

         if (name == null || name.equals("")) {
            name = "*";
         } else {
            name = name.replace("*", ".*");
         }

         List<ModuleId> midList = new ArrayList<>();
         Ivy ivy = manager.getIvy();
         IvySettings settings = ivy.getSettings();
         DependencyResolver dependencyResolver = settings.getResolver(getResolver());
         if (dependencyResolver != null) {
            listModules(midList, dependencyResolver, ivy, new ModuleId(org, name), settings.getMatcher("exactOrRegexp"));
         }

         ModuleId[] mids = midList.toArray(new ModuleId[midList.size()]);
         List<Dependency> results = new ArrayList<>();
         for (int i = 0; i < mids.length; i++) {
            Dependency _dep = new Dependency();
            _dep.setOrg(mids[i].getOrganisation());
            _dep.setName(mids[i].getName());
            // Several resolvers in a chain can report the same org and module. Duplicates are
            // dropped using Dependency equality, keeping the first seen order.
            if (!results.contains(_dep)) {
               results.add(_dep);
            }
         }
         return results.toArray(new Dependency[results.size()]);
      } finally {
         if (manager != null) {
            manager.done();
         }
      }
   }

   /**
    * Recursive method to list the modules that match the pattern in the provided ModuleId.
    */
   @SuppressWarnings("unchecked")
   protected void listModules(List<ModuleId> mids, DependencyResolver dependencyResolver, Ivy ivy, ModuleId criteria,
      PatternMatcher matcher) {

      if (dependencyResolver instanceof ChainResolver) {
         // recurse here
         List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
         for (Object dResolver : resolvers) {
            if (dResolver instanceof DependencyResolver) {
               listModules(mids, (DependencyResolver) dResolver, ivy, criteria, matcher);
            }
         }
      } else {
         Matcher orgMatcher = matcher.getMatcher(criteria.getOrganisation());
         Matcher modMatcher = matcher.getMatcher(criteria.getName());

         Map<String, String> tokenValues = new HashMap<>();
         List<String> orgs = new ArrayList<>();
         listTokenValues(orgs, dependencyResolver, "organisation", tokenValues);
         // Some resolvers cannot list organisation values. In that case the requested organisation
         // is used as given, without applying orgMatcher, to list its modules.
         if (orgs.isEmpty()) {
            // No organisation token values listed, so look up the modules with the requested organisation
            tokenValues.put("organisation", criteria.getOrganisation());
            List<String> mods = new ArrayList<>();
            listTokenValues(mods, dependencyResolver, "module", tokenValues);
            for (String mod : mods) {
               if (modMatcher.matches(mod)) {
                  mids.add(new ModuleId(criteria.getOrganisation(), mod));
               }
            }
         } else {
            // Only organisations accepted by orgMatcher are searched for modules. The organisation
            // token is overwritten on each pass, so one map serves every lookup.
            for (String org : orgs) {
               if (orgMatcher.matches(org)) {
                  tokenValues.put("organisation", org);
                  List<String> mods = new ArrayList<>();
                  listTokenValues(mods, dependencyResolver, "module", tokenValues);
                  for (String mod : mods) {
                     if (modMatcher.matches(mod)) {
                        mids.add(new ModuleId(org, mod));
                     }
                  }
               }
            }
         }
      }
   }

   @SuppressWarnings("unchecked")
   protected void listTokenValues(List<String> orgs, DependencyResolver resolver, String token, Map<String, String> otherTokenValues) {
      // Results are appended to the given list, whatever the token. The name orgs does not limit
      // it to organisations.
      Collections.addAll(orgs, resolver.listTokenValues(token, otherTokenValues));
   }

   /**
    * List the versions for an org and module
    * 
    * @param org String denoting an organization
    * @param module String name of module to return the versions for
    * @return String[] containing the list of versions matching the org and module
    * @throws CliException in case of error
    */
   @SuppressWarnings("unchecked")
   public String[] listVersionsByResolver(String org, String module) throws CliException {

      Manager manager = null;
      try {
         manager = createManager();

         List<String> revs = new ArrayList<>();
         IvySettings settings = manager.getIvy().getSettings();
         // Check each resolver
         DependencyResolver dependencyResolver = settings.getResolver(getResolver());
         // With an unknown resolver name revs stays empty, and the instanceof check below is false
         // for null.
         if (dependencyResolver != null) {
            addVersions(revs, dependencyResolver, org, module);
         }

         // Only AbstractResolver exposes a latest strategy. For other resolvers the revisions are
         // returned in listing order, unsorted.
         if (dependencyResolver instanceof AbstractResolver) {

            LatestStrategy strategy = ((AbstractResolver) dependencyResolver).getLatestStrategy();

            // Convert the list of String revisions into ArtifactInfo objects
            ArtifactInfo[] infos = new ArtifactInfo[revs.size()];
            int i = 0;
            for (String rev : revs) {
               // Each revision is wrapped with a null resource only so the latest strategy can
               // compare revisions.
               infos[i++] = new ResolvedResource(null, rev);
            }

            // Sort them
            List<ArtifactInfo> values = strategy.sort(infos);

            // Convert the list back to a String array, but ensure that we do so in reverse order
            revs = new ArrayList<>();
            // The strategy sorts oldest first. Walking backwards returns newest first; for
            // example, a sorted 1.0, 1.1, 2.0 comes back as 2.0, 1.1, 1.0.
            ListIterator<?> iter = values.listIterator(values.size());
            while (iter.hasPrevious()) {
               ResolvedResource rres = (ResolvedResource) iter.previous();
               revs.add(rres.getRevision());
            }
         }

         return revs.toArray(new String[revs.size()]);
      } finally {
         if (manager != null) {
            manager.done();
         }
      }
   }

   /**
    * Adds any matching versions for a module in a resolver
    * 
    * @param revs list of revisions
    * @param dependencyResolver a resolver
    * @param org a string denoting an org
    * @param module a string denoting a module name
    */
   @SuppressWarnings("unchecked")
   protected void addVersions(List<String> revs, DependencyResolver dependencyResolver, String org, String module) {

      // Revisions from every resolver in the chain are gathered together. Duplicates remain before
      // the sort in listVersionsByResolver.
      if (dependencyResolver instanceof ChainResolver) {
         // recurse here
         List<?> resolvers = ((ChainResolver) dependencyResolver).getResolvers();
         for (Object dResolver : resolvers) {
            if (dResolver instanceof DependencyResolver) {
               addVersions(revs, (DependencyResolver) dResolver, org, module);
            }
         }
      } else {
         // delegate
         RevisionEntry[] entries = dependencyResolver.listRevisions(new ModuleEntry(new OrganisationEntry(
            dependencyResolver, org), module));
         if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
               if (entries[i] != null) {
                  revs.add(entries[i].getRevision());
               }
            }
         }
      }
   }

   /**
    * Include the root project in resolution/retrieval
    * @return a Boolean
    */
   public Boolean getIncludeRootProject() {
      return includeRootProject;
   }

   /**
    * Include the root project in resolution/retrieval
    * @param includeRootProject a Boolean
    */
   public void setIncludeRootProject(Boolean includeRootProject) {
      this.includeRootProject = includeRootProject;
   }

   /**
    * This setter is final because the constructor calls it, so a subclass cannot observe a
    * half-built instance.
    */
   public final void setMonitor(Monitor monitor) {
      this.monitor = monitor;
   }
   
   /**
    * Returns whether the report only was requested
    * 
    * @return true if the resolve is to just report, false otherwise
    */
   public boolean isReportOnly() {
      return reportOnly;
   }

   /**
    * Sets whether the resolve is to be performed as a report only or not
    * 
    * @param reportOnly sets whether to include report only or not
    */
   public void setReportOnly(boolean reportOnly) {
      this.reportOnly = reportOnly;
   }

   /**
    * Whether or not the class should warn and log any errors that occur during report processing.
    * 
    * @return true if the resolver will log and warn failures, false otherwise
    */
   public boolean isWarnReportFailures() {
      return warnReportFailures;
   }

   /**
    * Sets the appropriate warn on report failures
    * 
    * @param warnReportFailures whether to log and warn on failures to parse report files
    */
   public void setWarnReportFailures(boolean warnReportFailures) {
      this.warnReportFailures = warnReportFailures;
   }

   /**
    * Gets a map of error reports in the form of ModuleRevisionId objects to List of ErrorReport objects
    * @return the map of ModuleRevisionIds to error reports
    */
   public Map<String, List<ErrorReport>> getModuleErrors() {
      return moduleErrors;
   }

   /**
    * Set the module errors map
    * @param moduleErrors map of ModuleRevisionId objects to ErrorReport objects
    */
   public void setModuleErrors(Map<String, List<ErrorReport>> moduleErrors) {
      this.moduleErrors = moduleErrors;
   }
   
   /**
    * Set the local repo
    * @param repo the local repo working area
    */
   public void setLocalRepo(File repo) {
      this.localRepo = repo;
   }

   private Manager createManager() throws CliException {

      Manager manager = new Manager();
      if (monitor != null) manager.setMonitor(monitor);
      // A null resolver name leaves the manager's own default in place.
      if (resolver != null) {
         manager.setResolverName(resolver);
         if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, "createManager", Messages.getString("Zero.resolver", getResolver()));
         }
      }
      if (localRepo != null) {
         manager.setLocalRepo(localRepo);
      }

      // If initialization fails the caller never receives the manager, so it is released here
      // before rethrowing.
      try {
         manager.initializeIvy(repository);
      } catch (CliException cliEx) {
         manager.done();
         throw cliEx;
      }

      return manager;
   }
}
