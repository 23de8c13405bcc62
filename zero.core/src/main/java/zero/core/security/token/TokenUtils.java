/*
 * Chooses the cookie domain for single sign-on from the current request's server name.
 * getSSODomain drops the first label of the host name and resolves the full name to rule out a
 * literal IP address. It then returns the first configured SSO domain that the remaining suffix
 * ends with, or null. Resolved addresses are kept in a small bounded cache shared by all callers.
 */
package zero.core.security.token;

import java.net.InetAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class TokenUtils {

    private static final int MAX_ENTRIES = 50;
    /**
     * An insertion-ordered map that drops its oldest entry once it would exceed MAX_ENTRIES, so
     * the 51st distinct server name evicts the first one cached. It is wrapped as synchronized so
     * concurrent requests can share it.
     */
    private static Map<String, String> hostCache = Collections
            .synchronizedMap(new LinkedHashMap<String, String>() {

                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<String, String> eldest) {
                    return size() > MAX_ENTRIES;
                }

            });

    private static final String CLASS_NAME = TokenUtils.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.core.security.resource.messages");

    public static String getSSODomain(List<String> ssoDomains) {
        
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getSSODomain");
        }
        
        String serverName = (String) GlobalContext.zget("/request/serverName");
       

        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "getSSODomain", "serverName["
                    + serverName + "]");
        }
        
        String domain = null;

        // A name with no dot skips all lookups and returns null, so a cookie for a bare host name
        // gets no domain.
        int firstDot = serverName.indexOf(".");

        // A server name without a dot is a simple host name and gets no SSO domain

        if (firstDot > -1) {
            try {
                // baseName keeps the leading dot: for app.example.com it is .example.com, which
                // ends with either example.com or .example.com in the allowed list.
                String baseName =  serverName.substring(firstDot);
                String hostAddress = hostCache.get(serverName);

                // Resolution happens only on a cache miss; a name that fails to resolve throws, is
                // never cached, and is therefore retried on every call.
                if (hostAddress == null) {
                    
                    hostAddress = InetAddress.getByName(serverName)
                            .getHostAddress().trim();
                    
                    hostCache.put(serverName, hostAddress);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "getSSODomain",
                            "baseName[" + baseName + "] hostAddress ["
                                    + hostAddress + "]");
                }
                
                

                // an IP address resolves to itself; otherwise check if the
                // baseName is in the list of allowed domains

                if (!serverName.equals(hostAddress)) {
                    
                    // Domains are tried in list order and the first suffix match wins; an empty
                    // list yields null.
                    for (String ssoDomain : ssoDomains) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.logp(Level.FINE, CLASS_NAME, "getSSODomain",
                                    "matching against[" + ssoDomain + "]");
                        }
                        if (baseName.endsWith(ssoDomain)) {
                            if (logger.isLoggable(Level.FINE)) {
                                logger.logp(Level.FINE, CLASS_NAME,
                                        "getSSODomain",
                                        "found match[" + ssoDomain + "]");
                            }
                            domain = ssoDomain;
                            break;
                        } 
                    }

                }

            } catch (Exception e) {

                // A resolution failure is logged only at FINE and the method returns null, so the
                // caller's cookie gets no domain.
                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "getSSODomain",
                            "Unable to obtain servername info", e);
                }

            }
       }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getSSODomain", domain);
        }
        
        return domain;
   }
}
