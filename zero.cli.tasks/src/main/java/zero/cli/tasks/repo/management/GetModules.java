/*
 * Resolves a list of dependencies with Ivy and copies each resolved artifact and its Ivy file from
 * the Ivy cache into the repository's local repository, then returns the collected files. get
 * checks the repository, sets up a Manager and its Ivy settings, and pushes a ZeroContext holding
 * the resolver host map and the module error map. It then takes a write lock on the module group
 * directory and calls resolveDependencies. That method builds one synthetic module descriptor,
 * runs the resolve and passes the report to processReport, which fills remoteModules and
 * localModules through copyArtifact. getFiles reads those two lists; interrupt may be called from
 * another thread to cancel.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.event.EventManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ConfigurationResolveReport;
import org.apache.ivy.core.report.DownloadStatus;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.plugins.conflict.ConflictManager;
import org.apache.ivy.plugins.resolver.ChainResolver;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.ivy.util.filter.Filter;

import zero.cli.tasks.CliException;
import zero.cli.tasks.DefaultMonitor;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.commands.mg.Info;
import zero.cli.tasks.concurrent.InvalidLockException;
import zero.cli.tasks.concurrent.Lock;
import zero.cli.tasks.concurrent.ReadWriteLock;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class GetModules {
	private static final String CLASS_NAME = GetModules.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * Name of an Ivy conflict manager, looked up in the Ivy settings; get stores "all" here when
	 * it is null, so the default sticks for later calls.
	 */
	private String conflictManager;

	/**
	 * Filled by copyArtifact for each successful download and by processReport for the other
	 * artifacts of downloaded nodes; neither list is cleared, so results build up across calls on
	 * one instance.
	 */
	private List<Dependency> remoteModules = new ArrayList<Dependency>();
	private List<Dependency> localModules = new ArrayList<Dependency>();

	/**
	 * Passed to Manager.setResolverName before Ivy is initialised; setting it to null leaves the
	 * Manager's own choice.
	 */
	private String resolver = "localThenRemote";
	private Monitor monitor = null;
	/**
	 * Volatile because interrupt sets it from another thread while resolveDependencies reads it;
	 * nothing resets it to false.
	 */
	private volatile boolean canceled = false;
	/**
	 * When true, the resolve runs with download off and nothing is copied into the local
	 * repository.
	 */
	private boolean reportOnly = false;
	private boolean transitives = true;

	private Repository repository;

	/**
	 * Published in the ZeroContext under "modules" for the duration of a get; may be null.
	 */
	private Map<String, List<ErrorReport>> moduleErrors = null;

	private boolean warnReportFailures = true;

	/**
	 * Wait for the module group write lock, in milliseconds: 180000 ms is three minutes.
	 */
	private static long TIMEOUT = 180000;
	
	public GetModules(Repository repository) {
		this.repository = repository;
		// setMonitor is final, so this constructor call cannot reach an overriding method in a
		// subclass.
		this.setMonitor(new DefaultMonitor());
	}

	public List<File> get(List<Dependency> dependencies)
		throws CliException, ResolveException, TimeOutException {
		
		String sourceMethod = "get";

		// Both precondition failures throw a CliException without a message; the reason only goes
		// to the log.
		if(repository == null) {
			String msg = Messages.getString("Zero.repositoryNotFound");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();
		}

		if(repository.getZerohome() == null) {
			String msg = Messages.getString("Zero.requiredParameter", "zerohome");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();
		}

		List<File> files = new ArrayList<File>();

		// The URL handler and remote connection are set up before Ivy is created, so Ivy's
		// downloads go through them.
		ZeroURLHandler.initializeHandler(repository);
		repository.configureRemoteConnection();

		Ivy ivy = null;

		if(conflictManager == null)
			conflictManager = "all";

		Manager manager = null;
		try {
			manager = new Manager();
			if(monitor != null)
				manager.setMonitor(monitor);

			if(resolver != null) {
				manager.setResolverName(resolver);
				if(log.isLoggable(Level.FINE)) {
					LogHelper.log(
							log, Level.FINE, CLASS_NAME, sourceMethod,
							Messages.getString("Zero.resolver",
									getResolver()));
				}
			}

			ivy = manager.initializeIvy(repository);			
			// The named conflict manager becomes the default for this resolve.
			ConflictManager cm = ivy.getSettings().getConflictManager(conflictManager);
			ivy.getSettings().setDefaultConflictManager(cm);			
			String appHome = null;
			// appHome stays null unless the repository is filtered, in which case it is the
			// application directory path.
			if(repository.isFiltered())
				appHome = ToolsUtils.getPath(repository.getAppdir());

			ivy.getSettings().setVariable("zero.app.home", appHome);

			ResolveReport report = null;
			Lock lock = null;

			try{
				// The context pushed here is popped in the finally block, so the values set below
				// are seen only during this resolve.
				ZeroContext.pushNewContext();				
				try {
					// obtain the resolver to host map for the module group
					Map<String, String> hostMap =
						Info.getResolverWithHostMap(repository,
							repository.getModuleGroup());

					ZeroContext.getContext().set(
							"zero.context.resolver.hosts", hostMap);
				} catch(Exception ex) {
					if(log.isLoggable(Level.FINER)) {
						LogHelper.log(
								log, Level.FINER, CLASS_NAME, sourceMethod,
								"could not obtain " +
								"the resolver to host map", ex);
					}
				}

				ZeroContext.getContext().set("modules", moduleErrors);
				
				try {
					lock = ReadWriteLock.writeLock(repository.getModuleGroupDir(), TIMEOUT);
				} catch(InvalidLockException ex) {
					if(log.isLoggable(Level.FINER)) {
						LogHelper.log(
								log, Level.FINER, CLASS_NAME, sourceMethod,
								"Could not create lock file", ex);
					}
				}
				
				// Returns null if the instance was canceled before the resolve began.
				report = resolveDependencies(manager, dependencies);
				if(report != null && log.isLoggable(Level.FINE)) {
					LogHelper.log(
							log, Level.FINE, CLASS_NAME, sourceMethod,
							Messages.getString("Resolver.resolveTime",
									report.getDownloadTime()));
				}
				// Files are gathered before the error check; on error reportError throws, so the
				// caller never receives them.
				files = getFiles();
				if(report!=null) {
					if( report.hasError() ) {
						reportError(ivy, report);
					}
				}
			} finally {
				// Unlock comes before the context pop, and the outer finally releases the Manager
				// even if Ivy setup failed.
				if(lock != null)lock.unlock();
				ZeroContext.popContext();
			}
		} finally {
			if(manager != null) manager.done();
		}

		return files;
	}

	public List<Dependency> getRemoteModules() {
		return this.remoteModules;
	}
	
	/**
	 * Remote entries come first, then local ones not already present by Dependency.equals.
	 */
	public List<Dependency> getModules() {
		List<Dependency> modules = new ArrayList<Dependency>();
		modules.addAll(this.remoteModules);

		for(Dependency dep : localModules) {
			if(! modules.contains(dep)) modules.add(dep);
		}

		return modules;
	}

	/**
	 * Synchronized so resolves on this instance run one at a time; interrupt does not take this
	 * lock, so a running resolve can be cancelled. Returns null when canceled beforehand.
	 */
	protected synchronized ResolveReport resolveDependencies(Manager manager, List<Dependency> dependencies) 
		throws CliException {
		
		String sourceMethod = "resolveDependencies";

		ResolveReport report = null;

		try {
			Ivy ivy = manager.getIvy();
			EventManager eventManager = ivy.getEventManager();
			// The monitor is registered as a transfer listener before the resolve so it sees
			// download progress.
			eventManager.addTransferListener(this.monitor);			

			// Cancellation is checked only once, before the resolve starts; a later cancel relies
			// on interrupt stopping Ivy.
			if(!canceled) {
				if(log.isLoggable(Level.FINE)) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
							Messages.getString("Zero.resolving",
									dependencies.toString()));
				}

				// Fixed options: no validation, no report output, cache not used exclusively, no
				// artifact filter, no revision override; only download and transitivity vary.
				boolean validate = false;
				boolean outputReport = false;
				boolean useCacheOnly = false;
				Filter artifactFilter = null;
				boolean transitive = isTransitives();
				boolean useOrigin = false;
				String revision = null;
				boolean download = !isReportOnly();

				try{
					ModuleDescriptor desc = getDescriptorForGet(dependencies);
					ResolveOptions resolveOptions = getResolveOptions(ivy, revision, validate, useCacheOnly, transitive, useOrigin, download, outputReport, artifactFilter);
					report = ivy.resolve(desc, resolveOptions);
					
				} catch(IOException ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							Messages.getString("resolveIOError", ""), ex);
					throw new CliException(ex);
				}

				processReport(report, manager);
				
			}

		} catch(ParseException ex) {
			String msg = Messages.getString("errorParsingIvy");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException(ex);
		}

		return report;
	}
	
	protected void processReport(ResolveReport report, Manager manager) 
		throws CliException {
		
		// A null report, as returned after a cancel, adds nothing.
		if(report != null) {
			File repo = repository.getLocalRepository();
			// seenNodes spans all configurations, so each node's Ivy file is copied once;
			// seenArtifacts restarts for each configuration.
			Set<IvyNode> seenNodes = new HashSet<IvyNode>();
			for (String conf: report.getConfigurations()) {				
				Set<Artifact> seenArtifacts = new HashSet<Artifact>();
				ConfigurationResolveReport crr = report.getConfigurationReport(conf);							

				for (ModuleRevisionId mrid : (Set<ModuleRevisionId>) crr.getModuleRevisionIds()) {				
					IvyNode ivyNode = crr.getDependency(mrid);				
					ArtifactDownloadReport[] adrs = crr.getDownloadReports(mrid);					
					if(adrs.length > 0) {						
						for (ArtifactDownloadReport adr : adrs) {							
							if (adr.getDownloadStatus() == DownloadStatus.SUCCESSFUL) {
								Artifact a = adr.getArtifact();								
								seenArtifacts.add(a);								
								// copyArtifact runs for every successful download, even in
								// report-only mode, and records a remote module; the Ivy file is
								// copied only when that copy succeeded and the node is new.
								if(copyArtifact(manager, repo, a) && !isReportOnly() && seenNodes.add(ivyNode)) {									
									copyIvy(manager, repo, ivyNode);
								}								
							}							
						}						
					}					
					// A second pass picks up the node's artifacts for this configuration that had
					// no successful download report; they point at the cache file and count as
					// remote only if the node was downloaded.
					Artifact[] artifacts = ivyNode.getArtifacts(conf);					
					for(Artifact a : artifacts) {						
						if(seenArtifacts.add(a)) {							
							File artifactInCache = manager.getArchiveFileInCache(a);
							Dependency dep = new Dependency(a.getModuleRevisionId());
							dep.setFileInRepo(artifactInCache);
							if(ivyNode.isDownloaded()) {
								this.remoteModules.add(dep);								
							} else {
								this.localModules.add(dep);
							}							
						}						
					}				
				}			
			}			
		}
	}

	/**
	 * Returns true only when the cached file exists and was copied into the repository with
	 * checksums. A Dependency is added to remoteModules in every case, with fileInRepo set to the
	 * repository copy, the cache file, or left unset when the cache has no file.
	 */
	protected boolean copyArtifact(Manager manager, File repo, Artifact artifact)
		throws CliException {

		String sourceMethod = "copyArtifact";

		boolean result = false;
		File artifactInCache = manager.getArchiveFileInCache(artifact);

		Dependency artifactDep = new Dependency(artifact.getModuleRevisionId());
		artifactDep.setIvyType(artifact.getType());
		
		if(artifactInCache.exists()) {
			artifactDep.setFileInRepo(artifactInCache);
			if(!reportOnly) {
				try {
					// The target path is derived from the repository root, the cached file and the
					// cache root; any IOException becomes a CliException.
					File artifactInRepo = ToolsUtils.createFile(repo, artifactInCache, manager.getRepositoryCacheRoot());
					if(!artifactInRepo.getParentFile().exists()) {
						ToolsUtils.mkdirs(artifactInRepo.getParentFile());
					}
					ToolsUtils.copyFile(artifactInCache, artifactInRepo);
					ToolsUtils.createChecksums(artifactInRepo);
					artifactDep.setFileInRepo(artifactInRepo);
					result = true;
				} catch(IOException ex) {
					String msg = Messages.getString("copyArtifactIOError");
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			}
		}
		this.remoteModules.add(artifactDep);
		return result;
	}

	protected void copyIvy(Manager manager, File repo, IvyNode node)
		throws CliException {

		String sourceMethod = "copyIvy";

		// Nothing is copied when the node's Ivy file is not in the cache.
		File ivyInCache = manager.getIvyFileInCache(node.getResolvedId());

		try {
			if(ivyInCache.exists()) {
				File ivyFile = ivyInCache;
				Artifact metadata = node.getDescriptor().getMetadataArtifact();
				// if there's original ivy file in cache, use that.
				File ivyOriginalInCache = manager.getOriginalIvyFileInCache(metadata);
				if(ivyOriginalInCache.exists()) {
					ivyFile = ivyOriginalInCache;
				}
				
				// The repository path is based on the regular cached Ivy file, even when the
				// original file's content is what gets copied.
				File ivyInRepo = ToolsUtils.createFile(repo, ivyInCache, manager.getRepositoryCacheRoot());
				ToolsUtils.mkdirs(ivyInRepo.getParentFile());
				ToolsUtils.copyFile(ivyFile, ivyInRepo);
				ToolsUtils.createChecksums(ivyInRepo);
			}
		}
		catch(IOException ex) {
			String msg = Messages.getString("copyIvyIOError");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
			throw new CliException(ex);
		}
	}

	/**
	 * True when the canonical path of the cached file starts with the canonical path of the
	 * repository; an IOException gives false.
	 */
	protected boolean isInRepo(File repo, File artifactInCache) {
		boolean result = false;
		try {
			if(artifactInCache.getCanonicalPath().startsWith(repo.getCanonicalPath())) {
				result = true;
			}
		}
		catch(IOException ex) {
		}
		return result;
	}

	/**
	 * Wraps all requested dependencies in one synthetic module, zero.cli.tasks#resolver.get;1.0.0,
	 * so a single resolve covers them.
	 */
	private ModuleDescriptor getDescriptorForGet(List<Dependency> dependencies)
	throws CliException, IOException {

		ModuleRevisionId mrid =
				ModuleRevisionId.newInstance("zero.cli.tasks",
						"resolver.get", "1.0.0");
		DefaultModuleDescriptor md =
				DefaultModuleDescriptor.newBasicInstance(mrid, new Date());

		boolean force = false;
		boolean changing = false;
		boolean transitive = true;

		String conf = repository.getResolveConfiguration();
		conf = ToolsUtils.getDefaultConfiguration(conf);

		for(Dependency dep : dependencies) {
			// Changes the caller's Dependency: a null or empty revision becomes "latest.revision"
			// before the malformed check.
			if(dep.revision == null || "".equals(dep.revision)) {
				dep.revision = "latest.revision";
			}

			if(dep.isMalformed()) {
				throw new CliException(Messages.getString("Zero.dependencyInvalid", dep));
			}

			// Dependencies without their own descriptors map every configuration ("*") to the
			// resolve configuration; otherwise their descriptors are added as they are.
			if(dep.getDependencyDescriptors()==null) {				
				ModuleRevisionId depMrid =
						ModuleRevisionId.newInstance(dep.org, dep.name, dep.revision);

				DefaultDependencyDescriptor dd =
						new DefaultDependencyDescriptor(md, depMrid, force, changing, transitive);

				dd.addDependencyConfiguration("*", conf);
				md.addDependency(dd);
			}
			else {
				for(DependencyDescriptor dd : dep.getDependencyDescriptors()) {
					md.addDependency(dd);
				}
			}
		}
		return md;
	}

	/**
	 * Returns the text from the last '-' on, dash included: "plugin-1.2" gives "-1.2", and a name
	 * without a dash gives "".
	 */
	public String getVersion(String pluginName) {
		String version = "";
		int index = pluginName.lastIndexOf('-');
		if(index!=-1) version = pluginName.substring(index);
		return version;
	}
	
	public String getResolver() {
		return resolver;
	}

	public void setResolver(String resolver) {
		this.resolver = resolver;
	}
	
	/**
	 * canceled is set first, so a resolveDependencies that has not started skips the resolve; a
	 * ZeroIvy is interrupted through interruptSafely, any other Ivy through interrupt, and nothing
	 * happens when the context has no Ivy.
	 */
	public void interrupt(Thread operatingThread) {
		this.canceled = true;
		Ivy ivy = IvyContext.getContext().getIvy();
		if (ivy != null) {
			if(ivy instanceof ZeroIvy)
				((ZeroIvy)ivy).interruptSafely(operatingThread);
			else ivy.interrupt(operatingThread);
		}
	}

	private ResolveOptions getResolveOptions(
		Ivy ivy, String revision, boolean validate, boolean useCacheOnly,
			boolean transitive, boolean useOrigin, boolean download,
				boolean outputReport, Filter artifactFilter) {

		// These calls change the shared Ivy settings as well: the Ivy file and the artifact use
		// one cache layout, so org "a", module "b", type "jar", artifact "b", revision "1.0", ext
		// "jar" gives a/b/jars/b-1.0.jar.
		ivy.getSettings().setDefaultCacheIvyPattern(
			"[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");
		
		ivy.getSettings().setDefaultCacheArtifactPattern(
			"[organisation]/[module]/[type]s/[artifact]-[revision].[ext]");

		// useOrigin goes into the settings, not into the returned ResolveOptions.
		ivy.getSettings().setDefaultUseOrigin(useOrigin);
		return new ResolveOptions()
			.setRevision(revision)
			.setValidate(validate)
			.setUseCacheOnly(useCacheOnly)
			.setTransitive(transitive)
			.setDownload(download)
			.setOutputReport(outputReport)
			.setArtifactFilter(artifactFilter);
	}

	public boolean isWarnReportFailures() {
		return warnReportFailures;
	}

	public void setWarnReportFailures(boolean warnReportFailures) {
		this.warnReportFailures = warnReportFailures;
	}

	/**
	 * Printing the errors depends on warnReportFailures, but the ResolveException is always
	 * thrown.
	 */
	protected void reportError(Ivy ivy, ResolveReport report)
		throws ResolveException {

		if(isWarnReportFailures()) Report.reportErrors(report);
		throw new ResolveException(report);
	}

	/**
	 * Same order as getModules; an entry is null when its artifact was missing from the cache.
	 */
	protected List<File> getFiles() {
		List<File> files = new ArrayList<File>();
		for(Dependency artifact : getModules()) {
			files.add(artifact.fileInRepo);
		}
		return files;
	}

	public String getConflictManager() {
		return conflictManager;
	}

	public void setConflictManager(String conflictManager) {
		this.conflictManager = conflictManager;
	}

	public final void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	public boolean isReportOnly() {
		return reportOnly;
	}

	public void setReportOnly(boolean reportOnly) {
		this.reportOnly = reportOnly;
	}

	/**
	 * Compares the given name with the name of the resolver that found the node's module revision.
	 */
	protected boolean isResolver(String resolverName, IvyNode ivyNode, Ivy ivy) {
		String resolver = ivyNode.getModuleRevision().getResolver().getName();
		return resolverName.equals(resolver);
	}

	/**
	 * True only when the "remote" resolver in the settings is a ChainResolver and one of its
	 * direct child resolvers has the same name as the node's resolver; nested chains are not
	 * searched.
	 */
	protected boolean isRemoteResolver(IvyNode ivyNode, Ivy ivy) {
		boolean isResolver = false;
		String resolver = ivyNode.getModuleRevision().getResolver().getName();
		DependencyResolver dependencyResolver = ivy.getSettings().getResolver("remote");
		if(dependencyResolver instanceof ChainResolver) {
			List resolvers = ((ChainResolver)dependencyResolver).getResolvers();
			Iterator iterator = resolvers.iterator();
			Object dResolver;
			while(iterator.hasNext()) {
				dResolver = iterator.next();
				if(dResolver instanceof DependencyResolver) {
					if(resolver.equals(((DependencyResolver)dResolver).getName())) {
						isResolver = true;
						break;
					}
				}
			}
		}
		return isResolver;
	}

	public Map<String, List<ErrorReport>> getModuleErrors() {
		return moduleErrors;
	}

	public void setModuleErrors(
		Map<String, List<ErrorReport>> moduleErrors) {
		this.moduleErrors = moduleErrors;
	}

	public boolean isTransitives() {
		return transitives;
	}

	public void setTransitives(boolean transitives) {
		this.transitives = transitives;
	}

}
