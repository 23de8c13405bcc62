package zero.cli.tasks;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.plugins.repository.TransferEvent;

import zero.core.logging.LogHelper;

/**
 * The monitor used unless another is set: it logs each finished or failed transfer and the end of
 * each long Ivy step at FINE, and writes nothing to the console, so JSON output stays clean.
 */
public class DefaultMonitor implements Monitor {

    private static final String CLASS_NAME = DefaultMonitor.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public void transferProgress(TransferEvent event) {
        // Checked first so that no message text is built while FINE is off.
        if (!log.isLoggable(Level.FINE)) {
            return;
        }
        // An event without a resource is logged with an empty name rather than failing.
        String resource = event.getResource() == null ? "" : event.getResource().getName();
        // Any request type other than PUT is reported as a download.
        String direction = event.getRequestType() == TransferEvent.REQUEST_PUT ? "uploaded " : "downloaded ";
        switch (event.getEventType()) {
        case TransferEvent.TRANSFER_COMPLETED:
            LogHelper.log(log, Level.FINE, CLASS_NAME, "transferProgress",
                    direction + resource + " (" + event.getTotalLength() + " bytes)");
            break;
        case TransferEvent.TRANSFER_ERROR:
            LogHelper.log(log, Level.FINE, CLASS_NAME, "transferProgress", "transfer of " + resource + " failed",
                    event.getException());
            break;
        // Start, progress and other events are not logged. Only the end of a transfer is.
        default:
            break;
        }
    }

    public void progress() {
        // each transfer is logged as a whole when it ends
    }

    public void endProgress(String message) {
        // Null or empty messages are skipped, so a caller can end a step without logging anything.
        if (message != null && message.length() > 0 && log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, "endProgress", message);
        }
    }
}
