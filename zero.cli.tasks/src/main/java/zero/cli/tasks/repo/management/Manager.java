/*
 * Sets up the Ivy variables that Ivy settings depend on for a module group, using the `ivy`
 * instance inherited from BaseManager. The variables come either straight from the repository's
 * Ivy bootstrap map, or from a single `zero.remote.resolver` variable. That variable points at the
 * module group's site.xml or at the shared localonly.xml. Static helpers find the configuration
 * home and the Ivy settings file, which the BaseManager hooks return. getArtifactPath turns an Ivy
 * artifact into a file under the local repository, and an artifact found only in the Ivy cache is
 * mapped onto the same relative path in the local repository.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;

import zero.cli.tasks.Bootstrap;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.ResolverInfo;
import zero.cli.tasks.commands.mg.Create;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Manage Ivy resolvers configuration information.
 *
 */
public class Manager extends BaseManager
{
    private static final String CLASS_NAME;
    private static final Logger log;

    /**
     * Name of the Ivy variable that receives the absolute path of the chosen resolver file.
     */
    private static final String ZERO_REMOTE_RESOLVER = "zero.remote.resolver";
    private static final String LOCAL_ONLY_RESOLVER = "localonly.xml";
    public static final String RESOLVER_HOSTS = "zero.context.resolver.hosts";
    public static final String LIST_IBIBLIO = "zero.context.list.ibiblio";
    public static final String MODULE_GROUP = "module.group";

    static
    {
        CLASS_NAME = Manager.class.getCanonicalName();
        log = Logger.getLogger(CLASS_NAME);
    }

    /** 
     * Default constructor.
     */
    public Manager() throws CliException
    {
    }


    /**
     * Sets the Ivy variables for the module group, either from the repository's
     * bootstrap information or from the remote (or local only) resolver file.
     */
    @Override
    protected void setModuleGroupDir(String moduleGroup, Repository repository) throws CliException
    {
        String sourceMethod = "setModuleGroupDir";

        // A missing repository is logged as SEVERE and stops configuration, because every later
        // step reads paths from it.
        if(repository == null)
        {
            String msg = Messages.getString("Zero.repositoryNotFound");
            LogHelper.log(log,Level.SEVERE,CLASS_NAME,sourceMethod,msg);
            throw new CliException(msg);
        }

        // When bootstrap data exists, each entry is copied into Ivy as a variable and the method
        // returns early, so no resolver file is looked up and `zero.remote.resolver` is not set.
        Map<String,String> ivyInfo = repository.getIvyBootstrap();
        if(ivyInfo != null)
        {
            for(Map.Entry<String,String> e : ivyInfo.entrySet())
            {
                ivy.setVariable(e.getKey(),e.getValue());
            }
            return;
        }

        File moduleGroupDir = repository.getModuleGroupDir();

        File remoteResolver = new File(moduleGroupDir,"site.xml");
        File zeroHome = repository.getZerohome();
        // When site.xml is missing, the module group's hosts are read from the zero home. If there
        // are any, Create.setupRepo is called, and the site.xml path is kept as the resolver
        // without checking again that it exists.
        if(!remoteResolver.exists())
        {
            List<String> hosts;
            try
            {
                hosts = Bootstrap.getModuleGroupHost(zeroHome,moduleGroup);
            }
            catch(IOException ex)
            {
                throw new CliException(ex);
            }

            if((hosts != null) && (hosts.size() > 0))
            {
                List<ResolverInfo> resolvers = Create.getResolvers(hosts);

                Create create = new Create();
                create.setRepository(repository);
                create.setupRepo(moduleGroup,resolvers,repository.getValidateBootstrap());            
            }
            else
            {
                // Nulling the path marks that no hosts are configured, which sends control to the
                // local-only fallback below.
                remoteResolver =null;
            }
        }

        // using "local only"?
        if(remoteResolver == null)
        {
            File privateRepo = repository.getPrivateRepository();
            // The local-only resolver is used only when the private repository or the module group
            // directory already exists. It lives at config home/ivy/resolver/localonly.xml and
            // must exist itself.
            if(privateRepo.exists() || moduleGroupDir.exists())
            {
                File localOnly = ToolsUtils.createFile(getConfigHome(zeroHome),"ivy","resolver",LOCAL_ONLY_RESOLVER);
                if(localOnly.exists())
                {
                    remoteResolver = localOnly;
                }
            }
        }

        // This is reached when no hosts were found and no usable localonly.xml was found, so the
        // module group cannot be resolved at all.
        if(remoteResolver == null)
        {
            String msg = Messages.getString("Zero.moduleGroupNotConfigured",moduleGroup);
            LogHelper.log(log,Level.SEVERE,CLASS_NAME,sourceMethod,msg);
            throw new CliException(msg);
        }

        ivy.setVariable(ZERO_REMOTE_RESOLVER,remoteResolver.getAbsolutePath());
    }

    @Override
    protected File getConfigurationHome(File zerohome,String moduleGroup) throws CliException
    {
        return getConfigHome(zerohome);
    }

    @Override
    protected File getDefaultConfigFile(File zeroHome) throws CliException
    {
        return getConfigFile(zeroHome);
    }

    @Override
    protected void setWorkspaceSettings()
    {
        // The workspace pattern resolves to
        // <workspace.root>/[organization]/[module]/[revision]/ivy.xml, with the root fixed as
        // /workspace.root.
        ivy.setVariable("ivy.local.default.workspace.ivy.pattern","[organization]/[module]/[revision]/ivy.xml");
        ivy.setVariable("ivy.workspace.root","/workspace.root");
    }

    /**
     * Gets the configuration file. Looks first for ivysettings.xml then for ivyconf.xml
     * under the ivy folder of the configuration home. If no config file is found then a
     * CliException is thrown.
     *
     * @param   zeroHome    path to the zero home 
     * @return  path to the configuration file
     * @throws CliException if the configuration file isn't found or is a directory
     */
    public static File getConfigFile(File zeroHome) throws CliException
    {
        // ivysettings.xml is preferred and ivyconf.xml is the fallback. When neither exists, the
        // error names the ivyconf.xml path because that was the last one tried.
        File conffile = ToolsUtils.createFile(getConfigHome(zeroHome),"ivy","ivysettings.xml");
        if (!conffile.exists())
        {
            conffile = null;
        }

        if(conffile == null)
        {
            conffile = ToolsUtils.createFile(getConfigHome(zeroHome),
                                             "ivy", "ivyconf.xml");
        }

        if (!conffile.exists())
        {
            throw new CliException(Messages.getString("Zero.couldNotFindFile", conffile));
        }

        // A directory with the expected name is rejected, so the caller always gets a plain file
        // or an exception.
        if(conffile.isDirectory())
        {
            throw new CliException(Messages.getString("Zero.fileNotAFile", conffile));
        }

        return conffile;
    }

    /**
     * Returns the configuration folder
     * @param zerohome  path to the zero home, used when the cli tasks dependency has no config folder
     * @return  the configuration folder
     */
    public static File getConfigHome(File zerohome)
    {
        File result = null;
        String zero_cli_impl = null;

        if (zero_cli_impl == null)
        {
            // The zero.cli.tasks dependency location comes from the global context. Its config
            // folder wins only if that folder exists on disk.
            zero_cli_impl = (String) GlobalContext.zget("/config/dependencies/zero.cli.tasks");
        }
        if(zero_cli_impl!=null)
        {
            result = ToolsUtils.createFile(new File(zero_cli_impl), "config");
            if(!result.exists())
            {
                result = null;
            }
        }

        if(result==null)
        {
            // The fallback zerohome/config is returned without checking that it exists, so callers
            // such as getConfigFile must check for themselves.
            result = ToolsUtils.createFile(zerohome, "config");
        }

        return result;
    }

    /**
     * Returns the resolver hosts if they are stored in the ZeroContext.
     *
     * @return  the map of resolver hosts or null.
     */
    public static Map<String,String> getResolverHosts()
    {
        Map<String,String> result = null;
        // The result is null when the context has no entry or the entry is not a Map. The cast is
        // unchecked, so the key and value types are not verified.
        Object val = ZeroContext.getContext().get(Manager.RESOLVER_HOSTS);
        if(val != null && val instanceof Map)
        {
            result = (Map<String,String>)val;
        }

        return result;
    }

    /**
     * Returns null when the artifact has no module revision id. Otherwise it returns the local
     * repository path, or the cache-derived path when that path is missing.
     */
    protected File getArtifactPath(Artifact artifact, Ivy ivy, Repository repository) throws CliException
    {
        File artifactPath = null;
        ModuleRevisionId mrid = artifact.getModuleRevisionId();
        if (mrid != null)
        {
            String org = mrid.getOrganisation();
            String module = mrid.getName();
            String revision = mrid.getRevision();
            Dependency dep = new Dependency(org, module, revision);
            File localRepo = repository.getLocalRepository();
            artifactPath = ToolsUtils.getArtifactPath(localRepo, dep);
            if (artifactPath == null || !artifactPath.exists())
            {
                // Example: a cache at /c/cache and an archive at /c/cache/org/mod/1.0/mod.zip give
                // a relative part of /org/mod/1.0/mod.zip. That part is then resolved under the
                // local repository.
                artifactPath = this.getArchiveFileInCache(artifact);

                try
                {
                    if (artifactPath != null)
                    {
                        String path = artifactPath.getCanonicalPath();
                        String cache = this.getRepositoryCacheDir().getCanonicalPath();
                        if (cache != null && path.startsWith(cache))
                        {
                            String zip = path.substring(cache.length());
                            artifactPath = new File(localRepo, zip);
                        }
                    }
                }
                catch(Exception ex)
                {
                    // IOExceptions from canonicalising the paths are wrapped so that callers only
                    // handle CliException.
                    throw new CliException(ex);
                }
            }
        }

        return artifactPath;
    }
}
