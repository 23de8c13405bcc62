package zero.cli.tasks.repo.management;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.util.AbstractMessageLogger;
import org.apache.ivy.util.Message;

import zero.cli.tasks.Monitor;
import zero.core.logging.LogHelper;

/**
 * Passes Ivy's messages to java.util.logging. Ivy's messages are details of its own work, and the
 * CLI reports the problems it finds itself, so they all log below INFO: errors and warnings at
 * FINE, information at FINER, verbose and debug messages at FINEST. Ivy's progress marks go to the
 * monitor.
 */
public class ZeroMessageLogger extends AbstractMessageLogger {

    private static final String CLASS_NAME = ZeroMessageLogger.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    private Monitor monitor;

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Messages that will be dropped at the mapped level are skipped before LogHelper is called.
     */
    public void log(String msg, int level) {
        Level julLevel;
        switch (level) {
        case Message.MSG_ERR:
        case Message.MSG_WARN:
            julLevel = Level.FINE;
            break;
        case Message.MSG_INFO:
            julLevel = Level.FINER;
            break;
        default:
            julLevel = Level.FINEST;
            break;
        }
        if (log.isLoggable(julLevel)) {
            LogHelper.log(log, julLevel, CLASS_NAME, "log", msg);
        }
    }

    /**
     * Raw messages take the same level mapping as ordinary ones.
     */
    public void rawlog(String msg, int level) {
        log(msg, level);
    }

    @Override
    protected void doProgress() {
        // The monitor is optional: until setMonitor is called, progress marks are dropped.
        if (monitor != null) {
            monitor.progress();
        }
    }

    @Override
    protected void doEndProgress(String msg) {
        if (monitor != null) {
            monitor.endProgress(msg);
        }
    }
}
