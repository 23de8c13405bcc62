/*
 * Holds the shared state and helpers for building an application package; subclasses implement
 * createPackage and call the protected helpers. The constructor seeds the .svn exclude pattern and
 * the default top-level directories, and points ivyFile at the application's ivy descriptor
 * through the Repository's app directory. getIvy loads that descriptor as a DOM document,
 * validateIvy checks its zip artifacts against the module name, and getAppName reads the module
 * name from the same file and caches it. Callers set options such as the export directory, source
 * and classes directory names, executables, excludes and the overwrite flag before createPackage
 * runs.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public abstract class 
Packaging
    {
    private static final String
    CLASS_NAME = Packaging.class.getCanonicalName();
    
    private static final Logger
    log = Logger.getLogger(CLASS_NAME);

    /**
     * Directories packaged by default, relative to the application root; filled in the constructor
     * and replaceable as a whole through setDefaultDirList.
     */
    protected List<String>
    defaultDirList = new ArrayList<String>();
    
    protected List<String>
    executables;
    
    /**
     * Regular expressions for paths to leave out; starts with the .svn pattern and grows through
     * addExcludes.
     */
    private List<String>
    excludes;
    
    private Repository
    repository;
    
    private File
    ivyFile;
    
    private File
    repositoryDir;
    
    /**
     * These are directory names, not paths; they stay java and classes until changed through the
     * setters.
     */
    private String
    srcDir = "java";
    
    private String
    classesDir = "classes";
    
    private FileFilter
    fileFilter;
    
    private String
    args;
        
    private boolean
    srcFlag = false;
    
    private File
    exportDir;
    
    public static final String
    ZERO_TEMP_PREFIX = "__0_";

    /**
     * When false, checkOverwrite refuses to replace an existing package file.
     */
    private boolean
    overwrite;
    
    /**
     * Cached module name, null until getAppName first reads the ivy file successfully.
     */
    private String
    appName;
    
    protected 
    Packaging(final Repository repository)
        {
        this.repository = repository;
        
        excludes = new ArrayList<String>();
        // Matches a path segment named .svn and everything beneath it, for example app/.svn and
        // app/.svn/entries; a bare .svn with no slash before it does not match.
        excludes.add(".*/\\.svn(/.*)?");
        
        defaultDirList.add("config");
        defaultDirList.add("lib");
        defaultDirList.add("php");
        defaultDirList.add("samples");
        defaultDirList.add("app");
        defaultDirList.add("test");
        
        // The descriptor location is fixed here from the app directory the repository has at
        // construction; a later setRepository call does not move it.
        this.setIvyFile(ToolsUtils.getIvyFile(repository.getAppdir()));
        }
    
    protected String
    getAppName()
        throws CliException
        {
        final String
        sourceMethod = "getAppName";

        // The file is read only while appName is null, so later calls return the cached value, and
        // a failed read leaves it null so the next call tries again.
        if (null == appName)
            {
            try
                {
                this.appName = IvyUtils.getModuleName(ivyFile);
                }
            catch (Exception ex)
                {
                String
                msg = Messages.getString("errorGettingModuleName",
                    ToolsUtils.getPath(ivyFile));
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                // Any failure while reading or parsing is wrapped, so callers only handle
                // CliException.
                throw new CliException(msg, ex);
                }
            }
        
        return this.appName;
        }
    
    public abstract File[]
    createPackage()
        throws IOException, ResolveException, CliException, TimeOutException;
    
    /**
     * Parses the descriptor into a DOM document. A missing file fails before any parsing; each of
     * the three parse failures is logged with the same validation message and rethrown as
     * CliException.
     */
    protected Document
    getIvy()
        throws CliException
        {
        if (this.ivyFile.exists())
            {
            try
                {
                return IvyUtils.getDocument(ivyFile);
                }
            catch (SAXException ex)
                {
                LogHelper.log(
                  log,
                  Level.SEVERE,
                  CLASS_NAME,
                  "getIvy",
                  Messages.getString("documentValidationErrors",
                      ToolsUtils.getPath(ivyFile)));
                throw new CliException(ex);
                }
            catch (ParserConfigurationException ex)
                {
                LogHelper.log(
                  log,
                  Level.SEVERE,
                  CLASS_NAME,
                  "getIvy",
                  Messages.getString("documentValidationErrors",
                      ToolsUtils.getPath(ivyFile)));
                throw new CliException(ex);
                }
            catch (IOException ex)
                {
                LogHelper.log(
                  log,
                  Level.SEVERE,
                  CLASS_NAME,
                  "getIvy",
                  Messages.getString("documentValidationErrors",
                      ToolsUtils.getPath(ivyFile)));
                throw new CliException(ex);
                }
            }
        else
            {
            throw new CliException("No ivy.xml found at " + ivyFile.getAbsolutePath());
            }
        }
        
    /**
     * Rejects the descriptor if a zip-typed artifact with a non-empty name differs from the module
     * name. For module foo, artifacts foo of type zip and bar of type jar pass while bar of type
     * zip throws; a zip artifact with an empty name is skipped.
     */
    protected void
    validateIvy(final Document ivyDoc)
        throws CliException
        {
        final String moduleName = IvyUtils.getModuleName(ivyDoc);
    
        final Dependency deps[] =
            IvyUtils.getArtifacts(ivyDoc);
        
        for (Dependency d : deps)
            {
            if (0 < d.getName().length() &&
                "zip".equals(d.getIvyType()) &&
                !moduleName.equals(d.getName()))
                {
                String msg = Messages.getString("Package.invalidArtifactName",
                    d.getName(), moduleName);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, "validateIvy", msg);
                throw new CliException(msg);
                }
            }
        }
    
    /**
     * Maps each entry of lib to the names listed inside it. With lib/x86/linux and lib/x86/win32
     * the result is {x86=[linux, win32]}. Plain files under lib give a null listing and empty
     * subdirectories an empty one, so both are left out; a missing lib yields an empty map.
     */
    protected Map<String, List<String>>
    getSupportedNatives(final File appRoot)
        {
        Map<String, List<String>> results = new HashMap<String, List<String>>();
        String archs[];
        
        File libs = new File(appRoot, "lib");

        archs = libs.list();
        
        if (null == archs)
            {
            return results;
            }
        
        for (String arch : archs)
            {
            final String os[] = new File(libs, arch).list();
           
            if (null != os && 0 < os.length)
                {
                results.put(arch, Arrays.asList(os));
                }
            }
        
        return results;
        }
    
    /**
     * Returns the same field as getSrcDir.
     */
    protected String
    getSourceDir()
        {
        return srcDir;
        }
    
    protected String
    getClassesDir()
        {
        return this.classesDir;
        }
    
    protected static class
    NoIvyFilter
        implements FileFilter
        {

        /**
         * Accepts every path except an existing one whose name contains both ivy and .xml, so
         * ivy.xml and ivy-old.xml are rejected. Matching is case-sensitive, and a path that does
         * not exist is always accepted.
         */
        public boolean
        accept(File pathname)
            {
            boolean result = true;
            
            if (pathname.exists())
                {
                String fileName = pathname.getName();
                if (fileName.contains("ivy") && fileName.contains(".xml"))
                    {
                    result = false;
                    }
                }
            return result;
            }
        
        }
    
    protected List<String>
    getDefaultDirList()
        {
        return this.defaultDirList;
        }
    
    /**
     * Export location used when none is set: a directory named export directly under the given
     * application root.
     */
    protected File
    getDefaultExportDir(final File appRootDir)
        {
        return new File(appRootDir, "export");
        }
    
    /**
     * Reads the revision from config/ivy.xml under the dependency directory. Returns an empty
     * string when that file is missing or its revision cannot be read, so callers cannot tell
     * these cases from a blank revision.
     */
    protected String
    getVersion(final File dependencyDir)
        {
        File ivyFile;
        String version = "";
        
        ivyFile =
            ToolsUtils.createFile(dependencyDir, "config", "ivy.xml");
        if (ivyFile.exists())
            {
            try
                {
                version = IvyUtils.getRevision(ivyFile);
                }
            catch (Exception ex)
                {
                // No-op
                }
            }

        return version;
        }

    public void
    setDefaultDirList(List<String> defaultDirList)
        {
        this.defaultDirList = defaultDirList;
        }


    public FileFilter
    getFileFilter()
        {
        return fileFilter;
        }


    public void
    setFileFilter(FileFilter fileFilter)
        {
        this.fileFilter = fileFilter;
        }
    
    protected File
    getExportDir()
        {
        return exportDir;
        }
    
    protected void
    setExportDir(File exportDir)
        {
        this.exportDir = exportDir;
        }
    
    protected String
    getSrcDir()
        {
        return this.srcDir;
        }


    protected void
    setSrcDir(String srcDir)
        {
        this.srcDir = srcDir;
        }


    protected void
    setClassesDir(String cldir)
        {
        this.classesDir = cldir;
        }


    protected String
    getArgs()
        {
        return args;
        }


    protected void
    setArgs(String args)
        {
        this.args = args;
        }


    protected boolean
    getSrcFlag()
        {
        return this.srcFlag;
        }


    public void
    setSrcFlag(boolean srcFlag)
        {
        this.srcFlag = srcFlag;
        }


    protected void
    setRepository(Repository repo)
        {
        this.repository = repo;
        }
    
    protected Repository
    getRepository()
        {
        return repository;
        }
    
    protected List<String>
    getExcludes()
        {
        return excludes;
        }


    protected void
    setExcludes(List<String> excludes)
        {
        this.excludes = excludes;
        }
    
    public void
    addExcludes(String excludes[])
        {
        // Appends to whichever list is currently held, so patterns added after setExcludes go into
        // the replacement list; a null array is ignored.
        if (null != excludes)
            {
            for (String e : excludes)
                {
                this.excludes.add(e);
                }
            }
        }
    
    protected File
    getRepositoryDir()
        {
        return this.repositoryDir;
        }
    
    protected void
    setRepositoryDir(File repositoryDir)
        {
        this.repositoryDir = repositoryDir;
        }
    
    protected List<String>
    getExecutables()
        {
        return executables;
        }


    protected void
    setExecutables(List<String> executables)
        {
        this.executables = executables;
        }


    protected boolean
    isOverwrite()
        {
        return overwrite;
        }

    /**
     * An existing package is only replaced when -overwrite was given.
     */
    protected void
    checkOverwrite(final File packageFile)
        throws CliException
        {
        // A missing package file always passes, whatever the flag.
        if (packageFile.exists() && !isOverwrite())
            {
            String msg = Messages.getString("Package.packageExists", ToolsUtils.getPath(packageFile));
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, "checkOverwrite", msg);
            throw new CliException(msg);
            }
        }


    public void
    setOverwrite(boolean overwrite)
        {
        this.overwrite = overwrite;
        }


    /**
     * Wraps ToolsUtils.copyFile; the log message names the source file, while the thrown
     * CliException carries only the original IOException.
     */
    protected void
    copyFile(final File src, final File target)
        throws CliException
        {
        final String sourceMethod = "copyFile";
        
        try
            {
            ToolsUtils.copyFile(src, target);
            }
        catch (IOException ex)
            {
            String msg = Messages.getString("copyIOError",
                ToolsUtils.getPath(src));
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
            throw new CliException(ex);
            }
        }


    /**
     * Returns the configurations declared in the given descriptor, as read by IvyUtils.
     */
    protected List<Configuration>
    getSupportedConfigurations(Document ivyDoc)
        {
        return IvyUtils.getConfigurations(ivyDoc);
        }


    protected final File
    getIvyFile()
        {
        return ivyFile;
        }


    protected final void
    setIvyFile(File ivyFile)
        {
        this.ivyFile = ivyFile;
        }

    }
