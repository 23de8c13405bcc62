/*
 * Central lookup for the management commands' localized text: the string constants are keys into
 * the "zero.management.resource.messages" bundle, which is loaded once when the class initializes,
 * and the two getString overloads turn a key into display text. The Info, Recycle and ModProxy
 * tasks pass these keys either to getString or, as message IDs, to loggers built on the same
 * bundle name. A lookup never throws for an unknown key; it returns a marker string instead.
 */
package zero.management.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessagesConstants {

    /**
     * Also passed as the resource bundle name when other classes create their Logger, so log
     * message IDs and getString keys resolve against the same bundle.
     */
    public static final String MESSAGES_NAME = "zero.management.resource.messages";

    /**
     * Resolved during class initialization; if the bundle cannot be found,
     * ResourceBundle.getBundle throws and the class fails to load.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(MESSAGES_NAME);

    public static final String Run_CMD_NAME = "zero.management.RunCmd.name";

    public static final String Run_CMD_SUCCESS = "zero.management.RunCmd.success";

    public static final String Run_CMD_FAILED = "zero.management.RunCmd.failed";

    public static final String Start_CMD_NAME = "zero.management.StartCmd.name";

    public static final String Start_CMD_SUCCESS = "zero.management.StartCmd.success";

    public static final String Start_CMD_FAILED = "zero.management.StartCmd.failed";

    public static final String Stop_CMD_NAME = "zero.management.StopCmd.name";

    public static final String Stop_CMD_STATUS = "zero.management.StopCmd.status";

    public static final String Recycle_CMD_NAME = "zero.management.RecycleCmd.name";

    public static final String Recycle_CMD_NOT_STARTED = "zero.management.RecycleCmd.notStarted";

    public static final String Recycle_CMD_RECYCLE_REQUESTED = "zero.management.RecycleCmd.recycleRequested";

    public static final String Status_CMD_NAME = "zero.management.StatusCmd.name";

    public static final String Status_CMD_STATUS = "zero.management.StatusCmd.status";
    
    public static final String Stats_CMD_NAME = "zero.management.StatsCmd.name";
    
    public static final String Stats_CMD_STATS = "zero.management.StatsCmd.stats";

    public static final String Info_CMD_NAME = "zero.management.InfoCmd.name";
    
    public static final String Info_CMD_BASEURL = "zero.management.InfoCmd.baseurl";
    
    public static final String ModProxy_CMD_NAME = "zero.management.ModProxyCmd.name";    
    
    public static final String ModProxy_CMD_STATUS = "zero.management.ModProxyCmd.status";
    
    /**
     * Unlike the dotted command keys above, the ModProxy keys are bare identifiers, matching the
     * literal IDs that ApacheConfig and ModProxy hand to LogHelper.
     */
    public static final String ModProxy_MULTIPLE_ENDPOINTS = "ModProxy_MULTIPLE_ENDPOINTS";

    public static final String ModProxy_EMPTY_CONTEXTROOT = "ModProxy_EMPTY_CONTEXTROOT";
    
    public static final String ModProxy_OUTFILE_NOT_SPECIFIED = "ModProxy_OUTFILE_NOT_SPECIFIED";

    public static final String ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY = "ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY";
    
    public static final String ModProxy_UNABLE_TO_PROCESS_FILE = "ModProxy_UNABLE_TO_PROCESS_FILE";
    
    public static final String ModProxy_UNABLE_TO_GETHOSTNAME = "ModProxy_UNABLE_TO_GETHOSTNAME";    

    public static final String ModProxy_UNKNOWN_SUBCOMMAND = "ModProxy_UNKNOWN_SUBCOMMAND";
    
    public static final String ModProxy_MISSING_SUBCOMMAND = "ModProxy_MISSING_SUBCOMMAND";

    
    
    /**
     * Get the keyed message
     * @param key message key
     * @return the message for key
     */
    public static String getString(String key) {
        // A call with only a key binds to this overload rather than the varargs one, so the stored
        // text comes back as is, without MessageFormat handling of quotes or braces.
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            return "MISSING RESOURCE: " + key;
        }
    }

    /**
     *
     * @param key message key
     * @param args message arguments
     * @return the keyed message args inserted
     */
    public static String getString(String key, Object ... args) {
        try {
            String message = RESOURCE_BUNDLE.getString(key);
            // Placeholders are filled by position, so a pattern such as "x={0}" with argument 5
            // gives "x=5".
            return MessageFormat.format(message, args);
        }
        catch (MissingResourceException e) {
            return "MISSING RESOURCE: " + key;
        }
    }
}
