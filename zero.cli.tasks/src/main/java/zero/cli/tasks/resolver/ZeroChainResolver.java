package zero.cli.tasks.resolver;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.ResolveData;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.plugins.resolver.ChainResolver;

import zero.cli.tasks.Messages;
import zero.cli.tasks.repo.management.BaseManager;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ErrorReport;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.core.logging.LogHelper;

/**
 * The chains "local" and "localThenRemote" of ivysettings.xml. While the Ivy variable
 * zero.app.home names an application (resolve and rollback; update leaves it unset), a dependency
 * that the resolve history of the application lists at a revision the requested one accepts is
 * resolved at that revision. A newer revision left out is warned about; when the revision of the
 * history is not found, it is reported as a filtered module of the resolve.
 */
public class ZeroChainResolver extends ChainResolver {

    /**
     * Messages are logged under the canonical class name, so logging configuration addresses this
     * resolver by its full name.
     */
    private static final String CLASS_NAME = ZeroChainResolver.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public ResolvedModuleRevision getDependency(DependencyDescriptor dd, ResolveData data) throws ParseException {
        Dependency kept = null;
        String appHome = getSettings().getVariable(BaseManager.ZERO_APP_HOME);
        ZeroHistory history = appHome == null ? null : ZeroHistory.getHistory(ZeroHistory.getResolvedHistory(new File(appHome)));
        // Without zero.app.home or a resolve history the loop runs over an empty list and kept
        // stays null. When several history entries match, the last one wins.
        for (Dependency dep : history == null ? new ArrayList<Dependency>() : history.getDependencies()) {
            ModuleRevisionId mrid = ModuleRevisionId.newInstance(dep.getOrg(), dep.getName(), dep.getRevision());
            // An entry counts only if it is the same organisation and module and the requested
            // revision (a range or a pattern such as 1.+) accepts the history revision.
            if (mrid.getModuleId().equals(dd.getDependencyId())
                && getSettings().getVersionMatcher().accept(dd.getDependencyRevisionId(), mrid)) {
                kept = dep;
            }
        }
        // The newest revision is always resolved first, even when a history revision exists, so
        // that it can be compared with the kept one and named in the messages.
        ResolvedModuleRevision newest = super.getDependency(dd, data);
        // Plain Ivy behaviour applies when nothing is kept or the kept revision already is the
        // newest.
        if (kept == null || (newest != null && kept.getRevision().equals(newest.getId().getRevision()))) {
            return newest;
        }
        // A second resolve asks for exactly the history revision, keeping the rest of the
        // dependency id.
        ResolvedModuleRevision resolved = super.getDependency(dd.clone(ModuleRevisionId.newInstance(
            dd.getDependencyRevisionId(), kept.getRevision())), data);
        // If only the newest revision failed, no message is logged and the kept one is returned.
        // If both failed, null is returned.
        if (newest != null && resolved != null) {
            LogHelper.log(log, Level.WARNING, CLASS_NAME, "getDependency", Messages.getString("Resolver.keptModule",
                kept.getOrgName(), kept.getRevision(), newest.getId().getRevision()));
        } else if (newest != null) {
            // the report of the failed resolve lists it, with the hint that an update may help
            Map<String, List<ErrorReport>> modules = (Map<String, List<ErrorReport>>) ZeroContext.getContext().get(Report.MODULES);
            // The module entry is added only when the context holds a modules map and has no list
            // for the module yet. An existing list is kept.
            if (modules != null && !modules.containsKey(kept.toString())) {
                modules.put(kept.toString(), new ArrayList<ErrorReport>());
            }
            // The current module is swapped to the kept one only for this report call and restored
            // afterwards, even when it was null. Later reports therefore still go to the module
            // resolved before.
            Object current = ZeroContext.getContext().get(Report.CURRENT_MODULE);
            ZeroContext.getContext().set(Report.CURRENT_MODULE, kept.toString());
            Report.reportFilteredModule(Level.WARNING, Messages.getString("Resolver.filteredModule",
                kept.getOrgName(), kept.getRevision(), newest.getId().getRevision()));
            ZeroContext.getContext().set(Report.CURRENT_MODULE, current);
        }
        return resolved;
    }
}
