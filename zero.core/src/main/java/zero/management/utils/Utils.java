package zero.management.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Static helpers for locating an application's resolved properties and its ZERO home directory.
 */
public class Utils {
    private static final String CLASS_NAME = Utils.class.getName();

    /**
     * Messages come from the rest resources bundle, not from the bundle used by the tasks.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    /**
     * These paths are relative to the application home directory.
     */
    public static final String RESOLVEDINFO_PROPERTIES = ".zero/private/resolved.properties";
    public static final String IVY_FILE = "config/ivy.xml";
    public static final String CONFIG_FILE_PATH = "config/zero.config";

    public static final String DEPENDENCIES_KEY = "dependencies";
    public static final String ZEROHOME_KEY = "zerohome";
    public static final String ZEROHOME_ENVIRONMENT_KEY = "ZERO_HOME";

    /**
     * Check if the appHome is a valid ZERO application home directory.
     * Currently this is:
     * <ul>
     * <li>appHome is a valid dicrectory</li>
     * <li>appHome contains the ".zero/private/resolved.properties" file</li>
     * <li>appHome contains the "config/ivy.xml" file</li>
     * </ul>
     * 
     * @param appHome the path to the application home directory, cannot be <code>null</code>
     * @return True if appHome is a valid ZERO application home directory.
     */
    public static boolean isZeroApp(File appHome) {
        final File resolvedInfoFile = new File(appHome, RESOLVEDINFO_PROPERTIES);
        final File ivyFile = new File(appHome, IVY_FILE);

        // All three checks must pass, and the two entries must be regular files, not directories.
        if (appHome.isDirectory() && resolvedInfoFile.isFile() && ivyFile.isFile()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null unless either the resolved zerohome property or the ZERO_HOME environment
     * variable yields an existing directory.
     */
    public static File findZerohomeFromAppHome(File appHome) {
        File result = null;

        // The ZERO_HOME to use is in the resolved properties.
        Properties resolvedProps = loadResolvedProperties(appHome);
        if (resolvedProps != null && resolvedProps.containsKey(Utils.ZEROHOME_KEY)) {
            // A relative value is resolved against the process working directory, not against
            // appHome.
            result = new File(resolvedProps.getProperty(Utils.ZEROHOME_KEY));
        }

        // If zerohome is missing or points to the old CLI, fall back to the ZERO_HOME environment variable.
        if (result == null || isZerohomeOldCLI(result)) {
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "findZerohomeFromAppHome", "zerohome not found or points to old CLI - trying to use backup of ZERO_HOME env");
            }
            String zerohomeEnv = System.getenv(Utils.ZEROHOME_ENVIRONMENT_KEY);
            if (zerohomeEnv != null) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "fineZerohomeFromAppHome", "Found ZERO_HOME with value of " + zerohomeEnv);
                }
                result = new File(zerohomeEnv);
            }
        }

        // Ensure that we have a real directory.
        if (result != null && result.isDirectory()) {
            return result;
        }

        return null;
    }

    /**
     * An "ant" subdirectory under zerohome is what marks the old CLI.
     */
    public static boolean isZerohomeOldCLI(File zerohome) {
        final File antDir = new File(zerohome, "ant");
        if (antDir.exists() && antDir.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the file is missing or cannot be read. An empty file yields an empty
     * Properties object, not null.
     */
    public static Properties loadResolvedProperties(File appHome) {
        Properties result = null;

        FileInputStream fis = null;
        File resolvedPropsFile = new File(appHome, Utils.RESOLVEDINFO_PROPERTIES);
        if (resolvedPropsFile.exists()) {
            try {
                Properties tempProps = new Properties();
                fis = new FileInputStream(resolvedPropsFile);               
                tempProps.load(fis);
                // Since loaded successfully, set as outgoing value
                result = tempProps;
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadResolvedProperties", "ERROR_PROCESSING_RESOLVED_PROPERTIES", e, e);
            } finally {
                // The stream is closed in finally so it is released even when load fails.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    // Just ignore closing if exception is thrown
                }
            }
        } else {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "loadResolvedProperties", "RESOLVEDINFO_FILE_NOT_FOUND", resolvedPropsFile);
        }

        return result;
    }

    /**
     * This is a utility method that will recursively delete all files and directories for
     * the specified directory. Be very careful when using this method, code defensively and
     * do this
     * 
     * <pre>
     * if(logger.isLoggable(Level.INFO))
     * {
     *     logger.log(Level.INFO, "deleteTree", "***** DELETING TREE: " + dir.getAbsolutePath());
     * }
     * Utils.deleteTree(dir);
     * </pre>
     * 
     * @param dir The directory that needs to be removed.
     */
    public static void deleteTree(File dir) {
        // Children are removed before their directory, because File.delete fails on a non-empty
        // directory. Delete results are ignored, so anything that fails stays behind without
        // notice. A path that does not exist is left alone.
        if (dir.isDirectory()) {
            // Recursively process all sub directories and files
            File[] files = dir.listFiles();
            // listFiles returns null on an I/O error. In that case the directory delete below
            // fails silently.
            if (files != null) {
                for (File aFile : files) {
                    deleteTree(aFile);
                }
            }
            // Delete the directory.
            dir.delete();
        } else if (dir.isFile()) {
            dir.delete();
        }
    }

}
