/*
 * Resolves the file locations and local settings that the CLI tasks use for an application and its
 * Zero home. Settings come from config/local.properties under zerohome, loaded once into a
 * Properties object backed by the static defaults, then overlaid with user.home, userhome and the
 * canonical zerohome path. getLocalProperty expands placeholders in each value it returns, and the
 * repository layout builds on it: the repo.root directory, then a module-group subdirectory, then
 * its modules and expanded directories. The module group and the native configuration are each
 * looked up through several sources in a fixed order, and configureRemoteConnection copies proxy
 * and SSL provider settings into JVM-wide properties.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Security;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class
Repository
    {
    private static final String
    CLASS_NAME = Repository.class.getCanonicalName();
    
    private static final Logger
    log = Logger.getLogger(CLASS_NAME);
    
    /**
     * Fallback values consulted by every instance's local properties when the file does not set a
     * key; shared across all instances.
     */
    private static Properties
    defaults = new Properties();
    
    private static final String
    userhomeKey = "user.home";
    
    private static final String
    userhomeKey2 = "userhome";
    
    private static final String
    zerohomeKey = "zerohome";
    
    private static final String
    repoRootKey = "repo.root";
    
    private static final String
    localCheckProjectVersion = "local.check.project.version";
    
    private static final String
    localPropsPath = "config/local.properties";
    
    private static final String
    localValidateBootstrap = "local.validate.bootstrap";
    
    private static final String
    localNatives = "local.natives";

    public static final String
    HTTP_CONNECT_TIMEOUT = "http.connect.timeout";

    public static final String
    HTTP_READ_TIMEOUT = "http.read.timeout";
  
    /**
     * Used to set the underlying system property
     * java.net.useSystemProxies
     */
    public static final String
    USE_SYSTEM_PROXIES = "use.system.proxies";
    
    /**
     * repo.root defaults to a directory under zerohome; the placeholder is resolved only when the
     * value is read through getLocalProperty.
     */
    static
        {
        defaults.setProperty(repoRootKey, "${zerohome}/zero-repository");
        defaults.setProperty(localCheckProjectVersion, "true");
        defaults.setProperty(localValidateBootstrap, "false");
        }
        
    private String
    moduleGroup;
    
    private File
    zerohome;
    
    private File
    appdir;
    
    /**
     * Loaded lazily by getLocalProperties and kept for the life of the instance, so edits to the
     * file after the first read are not seen.
     */
    private Properties
    localProperties;
    
    /**
     * Native configuration, cached by getResolveConfiguration once found or set directly through
     * setResolveConfiguration.
     */
    private String
    configuration;
    
    private Map<String, String>
    ivyBootstrap;
    
    private boolean
    filtered;
    
    public
    Repository(
      final File zerohome,
      final File appdir)
        {
        this.zerohome = zerohome;
        this.appdir = appdir;
        }
    
    /**
     * The value comes from getLocalProperty, so with the default and a zerohome of /opt/zero it is
     * /opt/zero/zero-repository.
     */
    public File
    getRepoRoot()
        throws CliException
        {
        final String
        repoRoot = getLocalProperty(repoRootKey);

        if (null != repoRoot)
            {
            return new File(repoRoot);
            }
        else
            {
            throw new CliException(
              Messages.getString("Repository.couldNotGetProperty",
                ToolsUtils.getPath(this.getLocalPropertiesFile()),
                repoRootKey));
            }
        }
    
    /**
     * The layout is repo.root followed by the module group; the no-argument forms below chain
     * through this one, so they fail whenever the module group cannot be found.
     */
    public File
    getModuleGroupDir()
        throws CliException
        {
        return this.getModuleGroupDir(this.getModuleGroup());
        }
    
    public File
    getModuleGroupDir(final String moduleGroup)
        throws CliException
        {
        return ToolsUtils.createFile(this.getRepoRoot(), moduleGroup);
        }
    
    public File
    getLocalRepository()
        throws CliException
        {
        return this.getLocalRepository(this.getModuleGroupDir());
        }
    
    /**
     * modules and expanded sit side by side under the module group directory; the same pair sits
     * under appdir/private for the private repository.
     */
    public File
    getLocalRepository(final File moduleGroupDir)
        throws CliException
        {
        return new File(moduleGroupDir, "modules");
        }
    
    public File
    getExpandedDirectory()
        throws CliException
        {
        return this.getExpandedDirectory(this.getModuleGroupDir());
        }
    
    public File
    getExpandedDirectory(final File moduleGroupDir)
        throws CliException
        {
        return new File(moduleGroupDir, "expanded");
        }
    
    public File
    getPrivateRoot()
        {
        return new File(this.appdir, "private");
        }
    
    public File
    getPrivateRepository()
        {
        return new File(this.getPrivateRoot(), "modules");
        }
    
    public File
    getPrivateExpanded()
        {
        return new File(this.getPrivateRoot(), "expanded");
        }
    
    public boolean
    getCheckProjectVersion()
        throws CliException
        {
        return this.getBooleanLocalProperty(localCheckProjectVersion);
        }
    
    public boolean
    getValidateBootstrap()
        throws CliException
        {
        return this.getBooleanLocalProperty(localValidateBootstrap);
        }

    /**
     * A missing key gives false, and any value other than true, ignoring case, also gives false.
     * With the defaults, local.check.project.version reads true and local.validate.bootstrap reads
     * false unless the file says otherwise.
     */
    public boolean
    getBooleanLocalProperty(final String property)
        throws CliException
        {
        boolean
        result = false;
        
        final String
        check = this.getLocalProperty(property);
        
        if (null != check)
            {
            try
                {
                result = Boolean.parseBoolean(check);
                }
            catch (Exception ex)
                {
                // No-op
                }
            }
        
        return result;
        }
    
    public Properties
    getLocalProperties()
        throws CliException
        {
        FileInputStream fis;
        
        if (null == this.localProperties)
            {
            // The file's entries go over the static defaults, so keys the file leaves unset still
            // fall back to them.
            this.localProperties = new Properties(defaults);
            fis = null;
            File f = this.getLocalPropertiesFile();
            
            try
                {
                // A missing or unreadable file is logged as a warning and leaves only the defaults
                // plus the overrides below.
                fis = new FileInputStream(f);
                this.localProperties.load(fis);
                }
            catch (IOException e)
                {
                // file not found. that's ok.
                LogHelper.log(
                  log,
                  Level.WARNING,
                  CLASS_NAME,
                  "getLocalProperties",
                  Messages.getString("Zero.couldNotFindFile", f.getPath()),
                  e);
                }
            finally
                {
                // Closes the stream whether or not loading succeeded; a failure while closing is
                // ignored.
                try
                    {
                    if (null != fis)
                        {
                        fis.close();
                        }
                    }
                catch (IOException e)
                    {
                    // Nothing to do
                    }
                }
            
            // always override user.home property
            this.localProperties.put(userhomeKey,
              System.getProperty(userhomeKey));
            
            // always override userhome property
            this.localProperties.put(userhomeKey2,
              System.getProperty(userhomeKey));
            
            // zerohome is stored as its canonical path for placeholder expansion; if that path
            // cannot be computed the key stays unset.
            try
                {
                this.localProperties.put(zerohomeKey,
                  zerohome.getCanonicalPath());
                }
            catch (IOException ex)
                {
                // No-op
                }
            }
        
        return this.localProperties;
        }
    
    public String
    getLocalProperty(final String property)
        throws CliException
        {
        final Properties
        localProps = this.getLocalProperties();
        
        // Placeholders are expanded on every read; the stored properties keep the raw values.
        return expandVars(localProps.getProperty(property), localProps);
        }
    
    public boolean
    isModuleGroupConfigured(final String moduleGroup)
        throws CliException
        {
        boolean result = false;
        final File moduleGroupDir = this.getModuleGroupDir(moduleGroup);
        // A module group counts as configured when site.xml exists in its directory under
        // repo.root.
        if (new File(moduleGroupDir, "site.xml").exists())
            {
            result = true;
            }
        return result;
        }
    
    /**
     * Lookup order: the value given to setModuleGroup, the resolved history of appdir, the
     * resolved history of zerohome, then the Bootstrap data under zerohome; the first non-null
     * answer wins. Answers other than the explicit one are not cached, so each call repeats the
     * lookup.
     */
    public String
    getModuleGroup()
        throws CliException
        {
        if (null != moduleGroup)
            {
            return moduleGroup;
            }
        
        if (null != appdir)
            {
            String
            result = new ZeroHistory(ZeroHistory.getResolvedHistory(appdir)).getModuleGroup();
            if (null != result)
                {
                return result;
                }
            }
        
        String
        result = new ZeroHistory(ZeroHistory.getResolvedHistory(zerohome)).getModuleGroup();
        if (null != result)
            {
            return result;
            }
        
        // An IOException from the bootstrap read counts as no answer, so the method falls through
        // to the not-found error.
        if (null != zerohome)
            {
            try
                {
                result = Bootstrap.getModuleGroup(zerohome);
                if (null != result)
                    {
                    return result;
                    }
                }
            catch (IOException ex)
                {
                // No-op
                }
            }
        
        throw new CliException(Messages.getString("Zero.couldNotFindModuleGroup"));
        }
    
    public void
    setModuleGroup(String moduleGroup)
        {
        this.moduleGroup = moduleGroup;
        }

    public File
    getZerohome()
        {
        return zerohome;
        }

    public void
    setZerohome(File zerohome)
        {
        this.zerohome = zerohome;
        }

    public File
    getAppdir()
        {
        return appdir;
        }

    public void
    setAppdir(File appdir)
        {
        this.appdir = appdir;
        }
    
    /**
     * Always under zerohome, so setZerohome before the first property read changes which file is
     * loaded.
     */
    protected File
    getLocalPropertiesFile()
        {
        return new File(zerohome, localPropsPath);
        }
    
    /**
     * Performs property variable substitution on the
     * specified string with the properties from the specified
     * properties. Only supports repo.root, zerohome, user.home,
     * and userhome
     */
    private String
    expandVars(
      String path,
      Properties props)
        {
        // Replacements run in a fixed order with repo.root first, so a value it inserts can still
        // have its zerohome placeholder resolved. With zerohome /opt/zero and repo.root at its
        // default, ${repo.root}/cache becomes ${zerohome}/zero-repository/cache and then
        // /opt/zero/zero-repository/cache. Both user-home placeholders take the user.home value.
        if (null != path)
            {
            path = path.replace("${" + repoRootKey + "}",
                props.getProperty(repoRootKey));
            path = path.replace("${" + zerohomeKey + "}",
                props.getProperty(zerohomeKey));
            path = path.replace("${" + userhomeKey + "}",
                props.getProperty(userhomeKey));
            path = path.replace("${" + userhomeKey2 + "}",
                props.getProperty(userhomeKey));
            }
        else
            {
            return null;
            }
        
        return path;
        }
    
    public void
    configureRemoteConnection()
        {
        // Each block below has its own catch, so a failure reading the proxy flag does not stop
        // the SSL provider settings. Errors are logged only at FINE and otherwise swallowed. The
        // effects reach the whole JVM: useSystemProxies is a system property and the providers are
        // java.security properties.
        final String
        sourceMethod = "configureProxySettings";
        
        try
            {
            if (getBooleanLocalProperty(USE_SYSTEM_PROXIES))
                {
                if (log.isLoggable(Level.FINE))
                    {
                    LogHelper.log(
                      log,
                      Level.FINE,
                      CLASS_NAME,
                      sourceMethod,
                      "Set useSystemProxies to true");
                    }
                // Set only when use.system.proxies is true; a false or missing value leaves any
                // existing setting unchanged.
                System.setProperty("java.net.useSystemProxies", "true");
                }
            }
        catch (Exception ex)
            {
            if (log.isLoggable(Level.FINE))
                {
                LogHelper.log(
                  log,
                  Level.FINE,
                  CLASS_NAME,
                  sourceMethod,
                  "Error configuring proxy",
                  ex);
                }
            }
        
        try
            {
            final String
            sslSocketFactoryProvider = this.getLocalProperty("ssl.SocketFactory.provider");
            // Each provider is set only when configured; otherwise the JVM's existing security
            // property stays in place.
            if (null != sslSocketFactoryProvider)
                {
                Security.setProperty("ssl.SocketFactory.provider", sslSocketFactoryProvider);
                }
            
            final String
            sslServerSocketFactoryProvider = this.getLocalProperty("ssl.ServerSocketFactory.provider");
            if (null != sslServerSocketFactoryProvider)
                {
                Security.setProperty("ssl.ServerSocketFactory.provider", sslServerSocketFactoryProvider);
                }
            }
        catch (Exception ex)
            {
            if (log.isLoggable(Level.FINE))
                {
                LogHelper.log(
                  log,
                  Level.FINE,
                  CLASS_NAME,
                  sourceMethod,
                  "Error configuring ssl providers",
                  ex);
                }
            }
        }
    
    public void
    setResolveConfiguration(String conf)
        {
        this.configuration = conf;
        }
    
    public String
    getResolveConfiguration()
        throws CliException, IOException
        {
        // Resolution order: the natives recorded in the app's resolved history, then
        // local.natives, then the platform value from ToolsUtils. The first non-null result is
        // kept and returned by later calls.
        if (null == this.configuration)
            {
            final File appHome = getAppdir();
            if (null != appHome)
                {
                configuration = new ZeroHistory(ZeroHistory.getResolvedHistory(appHome)).getNatives();
                }
            if (null == configuration)
                {
                configuration = this.getLocalProperty(localNatives);
                }
            if (null == configuration)
                {
                configuration = ToolsUtils.getNativeConfiguration();
                }
            }
        
        return this.configuration;
        }
    
    public void
    setIvyBootstrap(final Map<String, String> info)
        {
        this.ivyBootstrap = info;
        }
    
    public Map<String, String>
    getIvyBootstrap()
        {
        return this.ivyBootstrap;
        }
    
    public boolean
    isFiltered()
        {
        return this.filtered;
        }
    
    public void
    setFiltered(final boolean b)
        {
        this.filtered = b;
        }
} // Repository
