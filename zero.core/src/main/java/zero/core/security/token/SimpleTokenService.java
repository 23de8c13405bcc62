/*
 * Issues, checks and expires a cookie-borne login token whose value is a JSON map of app name,
 * host:port, username and expiration, encrypted with the configured secret key. onAttachToken
 * builds the map from request and config values, encrypts it and appends the cookie to the
 * outgoing cookie list. onValidateToken decrypts the first incoming cookie of that name and
 * publishes its username at /event/username if the expiration is still in the future.
 * onInvalidateToken sends an empty, zero-age cookie with the same path, secure flag and domain so
 * the browser drops it. All three exchange request state through GlobalContext.
 */
package zero.core.security.token;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.cookie.Cookie;
import zero.core.security.encryption.SecretToken;
import zero.json.Json;

public class SimpleTokenService {
    /**
     * Keys of the JSON map inside the token; onAttachToken writes all four and onValidateToken
     * reads them back, so both sides depend on the same strings.
     */
    private static final String APP_NAME = "app.name";
    private static final String USERNAME = "username";
    private static final String HOST_PORT = "host.port";
    private static final String EXPIRATION = "expiration";

    private static final String CLASS_NAME = SimpleTokenService.class
            .getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.core.security.resource.messages");

    /**
     * Read once when the class is initialised, so a later change to the configured cookie name is
     * not seen by getCookieName.
     */
    private static final String COOKIE_NAME  = (String) GlobalContext
            .zget("/config/security/token/simple#cookieName");

    /**
     * Validates the token from the request. It has two parts
     * 1-decrypt the cookie
     * 2-validate the decrypted value
     * 
     * only valid tokens will set a username on the event data
     */
    public final void onValidateToken() {
        
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLASS_NAME, "onValidateToken");
        }
        
        final String cookieName = getCookieName();

        //getting the cookie list from GlobalContext
        List<Cookie> cookies = GlobalContext.zget(
                "/request/cookies/in#" + cookieName, Collections.<Cookie>emptyList());
        
        //only the first one is used
        int size = cookies.size();
        // With no cookie of this name the method just exits and no username is published.
        if (size > 0) {
            Cookie tokenCookie = cookies.get(0);
            //retrieving the value from the cookie
            String encryptedToken = tokenCookie.getValue();

            String secretKey = (String) GlobalContext.zget(
                    "/config/security/secretKey", null);

            //validation - the encryption key must have been set
            if (secretKey == null) {
                // A missing key is logged and the request is left without a username rather than
                // failed, whereas onAttachToken throws in the same case.
                logger.logp(Level.SEVERE, CLASS_NAME, "onValidateToken",
                        "Cannot validate " + cookieName
                                + ": secret key has not been defined");
                // We cannot validate this request
                return;
            }
            
            if (encryptedToken != null) {
                //decrypting the string
                Map<String, String> map;
                // Decryption and JSON decoding share one catch, so a cookie value that cannot be
                // decrypted or parsed ends the method here without touching /event/username.
                try {
                    String decryptedContent = SecretToken.decryptString(
                            secretKey, encryptedToken);
                    //Deserializing the JSON string
                    map = (Map<String, String>) Json.decode(decryptedContent);
                } catch (Exception e) {
                    //we cannot validate this request, since the encrypted token
                    //cannot be decrypted or converted
                    logger.logp(Level.SEVERE, CLASS_NAME, "onValidateToken",
                            "Cannot validate " + cookieName
                                    + ": token could not be decrypted or decoded", e);
                    return;
                }

                // The expiration is an absolute time in epoch milliseconds written by
                // onAttachToken. For example, a stored 1,000,000 with the clock at 999,000 is
                // valid, and at 1,000,000 it has already expired because the comparison is strict.
                long expD = Long.parseLong(map.get(EXPIRATION));
                boolean validToken = expD > System.currentTimeMillis();
                String username = map.get(USERNAME);

                if (validToken) {
                    // An expired token raises no error; it simply publishes no username, leaving
                    // the request as if no token had been sent.
                    GlobalContext.zput("/event/username", username);
                }
                
                // host.port and app.name are only logged here; validation does not compare them
                // with the current request.
                if(logger.isLoggable(Level.FINE)){
                    logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "username =[" + username + "] validToken [" + validToken + "]");
                    logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "expiration =[" + expD + "]");
                    logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "host:port that created token =[" + map.get(HOST_PORT) + "]");
                    logger.logp(Level.FINE, CLASS_NAME, "onValidateToken", "app name that created token =[" + map.get(APP_NAME) + "]");
                }
            }
        }
        
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLASS_NAME, "onValidateToken");
        }

    }
    
    /**
     * Builds the encrypted token and adds it as a cookie to the outgoing cookies.
     */
    public final void onAttachToken(){
        
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLASS_NAME, "onAttachToken");
        }
        //retrieving the keyphrase from GlobalContext
        String secretKey = (String) GlobalContext
                .zget("/config/security/secretKey", null);
        final String cookieName = getCookieName();
        
        
        // Without a key no token can be encrypted, so the attach event fails with a
        // RuntimeException after logging.
        if (secretKey == null) {
            logger.logp(Level.SEVERE, CLASS_NAME, "attachToken", "Cannot attach " + cookieName + " since secret key has not been configured");
            throw new RuntimeException("Secret key has not been configured");
        }
        
        String username = (String)GlobalContext.zget("/event/username");
        String appName = (String)GlobalContext.zget("/config/name");

        // Stored in the token as serverName:serverPort, for example app.example.com:8080.
        String host =  ((String) GlobalContext.zget("/request/serverName")) +
                ":" + GlobalContext.zget("/request/serverPort");
        

        long expirationTime =  (Long)GlobalContext.zget("/config/security/token/simple#tokenExpiration");
        // to milliseconds -- ie, minutes X 60 X 1000
        long expires = expirationTime * 60 * 1000;
        // With tokenExpiration set to 30 the stored expiration is now plus 1,800,000 ms, kept as a
        // decimal string because the map holds only strings.
        String expirationDate = String.valueOf(System.currentTimeMillis() + expires);
        
        
        Map<String, String> contents = new HashMap<String, String>();
        
        contents.put(APP_NAME, appName);
        contents.put(HOST_PORT, host);
        contents.put(USERNAME, username);
        contents.put(EXPIRATION, expirationDate);

        //encoding the map
        String encryptedValue;
        try{
            String encodedValue = Json.encode(contents);
            encryptedValue = SecretToken.encryptString(secretKey, encodedValue);
        }catch(Exception e){
            throw new RuntimeException("Cannot attach " + cookieName + ": contents could not be encrypted" , e);
        }
        
        //Cookie(String name, String value)
        Cookie newCookie = new Cookie(cookieName, encryptedValue);
        
        boolean createSecuredCookie = GlobalContext.zget(
                "/config/security/token/securedCookie", Boolean.FALSE);
        // The cookie is secure when configuration forces it or when the current request came over
        // https. _invalidateToken computes the same flag so its expiring cookie matches this one.
        boolean isSecure = createSecuredCookie || "https".equalsIgnoreCase(
                        (String) GlobalContext.zget(GlobalContextURIs.Request.SCHEME, null));
        
        newCookie.setPath("/");
        newCookie.setSecure(isSecure);
        // A null domain, returned when the host matches no SSO domain, leaves the cookie tied to
        // the host alone.
        String ssoDomain = TokenUtils.getSSODomain((List<String>) GlobalContext
                .zget("/config/security/token/simple#ssoDomains", Collections.EMPTY_LIST));
        
        if (ssoDomain != null){
            newCookie.setDomain(ssoDomain);
        }
        
        // The outgoing cookie list is changed in place and then stored back under the same key.
        List<Cookie> outCookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
        outCookies.add(newCookie);
        GlobalContext.zput("/request/cookies/out", outCookies);
        
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLASS_NAME, "onAttachToken");
        }
    }
    
    
    /**
     * Delegates to _invalidateToken, which holds all of the logic.
     */
    public final void onInvalidateToken() {
        _invalidateToken();
    }

    /**
     * Invalidates any token present on the request by adding an expired
     * cookie to the 'out' cookies.
     */
    private final void _invalidateToken() {

        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLASS_NAME, "onInvalidateToken");
        }
        
        final String cookieName = getCookieName();
        //getting the cookie list from GlobalContext
        List<Cookie> cookies = GlobalContext.zget(
                "/request/cookies/in#" + cookieName, Collections.<Cookie>emptyList());          
       
       
        //If created as secured, then we must also expire as secured, otherwise it will not expire
        boolean createSecuredCookie = GlobalContext.zget(
                "/config/security/token/securedCookie", Boolean.FALSE);
        final boolean isSecured = createSecuredCookie
                || ((String)GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");
    
        
        // An expiring cookie is only sent when the request actually carried the token cookie;
        // otherwise nothing is added to the outgoing list.
        if (!cookies.isEmpty()) {
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME, "onInvalidateToken", "Found " + cookieName + ".  Will expire token now.");
            }
            Cookie simpleToken = new Cookie(cookieName, "");
            
            simpleToken.setPath("/");
            simpleToken.setSecure(isSecured);
            // An empty value with max age 0 tells the browser to delete the cookie. Path and
            // domain are chosen the same way as in onAttachToken so the browser matches it to the
            // stored cookie.
            simpleToken.setMaxAge(0);  
            simpleToken.setDomain(TokenUtils.getSSODomain((List<String>) GlobalContext
                       .zget("/config/security/token/simple#ssoDomains", Collections.EMPTY_LIST)));
            List<Cookie> outCookies = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
            outCookies.add(simpleToken);
            GlobalContext.zput("/request/cookies/out", outCookies);         
        } else {
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME, "onInvalidateToken", cookieName + " did not exist in request");
            }
        }
       
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLASS_NAME, "onInvalidateToken");
        }
    }
    
    /**
     * Returns the name read from configuration at class load; it is used both for the incoming
     * lookup and for the outgoing cookie.
     */
    public static String getCookieName(){
        return COOKIE_NAME;
    }
}
