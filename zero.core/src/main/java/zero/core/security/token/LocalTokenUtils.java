package zero.core.security.token;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A token is valid while a file of that name exists directly under appHome plus
 * PRIVATE_MANAGER_STORE_DIRECTORY.
 */
public class LocalTokenUtils {
   
    private final static String CLASS_NAME =  LocalTokenUtils.class.getName();
    
    private final static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");
    
    public static final String  SECURITY_TOKEN_HEADER           = "securedToken";
    
    /**
     * The private directory in which the management tool stores its secret
     */
    public static final String
        PRIVATE_MANAGER_STORE_DIRECTORY = "/.zero/private/manager";
    
    private static SecureRandom SECURE_RANDOM;
    
    static {
        // If SHA1PRNG cannot be obtained, the platform default SecureRandom is used, so
        // SECURE_RANDOM is always set.
        try {
            SECURE_RANDOM = SecureRandom.getInstance("SHA1PRNG");
        }
        catch (Exception e) {
            SECURE_RANDOM = new SecureRandom();
        }
    }
    
    /**
     * Creates a private token in the ".zero" directory of the applications home directory.
     * The purpose for this private token is to protect the tool admin rest services.
     * Only those who are able to read this file will be able to execute the services.
     * 
     * Zero Applications must run with the same security context as the management tool 
     * for this to work correctly.
     * 
     * @param appHome  The location of the applications installation
     * 
     * @return         The new private token
     *  
     */
    public static String createToken(String appHome) {
        
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLASS_NAME, "createToken", appHome);
        }
        
        String generatedKey = null;
        try {
            
            // The token is the decimal text of a random long, 1 to 20 characters, and it may start
            // with "-".
            generatedKey = String.valueOf(SECURE_RANDOM.nextLong());
          
            // File resolves the leading-slash child under appHome, so "/opt/app" gives
            // "/opt/app/.zero/private/manager".
            File rootDirectory = new File(appHome, PRIVATE_MANAGER_STORE_DIRECTORY);  
            
            if (!rootDirectory.exists()) {
                boolean result = rootDirectory.mkdirs();
                if (!result) {
                    throw new IOException("failed to create directory " + rootDirectory);
                }
            }
             
            File tokenFile = new File(rootDirectory, generatedKey);
            if (_logger.isLoggable(Level.FINE)) {
                _logger.logp(Level.FINE, CLASS_NAME, "createToken", "tokenFile " + tokenFile);
            }
            // createNewFile returns false when the name already exists, so a colliding value fails
            // rather than reusing another token.
            boolean result = tokenFile.createNewFile();
            if (!result) {
                throw new IOException("failed to create new token file " + tokenFile);
            }
            
            // The file is removed at normal JVM exit, so tokens do not survive a restart.
            tokenFile.deleteOnExit();
        }
        catch (Exception e) {
            // Any failure, including directory creation, is rethrown unchecked and no token is
            // returned.
            throw new RuntimeException(e);
        }
        
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(CLASS_NAME, "createToken", generatedKey);
        }
        return generatedKey;
    }
    
    public static void deleteToken(String appHome, String token) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLASS_NAME, "deleteToken", new Object[] 
                    {appHome, token});
        }
        
        File rootDirectory = new File(appHome, PRIVATE_MANAGER_STORE_DIRECTORY);
        File tokenFile = new File(rootDirectory, token);
        if (_logger.isLoggable(Level.FINE)) {
            _logger.logp(Level.FINE, CLASS_NAME, "deleteToken", "tokenFile " + tokenFile);
        }
        boolean result = false;
        // Deleting a token that has no file does nothing; the result is only logged.
        if (tokenFile.exists()) {
            result = tokenFile.delete();
        }
        
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(CLASS_NAME, "deleteToken", new Object[] {token, result});
        }
    }
    
    public static boolean validateToken(String appHome, String token) {
        if (_logger.isLoggable(Level.FINER)) {
            _logger.entering(CLASS_NAME, "validateToken", new Object[] {appHome, token});
        }
        
        boolean result = false;
        // A null token, or a missing private directory, is always invalid.
        if (token != null) {
            File managerPrivateDir = new File(appHome, PRIVATE_MANAGER_STORE_DIRECTORY);
            if (_logger.isLoggable(Level.FINE)) {
                _logger.logp(Level.FINE, CLASS_NAME, "validateToken", "private directory " + managerPrivateDir);
            }
            if (managerPrivateDir.exists()) {
                File securedTokenFile = new File(managerPrivateDir, token);
                // only a token file directly inside the private directory counts
                result = securedTokenFile.isFile()
                        && managerPrivateDir.equals(securedTokenFile.getParentFile());
            }
        }
        
        if (_logger.isLoggable(Level.FINER)) {
            _logger.exiting(CLASS_NAME, "validateToken",  result);
        }
        
        return result;
    }

}
