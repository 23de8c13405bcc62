/*
 * Expands a zip-packaged module artifact taken from the tools context into a directory per
 * organisation, registers its jars and native directory with the context, and then runs the chmod
 * and chtag commands listed in OS-specific properties files inside the expanded module. invoke
 * drives the work in a fixed order: filter the artifact, compute the module directory, call
 * expandZip, build the classpath, then post-process. expandZip skips the work when the module
 * directory's timestamp equals the archive's, and it stamps the directory with the archive time
 * afterwards so the next call can skip. processChmod and processChtag must run after expansion
 * because they read files from the expanded tree.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.process.ExternalProcess;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Expands zip based zero modules, adds their jars to the classpath and applies
 * the post processing files found in the expanded module:
 * <ul>
 *     <li>config/post/osname/chmod.properties
 *     <li>config/post/osname/chtag.properties
 * </ul>
 */
public class ZeroArtifactCallable implements ToolCallable {

    /**
     * Suffix for source jars: used to name the source jar built from the module's java entries and
     * to keep such jars off the classpath.
     */
    private static final String      SRC_JAR    = "-src.jar";
    /**
     * Serves as the logger name and as the source class in every log record written here.
     */
    private static final String      CLASS_NAME = ZeroArtifactCallable.class.getCanonicalName();
    private static final Logger      log        = Logger.getLogger(CLASS_NAME);

    /**
     * Returns without doing anything for a null artifact or one whose name does not end in ".zip".
     * A missing zip is logged as severe but does not throw. Any IOException during expansion or
     * classpath work is logged and rethrown wrapped in a CliException.
     */
    public void invoke(ToolsContext toolsContext) throws CliException {
        String sourceMethod = "invoke";
        File artifact = toolsContext.getArtifact();
        if(artifact == null){
            //ignore
        }else if(!artifact.getName().endsWith(".zip")){
            //ignore
        }else if (!artifact.exists()) {
            // No exception here, so a missing archive only produces a log record and the method
            // ends without expanding anything.
            String msg = Messages.getString("Zero.fileNotFound", artifact);
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
        } else {

            // The organisation, name and revision of the Ivy artifact build the module directory
            // path, and the name also gives the expected jar name lib/<module>.jar.
            Artifact ivyArtifact = toolsContext.getIvyArtifact();
            ModuleRevisionId mrid = ivyArtifact.getModuleRevisionId();
            String organisation = mrid.getOrganisation();
            String module = mrid.getName();
            String revision = mrid.getRevision();

            File expandDir = toolsContext.getExpandDir();
            boolean force = toolsContext.getForceExpand();
            // The type decides how getModuleDir names the directory and whether expandZip wipes an
            // existing directory first.
            String type = "zip";
            if (ivyArtifact != null) {
                type = ivyArtifact.getType();
            }
            // A native artifact is used only if one of its configurations equals the platform's
            // native configuration. For example, confs {"a","b"} with native configuration "b"
            // continue, while {"a"} returns with nothing expanded or registered.
            if(type.equals("native")){
                try {
                    String nativeConf = ToolsUtils.getNativeConfiguration();
                    boolean validNative = false;
                    String[] confs = ivyArtifact.getConfigurations();
                    for (String conf : confs) {
                        if(conf.equals(nativeConf)){
                            validNative = true;
                            break;
                        }
                    }
                    if(!validNative){
                        return;
                    }
                } catch (IOException e){
                    throw new CliException(e);
                }
            }
            try {
                // Used only for zip-type artifacts, where the directory is named after the archive
                // file rather than after the module and revision.
                String moduleName = getModuleNameFromZipFile(artifact);
                File moduleDir = getModuleDir(moduleName, expandDir, organisation, module, revision, type);
                // Expansion must come first because lib/<module>.jar and the source jar may be
                // generated from the archive's classes and java entries during this call.
                expandZip(artifact, moduleDir, organisation, module, revision, force, type);

                //add jars to classpath
                ClasspathInfo info = new ClasspathInfo(moduleDir, toolsContext.isIncluded(), ClasspathInfo.Type.zero);

                // Jars are looked up in the expanded module's lib directory, where expandZip
                // writes any generated jars.
                File pluginLibDir = new File(moduleDir, "lib");
                File binJar = new File(pluginLibDir, module + ".jar");
                // The module's own jar is added before any other lib jar when it exists.
                if (binJar.exists()) {
                    info.addClassPath(binJar);
                    info.addCliClassPath(binJar);
                }

                ArrayList<File> jars = ToolsUtils.listPluginJars(pluginLibDir);
                for (File jarPath : jars) {
                    // Skips source jars and the module jar already added above, so the module jar
                    // is not listed twice.
                    if ((!jarPath.getName().endsWith(SRC_JAR)) && (!jarPath.equals(binJar))) {
                        info.addClassPath(jarPath);
                        info.addCliClassPath(jarPath);
                    }
                }
                // Registered under the module id, which carries organisation and name but no
                // revision.
                toolsContext.addPath(mrid.getModuleId(), info);

                //process permissions
                Repository repository = toolsContext.getRepository();
                // A repository is needed for the zero home directory. Without one this is fatal,
                // although the classpath entry registered above stays in the context.
                if (repository == null) {
                    String msg = Messages.getString("Zero.repositoryNotFound");
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    throw new CliException(msg);
                }
                //add native libs

                File zeroHome = repository.getZerohome();
                // The native directory is shared in the context's include list and is added at
                // most once, even when the same module is processed again.
                File nativeDir = ToolsUtils.getNativeDir(zeroHome, moduleDir);
                if(nativeDir.exists()){
                    List<File> natives = toolsContext.getNativeIncludeDirectories();
                    if(!natives.contains(nativeDir)) {
                        natives.add(nativeDir);
                    }
                }

                // Permissions are applied before encoding tags, and both read files from the
                // directory just expanded.
                processChmod(expandDir, moduleDir, zeroHome);
                processChtag(expandDir, moduleDir, zeroHome);
            } catch (IOException ex) {
                // This includes the IOException from resolveEntryFile when an entry would land
                // outside the module directory.
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("ioException"), ex);
                throw new CliException(ex);
            }

        }
    }
    /**
     * Reads config/post/<osName>/chmod.properties from the module. Each key is a path relative to
     * the module directory, and its value is the whitespace-separated chmod arguments. For
     * example, key "bin/run.sh" with value "755" runs ["chmod", "755", "<moduleDir>/bin/run.sh"].
     * A missing properties file or target file is only logged at FINE, and a failing command is
     * logged as a warning before the loop moves on.
     */
    private void processChmod(File expandDir, File moduleDir, File zeroHome) throws IOException, CliException{
        String sourceMethod = "processChmod";

        // The OS name, derived from zero home and the expand directory, selects which post
        // subdirectory is read.
        String osName = ToolsUtils.getOsName(zeroHome, expandDir);
        if(log.isLoggable(Level.FINE)){
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,"check to see if any of the expanded files need permissions set, osName is {0}", new Object[]{osName});
        }

        // read any chmod permissions from the module's config/post/<osName>/chmod.properties

        File postDir = ToolsUtils.createFile(moduleDir, "config", "post", osName);
        File chmodFile = new File(postDir, "chmod.properties");
        if (chmodFile.exists()) {
            if(log.isLoggable(Level.FINE)){
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "chmod file {0} exists", new Object[]{chmodFile.getCanonicalPath()});
            }

            Properties props = ToolsUtils.getProperties(chmodFile);
            if(log.isLoggable(Level.FINE)){
                if(props.isEmpty()){
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "chmod file exists but does not have any keys");
                }
            }
            // One list is reused for every property and cleared at the top of each pass, so
            // arguments from a previous entry never carry over.
            List<String> command = new ArrayList<String>(3);
            for (Map.Entry<Object, Object> property : props.entrySet()) {
                command.clear();
                File file = new File(moduleDir, property.getKey().toString());
                if(file.exists()){
                    command.add("chmod");
                    // Runs of whitespace separate arguments, so a value of "-R 755" becomes two
                    // arguments, placed before the absolute file path.
                    String[] chmodArgs = property.getValue().toString().split("\\s+");
                    Collections.addAll(command, chmodArgs);
                    command.add(file.getAbsolutePath());

                    try{
                        ExternalProcess externalProcess = new ExternalProcess();
                        externalProcess.setCommandArgs(command.toArray(new String[command.size()]));
                        // With fail-on-error off, a non-zero exit is read back from the exit code
                        // here and reported as a warning instead of stopping the loop.
                        externalProcess.setFailOnError(false);
                        externalProcess.execute();
                        int status = externalProcess.getExitcode();
                        if(status != 0){
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Process.errorRunningCommand", command.toString(), status));
                            if(log.isLoggable(Level.FINE)){
                                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, externalProcess.getOutput());
                            }
                        }
                    }catch(ExternalProcessException ex){
                        // A command that cannot be run is logged as a warning only, and the
                        // remaining entries are still processed.
                        LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Process.errorRunningCommand", command.toString(), null, ex));
                        //just log, keep going
                    }
                }else{
                    if(log.isLoggable(Level.FINE)){
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "did not invoke chmod on file {0}, file does not exist", new Object[] {file.getAbsolutePath()});
                    }
                }
            }
        } else {
            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "chmod file for {0} does not exist {1}", new Object[]{osName, chmodFile.getCanonicalPath()});
            }
        }
    }
    /**
     * Follows the same steps as processChmod, but reads chtag.properties from the same
     * config/post/<osName> directory and runs chtag. Each key is a module-relative path, each
     * value is split on whitespace into arguments, missing files are skipped with a FINE log, and
     * failures are logged without stopping the loop.
     */
    private void processChtag(File expandDir, File moduleDir, File zeroHome) throws IOException, CliException{
        String sourceMethod = "processChtag";
        
        String osName = ToolsUtils.getOsName(zeroHome, expandDir);
        if(log.isLoggable(Level.FINE)){
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,"check to see if any of the expanded files need encoding tags set, osName is {0}", new Object[]{osName});
        }

        // read any chtag info from the module's config/post/<osName>/chtag.properties

        File postDir = ToolsUtils.createFile(moduleDir, "config", "post", osName);
        File chtagFile = new File(postDir, "chtag.properties");
        if (chtagFile.exists()) {
            if(log.isLoggable(Level.FINE)){
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "chtag file {0} exists", new Object[]{chtagFile.getCanonicalPath()});
            }

            Properties props = ToolsUtils.getProperties(chtagFile);
            if(log.isLoggable(Level.FINE)){
                if(props.isEmpty()){
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "chtag file exists but does not have any keys");
                }
            }
            // Reused and cleared for every property, as in processChmod.
            List<String> command = new ArrayList<String>(3);
            for (Map.Entry<Object, Object> property : props.entrySet()) {
                command.clear();
                File file = new File(moduleDir, property.getKey().toString());
                if(file.exists()){
                    command.add("chtag");
                    String[] chtagArgs = property.getValue().toString().split("\\s+");
                    Collections.addAll(command, chtagArgs);
                    command.add(file.getAbsolutePath());

                    try{
                        ExternalProcess externalProcess = new ExternalProcess();
                        externalProcess.setCommandArgs(command.toArray(new String[command.size()]));
                        // The exit status is checked below, so a non-zero exit yields a warning
                        // and processing continues with the next entry.
                        externalProcess.setFailOnError(false);
                        externalProcess.execute();
                        int status = externalProcess.getExitcode();
                        if(status != 0){
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Process.errorRunningCommand", command.toString(), status));
                            if(log.isLoggable(Level.FINE)){
                                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, externalProcess.getOutput());
                            }
                        }
                    }catch(ExternalProcessException ex){
                        // Logged and swallowed so that one failing file does not stop tagging the
                        // others.
                        LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Process.errorRunningCommand", command.toString(), null, ex));
                        //just log, keep going
                    }
                }else{
                    if(log.isLoggable(Level.FINE)){
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "did not invoke chtag on file {0}, file does not exist", new Object[] {file.getAbsolutePath()});
                    }
                }
            }
        } else {
            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "chtag file for {0} does not exist {1}", new Object[]{osName, chtagFile.getCanonicalPath()});
            }
        }

    }
    /**
     * This expands a zip based module file into the proper zero layout.
     * Entries under module/classes and module/java are packed into the module jar
     * and the source jar when the archive does not already contain them.
     * @param file The zip-zero file to expand.
     * @param moduleDir The target directory for the expanded zero file.
     * @param force expand even if the module directory is up to date
     * @throws java.io.IOException
     * @throws zero.cli.tasks.CliException
     */
    protected void expandZip(File file, File moduleDir, final String org,
            final String module, final String revision, final boolean force,
            String type) throws IOException, CliException {
        String sourceMethod = "expandZip";
        if (log.isLoggable(Level.FINER)) {
            LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, Messages.getString("Zero.installingPluginFile", file.getAbsolutePath()));
        }

        // Exact timestamp equality counts as up to date. This works because the last line of this
        // method sets the directory time to the archive time, so an unchanged archive expanded
        // earlier is skipped unless force is set.
        if (!force && moduleDir.exists()) {
            if (file.lastModified() == moduleDir.lastModified()) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "The zero file {0} does not need to be expanded", new Object[]{ToolsUtils.getPath(file)});
                }
                return;
            } else {
                if(log.isLoggable(Level.FINE)){
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "File timestamps are different, file is {0} and module dir is {1}", new Object[] {Long.toString(file.lastModified()), Long.toString(moduleDir.lastModified())});
                }
            }
        }


        // Only zip-type modules have their old directory deleted before expansion, and other types
        // are expanded over what is already there. A failed delete is logged at FINER and
        // expansion goes ahead anyway.
        if (  ("zip".equals(type))) {
            if (moduleDir.exists() && !ToolsUtils.deleteDir(moduleDir, false)) {
                if (log.isLoggable(Level.FINER)) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "could not delete all the files in {0}", new Object[]{ToolsUtils.getPath(moduleDir)});
                }
            }
        }

        if(log.isLoggable(Level.FINE)){
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "file {0} expand dir is {1}", new Object[] {file.getAbsolutePath(), moduleDir.getAbsolutePath()});
        }

        // When the archive is missing nothing is extracted, but the directory is still stamped
        // below with the archive's lastModified, which File reports as 0L for a missing file.
        if (file.exists()) {
            ToolsUtils.mkdirs(moduleDir);
            // For module "demo" these prefixes are "demo/classes/" and "demo/java/". The entries
            // under them are repacked into jars instead of being extracted.
            String classesDir = module + '/' + "classes" + '/';
            String srcDir = module + '/' + "java" + '/';
            
            File moduleLibDir = new File(moduleDir, "lib");
            ZipFile zipFile = null;
            ZipOutputStream moduleJarZOS = null;
            ZipOutputStream srcJarZOS = null;
            try {
                zipFile = new ZipFile(file);
                // If the archive already ships lib/<module>.jar or the source jar, the matching
                // classes or java entries are not repacked and fall through to plain extraction
                // under moduleDir.
                boolean moduleJarExists = zipFile.getEntry(module + "/lib/" + module + ".jar") != null;
                boolean srcJarExists = zipFile.getEntry(module + "/lib/" + module + SRC_JAR) != null;
                Enumeration<? extends ZipEntry> en = zipFile.entries();
                while (en.hasMoreElements()) {
                    ZipEntry entry = en.nextElement();
                    String entryName = entry.getName();
                    if ((entryName.startsWith(classesDir)) && (!moduleJarExists)) {
                        if (!entry.isDirectory()) {
                            // Each jar stream is opened lazily on the first file entry it
                            // receives, so no jar and no lib directory is created when the archive
                            // has no such entries. Directory entries under the prefix are not
                            // copied into the jar.
                            if (moduleJarZOS == null) {
                                File moduleJar = new File(moduleLibDir, module + ".jar");
                                ToolsUtils.mkdirs(moduleLibDir);
                                moduleJarZOS = new ZipOutputStream(new FileOutputStream(moduleJar));
                            }
                            copyZipEntry(zipFile, entry, moduleJarZOS, classesDir);
                        }                        
                    }else if ((entryName.startsWith(srcDir)) && (!srcJarExists)) {
                        if (!entry.isDirectory()) {
                            if (srcJarZOS == null) {
                                File srcJar = new File(moduleLibDir, module + SRC_JAR);
                                ToolsUtils.mkdirs(moduleLibDir);
                                srcJarZOS = new ZipOutputStream(new FileOutputStream(srcJar));
                            }
                            copyZipEntry(zipFile, entry, srcJarZOS, srcDir);
                        }
                    }else if (entry.isDirectory()) {
                        // Directory entries lose their first path segment, so "demo/config/"
                        // becomes "config/". The bare top entry "demo/" becomes "", which resolves
                        // to moduleDir itself.
                        String dirName = stripTopDirectory(entry.getName());
                        File dirFile = resolveEntryFile(moduleDir, dirName);
                        ToolsUtils.mkdirs(dirFile);
                    } else {
                        // A file entry "demo/lib/x.jar" is written to moduleDir/lib/x.jar, and its
                        // timestamp is set from the zip entry.
                        String fileName = stripTopDirectory(entry.getName());
                        File fileFile = resolveEntryFile(moduleDir, fileName);
                        ToolsUtils.mkdirs(fileFile.getParentFile());
                        OutputStream  os = new FileOutputStream(fileFile);
                        InputStream is = zipFile.getInputStream(entry);
                        ToolsUtils.copyStream(is, os);
                        fileFile.setLastModified(entry.getTime());
                    }
                }

            } finally {
                // Closing the zip output streams finishes the generated jars, and this happens
                // even when extraction throws.
                if (zipFile != null) {
                    zipFile.close();
                }
                if(moduleJarZOS != null){
                    moduleJarZOS.close();
                }
                if(srcJarZOS != null){
                    srcJarZOS.close();
                }
            }
        }
        // This stamp is what the up-to-date check at the start of the method compares against.
        moduleDir.setLastModified(file.lastModified());
    }
    /**
     * Copies one entry into a jar under a name with the prefix removed, keeping the entry time.
     * For example, with prefix "demo/classes/", "demo/classes/a/B.class" becomes "a/B.class". The
     * caller only passes entries whose names start with the prefix, and the data is copied in
     * chunks of up to 8192 bytes.
     */
    private void copyZipEntry(ZipFile zipFile, ZipEntry entry, ZipOutputStream zipOStream, String prefixDir) throws IOException{
        String entryName = entry.getName().substring(prefixDir.length());

        ZipEntry newEntry = new ZipEntry(entryName);
        newEntry.setTime(entry.getTime());
        zipOStream.putNextEntry(newEntry);

        InputStream is = zipFile.getInputStream(entry);
        byte data[] = new byte[8192];
        int len;
        while ((len = is.read(data)) != -1) {
            zipOStream.write(data, 0, len);
        }
        is.close();
        zipOStream.closeEntry();
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. With moduleDir /x/m, the
     * name "../e" resolves to /x/e and raises an IOException. Testing against the base plus a
     * separator stops a sibling such as /x/m2 from matching the /x/m prefix. The equals test
     * allows an empty name, which maps to moduleDir itself.
     */
    private File resolveEntryFile(File moduleDir, String name) throws IOException {
        File target = new File(moduleDir, name);
        String base = moduleDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return target;
    }

    /**
     * Drops everything up to and including the first '/', so "demo/lib/a.jar" becomes "lib/a.jar".
     * A name without '/' is returned unchanged, whatever the first segment is called.
     */
    private String stripTopDirectory(String name){
        int i = name.indexOf('/');
        if(i != -1){
            return name.substring(i + 1);
        }
        return name;
    }

    /**
     * Get the name of a plugin file, which is the file name without its extension.
     */
    protected String getModuleNameFromZipFile(File file) {
        String fileName = file.getName();       //jbuild-core-0.1-21.21.zip        
        String pluginName = fileName;
        // Only the last extension is removed, so "demo-1.0.zip" gives "demo-1.0", and a name
        // without a dot is kept whole.
        int index = pluginName.lastIndexOf('.');
        if (index != -1) {
            pluginName = pluginName.substring(0, index);
        }                               //jbuild-core-0.1-21.21
        if(log.isLoggable(Level.FINER)){
            log.finer(Messages.getString("Zero.pluginName", fileName, pluginName));
        }
        return pluginName;
    }

    /**
     * Get the directory the module archive should be expanded into.
     */
    protected File getModuleDir(String moduleName, File installDir, String org, String module, String revision, String type) {
        //should the folder be jbuild-core-3-3.zip or jbuild-3.3.zip
        File result = null;
        // For a zip, the result is <installDir>/<org>/<archive name without extension>. For other
        // types it is <installDir>/<org>/<module>-<revision>, for example org "grp", module "core"
        // and revision "2.1" give grp/core-2.1.
        if ("zip".equals(type)) {
            result = ToolsUtils.createFile(installDir, org, moduleName);
        } else {
            result = ToolsUtils.createFile(installDir, org, module + '-' + revision);
        }
        return result;
    }

    /**
     *
     * Returns the file with the same name as the source in the lib directory.
     *
     * @see zero.cli.tasks.ToolCallable#getTargetJar(java.io.File, java.io.File)
     */
    public File getTargetJar(File source, File libDir)
    {
        // Only the source file's name is used, and its directory is replaced by libDir.
        String fileName = source.getName();
        return new File(libDir, fileName);
    }
}
