package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;

import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * The resolve history of a module (or of the zero home): the module group it was resolved against,
 * the native configuration and the modules the last successful resolve chose. It is kept as a
 * properties file, <home>/.zero/shared/resolve.history, beside a backup of the previous one that
 * rollback returns to.
 */
public class ZeroHistory {

    private static final String CLASS_NAME = ZeroHistory.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Both files live in the shared folder of the home, so the backup always sits beside the
     * history.
     */
    private static final String HISTORY_FILE = "resolve.history";
    private static final String BACKUP_FILE = "resolve.history.bak";

    private static final String MODULE_GROUP = "modulegroup";
    private static final String NATIVES = "natives";
    private static final String DEPENDENCIES = "dependencies";

    private String moduleGroup;

    private String natives;

    private List<Dependency> dependencies = new ArrayList<Dependency>();

    /**
     * @return the history file of a home directory
     */
    public static File getResolvedHistory(File home) {
        return new File(ToolsUtils.getZeroShared(home), HISTORY_FILE);
    }

    /**
     * @return the file holding the previous history of a home directory
     */
    public static File getResolvedBackup(File home) {
        return new File(ToolsUtils.getZeroShared(home), BACKUP_FILE);
    }

    /**
     * @return the history stored in the file, or null when there is none
     */
    public static ZeroHistory getHistory(File historyFile) {
        // Returning null here, rather than an empty history, lets callers tell "no file" apart
        // from "empty or unreadable file".
        if (!historyFile.exists()) {
            return null;
        }
        return new ZeroHistory(historyFile);
    }

    /**
     * An empty history.
     */
    public ZeroHistory() {
    }

    /**
     * Reads a history file. A missing or unreadable file gives an empty history.
     */
    public ZeroHistory(File historyFile) {
        // Starting from empty properties means a read failure leaves moduleGroup and natives null
        // and the dependency list empty.
        Properties props = new Properties();
        try {
            props = ToolsUtils.getProperties(historyFile);
        } catch (IOException ex) {
            if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, "ZeroHistory", "could not read " + historyFile, ex);
            }
        }
        moduleGroup = props.getProperty(MODULE_GROUP);
        natives = props.getProperty(NATIVES);
        for (String dep : ToolsUtils.split(props.getProperty(DEPENDENCIES, ""), ",")) {
            // Zero-length pieces are dropped, so stray commas do not produce empty dependencies.
            if (dep.length() > 0) {
                dependencies.add(new Dependency(dep));
            }
        }
    }

    /**
     * The history of a resolve: every module it chose in any configuration, sorted.
     */
    public ZeroHistory(ResolveReport report) {
        // The TreeSet removes duplicates by string form, so a module chosen in several
        // configurations appears once. It also gives a stable sorted order, which the
        // order-sensitive equals relies on.
        TreeSet<String> deps = new TreeSet<String>();
        for (String conf : report.getConfigurations()) {
            for (Object mrid : report.getConfigurationReport(conf).getModuleRevisionIds()) {
                deps.add(new Dependency((ModuleRevisionId) mrid).toString());
            }
        }
        for (String dep : deps) {
            dependencies.add(new Dependency(dep));
        }
    }

    public String getModuleGroup() {
        return moduleGroup;
    }

    public void setModuleGroup(String moduleGroup) {
        this.moduleGroup = moduleGroup;
    }

    public String getNatives() {
        return natives;
    }

    public void setNatives(String natives) {
        this.natives = natives;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    /**
     * Writes the history to a file, creating its folder.
     */
    public void store(File historyFile) throws IOException {
        Properties props = new Properties();
        // Null fields are left out, so reading the file back gives null again.
        if (moduleGroup != null) {
            props.setProperty(MODULE_GROUP, moduleGroup);
        }
        if (natives != null) {
            props.setProperty(NATIVES, natives);
        }
        StringBuilder deps = new StringBuilder();
        for (Dependency dep : dependencies) {
            if (deps.length() > 0) {
                deps.append(',');
            }
            deps.append(dep.toString());
        }
        // The dependencies key is always written, even when empty, and an empty value reads back
        // as an empty list.
        props.setProperty(DEPENDENCIES, deps.toString());
        // getAbsoluteFile gives a bare relative name a parent folder. If mkdirs fails, opening the
        // stream below throws an IOException.
        historyFile.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(historyFile)) {
            props.store(out, "zero resolve history");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ZeroHistory)) {
            return false;
        }
        ZeroHistory other = (ZeroHistory) o;
        // The dependency lists are compared in order, so the same modules in a different order do
        // not count as equal.
        return Objects.equals(moduleGroup, other.moduleGroup) && Objects.equals(natives, other.natives)
                && dependencies.equals(other.dependencies);
    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, so equal histories have equal hash codes.
        return Objects.hash(moduleGroup, natives, dependencies);
    }
}
