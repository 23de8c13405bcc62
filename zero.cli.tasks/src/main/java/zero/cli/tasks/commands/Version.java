/*
 * Reports the CLI's own version from its manifest, the dependencies recorded for the CLI home and
 * for the application root, and the output of `java -version`. Each part is either logged at INFO
 * or, with -json, gathered into one nested map that runTask prints as JSON. displayVersion builds
 * that map and calls displayModuleDependencies once per module home; that method in turn asks
 * getResolverMap, which turns a report XML into JSON through an XSL stylesheet, how each
 * dependency was resolved. With -full the map is wrapped and handed to a "cliTask" event for the
 * collectInfo task, with the event zone swapped out and restored around the fire. getDependencies
 * and its two helpers rerun displayVersion in JSON mode and read Dependency objects back out of
 * the map.
 */
package zero.cli.tasks.commands;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.cli.CLIProject;
import zero.cli.tasks.process.ExternalProcess;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.context.zones.EventZoneHandler;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Most helpers are static, so other code can call displayVersion and the dependency getters
 * without creating a task instance.
 */
public class Version extends ZeroBaseTask {

    private static final String CLASS_NAME = Version.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * These keys name entries in the JSON-mode results map. CLI_VERSION, JAVA_COMMAND,
     * JAVA_VERSION, OS_NAME, OS_ARCH, NATIVES and CLASSPATH sit at the top level. CLI_INFORMATION
     * and MODULE_INFORMATION each hold a per-module submap, and the DEP_* keys label the fields of
     * each dependency entry inside that submap.
     */
    public static final String MODULE_INFORMATION = "module.information";
    public static final String MODULE_LOCATION = "module.location";
    public static final String MODULE_NAME = "module.name";
    public static final String MODULE_ORG = "module.org";
    public static final String MODULE_REVISION = "module.revision";
    public static final String CLI_INFORMATION = "cli.information";
    public static final String DEPENDENCIES = "dependencies";
    public static final String CLI_VERSION = "cli.version";
    public static final String JAVA_VERSION = "java.version";
    public static final String JAVA_COMMAND = "java.command";
    public static final String CLASSPATH = "classpath";
    public static final String NATIVES = "natives";
    /**
     * MODULE_LABEL is the key under which the whole results map is nested in -full mode. TASK_NAME
     * and TASK_RESULTS are the task name and the data key passed to the collectInfo event.
     */
    public static final String MODULE_LABEL = "zero.cli.tasks";
    public static final String TASK_NAME = "collectInfo";
    public static final String TASK_RESULTS = "collectResults";
    public static final String DEP_NAME = "name";
    public static final String DEP_ORG = "org";
    public static final String DEP_REV = "rev";
    public static final String DEP_RESOLVER = "resolver";
    public static final String OS_NAME = "os.name";
    public static final String OS_ARCH = "os.arch";

    @Override
    public void runTask(List<String> args) {
        String sourceMethod = "runTask";
        // The level check avoids the logging call when FINEST is off.
        if (log.isLoggable(Level.FINEST)) {
            LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "version");
        }
        try {
            CommandLine parser = new CommandLine();
            // Only -full and -json, from getOptions, are accepted; parse must run before the flags
            // are read.
            parser.setValidOptions(getOptions(), 0);
            parser.parse(args);
            boolean json = parser.hasOption("-json");
            boolean full = parser.hasOption("-full");
            // In text mode the sections are logged as they are found and the returned map is not
            // printed. Only the JSON branch below uses it.
            Map<String, Object> results = displayVersion(json, full, args);
            if (json) {
                // Flags /tmp/task/noMessage in the global context only when the output is JSON;
                // the text path leaves it unset.
                GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
                try {
                    System.out.println(Json.encode(results, true));
                }
                catch (Exception ex) {
                    // Encoding failures are logged at SEVERE and rethrown as CliException, so they
                    // reach the same exit-code handling as failures from displayVersion.
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
                    throw new CliException(ex);
                }
            }
        }
        catch (CliException ex) {
            // Failures never leave runTask as a CliException; they only mark the exit code. The
            // code is raised to 1 only when it is still 0 (the default when unset), so a non-zero
            // code stored earlier is kept.
            if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
    }

    /**
     * Function to display the CLI and Module versions to log, and return a
     * Map containing the version info
     * 
     * @return Map containing the version information
     * 
     * @throws CliException
     */
    public static Map<String, Object> displayVersion( boolean json, boolean full, List<String> args)
            throws CliException {

        String sourceMethod = "displayVersion";
        ZeroHistory history;
        // Filled only in JSON mode; in text mode every section is logged instead and this map
        // stays empty.
        Map<String, Object> results = new HashMap<String, Object>();

        // Add CLI version information
        File zeroHome = ZeroBaseTask.getZeroHomeFile();
        // The CLI version comes from <zeroHome>/META-INF/MANIFEST.MF. If the file is absent, the
        // version section is skipped without any message. If it lacks Implementation-Version, a
        // null version is stored or logged.
        File mainfest = ToolsUtils.createFile(zeroHome, "META-INF", "MANIFEST.MF");
        if (mainfest.exists()) {
            try {
                Map<String, String> values = ToolsUtils.parseManifest(mainfest);
                String version = values.get("Implementation-Version");
                if (json) {
                    results.put(CLI_VERSION, version);
                }
                else {
                    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Version.cliVersion",
                            version));
                }
            }
            catch (IOException ex) {
                // An unreadable manifest aborts the whole report, unlike the later sections, which
                // mostly just log and continue.
                String msg = Messages.getString("parseManifestIOError", ToolsUtils.getPath(mainfest));
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                throw new CliException(ex);
            }
        }
        // Add CLI dependencies
        history = new ZeroHistory(ZeroHistory.getResolvedHistory(ZeroBaseTask.getZeroHomeFile()));
        // The CLI section is always produced, from the history resolved under the zero home, and
        // goes under CLI_INFORMATION.
        Version.displayModuleDependencies(history, Messages.getString("Version.cliInformation"),
                ZeroBaseTask.getZeroHomeFile(), json, CLI_INFORMATION, results, full);

        // Add zero module depedencies
        File appRoot = ZeroBaseTask.getAppRoot();
        // When the application root is the zero home itself, the module section is skipped so the
        // same module is not reported twice. The map then has no MODULE_INFORMATION, which
        // getModuleDependencies treats as no dependencies.
        if (!isZeroHome(appRoot)) {
            history = new ZeroHistory(ZeroHistory.getResolvedHistory(appRoot));
            Version.displayModuleDependencies(history, Messages.getString("Version.moduleInformation"), appRoot, json, MODULE_INFORMATION, results, full);
        }

        // Add java version information
        String javaExe = getJava();
        // getJava returns null when no executable is found; the whole Java section, including the
        // child process, is then skipped.
        if (javaExe != null) {
            if (json) {
                results.put(JAVA_COMMAND, javaExe);
            }
            else {
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Version.javaCommand", javaExe));
                // Empty INFO lines serve as section separators in the text output.
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
            }
            //Build command
            List<String> command = new ArrayList<String>();
            command.add(javaExe);
            command.add("-version"); //$NON-NLS-1$

            try {
                ExternalProcess externalProcess = new ExternalProcess();
                // When the console.encoding system property is set, it is appended after -version
                // as a -D argument and also used to decode the child's output.
                String consoleEncoding = System.getProperty("console.encoding");
                if (consoleEncoding != null) {
                    command.add("-Dconsole.encoding=" + consoleEncoding);
                    externalProcess.setOutputEncoding(consoleEncoding);
                }
                externalProcess.setCommandArgs(command.toArray(new String[command.size()]));
                // The exit status is checked here: zero records the output, and anything else logs
                // a warning naming the command and the status. In that case the child's output is
                // shown only at FINE.
                externalProcess.setFailOnError(false);
                externalProcess.execute();
                int status = externalProcess.getExitcode();
                if (status == 0) {
                    if (json) {
                        // The captured text of `java -version` is stored as one string, without
                        // being parsed.
                        results.put(JAVA_VERSION, externalProcess.getOutput());
                    }
                    else {
                        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, externalProcess.getOutput());
                        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
                    }
                }
                else {
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString(
                            "Process.errorRunningCommand", command.toString(), Integer.valueOf(status)));
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, externalProcess.getOutput());
                    }
                }
            }
            catch (ExternalProcessException ex) {
                // Both failure kinds are handled the same way: log at SEVERE with the executable
                // path, then abort the report with a CliException.
                String msg = Messages.getString("invokingIOError", javaExe);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                throw new CliException(ex);
            }
            catch (IOException ex) {
                String msg = Messages.getString("invokingIOError", javaExe);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                throw new CliException(ex);
            }
        }

        // If -full is being displayed
        // - Gather further information from the collectInfo task
        if (full) {
            // With -full the earlier results become one nested value, e.g. {"zero.cli.tasks":
            // {"cli.version": ..., "java.command": ...}}. The outer map is passed as TASK_RESULTS
            // to collectInfo, so entries that handler adds end up next to it in the returned map.
            Map<String, Object> fullResults = new HashMap<String, Object>();
            fullResults.put(MODULE_LABEL, results);
            gatherInformation(fullResults, json);
            return fullResults;
        }
        return results;
    }

    /**
     * Diplay the module dependences to log at the INFO level.
     * 
     * @param history
     *            The module history
     * @param message
     *            The message to be displayed with the dependencies
     * @param home
     *            The resolved home of dependencies
     */
    public static void displayModuleDependencies(ZeroHistory history, String message, File home) {
        // Text-only overload. The results map is written only when json is true, so the null map
        // and empty label passed here are never used.
        Version.displayModuleDependencies(history, message, home, false, "", null, false);
    }

    /**
     * Diplay the module dependences to log at the INFO level.
     * 
     * @param history
     *            The module history
     * @param message
     *            The message to be displayed with the dependencies
     * @param home
     *            The resolved home of dependences
     * @param json
     *            If this is being run in json
     * @param label
     *            The label that will return the dependences
     * @param results
     *            A map in which the information can be stored
     * @param full
     *            If full information is required
     */
    public static void displayModuleDependencies(ZeroHistory history, String message, File home, boolean json,
            String label, Map<String, Object> results, boolean full) {
        // Any CliException that escapes the steps below ends the method silently. The section is
        // then only partly logged, or missing from results in JSON mode.
        try {
            String sourceMethod = "displayModuleDependencies";
            // A null home produces no section and no label key. Only a FINE message is logged, and
            // only in text mode.
            if (home == null) {
                if (!json && log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString(
                            "Zero.requiredParameter", "home"));
                }
                return;
            }

            // If the resolved-properties file is missing or unreadable, resolvedProperties stays
            // null. That removes the per-dependency paths and the full-mode natives and classpath
            // output, but nothing else.
            File resolvedPropertiesFile = ToolsUtils.getZeroResolvedProperty(home);
            Properties resolvedProperties = null;
            if (resolvedPropertiesFile.exists()) {
                try {
                    resolvedProperties = ToolsUtils.getProperties(resolvedPropertiesFile);
                }
                catch (IOException ex) {
                    if (log.isLoggable(Level.FINER)) {
                        LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                                "Could not load the resolved properties {0}",
                                new Object[] { ToolsUtils.getPath(resolvedPropertiesFile) }, ex);
                    }
                    resolvedProperties = null;
                }
            }

            Map<String, Object> moduleResults = new HashMap<String, Object>();
            // Determine the resolvers for this module.
            Map<String, String> resolvers = null;
            if (home != null) {
                try {
                    // Any failure here leaves resolvers null, so every dependency below reports
                    // "unknown" as its resolver instead of stopping the section.
                    resolvers = getResolverMap(home);
                }
                catch (CliException ex) {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Could not obtain resolver map");
                    }
                }
                catch (IOException ex) {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Could not obtain resolver map");
                    }
                }
            }

            // jsonDep collects one map per dependency in JSON mode; deps collects formatted text
            // lines in text mode. Only one of them is filled on a given call.
            List<Map<String, String>> jsonDep = new ArrayList<Map<String, String>>();
            List<String> deps = new ArrayList<String>();
            if (!json) {
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", message);
            }
            // Module name, org, revision and location come from the project rooted at home. Any of
            // the four failures caught below skips just these keys or lines; the group and
            // dependencies are still reported.
            CLIProject project = new CLIProject();
            try {
                project.setRootDir(home);
                Dependency dep = new Dependency(project.getOrg(), project.getModule(), project.getRevision());
                if (json) {
                    moduleResults.put(MODULE_NAME, dep.getName());
                    moduleResults.put(MODULE_ORG, dep.getOrg());
                    moduleResults.put(MODULE_REVISION, dep.getRevision());
                    moduleResults.put(MODULE_LOCATION, ToolsUtils.getPath(home));
                }
                else {
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "\t"
                        + Messages.getString("Version.moduleName", dep.getName()));
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "\t"
                        + Messages.getString("Version.moduleVersion", dep.getRevision()));
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "\t"
                        + Messages.getString("Version.moduleLocation", ToolsUtils.getPath(home)));
                }
            }
            catch (SAXException ex) {
                // Ignore if unabled to determine module name and version
            }
            catch (IOException ex) {
                // Ignore if unabled to determine module name and version
            }
            catch (ParserConfigurationException ex) {
                // Ignore if unabled to determine module name and version
            }
            catch (CliException ex) {
                // Ignore if unabled to determine module name and version
            }

            // The module group comes from the history and is reported in both modes, under
            // "modulegroup" in JSON.
            String moduleGroup = history.getModuleGroup();
            if (json) {
                moduleResults.put("modulegroup", moduleGroup);
            }
            else {
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "\t"
                    + Messages.getString("Version.moduleGroup", moduleGroup));
            }
            List<Dependency> historyDeps = history.getDependencies();
            for (Dependency dep : historyDeps) {
                // getResolver already returns "unknown" when nothing matches; this default also
                // covers an exception thrown during the lookup.
                String resolverName = "unknown";
                try {
                    resolverName = getResolver(dep, resolvers);
                }
                catch (Exception ex) {
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                "Could not determine resolver for depenendency {0}", new Object[] { dep.getOrgName() });
                    }
                    // Ignore
                }
                String path = null;
                // A path is reported only if the properties hold one under either key. Otherwise
                // path stays null and is left out of both the JSON entry and the text line.
                if (resolvedProperties != null) {
                    path = resolvedProperties.getProperty(dep.getName());
                    if (path == null) {
                        // The resolved properties has lost the name try org:name
                        path = resolvedProperties.getProperty(dep.getOrgName());
                    }
                }
                if (json) {
                    // Every JSON entry carries name, org, rev and resolver; "path" is added only
                    // when one was found.
                    Map<String, String> depMap = new HashMap<String, String>();
                    depMap.put(DEP_NAME, dep.getName());
                    depMap.put(DEP_ORG, dep.getOrg());
                    depMap.put(DEP_REV, dep.getRevision());
                    depMap.put(DEP_RESOLVER, resolverName);
                    if (path != null) {
                        depMap.put("path", path);
                    }
                    jsonDep.add(depMap);
                }
                else {
                    // Lines start as org:name:rev. For org zero, name core, rev 1.0 and resolver
                    // local, short mode gives "zero:core:1.0 (local)", while full mode puts the
                    // resolver, and then any path, on extra indented lines. An "unknown" resolver
                    // is never shown.
                    String _depLine = dep.getOrg() + ":" + dep.getName() + ":" + dep.getRevision();
                    if (!resolverName.equals("unknown")) {
                        if (full) {
                            _depLine = _depLine + " \n\t\t\t" + Messages.getString("Version.resolver", resolverName);
                        }
                        else {
                            _depLine = _depLine + " (" + resolverName + ")";
                        }
                    }
                    if (full && path != null) {
                        _depLine = _depLine + " \n\t\t\t" + Messages.getString("Version.path", path);
                    }
                    deps.add(_depLine);
                }
            }
            if (!json) {
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "");
                // Text lines are sorted as plain strings, so they appear in org:name order. The
                // JSON list keeps the history's order.
                Collections.sort(deps);
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "\t"
                    + Messages.getString("Version.dependencies"));
                for (String dep : deps) {
                    LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "\t\t" + dep);
                }
                LogHelper.log(log, Level.INFO, CLASS_NAME, "displayModuleDependencies", "");
            }
            else {
                moduleResults.put(DEPENDENCIES, jsonDep);
                // The module submap goes under the caller's label in JSON mode only, e.g.
                // CLI_INFORMATION or MODULE_INFORMATION.
                results.put(label, moduleResults);
            }
            // Full-mode OS, natives and classpath entries go into the top-level results, not
            // moduleResults. When displayVersion calls this once for the CLI and once for the
            // module, the second call overwrites the same keys.
            if (full) {
                try {
                    if (json) {
                        results.put(OS_NAME, ToolsUtils.getOsName());
                        results.put(OS_ARCH, ToolsUtils.getOsArch());
                    }
                    else {
                        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "\t"
                                + Messages.getString("Version.osNameArch", ToolsUtils.getOsName(),
                                ToolsUtils.getOsArch()));
                    }
                }
                catch (IOException ex) {
                    // Failing to read the OS name or architecture only skips that line or those
                    // keys; the natives and classpath output still follows.
                    if (log.isLoggable(Level.FINE)) {
                        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                                "could not determine os.name or os.arch");
                    }
                }
                if (resolvedProperties != null) {
                    String natives = resolvedProperties.getProperty("natives");
                    if (natives != null && natives.length() > 0) {
                        // The list is split on File.pathSeparator, so "a:b" on Unix or "a;b" on
                        // Windows becomes [a, b]. An empty or absent property is skipped entirely.
                        List<String> paths = ToolsUtils.split(natives, File.pathSeparator);
                        if (json) {
                            results.put(NATIVES, paths);
                        }
                        else {
                            message = Messages.getString("Version.natives", natives);
                            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "\t" + message);
                            for (String path : paths) {
                                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "\t\t" + path);
                            }
                            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
                        }
                    }
                    // The classpath comes from the "classpath.cli" property and is split and
                    // reported exactly like the natives list.
                    String classpath = resolvedProperties.getProperty("classpath.cli");
                    if (classpath != null && classpath.length() > 0) {
                        List<String> paths = ToolsUtils.split(classpath, File.pathSeparator);
                        if (json) {
                            results.put(CLASSPATH, paths);
                        }
                        else {
                            message = Messages.getString("Version.classpath", classpath);
                            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "\t" + message);
                            for (String path : paths) {
                                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "\t\t" + path);
                            }
                            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
                        }
                    }
                }

            }

        }
        catch (CliException ex) {
            // Ignore
        }
    }

    /**
     * The hook is overridden with no body, so nothing is printed here once the task finishes.
     */
    @Override
    protected void displaySuccessMessage() {

    }

    @Override
    public String getCommand() {
        // The command name is a localised string from Messages.
        return Messages.getString("ZeroCmd.version");
    }

    /**
     * Determine the java command to run
     * 
     * @return The command to run, null if it cannot be found.
     */
    public static String getJava() {
        // Candidates are tried in order: java.home/bin/java, the same with .exe, then
        // java.home/../bin/java and its .exe. For java.home /opt/jdk/jre the third is
        // /opt/jdk/jre/../bin/java. The first path that exists is returned, and null if none do.
        String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
        String javaExe = javaHome + File.separator + "bin" + File.separator + "java"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if (new File(javaExe).exists()) {
            return javaExe;
        }
        javaExe = javaExe + ".exe"; //$NON-NLS-1$
        if (new File(javaExe).exists()) {
            return javaExe;
        }
        javaExe = javaHome + File.separator + ".." + File.separator + "bin" + File.separator + "java"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        if (new File(javaExe).exists()) {
            return javaExe;
        }
        javaExe = javaExe + ".exe"; //$NON-NLS-1$
        if (new File(javaExe).exists()) {
            return javaExe;
        }
        return null;
    }

    protected List<String> getOptions() {
        // runTask passes these to the parser as the only valid options.
        List<String> options = new ArrayList<String>();
        options.add("-full");
        options.add("-json");
        return options;
    }

    /**
     * Output a message based on json value
     * 
     * @param message
     *            The message to be output
     * @param json
     *            Flag to determine if json is being output
     */
    protected void printMessage(String message, boolean json) {
        // In JSON mode the message goes straight to standard output; otherwise it is logged at
        // INFO.
        if (json) {
            System.out.println(message);
        }
        else {
            LogHelper.log(log, Level.INFO, CLASS_NAME, "printMessage", message);
        }
    }

    /**
     * Function to return the resolver for a dependency.
     * 
     * @param dep
     *            The dependency
     * @param resolvers
     *            The map of resolvers
     * @return The resolver, 'unknown' if it can't be determined.
     */
    protected static String getResolver(Dependency dep, Map<String, String> resolvers) {
        // Looks up dep.toString() as an exact key first. On a miss it parses every key into a
        // Dependency and compares with equals. The loop does not stop at a match, so if several
        // keys match, the value of the last one iterated is used. A null map gives "unknown".
        String result = "unknown";
        if (resolvers != null) {
            String resolverValue = resolvers.get(dep.toString());
            if (resolverValue != null) {
                result = resolverValue;
            }
            else {
                // Not found. Search entries and determine if the dependency
                // equals.
                for (Map.Entry<String, String> entry : resolvers.entrySet()) {
                    Dependency entryDep = new Dependency(entry.getKey());
                    if (dep.equals(entryDep)) {
                        result = entry.getValue();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Function to generate a map of dependencies and resolvers found for a
     * module. Used to determine how a dependency was resolved
     * 
     * @param rootDir
     *            The directory for the module
     * @return A map of dependencies and resolvers
     * @throws IOException
     * @throws CliException
     */
    protected static Map<String, String> getResolverMap(File rootDir) throws IOException, CliException {
        String sourceMethod = "getResolverMap";
        Map<String, String> map = null;
        // If the project cannot be read, dep keeps its no-argument value and is still used below
        // to choose a report file.
        Dependency dep = new Dependency();
        CLIProject cliProject = new CLIProject();
        try {
            cliProject.setRootDir(rootDir);
            dep = new Dependency(cliProject.getOrg(), cliProject.getModule(), cliProject.getRevision());
        }
        catch (Exception ex) {
            if (log.isLoggable(Level.FINER)) {
                LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                        "Could not use the ivy file to determine the current module");
            }
        }

        // The stylesheet is looked up in the config home of the zero home, not of rootDir. The
        // method returns null when that directory or zero-report-json.xsl is missing.
        File configDir = Manager.getConfigHome(ZeroBaseTask.getZeroHomeFile());
        if (configDir.exists()) {
            File style = new File(configDir, "zero-report-json.xsl");
            if (style.exists()) {
                TransformerFactory tf = TransformerFactory.newInstance();
                Source xsltSource = new StreamSource(style);
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The report found under rootDir is parsed to a DOM and transformed with the
                    // stylesheet into an in-memory buffer.
                    File report = getReport(rootDir, dep);
                    Source source = new DOMSource(IvyUtils.getDocument(report));
                    Result result = new StreamResult(stream);
                    Templates transformation = tf.newTemplates(xsltSource);
                    Transformer transformer = transformation.newTransformer();
                    transformer.transform(source, result);
                    // The buffered bytes are read back as UTF-8 text and decoded as JSON. Only a
                    // decoded Map is kept; any other JSON value leaves the result null.
                    String jsonResult = stream.toString("UTF-8");
                    Object decoded = Json.decode(jsonResult);
                    if (decoded instanceof Map) {
                        map = (Map<String, String>) decoded;
                    }
                }
                catch (TransformerConfigurationException ex) {
                    // All four parse and transform failures are logged at WARNING and rethrown as
                    // CliException. displayModuleDependencies catches them and carries on with a
                    // null resolver map. An IOException is not wrapped here and reaches the caller
                    // unchanged.
                    String msg = Messages.getString("Version.cantConvertReport");
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }
                catch (SAXException ex) {
                    String msg = Messages.getString("Version.cantConvertReport");
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }
                catch (ParserConfigurationException ex) {
                    String msg = Messages.getString("Version.cantConvertReport");
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }
                catch (TransformerException ex) {
                    String msg = Messages.getString("Version.cantConvertReport");
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }
            }
        }
        return map;
    }

    /**
     * Determine the report file for a dependency.
     * 
     * @param dir
     *            The directory to search for the report
     * @param dependency
     *            The dependency that is to be found
     * @return The report file. null if unable to find report file.
     */
    private static File getReport(File dir, Dependency dependency) {
        // Scans reports/ for .xml files and returns the first whose name starts with "org-name".
        // For org zero and name app, "zero-app-compile.xml" matches. If no name matches, the last
        // .xml file seen is returned. That depends on File.list order, which is not guaranteed.
        // The result is null when there is no .xml file or no reports directory.
        File result = null;
        File reportsDir = ToolsUtils.createFile(dir, "reports");
        if (reportsDir.exists()) {
            String[] files = reportsDir.list();
            for (String file : files) {
                if (file.endsWith(".xml")) {
                    result = new File(reportsDir, file);
                    if (result.getName().startsWith(dependency.getOrg() + "-" +  dependency.getName())) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * A function that calls out to the collectInfo task
     * 
     * @param jsonResults
     *            The parameter containing existing results
     * 
     */
    private static void gatherInformation(Map<String, Object> jsonResults, boolean json) {
        EventZoneHandler eventZoneHandler = null;
        Map<String, Object> previousEventZoneMap = null;
        try {
            List<String> args = new ArrayList<String>();
            // The -json flag is the only argument passed on to collectInfo, and only when this run
            // is in JSON mode.
            if (json) {
                args.add("-json");
            }
            eventZoneHandler = (EventZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler(
                    "event");
            // The current event zone is deactivated with its data returned, so the finally block
            // can reactivate exactly that data after the fire. If looking up the handler fails,
            // the handler stays null and nothing is restored.
            previousEventZoneMap = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN);
            HashMap<String, Object> data = new HashMap<String, Object>();
            String task = TASK_NAME;
            data.put("task", task);
            data.put("args", args);
            data.put("apphome", ZeroBaseTask.getAppRoot());
            // The event data carries the task name, its arguments, the application root as a File
            // and the results map. The results map is passed as the same object, so changes made
            // to it during the fire show in the map displayVersion returns.
            data.put(TASK_RESULTS, jsonResults);
            String eventName = "cliTask";
            eventZoneHandler.activate(data);
            // The event name is set only after the new data is activated, so it sits alongside
            // that data.
            GlobalContext.zput("/event/_name", eventName);
            try {
                // FileNotFoundException and NoSuchMethodException from the fire are ignored,
                // leaving the results as they were built before the fire.
                EventEngine.fire(eventName, data, new EventDispatcher());
            }
            catch (FileNotFoundException e) {
                // Ignore
            }
            catch (NoSuchMethodException e) {
                // Ignore
            }
        }

        finally {
            if (eventZoneHandler != null) {
                eventZoneHandler.activate(previousEventZoneMap);
            }
        }
    }
    
    public static List<Dependency> getDependencies() throws CliException {
        // Module dependencies come first, then CLI ones. Duplicates are removed within each list
        // but not across the two. Each helper runs displayVersion separately, so the report,
        // including `java -version`, runs twice per call.
        List<Dependency> dependencies = new ArrayList<Dependency>();
        
        // Get Module Dependencies
        dependencies.addAll(getModuleDependencies());
        
        // Get CLI Dependencies
        dependencies.addAll(getCliDependencies());

        return dependencies;
    }
    
    @SuppressWarnings("unchecked")
    public static List<Dependency> getModuleDependencies() throws CliException {
        List<Dependency> dependencies = new ArrayList<Dependency>();
        // JSON mode without -full, so nothing is logged and no event fires. The args list is not
        // read by displayVersion, which is why null is passed.
        Map<String, Object> versionMap = displayVersion(true, false, null);
        Object obj;
        if (versionMap != null) {
            // When the application root is the zero home, this key is absent and an empty list is
            // returned.
            obj = versionMap.get(MODULE_INFORMATION);
            if (obj != null && obj instanceof Map) {
                @SuppressWarnings("rawtypes")
                Map map = (Map) obj;
                obj = map.get(DEPENDENCIES);
                if (obj != null && obj instanceof List) {
                    @SuppressWarnings("rawtypes")
                    List deps = (List) obj;
                    for (Object depObj : deps) {
                        Map<String, Object> dep = (Map<String, Object>) depObj;
                        // The org, name and revision values are read back through toString.
                        // contains relies on Dependency.equals to drop repeats, so the first
                        // occurrence in history order is kept.
                        Dependency dependency = new Dependency(dep.get(DEP_ORG).toString(), dep.get(DEP_NAME).toString(), dep.get(DEP_REV).toString());
                        if (!dependencies.contains(dependency)) {
                            dependencies.add(dependency);
                        }
                    }
                }
            }
        }
        return dependencies;
    }
    
    @SuppressWarnings("unchecked")
    public static List<Dependency> getCliDependencies() throws CliException {
        List<Dependency> dependencies = new ArrayList<Dependency>();

        // Gather version information
        Map<String, Object> versionMap = displayVersion(true, false, null);
        Object obj;
        if (versionMap != null) {
            // Same extraction as getModuleDependencies, reading the CLI_INFORMATION submap, which
            // displayVersion fills whenever displayModuleDependencies completes for the zero home.
            obj = versionMap.get(CLI_INFORMATION);
            if (obj != null && obj instanceof Map) {
                @SuppressWarnings("rawtypes")
                Map map = (Map) obj;
                obj = map.get(DEPENDENCIES);
                if (obj != null && obj instanceof List) {
                    @SuppressWarnings("rawtypes")
                    List deps = (List) obj;
                    for (Object depObj : deps) {
                        Map<String, Object> dep = (Map<String, Object>) depObj;
                        // Each entry becomes a Dependency from its org, name and revision;
                        // resolver and path are dropped.
                        Dependency dependency = new Dependency(dep.get(DEP_ORG).toString(), dep.get(DEP_NAME).toString(), dep.get(DEP_REV).toString());
                        if (!dependencies.contains(dependency)) {
                            dependencies.add(dependency);
                        }
                    }
                }
            }
        }
        return dependencies;
    }
}
