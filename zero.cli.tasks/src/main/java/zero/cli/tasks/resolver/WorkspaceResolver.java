package zero.cli.tasks.resolver;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultArtifact;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ExcludeRule;
import org.apache.ivy.core.module.descriptor.License;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.DownloadReport;
import org.apache.ivy.core.report.DownloadStatus;
import org.apache.ivy.core.report.MetadataArtifactDownloadReport;
import org.apache.ivy.core.resolve.DownloadOptions;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveData;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.plugins.parser.ModuleDescriptorParser;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.repository.url.URLResource;
import org.apache.ivy.plugins.resolver.RepositoryResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.plugins.version.VersionMatcher;
import org.apache.ivy.util.Message;

import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.ZeroContext;

/**
 * WorkspaceResolver is an IVY resolver that resolves Ivy dependencies using the 
 * projects of the current workspace.
 * Just one kind of dependency is managed: "project" dependency
 * where the dependency are on other Zero projects. For each dependency resolved, we return
 * the IVY descriptor.
 */
public class WorkspaceResolver extends RepositoryResolver {
    
    /*
     * the type of dependencies managed by that resolver
     */
    public static final String PROJECT_TYPE = "project";
    
    /**
     * Instantiates a new workspace resolver.
     */
    public WorkspaceResolver() {
        setRepository(new WorkspaceRepository());
    }

    /**
     * Downloads modules artifacts when needed.
     * We are expecting to access just the "project" artifacts.
     *
     * @param artifacts the artifacts to download
     * @param dd the download options
     * @return download report
     */
    @Override
    public DownloadReport download(Artifact[] artifacts, DownloadOptions dd) {

        DownloadReport dr = new DownloadReport();
        for (int i = 0; i < artifacts.length; i++) {

            ArtifactDownloadReport adr = new ArtifactDownloadReport(artifacts[i]);
            dr.addArtifactReport(adr);
            
            // Project artifacts live in the workspace, so they are reported as not downloaded with
            // size zero; every other type is also marked NO, leaving it for other resolvers.
            if (artifacts[i].getType().equals(PROJECT_TYPE)) {
                
                // here we deal with a Zero dependency, nothing to download
                Message.verbose("\t[WORKSPACE   ] " + artifacts[i]);
                adr.setDownloadStatus(DownloadStatus.NO);
                adr.setSize(0);
            } else {
                // other types are not managed by that resolver
                Message.verbose("\t[Workspace resolver - skipping non-project artifact] " + artifacts[i]);
                adr.setDownloadStatus(DownloadStatus.NO);
            }
        }

        return dr;
    }

    /**
     * Gets module descriptor for specified module using a version matcher
     * This will take into account the expected version.
     *
     * @param dd dependency descriptor
     * @param data resolved tree for module dependency
     * @return resolved revision module
     */
    @Override
    public ResolvedModuleRevision getDependency(DependencyDescriptor dd, ResolveData data) throws ParseException {

        ResolvedModuleRevision mr = data.getCurrentResolvedModuleRevision();
        // A module already resolved in this run is reused when the base resolver decides it should
        // be, avoiding a second workspace scan.
        if (mr != null && shouldReturnResolvedModule(dd, mr)) {
            return mr;
        }

        // Version checking defaults to on; only the setting "zero.project.check.version" parsed as
        // false disables it.
        String checkVersion = getSettings().getVariable("zero.project.check.version");
        boolean versionCheck = true;
        
        if (checkVersion != null) {
            versionCheck = Boolean.valueOf(checkVersion).booleanValue();
        }

        return getDependency(dd, data, versionCheck);
    }

    @Override
    public void publish(Artifact artifact, File src, boolean overwrite) throws IOException {
        throw new UnsupportedOperationException(Messages.getString("ToolsResolver.publishNotSupported"));
    }

    @Override
    public ResolvedModuleRevision parse(final ResolvedResource ivyRef, DependencyDescriptor dd, final ResolveData data)
    throws ParseException {
        ResolvedModuleRevision rmr = null;

        DependencyDescriptor nsDd = dd;
        
        // From here dd is the system-namespace descriptor; the original is kept in nsDd.
        dd = toSystem(nsDd);
        ModuleDescriptorParser parser = ModuleDescriptorParserRegistry.getInstance().getParser(ivyRef.getResource());
        if (parser == null) {
            Message.warn(Messages.getString("ToolsResolver.noModuleDescriptor", ivyRef.getResource()));
            return null;
        }

        Resource resource = ivyRef.getResource();
        if (resource instanceof ZeroResource) {
            ZeroResource zero = (ZeroResource)resource;
            ZeroProject project = zero.getProject();
            
            if (project != null) {
                
                // does the current module group match the module group of the project?
                
                // retrieve the current module group from the context
                Object moduleGroup = ZeroContext.getContext().get("current_module_group");
                
                // retrieve the module group info of the project
                String projectModuleGroup = project.getModulegroup();
                
                // if they don't match, we report them and skip that module
                if ((moduleGroup != null) && (projectModuleGroup != null) && !moduleGroup.equals(projectModuleGroup)) {
                    Object module = ZeroContext.getContext().get("current_module");
                    Report.reportModuleGroupMismatch(
                            Level.WARNING, 
                            Messages.getString("Resolver.moduleGroupMismatch", module, moduleGroup, projectModuleGroup));
                    return null;
                }
                 
                /*
                 * Handle dynamic revisions here using Ivy algorithm.
                 * This will allow to check whether
                 * we have something better than the one initially resolved. 
                 */
                ModuleRevisionId mrid = dd.getDependencyRevisionId();
                // For a dynamic revision such as "latest.integration", a node already resolved at
                // the concrete revision is returned unless its descriptor is a default one.
                if (getSettings().getVersionMatcher().isDynamic(mrid)) {
                    
                    /* This would represent a revision with a fully defined
                     * value, i.e. the same defined in the descriptor
                     */
                    ModuleRevisionId resolvedMrid = ModuleRevisionId.newInstance(mrid, ivyRef.getRevision());

                    IvyNode node = data.getNode(resolvedMrid);
                    if (node != null && node.getModuleRevision() != null) {
                        
                        if (node.getDescriptor() != null && node.getDescriptor().isDefault()) {
                            Message.verbose("\t" + getName() + ": found already resolved revision: " 
                                    + resolvedMrid + ": but it's a default one, maybe we can find a better one");
                        } else {
                            Message.verbose("\t" + getName() + ": revision already resolved: " + resolvedMrid);
                            node.getModuleRevision().getReport().setSearched(true);
                            return node.getModuleRevision();
                        }
                    }
                }
                
                // Ivy file of the project
                File ivyFile = project.getIvyFile();
                
                if (ivyFile != null) {
                    try {           
                        URL ivyUrl = ivyFile.toURL();
                        // The descriptor is parsed from the project's own Ivy file rather than
                        // from the resource stream, which ZeroResource never provides.
                        ModuleDescriptor md = parser.parseDescriptor(data.getSettings(), ivyUrl, ivyRef.getResource(), doValidate(data));
                        MetadataArtifactDownloadReport madr = new MetadataArtifactDownloadReport(md.getMetadataArtifact());
                        // Metadata comes straight from the workspace, so it is marked as searched
                        // but not downloaded.
                        madr.setDownloadStatus(DownloadStatus.NO);
                        madr.setSearched(true);

                        rmr = new ResolvedModuleRevision(this, this, md, madr);
                    } catch (IOException ex) {
                        Message.warn(Messages.getString("ToolsResolver.ioProblemWithIvy", ivyRef.getResource(), ex.getMessage()));
                    }
                }
            }
        }

        return rmr;
    }

    /**
     * Try to match modules versions with the one requested
     *
     * @param dd dependency descriptor
     * @param data resolved tree for module dependency
     * @param versionCheck activate version checking
     * @return resolved revision module
     */
    private ResolvedModuleRevision getDependency(DependencyDescriptor dd, ResolveData data, boolean versionCheck) {

        try {

            ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
            if (workspace == null) {
                
                // nothing to look for
                return null;
            }
            
            List<ModuleDescriptor> infos = new ArrayList<ModuleDescriptor>();

            ModuleRevisionId moduleRevision = dd.getDependencyRevisionId();
            VersionMatcher versionMatcher = getSettings().getVersionMatcher();
            boolean isDynamic = versionMatcher.isDynamic(moduleRevision);
            ModuleId mid = moduleRevision.getModuleId();

            List<ZeroProject> projects = workspace.getProjects();
            for (ZeroProject project : projects) {

                if (project.isOpen()) {

                    try {
                        
                        String module = project.getModule();
                        String org = project.getOrg();
                        
                        // Only open projects with the Zero nature whose module and organisation
                        // both equal the requested ones are candidates.
                        if (project.hasZeroNature() && (module != null) && module.equals(mid.getName()) && 
                                (org != null) && org.equals(mid.getOrganisation())) {
                            
                            ModuleDescriptor md = findModuleDescriptor(project);
                            
                            // With checking on, accepted candidates are collected; a fixed
                            // revision stops at the first, a dynamic one keeps collecting so the
                            // latest can be chosen.
                            if (versionCheck && versionMatcher.accept(dd.getDependencyRevisionId(), md)) {
                                infos.add(md);
                                if (!versionCheck || !isDynamic) {
                                    break;
                                }
                            } else if (!versionCheck) {
                                infos.add(md);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (infos.size() > 1) {
                ModuleDescriptor[] mds = new ModuleDescriptor[infos.size()];
                mds = infos.toArray(mds);
                // The latest strategy sorts ascending, so the last element below is the newest
                // revision.
                infos = getLatestStrategy().sort(mds);
            }

            if (infos.size() > 0) {
                ModuleDescriptor md = infos.get(infos.size() - 1);
                return getResolvedModuleRevision(md, md.getResolvedModuleRevisionId().getName(), dd);
            }

            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a resolved revision whose artifact is the project directory of the module.
     */
    private ResolvedModuleRevision getResolvedModuleRevision(ModuleDescriptor md, String module, DependencyDescriptor dd) {

        // This cast assumes the descriptor was parsed from a URL, as findModuleDescriptor does.
        URL ivyURL = ((URLResource) md.getResource()).getURL();
        // Two levels up from the Ivy file is taken as the project directory, e.g.
        // "/ws/app/config/ivy.xml" gives "/ws/app".
        File moduleDir = new File(ivyURL.getFile()).getParentFile().getParentFile();

        Artifact af;
        try {
            af = new DefaultArtifact(md.getModuleRevisionId(), md.getPublicationDate(), module, PROJECT_TYPE, PROJECT_TYPE, moduleDir.toURL(), null);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        

        // A fresh descriptor is built so the single project artifact replaces whatever artifacts
        // the Ivy file declares.
        DefaultModuleDescriptor workspaceMd = 
            DefaultModuleDescriptor.newDefaultInstance(md.getModuleRevisionId());
        
        workspaceMd.setHomePage(md.getHomePage());
        workspaceMd.setLastModified(md.getLastModified());
        workspaceMd.setPublicationDate(md.getPublicationDate());
        workspaceMd.setResolvedPublicationDate(md.getResolvedPublicationDate());
        workspaceMd.setStatus(md.getStatus());
        
        Configuration[] allConfs = md.getConfigurations();
        // With no declared configurations the artifact goes to "default", otherwise it is attached
        // to every configuration.
        if (allConfs.length == 0) {
            workspaceMd.addArtifact("default", af);
        } else {
            for (int k = 0; k < allConfs.length; k++) {
                workspaceMd.addConfiguration(allConfs[k]);
                workspaceMd.addArtifact(allConfs[k].getName(), af);
            }
        }
        
        DependencyDescriptor[] dependencies = md.getDependencies();
        for (int k = 0; k < dependencies.length; k++) {
            workspaceMd.addDependency(dependencies[k]);
        }
        
        ExcludeRule[] allExcludeRules = md.getAllExcludeRules();
        for (int k = 0; k < allExcludeRules.length; k++) {
            workspaceMd.addExcludeRule(allExcludeRules[k]);
        }
        
        Map<String, String> extraInfo = md.getExtraInfo();
        Iterator<Map.Entry<String, String>> it = extraInfo.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            workspaceMd.addExtraInfo(entry.getKey(), entry.getValue());
        }
        
        License[] licenses = md.getLicenses();
        for (int k = 0; k < licenses.length; k++) {
            workspaceMd.addLicense(licenses[k]);
        }

        MetadataArtifactDownloadReport madr = new MetadataArtifactDownloadReport(af);
        // Marked successful because the project directory is used in place and needs no download.
        madr.setDownloadStatus(DownloadStatus.SUCCESSFUL);
        madr.setSearched(true);

        return new ResolvedModuleRevision(this, this, workspaceMd, madr);
    }

    /**
     * Retrieves the module descriptor from the project.
     * @param project the Zero project for which we will get the matching Ivy descriptor.
     * @return the IVY descriptor
     * @throws ParseException is raised when a problem occurs during parsing.
     */
    private ModuleDescriptor findModuleDescriptor(ZeroProject project) throws ParseException {

        try {
            File ivyFile = project.getIvyFile();
            URL ivyURL = ivyFile.toURL();
            IvyContext context = IvyContext.getContext();
            ModuleDescriptor md = ModuleDescriptorParserRegistry.getInstance().parseDescriptor(
                    context.getSettings(), ivyURL, false);
            return md;
        } catch (Exception e) {
            // Any failure, including a missing Ivy file, becomes a ParseException naming the
            // project's organisation and module at offset 0.
            throw new ParseException(Messages.getString("ToolsResolver.errorParsingIvy",
                    project.getOrg(), project.getModule()), 0);
        }
    }
}
