package zero.management.nativ.process;

import java.util.Map;

/**
 * Gives the environment of the current process in the form a new process is given it.
 */
public class EnvUtil {

    /**
     * @return the environment variables of this process, each as "NAME=value"
     */
    public String[] getEnvironment() {
        Map<String, String> env = System.getenv();
        String[] result = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            // Entries follow the map's iteration order, which is unspecified; a value may itself
            // contain '='.
            result[i++] = entry.getKey() + "=" + entry.getValue();
        }
        return result;
    }
}
