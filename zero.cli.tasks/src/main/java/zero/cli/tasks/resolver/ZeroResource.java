package zero.cli.tasks.resolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.ivy.plugins.repository.Resource;

import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.repo.management.Dependency;

/**
 * The ZeroResource represents the resource Zero manages, for Zero it is an Ivy Module. In fact it
 * represents "/workspace.root/[org]/[module]/[revision]". The ZeroResource is responsible to
 * extract the required information from a resource identifier and to expose the
 * Ivy resource to be resolved, i,e. the reosurces from the selected project.
 */
public class ZeroResource implements Resource {
    
    private String name;
    private ZeroProject project;
    
    /**
     * Instantiates a new Zero resource.
     *
     * @param name the name of the Zero resource we want.
     */
    public ZeroResource(String name) {
        this.name = name;
    }
    
    /**
     * Clone.
     *
     * @param cloneName the clone name
     * @return the resource
     */
    public Resource clone(String cloneName) {
        return new ZeroResource(cloneName);
    }
    
    /**
     * Checks if is resource is existing.
     *
     * @return true, if is existing
     */
    public boolean exists() {
        
        boolean result = false;
        
        // looks for the dependency
        project = getProject();
        if (project != null) {
            
            // found the matching project
            result = true;
        }
        
        return result;
    }

    /**
     * Gets the content length.
     *
     * @return the content length
     */
    public long getContentLength() {

        long length = 0;
        
        File ivy = getIvy();
        if (ivy != null) {
            // File.length returns 0 for a missing file, so a nonexistent Ivy file reads as zero
            // length.
            length = ivy.length();
        }
        
        return length;
    }

    /**
     * Gets the last modified date.
     *
     * @return the last modified date of the IVY file
     */
    public long getLastModified() {
        
        long last = 0;
        
        File ivy = getIvy();
        if (ivy != null) {
            last = ivy.lastModified();
        }
        
        return last;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Checks if is local.
     *
     * @return true if the resource is local.
     */
    public boolean isLocal() {
        return true;
    }

    /**
     * No stream is provided for this resource.
     *
     * @return always null
     */
    public InputStream openStream() throws IOException {
        // Content is supplied by copying the project's Ivy file in WorkspaceRepository.get, not
        // through a stream.
        return null;
    }
    
    /**
     * Gets the Ivy file of the matching project, or null if there is none.
     */
    public File getIvy() {
        File ivy = null;
        if (project != null) {
            ivy = project.getIvyFile();
        } else {
            // This lookup does not store its result, so each call scans the workspace again until
            // exists has run.
            ZeroProject p = getProject();
            if (p != null) {
                ivy = p.getIvyFile();
            }
        }
        
        return ivy;
    }
    
    /**
     * Extracts org, module and revision from the resource name.
     */
    protected Dependency getDependency() {
        
        Dependency dep = null;
        
        // The name must extend past "/workspace.root/" by at least one character; otherwise no
        // dependency is derived.
        if ((name != null) && name.startsWith(WorkspaceRepository.WORKSPACE_ROOT) && (name.length() > WorkspaceRepository.WORKSPACE_ROOT.length() + 1)) {

            // find out org and module from parent string
            String pattern = name.substring(WorkspaceRepository.WORKSPACE_ROOT.length() + 1);
            // For "/workspace.root/acme/web/1.0" this gives org "acme", module "web" and revision
            // "1.0"; missing parts stay null.
            String[] parts = pattern.split("/");

            String org = null;
            String module = null;
            String revision = null;
            if (parts.length > 0) {
                org = parts[0];
            }

            if (parts.length > 1) {
                module = parts[1];
            }

            if (parts.length > 2) {
                revision = parts[2];
            }
            
            dep = new Dependency();
            dep.org = org;
            dep.name = module;
            dep.revision = revision;
        }
        
        return dep;
    }
    
    /**
     * Finds the open workspace project matching the resource name.
     */
    protected ZeroProject getProject(){
        
        ZeroProject _project = null;
        
        try {
            
            Dependency dependency = getDependency();
            
            if (dependency != null) {
                
                ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
                if (workspace != null) {
                    
                    List<ZeroProject> projects = workspace.getProjects();
                    
                    for (ZeroProject p: projects) {
                        
                        if (p.isOpen() && p.hasZeroNature()) {
                            // All three of org, module and revision must match exactly, so a name
                            // without a revision never matches.
                            if (p.getOrg().equals(dependency.org) && p.getModule().equals(dependency.name) && p.getRevision().equals(dependency.revision)){

                                // found the good project
                                _project = p;
                                break;
                            }
                        }
                    }
                    
                }
            }
        } catch (Exception ex) {
            // Any lookup failure is printed and treated as no matching project.
            ex.printStackTrace();
        }
        
        return _project;

    }

}
