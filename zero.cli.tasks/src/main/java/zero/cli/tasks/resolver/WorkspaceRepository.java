package zero.cli.tasks.resolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.plugins.repository.AbstractRepository;
import org.apache.ivy.plugins.repository.RepositoryCopyProgressListener;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.repository.TransferEvent;
import org.apache.ivy.util.FileUtil;
import org.w3c.dom.Document;

import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.utils.IvyUtils;
import zero.core.logging.LogHelper;

/**
 * WorkspaceRepository is responsible for getting the content of the ZeroResource.
 * In fact there we just get the Ivy file associated with the project.
 */
public class WorkspaceRepository extends AbstractRepository {

    private static final String CLASS_NAME = WorkspaceRepository.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);
    
    private RepositoryCopyProgressListener _progress = new RepositoryCopyProgressListener(this);
    private Map<String, Resource> _resourcesCache = new HashMap<String, Resource>();
    public static final String WORKSPACE_ROOT = "/workspace.root";
    
    /**
     * Get the ZeroResource from the cache or from creating a new one if not yet in the cache.
     */
    @Override
    public Resource getResource(String source) throws IOException {
        // Resources are cached by their exact source string for the repository's lifetime, so the
        // project lookup a ZeroResource makes is shared by repeated calls.
        Resource res = _resourcesCache.get(source);
        if (res == null) {
            res = new ZeroResource(source);
            _resourcesCache.put(source, res);
        }

        return res;
    }

    /**
     * Gets the ivy file associated with the project to the specified destination.
     *
     * @param source
     *            string representing the source to fetch, i.e. /workspace.root/[organisation]/[module]/[revision]
     * @param destination
     *            a file identifying where to put the source content
     * @throws IOException
     *             If any IO problem occurs
     */
    @Override
    public void get(String source, File destination) throws IOException {
        // The transfer-initiated event is fired before the try block, so a failure while building
        // the resource is not reported through fireTransferError.
        fireTransferInitiated(getResource(source), TransferEvent.REQUEST_GET);
        try {
            Resource res = getResource(source);
            // Only ZeroResource instances are copied; any other resource type leaves the
            // destination untouched and the method returns normally.
            if (res instanceof ZeroResource) {
                ZeroResource zr = (ZeroResource) res;
                long totalLength = res.getContentLength();
                // A zero length means no project or an empty Ivy file, so no total is set and
                // progress runs without a known size.
                if (totalLength > 0) {
                    _progress.setTotalLength(new Long(totalLength));
                }
                FileUtil.copy(zr.getIvy(), destination, _progress);
            }
        } catch (IOException ex) {
            fireTransferError(ex);
            throw ex;
        } catch (RuntimeException ex) {
            fireTransferError(ex);
            throw ex;
        } finally {
            // The total is cleared on every exit so a later transfer never reports progress
            // against this transfer's size.
            _progress.setTotalLength(null);
        }
    }

    /**
     * Publishing is not supported by this repository.
     *
     * @param source
     *            the File to put in the repository
     * @param destination
     *            the string defining how to access this resource in the repository.
     * @param overwrite
     * @throws IOException
     *             never, an UnsupportedOperationException is always thrown
     */
    @Override
    public void put(final File source, final String destination, final boolean overwrite) throws IOException {
        throw new UnsupportedOperationException(Messages.getString("ToolsResolver.putNotSupported"));
    }

    /**
     * Lists the resources available in this repository under the given parent. The parent name
     * is a string compatible with the begining of the pattern used to identify this ressource.
     * For instance pattern: /workspace.root/[organisation]/[module]/[revision]
     *
     * @param parent -
     *            resource for which a listing is required
     */
    public List<String> list(String parent) throws IOException {
 
        List<String> result = null;

        // Parents outside the workspace root, or the bare root itself, yield null rather than an
        // empty list.
        if (parent.startsWith(WORKSPACE_ROOT)) {
            
            // it's really the resolver looking up the list of modules
            // for which we have dependencies
            
            if (parent.length() > WORKSPACE_ROOT.length() + 1) {
                
                // find out org and module from parent string
                String pattern = parent.substring(WORKSPACE_ROOT.length() + 1);
                // For "/workspace.root/acme/web" the parts are "acme" and "web"; anything after
                // the module is ignored.
                String[] parts = pattern.split("/");
                
                String org = null;
                String module = null;
                if (parts.length > 0) {
                    org = parts[0];
                }
                
                if (parts.length > 1) {
                    module = parts[1];
                }
                
                result = findProjects(org, module);                
            }
        }

        return result;
    }
    
    /**
     * Finds the modules matching the given organisation and module names.
     * This will look for the organisation corresponding to passed in 
     * parameter with a Zero module whose name is module.
     * @param org the organization
     * @param module the module name
     * @return the list of modules matching organization and module names
     */
    protected List<String> findProjects(String org, String module) {

        String sourceMethod = "findProjects";
        List<String> result = new ArrayList<String>();
        
        ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
        if (workspace != null) {
            List<ZeroProject> projects = workspace.getProjects();
            for (ZeroProject project : projects) {
                if (project.isOpen()) {
                    try {
                        if (project.hasZeroNature()) {
                            // A null org matches nothing, so a parent naming no organisation lists
                            // no projects.
                            if ((org != null) && project.getOrg().equals(org)) {
                                if (module == null) {
                                    Document doc = IvyUtils.getDocument(project.getIvyFile());
                                    String revision = IvyUtils.getRevision(doc);
                                    result.add(WORKSPACE_ROOT + "/" + org + "/*/" + revision);
                                } else {
                                    if (project.getModule().equals(module)) {
                                        Document doc = IvyUtils.getDocument(project.getIvyFile());
                                        String revision = IvyUtils.getRevision(doc);
                                        result.add(WORKSPACE_ROOT + '/' + org + '/' + module + '/' + revision);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        String msg = Messages.getString("errorFindingModules");
                        LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
                    }
                }
            }
        }
        
        return result;
    }
}
