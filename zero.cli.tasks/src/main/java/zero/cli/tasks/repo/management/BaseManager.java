package zero.cli.tasks.repo.management;

import java.io.File;
import java.text.ParseException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.cache.ArtifactOrigin;
import org.apache.ivy.core.cache.DefaultRepositoryCacheManager;
import org.apache.ivy.core.cache.RepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.util.Message;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Base for the Ivy managers. It creates private cache directories in the constructor and
 * configures an Ivy instance from a repository. Subclasses supply the config file, the
 * configuration home and the module-group and workspace variables.
 */
@SuppressWarnings("deprecation")
public abstract class BaseManager {
    
    public static final String ZERO_CONFLICT_MANAGER = "zero-conflict-manager";

	/**
	 * Defines the default artifact pattern.
	 */
	public static final String ZERO_ARTIFACT_PATTERN = "[organisation]/[module]/[type]s/[artifact]-[revision].[ext]";

	/**
	 * Defines the default ivy pattern.
	 */
	public static final String ZERO_IVY_PATTERN = "[organisation]/[module]/[type]s/[artifact]-[revision].[ext]";

	/**
	 * defines the default workspace ivy pattern.
	 */
	public static final String ZERO_WORKSPACE_IVY_PATTERN = "[organization]/[module]/[revision]/ivy.xml";

    /**
     * Defines the default name for <p>ivy.local.default.ivy.pattern</p>
     */
    public static final String IVY_LOCAL_DEFAULT_IVY_PATTERN = "ivy.local.default.ivy.pattern";
    
    /**
     * Defines the default name for <p>ivy.local.default.artifact.pattern</p>
     */
    public static final String IVY_LOCAL_DEFAULT_ARTIFACT_PATTERN = "ivy.local.default.artifact.pattern";
    
    /**
     * Defines the default name for <p>ivy.local.default.workspace.ivy.pattern</p>
     */
    public static final String IVY_LOCAL_DEFAULT_WORKSPACE_IVY_PATTERN = "ivy.local.default.workspace.ivy.pattern";
    
    /**
     * the value for variable zero.app.home
     */
    public static final String ZERO_APP_HOME = "zero.app.home";
    
    public static final String SHARED_REPO_PATH = "shared.repo.path";
    
    /**
     * This is used to check projectVersion.
     */
    public static final String ZERO_PROJECT_CHECK_VERSION = "zero.project.check.version";
    
	/**
	 * The name of the default resolver.
	 */
    private String resolverName;

    /**
     * If not null, this points to the repository to use, rather than the default lib repository
     */
    private File localRepo;

    /**
     * The root temporary directory.
     */
    private File zeroTempDir = ToolsUtils.getTempDir();
    
    /**
     * The IVY Temp directory.
     */
    private File tempDir;
    
    /**
     * The IVY repository cache directory
     */
    private File repositoryCacheDir;
    
    /**
     * The IVY resolution cache directory.
     */
    private File resolutionCacheDir;
    
    /**
     * Shared repository root directory.
     */
    private String sharedRepoPath;
    
    /**
     * The Name of the <p>private repository</p>.
     */
    public static final String PRIVATE_REPO_ROOT = "ivy.private.repo.root";
    
    
	/**
     * Class Name
     */
    private static final String CLASS_NAME = BaseManager.class.getCanonicalName();

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * IVY handler.
     */
    protected Ivy ivy;

    /**
     * Ivy message logger instance.
     */
    private static ZeroMessageLogger zeroMessageLogger = new ZeroMessageLogger();
    
    static {
        // Installed once per class load, so every manager routes Ivy messages through the same
        // logger; setMonitor changes the monitor for all managers, not just one.
        Message.setDefaultLogger(zeroMessageLogger);
    }

    public BaseManager() throws CliException {
        //Create the IVY temporary dirs.
        String uniqueName = CLASS_NAME + '_' + Long.toString(System.currentTimeMillis()) + '_' + Long.toString(Thread.currentThread().getId());
        // Each manager gets its own subdirectory, named from the class name, the current time in
        // milliseconds and the thread id, so managers created on different threads never share Ivy
        // cache directories.
        this.tempDir = new File(zeroTempDir, uniqueName);
        ToolsUtils.mkdirs(tempDir);

        // The repository and resolution caches both live under this manager's own temp directory,
        // so nothing cached is shared with other runs unless the setters below replace these
        // paths.
        this.repositoryCacheDir = new File(tempDir, "repositoryCache");
        ToolsUtils.mkdirs(repositoryCacheDir);

        this.resolutionCacheDir = new File(tempDir, "resolutionCache");
        ToolsUtils.mkdirs(resolutionCacheDir);
    }
    
    /**
     * Sets up IVY.
     * <p/>
     * Locate the configuration file, create an IVY object, and set up some basic IVY variables: <code>ivy.zero.config.dir</code>, <code>ivy.local.default.root</code>,
     * <code>ivy.local.default.ivy.pattern</code>, <code>ivy.local.default.artifact.pattern</code>, and <code>ivy.private.repo.root</code>.
     * <p/>
     * The IVY pattern are set to defaults.
     *
     * @throws CliException If unable to configure IVY with a configuration file. Problems finding the module group, can occur.
     */
    @SuppressWarnings({ "unchecked", "PMD.CollapsibleIfStatements" })
    public Ivy initializeIvy(final Repository repository) throws CliException {
        final String sourceMethod = "initializeIvy";

        try {
            if(repository == null) {
                final String msg = Messages.getString("Zero.repositoryNotFound");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg);
            }
            // configure IVY.
            final File zeroHome = repository.getZerohome();
            
            final File conffile = getDefaultConfigFile(zeroHome);
            
            // A new Ivy instance replaces any one set earlier through setIvy.
            ivy = new ZeroIvy();
            
            ivy.setVariable("ivy.zero.config.dir", new File(getConfigurationHome(zeroHome,null),"ivy").getCanonicalPath());

            File repDir = repository.getLocalRepository();            
            // An explicit local repository overrides the one that the repository reports.
            if(getLocalRepo()!= null){
            	repDir = getLocalRepo();
            }
            
            ivy.setVariable("ivy.local.default.root", repDir.getAbsolutePath());
            ivy.setVariable(PRIVATE_REPO_ROOT, repository.getPrivateRepository().getAbsolutePath());
            ivy.setVariable(IVY_LOCAL_DEFAULT_IVY_PATTERN, ZERO_IVY_PATTERN);
            ivy.setVariable(IVY_LOCAL_DEFAULT_ARTIFACT_PATTERN, ZERO_ARTIFACT_PATTERN);

            String moduleGroup = repository.getModuleGroup();
            // Subclass hooks run after the default patterns are set and before the conf file is
            // loaded, so they can override those variables.
            setModuleGroupDir(moduleGroup, repository);
            setWorkspaceSettings();

            IvySettings settings = ivy.getSettings();
            // The cache locations are set before configure(), so the conf file can still replace
            // them.
            settings.setDefaultCache(tempDir);
            settings.setDefaultRepositoryCacheBasedir(repositoryCacheDir.getAbsolutePath());
            settings.setDefaultResolutionCacheBasedir(resolutionCacheDir.getAbsolutePath());
            // System properties are added last, so a -D property with the same name overrides the
            // variables set above.
            settings.addAllVariables(System.getProperties());
            
            String configuration = repository.getResolveConfiguration();
            // For example, a resolve configuration of "runtime" gives the mapping "*->runtime".
            settings.setVariable("zero.conf.mapping", "*->"+configuration);
            
            boolean projectversioncheck = repository.getCheckProjectVersion();
            if(projectversioncheck){
            	settings.setVariable(ZERO_PROJECT_CHECK_VERSION, "true");
            }else{
            	settings.setVariable(ZERO_PROJECT_CHECK_VERSION, "false");
            }
            
            // The null check comes only after the variables are set, but it still runs before any
            // parsing, so a missing file never reaches configure().
            if (conffile == null) {
                final String msg = Messages.getString("Zero.couldNotFindFile", "ivyconf.xml");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg);
            } 
            
            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "configuration file is " + conffile.getCanonicalPath() + " module group is " + moduleGroup);
            }

            // configure IVY from the specified conffile.
            /*
             * NOTE: Since ivy.configure(conffile) does not provide a way to check/validate the conffile, any exceptions that are thrown due to parsing and configuring IVY are caught by
             * the following catch blocks for the sake of better messages and logging... Also, the caught exception will be saved in the resulting exception message that is thrown.
             */
            try {
                ivy.configure(conffile);
                
                if (resolverName != null) {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "default resolver is  " + resolverName);
                    }

                    // The chosen resolver must be defined by the conf file just loaded. Otherwise
                    // the error message lists every defined name, separated by commas.
                    Collection<?> resolverNames = settings.getResolverNames();
                    if (!resolverNames.contains(resolverName)) {
                        StringBuilder resolvers = new StringBuilder();
                        for (Object resolver : resolverNames) {
                            if (resolvers.length() > 0) {
                                resolvers.append(',');
                            }
                            resolvers.append(resolver);
                        }
                        final String msg = Messages.getString("Manager.badResolver", resolverName, resolvers.toString());
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        throw new CliException(msg);
                    }

                    settings.setDefaultResolver(resolverName);
                }
            } catch (final ParseException ex) {
                final String msg = Messages.getString("Zero.repositoryNotConfigured", moduleGroup);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                throw new CliException(msg, ex);
            } catch (final Exception ex) {
                final String msg = Messages.getString("Zero.repositoryNotConfigured", moduleGroup);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                throw new CliException(msg, ex);
            }

        } catch(CliException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new CliException(ex);
        }
        return ivy;
    }
    
    /**
     * Clean up the temp directory.
     * 
     * @throws CliException
     */
    public void done() throws CliException {
        // delete the temp directory.
        if(zeroTempDir != null && zeroTempDir.exists()) {
            ToolsUtils.deleteDir(zeroTempDir);
        }
    }
    
    /**
     * Configure IVY variables related to the report directory/directory structure.
     *
     * @param moduleGroup module group name.
     * @param repository repository instance.
     * @throws CliException
     *
     * @see BaseManager
     */
    protected abstract void setModuleGroupDir(final String moduleGroup, final Repository repository) throws CliException;

    /**
     * Configure IVY workspace settings.
     *
     * @throws CliException
     */
    protected abstract void setWorkspaceSettings() throws CliException;

    /**
     * @param zreohome Zero home directory.
     * @param resdir Resource directory name. Set to null to use the module's name.
     * @return File handle to the configuration directory.
     * @throws CliException
     *
     * @see BaseManager
     */
    protected abstract File getConfigurationHome(final File zreohome, String resdir) throws CliException;
    
    /**
     * @param zreohome Zero home directory.
     * @return The <code>default</code> configuration file.
     * @throws CliException
     */
    protected abstract File getDefaultConfigFile(File zreohome) throws CliException;

	public String getResolverName() {
		return resolverName;
	}

	public void setResolverName(String resolverName) {
		this.resolverName = resolverName;
	}

	public Ivy getIvy() {
		return ivy;
	}

	public void setIvy(Ivy ivy) {
		this.ivy = ivy;
	}
	
	@SuppressWarnings("deprecation")
	private DefaultRepositoryCacheManager getCacheManager() throws CliException {
        RepositoryCacheManager cacheManager = ivy.getSettings().getDefaultRepositoryCacheManager();

		if (cacheManager instanceof DefaultRepositoryCacheManager) {
			return (DefaultRepositoryCacheManager) cacheManager;
		} else {
			throw new CliException("unsupported repository cache manager");
		}
	}

	/**
	 * Return the location of the ivy file in the cache
	 * 
	 * @param mrid
	 * @return
	 * @throws CliException
	 */
    public File getIvyFileInCache(ModuleRevisionId mrid) throws CliException {
        return getCacheManager().getIvyFileInCache(mrid);
    }
	
    @SuppressWarnings("deprecation")
	public File getOriginalIvyFileInCache(Artifact ivyArtifact) throws CliException {
		DefaultRepositoryCacheManager repoCacheMgr = getCacheManager();
        // This maps the Ivy metadata artifact to its original metadata artifact and returns where
        // that file sits in the cache.
        Artifact originalMetadata = repoCacheMgr.getOriginalMetadataArtifact(ivyArtifact);
		return getCacheManager().getArchiveFileInCache(originalMetadata);
	}
	
	/**
	 * Return the location of the given artifact in the cache
	 * 
	 * @param artifact 
	 * @return
	 * @throws CliException
	 */
    public File getArchiveFileInCache(Artifact artifact) throws CliException {
        return getCacheManager().getArchiveFileInCache(artifact);
    }
    
    /**
     * Return the location of repository cache. 
     * @return repository cache root directory
     * @throws CliException
     */
    public File getRepositoryCacheRoot() throws CliException{
        return getCacheManager().getRepositoryCacheRoot();
    }
    
    /**
     * Return the saved artifact Origin.
     * @param artifact
     * @return ArtifactOrigin
     */
    public ArtifactOrigin getSavedArtifactOrigin (Artifact artifact) throws CliException{
    	return getCacheManager().getSavedArtifactOrigin(artifact);
    }
    
    public void setMonitor(Monitor monitor) {
        if (monitor != null) {
            zeroMessageLogger.setMonitor(monitor);
        }
    }
    
    /**
     * Returns The local repository to set.
     * @return The local repository to set.
     */
    public File getLocalRepo() {
        return localRepo;
    }
    /**
     * Set the local repository.
     * @param localRepo The local repository to set.
     */
    public void setLocalRepo(File localRepo) {
        this.localRepo = localRepo;
    }
    

    /**
     * Return the cache directory. By default it is repositoryCache inside this manager's temp directory.
     * @return The repositoryCacheDir to return.
     */
    public File getRepositoryCacheDir() {
        return repositoryCacheDir;
    }

    /**
     * Set the location of the cache directory
     * @param repositoryCacheDir The repositoryCacheDir to set.
     */
    public void setRepositoryCacheDir(File repositoryCacheDir) {
        this.repositoryCacheDir = repositoryCacheDir;
    }
    
    /**
     * Return the resolution cache directory. By default it is resolutionCache inside this manager's temp directory.
     * @return Returns the resolutionCacheDir.
     */
    public File getResolutionCacheDir() {
        return resolutionCacheDir;
    }
    
    /**
     * Set resolution cache directory.
     * @param resolutionCacheDir The resolutionCacheDir to set.
     */
    public void setResolutionCacheDir(File resolutionCacheDir) {
        this.resolutionCacheDir = resolutionCacheDir;
    }
    
    /**
     * Returns the shared/default repository path.
     * 
     * @return
     */
    public String getSharedRepoPath() {
		return sharedRepoPath;
	}

    /**
     * Sets the default/shared repository path.
     * @param sharedRepoPath
     */
	public void setSharedRepoPath(String sharedRepoPath) {
		this.sharedRepoPath = sharedRepoPath;
	}
}
