/*
 * Implements a command that creates a new module directory from a name and an optional "linkto
 * <module>" or "from <module>" pair, and then resolves the new module's dependencies. runTask
 * canonicalizes and validates the target path, then registers or drops the shared "zero.workspace"
 * peer workspace that getDependency and copyFrom read later. It then fills the directory in one of
 * two ways: from the default template (createApplication, which calls copyFrom and then
 * expandTemplates), or by copying another module's content. After that it runs an update resolve
 * and tidies config and .exclude files. Failures are caught in runTask, which tries to remove the
 * directory and records a nonzero /config/exitCode; the moduleName field carries the final name to
 * displaySuccessMessage.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Generator;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.commands.mg.Get;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIProject;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Create extends ZeroBaseTask {

    /**
     * Template coordinate handed to Dependency when no "from" source is given; copyFrom
     * substitutes "zero" if the parsed org is empty.
     */
    private String DEFAULT_TEMPLATE = "zero:zero.application.template";


    private static final String CLASS_NAME = Create.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);
    
    /**
     * Accepted values of the optional second positional argument; any other value is rejected with
     * Zero.argumentNotValid.
     */
    private static final String LINKTO = "linkto";
    private static final String FROM = "from";
    /**
     * Files ending with this suffix are deleted from the new module at the end of runTask, after
     * the linkto config handling has used them.
     */
    private static final String EXCLUDE_EXT = ".exclude";
    
    /**
     * Name of the alternative config a linkto source can ship: "zero.config.linkto.exclude". It is
     * swapped in as zero.config and later removed with the other .exclude files.
     */
    private static final String LINKTO_CONFIG = "zero.config.linkto" + EXCLUDE_EXT;
  
    private static final String ZERO_CONFIG = "zero.config";
    
		/**
		 * Set by runTask, first to the raw argument and then to the canonical directory's last
		 * path element, and read by displaySuccessMessage; reset to null at the start of each run.
		 */
		private String moduleName;
    
    @Override
    public void runTask(List<String> args) {

        final String sourceMethod = "runTask";

        if (log.isLoggable(Level.FINEST)) {
            LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "compile");
        }

        // Stays null until the path is resolved, and is set back to null before any failure where
        // the directory must not be removed. The catch blocks delete it only when it is non-null.
        File moduleDir = null;
				this.moduleName = null;

        try {
            CommandLine parser = new CommandLine();
            List<String> options = getSupportedOptions();
            parser.setValidOptions(options, -1);

            parser.parse(args);
            List<String> parsedArgs = parser.getArguments();
            // The first positional argument is the module path; later ones are the keyword and the
            // source coordinate.
            moduleName = (parsedArgs.isEmpty()) ? null : parsedArgs.get(0);

            if (moduleName == null) {
                String msg = Messages.getString("Zero.appNameRequired");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException();
            }
            // Resolve the canonical module directory
            try {
                moduleDir = getModuleDir(moduleName);
            } catch (IOException ex) {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("moduleDirIOError"), ex);
                throw new CliException(ex);
            }
            // The name is taken from the canonical directory, so an argument such as
            // "apps/../apps/myapp" yields moduleName "myapp" with a parent of the canonical "apps"
            // directory.
            moduleName = moduleDir.getName();

            if (!ToolsUtils.validateAppName(moduleName)) {
                String msg = Messages.getString("Zero.moduleNameNotValid", moduleName);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                // Cleared so the CliException handler does not try to delete a directory this run
                // did not create.
                moduleDir = null;
                throw new CliException();
            }

            File moduleRoot = moduleDir.getParentFile();

            // The parent must already exist; only the module directory itself is created later, by
            // ToolsUtils.mkdirs.
            if (!moduleRoot.exists()) {
                String msg = Messages.getString("Zero.appHomeDoesNotExist", moduleRoot.getAbsolutePath());
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException();
            }
            // With -ignorepeers the shared workspace entry is removed, so getDependency and
            // copyFrom find no peer projects and go to the repository. Otherwise a workspace is
            // built from the -dir and -module lists.
            if (parser.hasOption("-ignorepeers")) {
                // Ignore peers -> drop the workspace
                ZeroWorkspace.deleteWorkspace("zero.workspace");
            } else {
                CLIWorkspace workspace = new CLIWorkspace();
                List<String> appRoots = parser.getOptionList("-dir");
                // Stays true only when neither -dir nor -module supplied a non-empty list; then
                // the new module's parent directory becomes the sole app root.
                boolean useDefault = true;
                if (appRoots != null && appRoots.size() > 0) {
                    useDefault = false;
                    for (String root : appRoots) {
                        workspace.addAppRoot(new File(root));
                    }
                }
                List<String> modules = parser.getOptionList("-module");
                if (modules != null && modules.size() > 0) {
                    useDefault = false;
                    for (String module : modules) {
                        workspace.addModule(new File(module));
                    }
                }
                if (useDefault) {
                    // Add Only this application root as the workspace
                    workspace.addAppRoot(moduleRoot);
                }
                // Stored under the key that getDependency and copyFrom look up, so this must
                // happen before either is called.
                ZeroWorkspace.putWorkspace("zero.workspace", workspace);
            }


            // This check runs after the workspace is registered but before any directory is
            // created. moduleDir is cleared first, so the outer handlers, which delete moduleDir on
            // failure, leave the existing file or directory alone.
            if (moduleDir.exists()) {
                String msg = Messages.getString("Zero.appExists", moduleDir);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                // A nonzero exit code already present is kept, so the first failure's code wins;
                // this case records 2, and the other failures record 1.
                if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0) {
                    GlobalContext.zput("/config/exitCode", Integer.valueOf(2));
                }
                moduleDir = null;
                throw new CliException();
            }

            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "create " + moduleName);
            }



           // Optional "linkto" or "from" keyword
            String fromOrLink = parsedArgs.size() > 1  ? parsedArgs.get(1) : null;
            String template = DEFAULT_TEMPLATE;
            Dependency linktoDep = null;
            if (fromOrLink == null) {
                // With no second argument the list holds only the module name, whose absence was
                // already rejected above.
                if (parsedArgs.size() != 1) {
                    String msg = Messages.getString("Parser.wrongNumberOfArgs", Integer.valueOf(1), Integer.valueOf(parsedArgs.size()));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    throw new CliException();
                }

                // From here on the directory exists. A later failure makes the catch blocks call
                // File.delete, which removes a directory only if it is empty and otherwise logs a
                // deleteFailed warning.
                ToolsUtils.mkdirs(moduleDir);
                createApplication(template, moduleName, moduleRoot, moduleDir, parser);

            } else if (LINKTO.equals(fromOrLink)) { 

                // zero create mymodule linkto some:module:1.0    
                if (parser.getArguments().size() != 3) {
                    String msg = Messages.getString("Parser.wrongNumberOfArgs", Integer.valueOf(3), Integer.valueOf(parsedArgs.size()));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    throw new CliException();
                }


                ToolsUtils.mkdirs(moduleDir);
                String mstring = parsedArgs.get(2);
                Dependency clonedApp = new Dependency(mstring);
                // A coordinate whose org part parses as empty defaults to the "zero" org before
                // lookup.
                if (clonedApp.org.equals("")) clonedApp.org = "zero";

                // Used only to confirm that the linked module can be found, either as a peer
                // project or through the repository; the returned entries are not otherwise read.
                List<Dependency> artifacts = getDependency(clonedApp);

                if (artifacts.isEmpty()) {
                    String msg = Messages.getString("Create.failedToGet", LINKTO, clonedApp.toString());
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);
                    throw new CliException();
                }

                // First create with a simple template
                createApplication(template, moduleName, moduleRoot, moduleDir,parser);

                linktoDep = clonedApp;
              
                // If the template supplied config/zero.config.linkto.exclude, it replaces the
                // generated config/zero.config.
                File configDir =  new File(moduleDir,"config");
                File linktoConfig = new File(configDir, LINKTO_CONFIG);
                if (linktoConfig.isFile()) {
                    File zeroConfig = new File(configDir, ZERO_CONFIG);
                    // The existing zero.config is deleted before the rename because
                    // File.renameTo's behaviour when the target exists is platform dependent; each
                    // step that fails aborts the create.
                    if(! zeroConfig.delete()) {
                        String msg = Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(zeroConfig));
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        throw new CliException();
                    }
                    if(! linktoConfig.renameTo(zeroConfig)) {
                        String msg = Messages.getString("Zero.renameFailed", ToolsUtils.getPath(zeroConfig));
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        throw new CliException();
                    }
                }
                    
                // Add dependency to clonedApp
                File ivyFile = ToolsUtils.getIvyFile(moduleDir);
                // Ivy's "+" revision matches the latest available revision, so the new module
                // follows updates of the linked module instead of a fixed version.
                clonedApp.revision = "+";

                Dependency[] deps = new Dependency[]{clonedApp};

                try {
                    // The module's ivy file gets a one-element dependency array holding only the
                    // linked module.
                    IvyUtils.setDependencies(ivyFile, deps);
                } catch (Exception ex) {
                    String msg = Messages.getString("errorSettingDependencies", ToolsUtils.getPath(ivyFile));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }

            } else if (FROM.equals(fromOrLink)) {
                //zero create <main module> from org:module:rev
                if (parser.getArguments().size() != 3) {
                    String msg = Messages.getString("Parser.wrongNumberOfArgs", Integer.valueOf(3), Integer.valueOf(parsedArgs.size()));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    throw new CliException(msg);
                }

                ToolsUtils.mkdirs(moduleDir);

                String mstring = parsedArgs.get(2);
                
                // Copies either a peer project's directory or the expanded repository zip into
                // moduleDir; it throws CliException if neither is found.
                copyFrom(new Dependency(mstring), moduleRoot,moduleDir);
                
                // Rename the module in ivy.xml if it differs
                
                File ivyFile = ToolsUtils.getIvyFile(moduleDir);
                try {
                    String ivyModuleName = IvyUtils.getModuleName(ivyFile);
                    // The copied ivy file still names the source module. When that differs, the
                    // module is renamed and its publications are replaced by a single zip artifact
                    // whose name is left null.
                    if (! ivyModuleName.equals(moduleName)) {
                        IvyUtils.setModuleName(ivyFile, moduleName);
                        Publication pub = new Publication();
                        pub.name = null; // default
                        pub.type = "zip";
                        Publication[] pubs = {pub};
                        IvyUtils.setPublications(ivyFile, pubs);
                    }
                } catch (Exception ex) {
                    String msg = Messages.getString("errorGettingModuleName", ToolsUtils.getPath(ivyFile));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }


                // Adjust .project if present

                try {
                    File project = new File(moduleDir, ".project");
                    if (project.exists()) {
                        Document doc = ToolsUtils.readDocument(project);
                        // Only the first <name> element in document order is rewritten; a .project
                        // without any <name> element is left untouched.
                        NodeList nameList = doc.getElementsByTagName("name");
                        if (nameList.getLength() > 0) {
                            Node name = nameList.item(0);
                            name.setTextContent(moduleName);
                            ToolsUtils.writeDocument(project, doc);
                        }
                    }
                } catch (Exception ex) {
                    String msg = Messages.getString("errorGettingModuleName", ToolsUtils.getPath(ivyFile));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                    throw new CliException(ex);
                }

                
            } else {
                // The keyword is compared case-sensitively, so "LinkTo" lands here as well.
                String msg = Messages.getString("Zero.argumentNotValid", fromOrLink, getCommand());
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg);
            }

            
            // Remove module resolve.history
            ZeroHistory.getResolvedHistory(moduleDir).delete();

            // resolve application
            Repository repository = new Repository(getZeroHomeFile(), moduleDir);
            // Resolution runs against a repository rooted at the new module, sharing this task's
            // module group.
            repository.setModuleGroup(getRepository().getModuleGroup());
            List<String> resolveArgs = new ArrayList<String>();
            // Only tokens that begin with the three workspace option names are forwarded. The
            // module name, keyword and coordinate are not, so the resolve works on moduleDir
            // alone.
            for (String arg : args) {
                if (arg.startsWith("-ignorepeers")
                        || arg.startsWith("-module")
                        || arg.startsWith("-dir")) {
                    resolveArgs.add(arg);
                }
            }
            Resolve resolver = new Resolve();
            resolver.setRepository(repository);
            // An update resolve; a ResolveException or TimeOutException thrown here reaches the
            // handlers below, which try to remove the module directory.
            resolver.resolve(resolveArgs, moduleDir, Resolve.ResolveType.update);
            
            // If this was a linkto and the source contains a zero.config.linkto.exclude, copy it as zero.config
           
            if (linktoDep != null) {
                try {
                    // Looks up where the resolve placed the linked module. If that copy carries
                    // config/zero.config.linkto.exclude, it overwrites the new module's
                    // zero.config.
                    String depPath = ToolsUtils.getResolvedProperty(moduleDir, linktoDep);
                    File srcConfig = ToolsUtils.createFile(new File(depPath), "config", LINKTO_CONFIG);
                    if (srcConfig.exists()) {
                        File destConfig = ToolsUtils.createFile(moduleDir, "config", "zero.config");
                        ToolsUtils.copyFile(srcConfig, destConfig);
                    }
                } catch (IOException e) {
                    // An IOException here is only logged, so the module is still reported as
                    // created, with whatever zero.config it already had.
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, e.toString(), e);
                }
            }
            
            // Delete .exclude files
            
            ToolsUtils.deleteFiles(moduleDir, new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches any name ending ".exclude", including the linkto config copied from
                    // the template; this runs last so the handling above can still read those
                    // files.
                    return name.endsWith(EXCLUDE_EXT);
                }
            });
            
            
        } catch (ResolveException e) {
            // Builds one log message: a header and indented lines for missing dependencies, then a
            // blank-line-free separator and indented lines for failed artifact downloads; either
            // section is omitted when its list is empty.
            List<Dependency> missingDependencies = e.getMissingDependencies();
            StringBuilder message = new StringBuilder();
            if (missingDependencies.size() > 0) {
                message.append(Messages.getString("Zero.missingDependencies"));
                for (Dependency d : missingDependencies) {
                    message.append("\n      ");
                    message.append(d.toString());
                }
            }
            List<Artifact> failedDownloads = e.getFailedArtifactDownloads();
            if (failedDownloads.size() > 0) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append(Messages.getString("Zero.failedDownloads"));
                for (Artifact a : failedDownloads) {
                    message.append("\n      ");
                    message.append(a.toString());
                }
            }

            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message.toString());
            // moduleDir is null when the failure came before the directory was created or when it
            // existed before this run.
            if (moduleDir != null && !moduleDir.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(moduleDir)));
            }
            if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        } catch (TimeOutException ex) {
            // A timeout from a repository lookup or the resolve is handled like a resolve failure:
            // log, try to remove the directory, and record exit code 1 unless one is set.
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
            if (moduleDir != null && !moduleDir.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(moduleDir)));
            }
            if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        } catch (CliException ex) {
            // The cause was already logged where the CliException was thrown, so this handler only
            // cleans up and sets the exit code.
            if (moduleDir != null && !moduleDir.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(moduleDir)), ex);
            }
            if (GlobalContext.zget("/config/exitCode", Integer.valueOf(0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", Integer.valueOf(1));
            }
        }
    }

    /**
     * Looks the dependency up as a peer project by name alone in the shared workspace; a match
     * yields one entry built from the project's org, module and revision, ignoring the requested
     * org and revision. Without a match it delegates to Get with the "localThenRemote" mode and
     * returns Get's module list, whose shape copyFrom relies on.
     */
    protected List<Dependency> getDependency(Dependency dependency) throws CliException, ResolveException, TimeOutException {
        ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
        ZeroProject project = null;
        if (workspace != null) {
            project = workspace.getProject(dependency.name);
        }
        
        List<Dependency> artifacts = new ArrayList<Dependency>();
        if (project != null) {
            Dependency artifact = new Dependency(project.getOrg(), project.getModule(), project.getRevision());
            artifacts.add(artifact);
        } else {
            Get get = new Get();
            get.get(new Dependency[]{dependency}, "localThenRemote", false, false);
            artifacts = get.getModules();
        }
        return artifacts;
    }
    /**
     *
     * Copies files from 'dep'
     * @param dep
     * @param currentDir
     * @param moduleDir
     */
    protected void copyFrom(Dependency dep, File currentDir, File moduleDir) throws CliException, ResolveException, TimeOutException {
        final String sourceMethod = "copyFrom";

        if (log.isLoggable(Level.FINEST)) {
            LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "enter");
        }

        // Changes the caller's Dependency in place, so the empty org also becomes "zero" for any
        // later use of that object.
        if (dep.org.equals("")) dep.org = "zero";

        try {
            ZeroProject project = null;
            ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
            if (workspace != null) {
                project = workspace.getProject(dep.name);
            }
            // Only a peer of type CLIProject is copied from disk. Other peer types, or no peer,
            // fall through to the repository lookup.
            if (project != null &&  project instanceof CLIProject) {
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Create.fromModule", dep.toString(), ToolsUtils.getPath(project.getRootDir())));
                File wspModule = ((CLIProject) project).getRootDir();
                List<String> excludes = new ArrayList<String>();
                // The pattern drops any path containing a ".svn" segment, for example "src/.svn"
                // and "src/.svn/entries", but not a file such as "src/x.svn".
                excludes.add(".*/\\.svn(/.*)?");
                ToolsUtils.copyDirectory(wspModule, moduleDir, excludes);
            } else {
                if (log.isLoggable(Level.FINEST)) {
                    LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "template is not a peer project");
                }

                // Let's check now if we can find the dep in the repository
                List<Dependency> resolvedArtifacts = getDependency(dep);
               
                // The first resolved entry with the same org and name and a non-null fileInRepo is
                // expanded; later matches are ignored.
                boolean foundArtifact = false;
                if (resolvedArtifacts != null) {
                    for (Dependency resolved : resolvedArtifacts) {
                        if (dep.org.equals(resolved.getOrg()) && dep.name.equals(resolved.getName())) {
                            File fileInRepo = resolved.fileInRepo;
                            if (fileInRepo != null) {
                                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Create.fromModule", dep.toString(), ToolsUtils.getPath(fileInRepo)));
                                ZipUtils.expandZip(fileInRepo, moduleDir,true,true);
                                foundArtifact = true;
                                break;
                            }
                        }
                    }
                }
                // Reached when nothing was resolved or no match had a file in the repository.
                if (!foundArtifact) {
                    String msg = Messages.getString("Zero.cantInstall", dep.toString());
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                    throw new CliException(msg);
                }

            }
        } catch (IOException ex) {
            // I/O errors from copying or unzipping are wrapped so the caller sees only
            // CliException.
            String msg = ex.getMessage();
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
            throw new CliException(msg, ex);
        }
    }
    /**
     *
     * @param template   e.g. zero:zero.application.template
     * @param appname
     * @param moduleRootdDir
     * @param applicationDir
     * @param parser
     */
    protected void createApplication(String template, String appname, File moduleRootdDir, File applicationDir, CommandLine parser) throws CliException, ResolveException, TimeOutException  {

        final String sourceMethod = "createApplication";

        try {
                      
            
            // The template comes from the same peer-or-repository lookup as the from form, so a
            // peer project with the template's name takes precedence.
            copyFrom(new Dependency(template), moduleRootdDir, applicationDir);

            // Configure variables
            HashMap<String, String> result = new HashMap<String, String>();
            // appHome is the canonical path of the application directory itself.
            result.put("appHome", applicationDir.getCanonicalPath());
            // The variable names appHome, appName and zeroHome are what the Generator substitutes
            // into the copied template files.
            result.put("appName", appname);
            result.put("zeroHome", getZeroHome());

            expandTemplates(applicationDir, result);
        } catch (IOException ex) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("moduleDirIOError"), ex);
            throw new CliException(ex);
        }
    }

    /**
     * Runs Generator with the module directory as both source and target, so the templates are
     * expanded in place with the given variables. It then deletes template leftovers: any name
     * ending in "tmpl" (for example "config.tmpl", but also a name like "xtmpl"), resolve.history,
     * build.xml, and template report XML files as judged by isApplicationTemplateReport.
     */
    public void expandTemplates(File appRootDir, Map<String, String> attributes) throws CliException  {

        Generator gen = new Generator(appRootDir, appRootDir);

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            gen.setContextVariable(entry.getKey(), entry.getValue());
        }
        gen.generate();
        ToolsUtils.deleteFiles(appRootDir, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
            return name.endsWith("tmpl") || name.equals("resolve.history") || name.equals("build.xml")
                        ||  isApplicationTemplateReport(dir, name);
            }
        });
    }

    /**
     * True only when both hold, for example "zero.application.template-report.xml" inside a
     * directory named "reports"; the same file name in another directory is kept.
     */
    protected boolean isApplicationTemplateReport(File dir, String name){
        return dir.getName().equals("reports") && name.contains("zero.application.template") && name.endsWith(".xml");
    }

    /**
     * Resolves a relative name against the process's working directory, so "." gives the working
     * directory itself and the module name becomes its last path element. IOException comes from
     * canonicalization.
     */
    protected File getModuleDir(String appname) throws IOException {
        return new File(appname).getCanonicalFile();
    }

    @Override
    protected void displaySuccessMessage() {
        final String sourceMethod = "displaySuccessMessage";
        // Uses moduleName after runTask replaced it with the canonical directory name, not the raw
        // argument.
        String msg = Messages.getString("Create.moduleCreated", moduleName);
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
    }

    /**
     * Passed to the parser with -1. The same three names are the prefixes runTask forwards to the
     * resolve step, so adding an option here does not forward it.
     */
    public List<String> getSupportedOptions() {
        List<String> options = new ArrayList<String>();
        options.add("-ignorepeers");
        options.add("-dir");
        options.add("-module");
        return options;
    }

    @Override
    public String getCommand() {
        // Localized command name, also used in the invalid-keyword error message.
        return Messages.getString("ZeroCmd.create");
    }
}
