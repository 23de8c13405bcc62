/*
 * Resets every registered zone by firing one "zoneReset" event per zone name, and provides the
 * matching handler, which invalidates the app zone or cleans up the user zone. cleanup always
 * returns true. A failure to fire one event is logged, and the remaining zones are still
 * processed.
 */
package zero.management.tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;

public class CleanupUtil {

    private static final String CLASS_NAME = CleanupUtil.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");


    public static boolean cleanup(final File appHome) {
  
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Performing cleanup");
        }
        resetZones(appHome);
        return true;
    }

    private static void resetZones(File appHome) {
        // reset zones
        String[] zones = GlobalContext.getContext().getZoneRegistry().getZoneNames();
        for (String zone : zones) {
            // Carries the zone name under "zoneName", the same name onZoneReset reads from the
            // /event zone.
            Map<String, String> data = new HashMap<String, String>(1);
            data.put("zoneName", zone);
            try {
                EventEngine.fire("zoneReset", data, OneOrNoneDispatcher.INSTANCE, false);
            } catch (FileNotFoundException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "resetZones", e.getMessage(), e);
            } catch (NoSuchMethodException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "resetZones", e.getMessage(), e);
            }
        }
    }

    public void onZoneReset()  {
        String zoneName = (String) GlobalContext.zget("/event/zoneName", null);
        // Only the "app" and "user" zones are acted on; any other zone name, or none, is ignored.
        if ("app".equals(zoneName)) {
            GlobalContext.zpost("/app#invalidate", Boolean.TRUE);
        }
        else if ("user".equals(zoneName)) {
            GlobalContext.zpost("/user#cleanup", Boolean.TRUE);
        }
        return;
    }
}
