/*
 * Stand-in for the application server's transport layer (zero.network): first-failure data
 * capture. Here the failure is only logged.
 */
package zero.network.util.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FFDCFilter {

    private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

    public static void processException(Throwable t, String sourceId, String probeId, Object caller) {
        logger.logp(Level.WARNING, sourceId, probeId, t.toString(), t);
    }
}
