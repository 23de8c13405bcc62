/*
 * Copies the artifacts of an Ivy resolve report into expand directories and records the classpath
 * information that results. For each dependency node, retrieve works out whether a project caller
 * excludes it and picks an expand directory from its resolver's name. It then passes each
 * artifact's local file through the list of ToolCallable extensions. One ToolsContext is shared
 * across all nodes, so the callables build up path entries while the per-artifact fields are
 * overwritten each time. Afterwards the resolved-properties file is either deleted, when the
 * report has errors, or written, and the resolved jars are returned.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.cache.ArtifactOrigin;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.plugins.resolver.DependencyResolver;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class Retriever {

    private Repository repository;

    /**
     * When false, retrieve neither writes the resolved info nor adds the root project entry, but a
     * failed report still deletes the existing file.
     */
    private boolean writeResolvedProperties = true;

    /**
     * Only consulted when resolved info is written, to make sure the application itself has a
     * project classpath entry.
     */
    private boolean includeRootProject = true;

    /**
     * Callables run in list order for every artifact; the constructor fills this list through
     * init.
     */
    private List<ToolCallable> extensions = new ArrayList<ToolCallable>();

    private static final String CLASS_NAME = Retriever.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public Retriever(Repository repository) {
        init(repository);
    }

    /**
     * Appends to the existing list without clearing it, so calling init again registers the three
     * default callables a second time and each then runs twice per artifact.
     */
    public final void init(Repository repository) {
        this.repository = repository;
        this.extensions.add(new ProjectArtifactCallable());
        this.extensions.add(new ZeroArtifactCallable());
        this.extensions.add(new LibArtifactCallable());
    }

    /**
     * Synchronized, so concurrent calls on one instance run one at a time; a missing repository is
     * logged and raised as a CliException before the report is read.
     */
    public synchronized List<File> retrieve(Ivy ivy, ResolveReport report, Manager manager) throws IOException, CliException {
        String sourceMethod = "retrieve";

        if (repository == null) {
            String msg =  Messages.getString("Zero.repositoryNotFound");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException(msg);
        }

        File appDir = repository.getAppdir();
        File zeroHome = repository.getZerohome();

        ToolsContext context = new ToolsContext();
        context.setRepository(repository);

        File localRepository = repository.getLocalRepository();
        context.setLocalRespositoryDir(localRepository);
        context.setAppName(report.getModuleDescriptor().getModuleRevisionId().getModuleId());
        context.setPrivateRespositoryDir(repository.getPrivateRepository());
        context.setManager(manager);

        // add specific native ldpaths from zerohome and the project
        File nativeDir = ToolsUtils.getNativeDir(zeroHome, appDir);
        // The native directory is registered only when it already exists on disk.
        if (nativeDir.exists()) {
            context.getNativeIncludeDirectories().add(nativeDir);
        }

        ModuleRevisionId rootDependency = report.getModuleDescriptor().getModuleRevisionId();
        List<IvyNode> dependencies = report.getDependencies();

        for(IvyNode ivyNode : dependencies) {
            if (ToolsUtils.isSkipNode(ivyNode, rootDependency)) {
                continue;
            }

            // The initial true is always replaced by checkIncludedPath on the next line.
            boolean includeArtifacts = true;
            // check if the caller is a project, if so, skip the node
            includeArtifacts = checkIncludedPath(ivyNode);

            // To determine if we unzip this to userhome or to the private area
            // check the resolver name, if it is 'userhome' we use the cache.
            // If we have 'private', we write to the private location.
            String resolver = "";
            // Any exception while reading the resolver leaves the name empty, and the node then
            // falls through to the default expand directory.
            try {
                ResolvedModuleRevision rmr = ivyNode.getModuleRevision();
                if( rmr != null) {
                    DependencyResolver dep = ivyNode.getModuleRevision().getResolver();
                    if( dep  != null) {
                        resolver = dep.getName();
                    }
                }
            } catch (Exception ex) {
                if (log.isLoggable(Level.FINER)) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not get the resolver name for dependency {0}",  new Object[]{ivyNode.toString()});
                }
            }
            // Only "private" selects the private expanded area; "userhome", an unknown name or an
            // empty one all use the shared expanded directory.
            if ("private".equals(resolver)) {
                context.setExpandDir(repository.getPrivateExpanded());
            } else if ("userhome".equals(resolver)) {
                context.setExpandDir(repository.getExpandedDirectory());
            } else {
                context.setExpandDir((repository.getExpandedDirectory()));
            }
            // getLocation returns null for artifacts without a local saved origin, and that null
            // is still handed to the callables as the archive.
            for (Artifact artifact : ivyNode.getAllArtifacts()) {
                File archive = getLocation(artifact, manager, ivy);
                expandArchive(archive, artifact, context, includeArtifacts);
            }
        }

        // A failed resolve removes any resolved-properties file left from an earlier run; a failed
        // delete is only logged and does not stop the method.
        if (report.hasError()) {
            File resolvedInfo = ToolsUtils.getZeroResolvedProperty(appDir);
            // should actually have something like FileUtils.forceDelete
            if (resolvedInfo.exists()) {
                if (! resolvedInfo.delete()) {
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                            Messages.getString("Zero.deleteFailed", ToolsUtils.getPath(resolvedInfo)));
                }
            }
        }
        else  if (writeResolvedProperties) {
            // If no callable recorded a path for the application's own module, an unincluded
            // project entry rooted at appDir is created before the CLI classpath is added to it.
            if (includeRootProject) {
                ModuleId appName = context.getAppName();
                ClasspathInfo info = context.getPath(appName);
                if (info == null) {
                    info = new ClasspathInfo(appDir, false, ClasspathInfo.Type.project);
                    context.getPaths().put(appName, info);
                }
                ProjectArtifactCallable.addCliClasspathInfo(info, appDir);
            }
            // A write failure is logged as severe and rethrown wrapped in a CliException.
            try {
                ToolsUtils.writeResolvedInfo(report, context, appDir);
            } catch (IOException ex) {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("Resolver.errorWritingResolvedProperties"), ex);
                throw new CliException(ex);
            }
        }

        // The returned jar list is read from appDir and zeroHome on every path, including the
        // error path.
        List<File> files = ToolsUtils.getResolvedJars(appDir, zeroHome);

        return files;
    }

    public List<ToolCallable> getExtensions() {
        return this.extensions;
    }

    /**
     * Recreates the list if setExtensions was given null.
     */
    public void addExtensions(ToolCallable extension) {
        if (this.extensions == null) {
            this.extensions = new ArrayList<ToolCallable>();
        }
        this.extensions.add(extension);
    }
    /**
     * Replaces the whole list, default callables included; the given list is stored and used as
     * is.
     */
    public void setExtensions(List<ToolCallable> extensions) {
        this.extensions = extensions;
    }

    public boolean isWriteResolvedProperties() {
        return writeResolvedProperties;
    }

    public void setWriteResolvedProperties(boolean writeResolvedProperties) {
        this.writeResolvedProperties = writeResolvedProperties;
    }

    /**
     *
     * @param ivyNode the node being checked
     * @return true if the node is to be considered "included", the caller did not come
     *         from a project source dependency.
     */
    protected boolean checkIncludedPath(IvyNode ivyNode) {
        // Example: dependency C called by B, which is called by project P, collects [P]; P is a
        // project and not C, so the result is false. A root node with no callers collects itself,
        // so a root project stays included.
        boolean includeArtifacts = true;

        List<IvyNode> callers = new ArrayList<IvyNode>();

        addRootCaller(callers, ivyNode);

        for (IvyNode caller : callers) {
            if(isAProjectNode(caller)) {
                 if (ivyNode.equals(caller)) {
                    // this might be a root project or an included project node and so we
                    // have to keep it
                 }
                 else {
                    includeArtifacts = false;
                    break;
                 }
            }
        }
        return includeArtifacts;
    }

    /**
     * A node counts as a project when any one of its artifacts has type "project".
     */
    protected boolean isAProjectNode(IvyNode node) {
        boolean isAProject = false;
        for (Artifact curPathArtifact : node.getAllArtifacts()) {
            if (curPathArtifact.getType().equals("project")) {
                isAProject = true;
                break;
            }
        }
        return isAProject;
    }

    /**
     * Walks callers upward, stopping at the first project node on each path; a node with no
     * callers is itself added as the root. The same-node check skips a direct self caller and
     * nodes already visited on the walk are not walked again.
     */
    protected void addRootCaller(List<IvyNode> callers, IvyNode ivyNode) {
        addRootCaller(callers, ivyNode, new HashSet<IvyNode>());
    }

    private void addRootCaller(List<IvyNode> callers, IvyNode ivyNode, Set<IvyNode> visited) {
        // The visited set stops the walk from looping forever when the caller graph contains a
        // cycle.
        if (!visited.add(ivyNode)) {
            return;
        }
        List<IvyNode> nodes = getCallers(ivyNode);
        if (nodes.size() > 0) {
            for(IvyNode node : nodes) {
                // Project callers end the walk on that path; non-project callers are walked
                // further upward unless they are the same node.
                if(isAProjectNode(node)) {
                    callers.add(node);
                } else {
                    if(!ToolsUtils.isSameIvyNode(node, ivyNode))
                        addRootCaller(callers, node, visited);
                }
            }
        } else {
            // A node with no resolvable callers is treated as a root and collected itself.
            callers.add(ivyNode);
        }
    }

    protected List<IvyNode> getCallers(IvyNode node) {
        List<IvyNode> callers = new ArrayList<IvyNode>();

        // Callers whose module revision cannot be found as a node are dropped, so a node whose
        // callers are all unfound counts as a root.
        IvyNodeCallers.Caller[] allCallers = node.getAllCallers();
        for (IvyNodeCallers.Caller caller : allCallers) {
            IvyNode parent = node.findNode(caller.getModuleRevisionId());
            if (parent != null) {
                callers.add(parent);
            }
        }
        return callers;
    }
    
    protected File getLocation(Artifact artifact, Manager manager, Ivy ivy) throws CliException {
        // Only an origin the manager saved and marks as local yields a file; otherwise the result
        // is null.
        ArtifactOrigin origin = manager.getSavedArtifactOrigin(artifact);
        String location = null;
        File archive = null;

        if (origin != null && origin.isLocal()) {
            location = origin.getLocation();
            archive = new File(location);
        }
        return archive;
    }


    protected void expandArchive(File archive, Artifact artifact, ToolsContext context, boolean includeArtifacts) throws CliException {
        // These context fields are overwritten for each artifact, so a callable sees only the
        // current one; paths and other accumulated state persist across calls.
        context.setArtifact(archive);

        context.setIncluded(includeArtifacts);
        context.setIvyArtifact(artifact);
        for (Iterator<?> copyIter = extensions.iterator(); copyIter.hasNext();) {
            ToolCallable callable = (ToolCallable) copyIter.next();
            callable.invoke(context);
        }
    }

    public boolean isIncludeRootProject() {
        return includeRootProject;
    }

    public void setIncludeRootProject(boolean includeRootProject) {
        // Has no effect when writeResolvedProperties is false.
        this.includeRootProject = includeRootProject;
    }
}
