/*
 * Reads, issues and clears the LTPA 2 sign-on cookie for a request, moving the user name between
 * that cookie and the global context. onValidateToken takes the first incoming cookie with the
 * configured name, Base64-decodes it, has validateTokenBytes check it and split the realm and user
 * name out of the token id, and stores the name at /event/username. onAttachToken reads that same
 * key, builds a token through createToken and appends it as a Base64 cookie to the outgoing cookie
 * list. onInvalidateToken appends an empty, zero-age cookie with the same name, path and domain.
 * Both helpers load the keys and realm from the configured key import file on each call and
 * configure a new factory.
 */
package zero.core.security.token.ltpa;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.logging.LogHelper;
import zero.core.security.token.TokenUtils;
import zero.core.security.util.Base64;
import zero.core.security.util.XOREncoder;
import zero.util.UTF8Constants;

/**
 * Implementation of the services that process the LTPA 2 tokens.
 */
public class LTPATokenService {

	private static final String CLASS_NAME = LTPATokenService.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Read from the global context once, when the class is initialised, so every later call uses
	 * this value even if the configuration changes.
	 */
	private static final String COOKIE_NAME = (String)GlobalContext.zget("/config/security/token/ltpa2#cookieName");

	//////////////////////////////
	/// Services.              ///
	//////////////////////////////

	/**
	 * On Validate Token.
	 */
	public final void onValidateToken() {

		if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "onValidateToken");

		// Get the LTPA 2 cookie.

		String cookieName = getCookieName();
		// The null default means a request without this cookie skips validation and leaves
		// /event/username untouched.
		ArrayList<Cookie> cookies = (ArrayList<Cookie>)GlobalContext.zget("/request/cookies/in#"+ cookieName, null);

		if(cookies != null && cookies.size() > 0){
			// Only the first cookie with the name is used; any duplicates are ignored.
			String token_encrypted_str = cookies.get(0).getValue();

			// Only TokenException is caught here: a bad token is logged as SEVERE and the request
			// goes on with no user name set.
			try{
				// Validate the token and extract the principals

				String username = validateTokenBytes( Base64.decode(token_encrypted_str) );
				// Assign the principals to the global context

				GlobalContext.zput("/event/username", username);

				if(logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, "onValidateToken", "EXTRACTED_USERNAME", new Object[]{username});
			}catch(TokenException ex){
				// Impossible to validate the token.

				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onValidateToken", "VALIDATE_TOKEN_ERROR", ex);
			}
		}

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onValidateToken");
	}

	/**
	 * On Attach Token.
	 */
	public final void onAttachToken() {

		if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "onAttachToken");

		// Build the LTPA 2 cookie.

		String cookieName = getCookieName();
		// Expected to be set beforehand, for example by onValidateToken; it goes into createToken
		// unchecked.
		String username = (String)GlobalContext.zget("/event/username");
		try{
			// Create the token

			Token ltpa2Op = createToken(username);

			// Encrypt the token as a response cookie string

			byte[] bytes = ltpa2Op.getBytes();
			String ltpa2Str = Base64.encode(bytes);

			// Save the new LTPA 2 cookie as out cookie

			Cookie cookie = new Cookie(cookieName, ltpa2Str);
			cookie.setPath("/");
			// The cookie is marked secure when the configuration forces it (default false) or the
			// request scheme is https in any letter case.
			boolean cookieSecured = GlobalContext.zget("/config/security/token/securedCookie", Boolean.FALSE).booleanValue();
			boolean isSecure = cookieSecured || ((String)GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");
			cookie.setSecure(isSecure);
			// The domain comes from TokenUtils.getSSODomain over the configured domain list, with
			// an empty list when none is configured.
			cookie.setDomain( TokenUtils.getSSODomain((List<String>)GlobalContext.zget("/config/security/token/ltpa2#ssoDomains", Collections.EMPTY_LIST)) );

			// The outgoing list must already exist; the new cookie is appended to it and the list
			// is written back.
			List<Cookie> cookies = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
			cookies.add(cookie);

			GlobalContext.zput("/request/cookies/out", cookies);

			if(logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, "onAttachToken", "Created cookie {0}",  new Object[]{ CookieUtils.toString(cookie) });

		}catch(TokenException e){
			// Unlike a validation failure, a failure to build the token is wrapped and rethrown,
			// so the request does not go on without its cookie.
			throw new RuntimeException(e);
		}

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onAttachToken");
	}

	/**
	 * On Invalidate Token.
	 */
	public final void onInvalidateToken() {

		if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "onInvalidateToken");

		// Invalidate the LTPA 2 cookie.

		String cookieName = getCookieName();

		Cookie cookie = new Cookie(cookieName, "");
		// A max age of zero tells the browser to drop the cookie; the path, secure flag and domain
		// match onAttachToken so the same cookie is the one removed.
		cookie.setMaxAge(0);
		cookie.setPath("/");
		boolean cookieSecured = GlobalContext.zget("/config/security/token/securedCookie", Boolean.FALSE).booleanValue();
		// With the literal first, a missing scheme gives false instead of an exception.
		boolean isSecure = cookieSecured || "https".equalsIgnoreCase((String)GlobalContext.zget(GlobalContextURIs.Request.SCHEME, null));
		cookie.setSecure(isSecure);
		cookie.setDomain( TokenUtils.getSSODomain((List<String>)GlobalContext.zget("/config/security/token/ltpa2#ssoDomains", Collections.EMPTY_LIST)) );

		List<Cookie> cookies = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
		cookies.add(cookie);

		GlobalContext.zput("/request/cookies/out", cookies);

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onInvalidateToken");
	}

	//////////////////////////
	/// Utility Methods.   ///
	//////////////////////////

	/**
	 * Create an LTPA Token from an Userid
	 *
	 * @param username
	 * @return A created token.
	 * @throws TokenException
	 */
	private static final Token createToken(String username) throws TokenException{

		if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "createToken", new Object[]{username});

		// Prepare the ltpa2 configuration.

		String keyImportFile = (String)GlobalContext.zget("/config/security/token/ltpa2#keyImportFile");
		String keyPasswordStr = (String)GlobalContext.zget("/config/security/token/ltpa2#keyPassword");
		// A password stored with the "<xor>" prefix is decoded by XOREncoder first; any other
		// value is used as it stands before the UTF-8 conversion.
		if(keyPasswordStr.startsWith("<xor>")){
			keyPasswordStr = XOREncoder.decode(keyPasswordStr);
		}
		byte[] keyPassword = UTF8Constants.getUTF8Bytes(keyPasswordStr);
		Long keyExpiration = (Long)GlobalContext.zget("/config/security/token/ltpa2#tokenExpiration");

		LTPAKeyInfoManager keyInfoMgr = LTPAKeyInfoManager.getInstance();

		// This must run before the getters below, which look up key data by the same file path.
		keyInfoMgr.prepareLTPAKeyInfo(keyImportFile, keyPassword);

		byte[] keyEncoded = keyInfoMgr.getPrivateKey(keyImportFile);

		// The private key, public key, secret key and realm are all required; if any is missing, a
		// TokenException naming the file is thrown.
		if(keyEncoded == null){
			String mes = MessageFormat.format("No private key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}

		LTPAPrivateKey privateKey = new LTPAPrivateKey(keyEncoded);

		keyEncoded = keyInfoMgr.getPublicKey(keyImportFile);

		if(keyEncoded == null){
			String mes = MessageFormat.format("No public key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}

		LTPAPublicKey publicKey = new LTPAPublicKey(keyEncoded);

		keyEncoded = keyInfoMgr.getSecretKey(keyImportFile);

		if(keyEncoded == null){
			String mes = MessageFormat.format("No secret key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}
		byte[] secretKey = keyEncoded;

		String realm = keyInfoMgr.getRealm(keyImportFile);

		if(realm == null){
			String mes = MessageFormat.format("No realm in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}

		// Create the HashMap used by the token factory to configure the token.

		Map<String, Object> configuration = new HashMap<>();
		// Keys under which the factory expects its settings; the expiration is passed through from
		// the configuration.
		configuration.put("expiration", keyExpiration);
		configuration.put("ltpa_shared_key",  secretKey);
		configuration.put("ltpa_public_key",  publicKey);
		configuration.put("ltpa_private_key", privateKey);

		// Initialize the token factory.

		TokenFactory tokenFactory = new LTPAToken2Factory();
		// The factory has to be initialised with the keys before createToken is called.
		tokenFactory.initialize(configuration);

		// Create the token.

		String uniqueId = "user:"+ realm +"/"+ username;

		// The same map is reused, so it is cleared and the token request holds only the unique id.
		configuration.clear();
		// For realm "r1" and user "alice" the id is "user:r1/alice", the form validateTokenBytes
		// splits back apart.
		configuration.put("unique_id", uniqueId);

		Token token = tokenFactory.createToken(configuration);

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "createToken", token);

		return token;
	}

	/**
	 * Validate an encrypted LTPA token.
	 *
	 * @param tokenData
	 * @return userid
	 * @throws TokenException
	 */
	private static final String validateTokenBytes(byte[] tokenData)
			throws TokenException{

		// Loads the same keys and realm as createToken, so only tokens made with this key file
		// validate.
		if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "validateTokenBytes", new Object[]{tokenData});

		// Prepare the ltpa2 configuration.

		String keyImportFile = (String)GlobalContext.zget("/config/security/token/ltpa2#keyImportFile");
		String keyPasswordStr = (String)GlobalContext.zget("/config/security/token/ltpa2#keyPassword");
		if(keyPasswordStr.startsWith("<xor>")){
			keyPasswordStr = XOREncoder.decode(keyPasswordStr);
		}
		byte[] keyPassword = UTF8Constants.getUTF8Bytes(keyPasswordStr);
		Long keyExpiration = (Long)GlobalContext.zget("/config/security/token/ltpa2#tokenExpiration");

		LTPAKeyInfoManager keyInfoManager = LTPAKeyInfoManager.getInstance();

		keyInfoManager.prepareLTPAKeyInfo(keyImportFile, keyPassword);

		byte[] keyEncoded = keyInfoManager.getPrivateKey(keyImportFile);

		if(keyEncoded == null){
			String mes = MessageFormat.format("No private key in the key import file \"{0}\"", keyImportFile);
			throw new TokenException(mes);
		}
		LTPAPrivateKey privateKey = new LTPAPrivateKey(keyEncoded);

		keyEncoded = keyInfoManager.getPublicKey(keyImportFile);

		if(keyEncoded == null){
			String mes = "No public key in the key import file \"{0}\"";
			mes = MessageFormat.format(mes, keyImportFile);
			throw new TokenException(mes);
		}
		LTPAPublicKey publicKey = new LTPAPublicKey(keyEncoded);

		keyEncoded = keyInfoManager.getSecretKey(keyImportFile);

		if(keyEncoded == null){
			String mes = "No secret key in the key import file \"{0}\"";
			mes = MessageFormat.format(mes, keyImportFile);
			throw new TokenException(mes);
		}
		byte[] secretKey = keyEncoded;

		String configRealm = keyInfoManager.getRealm(keyImportFile);

		if(configRealm == null){
			String mes = "No realm in the key import file \"{0}\"";
			mes = MessageFormat.format(mes, keyImportFile);
			throw new TokenException(mes);
		}

		// Create the HashMap used by the token factory to configure the token.

		Map<String, Object> configuration = new HashMap<>();
		configuration.put("expiration", keyExpiration);
		configuration.put("ltpa_shared_key",  secretKey);
		configuration.put("ltpa_public_key",  publicKey);
		configuration.put("ltpa_private_key", privateKey);

		// Initialize the token factory.

		TokenFactory tokenFactory = new LTPAToken2Factory();
		tokenFactory.initialize(configuration);

		// Validate the token.

		Token token = tokenFactory.validateTokenBytes(tokenData);

		// Extract the user unique identifier.

		String uniqueId = token.getId();

		String username = null;
		String realm = null;

		// Example: "user:r1/alice" has ':' at 4 and '/' at 7, giving realm "r1" and username
		// "alice".
		int index = uniqueId.indexOf(":");

		if(index >= 0){
			// uniqueId has a "<prefix>:" part.

			int index2 = uniqueId.indexOf("/", index + 1);
			if(index2 >= 0){
				// uniqueId format is "<prefix>:<realm>/<username>".

				realm = uniqueId.substring(index + 1, index2);
				username = uniqueId.substring(index2 + 1);

				if(logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "Extracted realm is \"{0}\"", realm);
				if(logger.isLoggable(Level.FINER)) LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "Extracted username is \"{0}\"", username);
			}else{
				// uniqueId format is "<prefix>:<username>".

				username = uniqueId.substring(index + 1);

				if(logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "onLtpa2Validate", "Failed to parse the user unique identifier \"{0}\"", username);
			}
		}else{
			// uniqueId has no prefix.

			username = uniqueId;

			if(logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "onLtpa2Validate", "USERNAME_PARSING_ERROR", username);
		}

		// The extracted realm must equal the configured realm exactly and case-sensitively; a
		// token from another realm fails even after the factory has accepted it.
		if(!configRealm.equals(realm)){
			// The message pattern comes from the logger's resource bundle and is filled with the
			// configured and extracted realm.
			String mes = logger.getResourceBundle().getString("REALM_VALIDATION_ERROR");
			mes = MessageFormat.format(mes, configRealm, realm);
			throw new TokenException(mes);
		}

		if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "validateTokenBytes", username);
		return username;
	}

	/**
	 * Public so other code can find the name of the cookie this service reads and writes.
	 */
	public static String getCookieName(){
		return COOKIE_NAME;
	}

}
