/*
 * Holds the shared settings and intermediate results of the CLI tasks as a string-keyed map, with
 * typed accessors layered over the inherited HashMap. Each setter stores its value under one of
 * the key constants, and each getter reads it back with a cast, so a value put through the raw map
 * with the wrong type fails with a ClassCastException in the getter. Unset keys read as null,
 * except for a few accessors that create a default container on first read or fall back to false.
 * Everything lives in the one map, so code that passes the context along shares every value and
 * every mutable list or map stored in it.
 */
package zero.cli.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleId;

import zero.cli.tasks.repo.management.ClasspathInfo;
import zero.cli.tasks.repo.management.Manager;

public class ToolsContext extends HashMap<String, Object> {

    /**
     * HashMap is Serializable, so this fixed id lets a serialized context be read back as long as
     * the class stays compatible.
     */
    private static final long serialVersionUID = 3520092565474168295L;

    public static final String REPOSITORY = "zero.repository";

    public static final String EXPORT_DIR = "zero.export.dir";

    public static final String APP_NAME = "zero.app.name";

    public static final String DIRS_TO_INCLUDE = "zero.dirs.to.include";

    public static final String SRC_DIR_NAME = "zero.src.dir.name";

    public static final String TEMPLATE_NAME = "zero.template.name";

    public static final String TEMPLATE_DIR = "zero.template.dir";

    public static final String CONFIG_DIR = "zero.config.dir";

    public static final String CACHE_DIR = "zero.cache.dir";

    public static final String LOCAL_REPOSITORY_DIR = "zero.local.repository.dir";

    public static final String PRIVATE_REPOSITORY_DIR = "zero.private.repository.dir";

    public static final String IVY_FILE = "zero.ivy.file";

    public static final String RESOLVER_NAME = "zero.resolver.name";

    public static final String PLUGINS_DIR = "zero.plugins.dir";

    public static final String LIB_DIR = "zero.lib.dir";

    public static final String STANDALONE = "zero.standalone";

    public static final String MAVEN2 = "zero.maven2";

    public static final String ZIP_TEMP_DIR = "zero.zip.temp.dir";

    public static final String EXPAND_DIR = "zero.install.dir";

    public static final String RESOLVED_DIR = "zero.resolved.dir";

    public static final String ARTIFACT = "zero.artifact";

    public static final String NATIVEINCLUDES = "zero.native.includes";

    public static final String IVY_ARTIFACT = "zero.ivy.artifact";

    public static final String WRITE_CLASSPATH = "zero.write.classpath";

    public static final String PATHS = "zero.paths";

    /**
     * Private key, so the included flag is only read and written through setIncluded and
     * isIncluded.
     */
    private static final String INCLUDED = "zero.included";

    /**
     * Private key, so the Manager is reached only through getManager and setManager.
     */
    private static final String MANAGER = "zero.manager";

    public static final String FORCE_EXPAND = "zero.force.expand";

    public ToolsContext() {
    }

    public Repository getRepository() {
        return (Repository) get(REPOSITORY);
    }

    public void setRepository(final Repository repository) {
        put(REPOSITORY, repository);
    }

    public File getExportDir() {
        return (File) get(EXPORT_DIR);
    }

    public void setExportDir(final File exportDir) {
        put(EXPORT_DIR, exportDir);
    }

    public ModuleId getAppName() {
        return (ModuleId) get(APP_NAME);
    }

    public void setAppName(final ModuleId appName) {
        put(APP_NAME, appName);
    }

    public String getSourceDirName() {
        return (String) get(SRC_DIR_NAME);
    }

    public void setSourceDirName(final String sourceDirName) {
        put(SRC_DIR_NAME, sourceDirName);
    }

    /**
     * Unchecked cast that returns the stored list itself, so a caller's edits are seen by every
     * other holder of this context.
     */
    public List<String> getDirsToInclude() {
        return (List<String>) get(DIRS_TO_INCLUDE);
    }

    public void setDirsToInclude(final List<String> dirsToInclude) {
        put(DIRS_TO_INCLUDE, dirsToInclude);
    }

    public String getTemplateName() {
        return (String) get(TEMPLATE_NAME);
    }

    public void setTemplateName(final String templateName) {
        put(TEMPLATE_NAME, templateName);
    }

    public File getTemplateDir() {
        return (File) get(TEMPLATE_DIR);
    }

    public void setTemplateDir(final File templateDir) {
        put(TEMPLATE_DIR, templateDir);
    }

    public File getConfigDir() {
        return (File) get(CONFIG_DIR);
    }

    public void setConfigDir(final File configDir) {
        put(CONFIG_DIR, configDir);
    }

    public File getCacheDir() {
        return (File) get(CACHE_DIR);
    }

    public void setCacheDir(final File cacheDir) {
        put(CACHE_DIR, cacheDir);
    }

    public File getLocalRepositoryDir() {
        return (File) get(LOCAL_REPOSITORY_DIR);
    }

    public void setLocalRespositoryDir(final File localRepositoryDir) {
        put(LOCAL_REPOSITORY_DIR, localRepositoryDir);
    }

    public File getPrivateRepositoryDir() {
        return (File) get(PRIVATE_REPOSITORY_DIR);
    }

    public void setPrivateRespositoryDir(final File privateRepositoryDir) {
        put(PRIVATE_REPOSITORY_DIR, privateRepositoryDir);
    }

    public File getIvyFile() {
        return (File) get(IVY_FILE);
    }

    public void setIvyFile(final File ivyFile) {
        put(IVY_FILE, ivyFile);
    }

    public String getResolverName() {
        return (String) get(RESOLVER_NAME);
    }

    public void setResolverName(final String resolverName) {
        put(RESOLVER_NAME, resolverName);
    }

    public File getPluginsDir() {
        return (File) get(PLUGINS_DIR);
    }

    public void setPluginsDir(final File pluginsDir) {
        put(PLUGINS_DIR, pluginsDir);
    }

    public File getLibDir() {
        return (File) get(LIB_DIR);
    }

    public void setLibDir(final File libDir) {
        put(LIB_DIR, libDir);
    }

    /**
     * Returns null when never set, unlike getForceExpand, so callers must handle null as well as
     * true and false.
     */
    public Boolean getStandalone() {
        return (Boolean) get(STANDALONE);
    }

    public void setStandalone(final Boolean standalone) {
        put(STANDALONE, standalone);
    }

    public Boolean getMaven2() {
        return (Boolean) get(MAVEN2);
    }

    public void setMaven2(final Boolean maven2) {
        put(MAVEN2, maven2);
    }

    public File getZipTempDir() {
        return (File) get(ZIP_TEMP_DIR);
    }

    public void setZipTempDir(final File zipTempDir) {
        put(ZIP_TEMP_DIR, zipTempDir);
    }

    public File getExpandDir() {
        return (File) get(EXPAND_DIR);
    }

    public void setExpandDir(final File expandDir) {
        put(EXPAND_DIR, expandDir);
    }

    public File getArtifact() {
        return (File) get(ARTIFACT);
    }

    public void setArtifact(final File artifact) {
        put(ARTIFACT, artifact);
    }

    public Artifact getIvyArtifact() {
        return (Artifact) get(IVY_ARTIFACT);
    }

    public void setIvyArtifact(final Artifact artifact) {
        put(IVY_ARTIFACT, artifact);
    }

    /**
     * Synchronized together with the getter so the getter's check-and-create cannot interleave
     * with this put on the same instance.
     */
    public synchronized void setNativeIncludeDirectories(final List<File> directories) {
        put(NATIVEINCLUDES, directories);
    }

    /**
     * Creates and stores an empty list on first read, so callers may add directories straight to
     * the returned list and see them in later calls.
     */
    public synchronized List<File> getNativeIncludeDirectories() {
        if (!containsKey(NATIVEINCLUDES)) {
            setNativeIncludeDirectories(new ArrayList<File>());
        }
        return (List<File>) get(NATIVEINCLUDES);
    }

    public Boolean getWriteClasspath() {
        return (Boolean) get(WRITE_CLASSPATH);
    }

    public void setWriteClasspath(final Boolean write) {
        put(WRITE_CLASSPATH, write);
    }

    /**
     * A second call with an equal ModuleId replaces the earlier ClasspathInfo.
     */
    public void addPath(final ModuleId mid, final ClasspathInfo paths) {
        getPaths().put(mid, paths);
    }

    /**
     * Returns null for an unknown module, and the first call stores an empty paths map under PATHS
     * as a side effect.
     */
    public ClasspathInfo getPath(final ModuleId mid) {
        return getPaths().get(mid);
    }

    /**
     * Raw cast of whatever is stored under PATHS; when nothing is there, a new map with initial
     * capacity 3 is created and stored, so later calls return that same map.
     */
    public Map<ModuleId, ClasspathInfo> getPaths() {
        Map<ModuleId, ClasspathInfo> paths = (Map) get(PATHS);
        if (paths == null) {
            paths = new HashMap<ModuleId, ClasspathInfo>(3);
            put(PATHS, paths);
        }
        return paths;
    }

    /**
     * The primitive is autoboxed to Boolean before it is stored.
     */
    public void setIncluded(final boolean included) {
        put(INCLUDED, included);
    }

    public boolean isIncluded() {
        // An absent key is treated as false instead of unboxing null.
        Boolean val = (Boolean) get(INCLUDED);
        if (val == null) {
            return false; // default
        }
        return val.booleanValue();
    }

    public Manager getManager() {
        return (Manager) get(MANAGER);
    }

    public void setManager(final Manager manager) {
        put(MANAGER, manager);
    }

    public Boolean getForceExpand() {
        // Falls back to Boolean.FALSE without storing it, so the key stays absent until
        // setForceExpand is called; a stored null also reads as FALSE.
        Boolean result = (Boolean) get(FORCE_EXPAND);
        if (result == null) {
            result = Boolean.FALSE;
        }
        return result;
    }

    public void setForceExpand(final Boolean force) {
        put(FORCE_EXPAND, force);
    }
}
