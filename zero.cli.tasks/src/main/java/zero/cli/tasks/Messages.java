package zero.cli.tasks;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts of the command-line tasks in the bundle zero.cli.tasks.messages.
 */
public class Messages {

    private static final String BUNDLE_NAME = "zero.cli.tasks.messages";

    /**
     * Loaded when the class is first used. If the bundle is missing, class initialisation fails,
     * not just one lookup.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    /**
     * Returns the text as it stands; a {0} in it is left for the logger to fill.
     *
     * @param key message key
     * @return the message for key
     */
    public static String getString(String key) {
        try {
            // Not passed through MessageFormat, so quotes and braces come back unchanged.
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key gives a marker text instead of an exception, so a lookup does not fail
            // the task.
            return "MISSING RESOURCE: " + key;
        }
    }

    /**
     * @param key message key
     * @param args message arguments
     * @return the keyed message with the args inserted
     */
    public static String getString(String key, Object... args) {
        try {
            // A call with only a key resolves to the one-argument overload above, so this one runs
            // only with at least one argument. MessageFormat treats a single quote as an escape,
            // so these texts need '' for a literal quote.
            return MessageFormat.format(RESOURCE_BUNDLE.getString(key), args);
        }
        catch (MissingResourceException e) {
            return "MISSING RESOURCE: " + key;
        }
    }
}
