/*
 * Stands for an application that cannot be controlled. Start throws, and stop reports false as a
 * no-op. Both kills report success without doing anything. The app never counts as started or
 * in-process, and every status response is rejected.
 */
package zero.management.appconfig;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 *
 * Represents an application that cannot be started or stopped through this class.
 *
 */
public class UnstartableApplicationModule extends Application {

    /**
     * The logger name comes from ManagedApplication, so log records from this class carry that
     * name.
     */
    private static final String CLASS_NAME = ManagedApplication.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    public UnstartableApplicationModule(File appHome) {
        super(appHome);
    }

    @Override
    public void start() {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Start called on a non-managed app");
        }
        throw new RuntimeException("start not supported for UnmanagedApplications");
    }

    @Override
    public boolean stop() {
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Stop called on a non-managed app - counting it as noop");
        }
        return false;
    }

    @Override
    public boolean inAppProcess() {
        return false;
    }

    @Override
    public boolean isAppStarted() {
        return false;
    }
    
    @Override
    public boolean kill(boolean immediate) {
        // Returns true with no action, so callers treat the kill as having succeeded.
        return true;
    }

    @Override
    public boolean kill() {
        return true;
    }

    @Override
    protected boolean verifyStatusResponse(Map<String, Object> statusResponse) {
        return false;
    }
}
