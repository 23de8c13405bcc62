package zero.cli.tasks.peers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The modules a resolve may take as peers. Workspaces are kept by key (the tasks use
 * "zero.workspace") for the whole JVM, so the resolvers running inside Ivy find them.
 */
public abstract class ZeroWorkspace {

    /**
     * Every access locks this map, because HashMap is not thread-safe. Any new accessor must also
     * run inside synchronized (workspaces).
     */
    private static final Map<String, ZeroWorkspace> workspaces = new HashMap<String, ZeroWorkspace>();

    /**
     * @return the workspace stored under key, or null
     */
    public static ZeroWorkspace getWorkspace(String key) {
        synchronized (workspaces) {
            return workspaces.get(key);
        }
    }

    public static void putWorkspace(String key, ZeroWorkspace workspace) {
        synchronized (workspaces) {
            // A second put under the same key replaces the earlier workspace.
            workspaces.put(key, workspace);
        }
    }

    public static void deleteWorkspace(String key) {
        synchronized (workspaces) {
            workspaces.remove(key);
        }
    }

    /**
     * @return the project whose module name is module, or null
     */
    public abstract ZeroProject getProject(String module);

    public abstract List<ZeroProject> getProjects();
}
