package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zero.cli.tasks.utils.ToolsUtils;

/**
 * Reads the module group a zero home starts with, and the hosts of each module group, from
 * &lt;zerohome&gt;/config/bootstrap.properties:
 * <pre>
 * modulegroup=&lt;module group&gt;
 * &lt;module group&gt;.hosts=&lt;host&gt;,&lt;host&gt;...
 * </pre>
 * A host is written as the module group create task takes it: [zero|maven|file=]&lt;url or path&gt;.
 */
public class Bootstrap {

    private static final String MODULE_GROUP = "modulegroup";

    private static final String HOSTS = ".hosts";

    private Bootstrap() {
    }

    /**
     * @return the bootstrap.properties file of the zero home
     */
    public static File getBootstrapFile(File zeroHome) {
        return ToolsUtils.createFile(zeroHome, "config", "bootstrap.properties");
    }

    /**
     * @return the module group of the zero home, or null when none is set
     * @throws IOException
     */
    public static String getModuleGroup(File zeroHome) throws IOException {
        // A value of only blanks counts as unset, so callers get null both for a missing key and
        // for an empty one.
        String moduleGroup = ToolsUtils.getProperty(getBootstrapFile(zeroHome), MODULE_GROUP);
        if (moduleGroup != null) {
            moduleGroup = moduleGroup.trim();
            if (moduleGroup.length() == 0) {
                moduleGroup = null;
            }
        }
        return moduleGroup;
    }

    /**
     * @return the hosts given for the module group; empty when there are none
     * @throws IOException
     */
    public static List<String> getModuleGroupHost(File zeroHome, String moduleGroup) throws IOException {
        List<String> hosts = new ArrayList<String>();
        // The module group is used as given, not trimmed. A null module group looks up the key
        // "null.hosts".
        String value = ToolsUtils.getProperty(getBootstrapFile(zeroHome), moduleGroup + HOSTS);
        if (value != null) {
            // Blank entries are dropped, so "a,,b, " gives [a, b]. Duplicates are kept, in the
            // order written.
            for (String host : value.split(",")) {
                host = host.trim();
                if (host.length() > 0) {
                    hosts.add(host);
                }
            }
        }
        return hosts;
    }
}
