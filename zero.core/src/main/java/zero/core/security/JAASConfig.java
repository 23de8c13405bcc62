package zero.core.security;

import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import zero.core.context.GlobalContext;

/**
 * Installs zero's JAAS configuration: the entry named by /config/security/jaas/configName
 * logs in with {@link UserNamePasswordBasedLoginModule}. Other names are looked up in the
 * configuration that was installed before.
 */
public class JAASConfig extends Configuration {

    /**
     * Guarded by the class lock of initialize().
     */
    private static JAASConfig installed;

    private final Configuration previous;

    private JAASConfig(Configuration previous) {
        this.previous = previous;
    }

    /**
     * Installs the configuration once per process; later calls do nothing.
     */
    public static synchronized void initialize() {
        if (installed != null) {
            return;
        }
        Configuration previous;
        try {
            // Configuration.getConfiguration throws SecurityException when the default
            // configuration cannot be loaded.
            previous = Configuration.getConfiguration();
        } catch (SecurityException e) {
            // No JAAS configuration file: zero's entry is the only one.
            previous = null;
        }
        installed = new JAASConfig(previous);
        // This replaces the JAAS configuration for the whole process.
        Configuration.setConfiguration(installed);
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        // Read on every lookup, so a change to the configured name takes effect without
        // reinstalling.
        String configName = (String) GlobalContext.zget("/config/security/jaas/configName", null);
        if (name != null && name.equals(configName)) {
            // The single module is REQUIRED and gets no options.
            return new AppConfigurationEntry[] { new AppConfigurationEntry(
                    UserNamePasswordBasedLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap()) };
        }
        // Unknown names give null when no earlier configuration exists.
        return previous != null ? previous.getAppConfigurationEntry(name) : null;
    }

    @Override
    public void refresh() {
        if (previous != null) {
            previous.refresh();
        }
    }
}
