/*
 * Logs users in through JAAS and manages their token by firing token events through EventEngine.
 * It publishes the resulting principals under "/request/subject". The login(handler) path runs
 * populateSubjectInfo and then attachToken, which fires the attach event and adds a CSRF
 * principal. validateToken fires the validate event, loads the user's principals from UserService,
 * and builds a subject from them. logout fires the logout event and deletes the CSRF credential.
 * The private callEventEngine lets token events fall back to a name made from the configured token
 * type plus a suffix, such as "Validate", "Attach" or "Logout".
 */
package zero.core.security;

import java.io.FileNotFoundException;
import java.security.Principal;
import zero.core.security.Group;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.util.RoleMapper;

/**
 * Helper class to validate/login/logout the token
 */

public class TokenService {

	private static final String CLASS_NAME = TokenService.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Populates the request subject info (users, groups, code principals,
	 * remote user and roles) from the given subject.
	 */
	public static final void populateSubjectInfo(Subject subject) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "populateSubjectInfo", subject);

		// The lists start empty, so a null or empty subject still publishes empty lists and a new
		// RoleMapper.
		List<String> userNames = new ArrayList<String>();
		List<String> remoteCodePrincipalNames = new ArrayList<String>();
		List<String> groupNames = new ArrayList<String>();

		if (subject != null) {

			// Sort the principal names into groups, code principals and users.

			Set<Principal> principals = subject.getPrincipals();

			Iterator<Principal> iterator = principals.iterator();
			while (iterator.hasNext()) {
				// Principals are checked in order: Group first, then CodePrincipal, then anything
				// else as a user. A principal matching two types lands only in the first.
				Object obj = iterator.next();

				// Groups go to the group names list.

				if (obj instanceof Group) {

					groupNames.add(((Principal) obj).getName());

				}

				// Remote code principals go to the code principals list.

				else if (obj instanceof CodePrincipal) {
					remoteCodePrincipalNames.add(((Principal) obj).getName());

				}

				// Otherwise it is treated as a user.

				else {

					// Add the original principal.

					Principal principal = (Principal) obj;
					// A PrincipalImpl with a unique name adds two entries. For example, name "u1"
					// with unique name "id-u1" yields users ["u1", "id-u1"].
					userNames.add(principal.getName());

					// Also add the unique name, if there is one.

					if (obj instanceof PrincipalImpl) {
						String uniqueName = ((PrincipalImpl) obj).getUniqueName();
						if (uniqueName != null)
							userNames.add(uniqueName);
					}
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "added groups ->" + groupNames);
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "added users ->" + userNames);
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo",
						"added code principals ->" + remoteCodePrincipalNames);
			}
			Set<Object> creds = subject.getPublicCredentials();
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "credentials ->" + creds);
			}
			// remoteUser is put only when there is exactly one public credential and it is a
			// Principal. Otherwise the existing value is left untouched.
			if (creds.size() == 1) {
				Object cred = creds.iterator().next();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "populateSubjectInfo", "cred ->" + cred);
				}
				if (cred instanceof Principal) {
					GlobalContext.zput("/request/subject/remoteUser", ((Principal) cred).getName());
				}
			}
		}

		GlobalContext.zput("/request/subject/roles", new RoleMapper());
		// The lists are wrapped read-only before they are published to the request context.
		GlobalContext.zput("/request/subject/users", Collections.unmodifiableList(userNames));
		GlobalContext.zput("/request/subject/groups", Collections.unmodifiableList(groupNames));
		GlobalContext.zput("/request/subject/remoteCodePrincipals",
				Collections.unmodifiableList(remoteCodePrincipalNames));
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "populateSubjectInfo");
	}

	/**
	 * Validate against the stored token
	 * 
	 * @return the subject, empty if the token is not valid.
	 */
	public static final Subject validateToken() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "validateToken");
		String tokenType = (String) GlobalContext.zget("/config/security/token/tokenType");
		String username = null;
		try {
			// The data MUST return a key "username", and be null if
			// credentials are invalid.
			Map<String, Object> returnedEventData = callEventEngine("validateToken", tokenType + "Validate", null,
					OneOrNoneDispatcher.INSTANCE);
			if (returnedEventData != null) {
				username = (String) returnedEventData.get("username");
			}
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validateToken", "VALIDATE_TOKEN_ERROR", e);
		}
		// When no username comes back, this empty subject is returned without calling setReadOnly
		// or populateSubjectInfo.
		Subject sub = new Subject();
		if (username != null) {
			// valid token, populate subject info
			UserService us = UserServiceFactory.getUserService();
			try {
				Set<Principal> principals = us.getUser(username);
				// We populate the subject from the user service
				Principal user = null;
				// The first PrincipalImpl becomes the single public credential.
				// populateSubjectInfo then turns it into "/request/subject/remoteUser".
				for (Principal p : principals) {
					if (p instanceof PrincipalImpl) {
						user = p;
						break;
					}
				}
				sub.getPrincipals().addAll(principals);
				if (user != null) {
					sub.getPublicCredentials().add(user);
				}
				// The CSRF principal is added only when the CSRF token also validates.
				boolean isvalid = CSRFProtectorInternals.validateToken();
				if (isvalid) {
					sub.getPrincipals().add(CSRFProtectorInternals.getCSRFPrincipal());
				}
				sub.setReadOnly();
			} catch (UserServiceException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validateToken", "unexpected.user.service.exception.error",
						e);
			}
			// This runs even after a UserServiceException, using whatever principals were added
			// before the exception.
			populateSubjectInfo(sub);
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "validateToken", sub);
		return sub;
	}

	public static final void invalidateToken() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "invalidateToken");
		try {
			// No fallback name is tried here. Every exception is logged and swallowed.
			EventEngine.fire("invalidateToken", null, OneOrNoneDispatcher.INSTANCE, false);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invalidateToken", e.getMessage(), e);
		}
	}

	/**
	 * Executes login using the configured callback handler.
	 * 
	 * @return the subject, or null if the callback handler or the login
	 *         context cannot be created.
	 */
	public static final Subject login() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "login");
		Subject subject;
		try {
			// The class name comes from configuration and is loaded with this class's loader. It
			// needs a public no-arg constructor. Any failure here returns null.
			String handlerStr = getCallbackHandler();
			
			@SuppressWarnings( "unchecked" )
			Class<CallbackHandler> handlerClass = (Class<CallbackHandler>) Class.forName(handlerStr, true, TokenService.class.getClassLoader());
			CallbackHandler handler = handlerClass.newInstance();
			subject = login(handler);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login", "CONTEXT_CREATE_ERROR", e);
			subject = null;
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "login", subject);
		return subject;
	}

	/**
	 * Executes login module, populates the subject info and attaches the token.
	 * 
	 * @return the logged-in subject, an empty subject if login fails, or null
	 *         if the login context cannot be created.
	 */
	public static final Subject login(CallbackHandler handler) {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "login", handler);

		Subject subject;
		LoginContext lc = null;

		// Initialize our JAAS modules.

		JAASConfig.initialize();

		// Create LoginContext.

		try {
			// The configured name selects the JAAS login configuration entry for the LoginContext.
			String authService = getAuthService();
			lc = new LoginContext(authService, handler);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login", "CONTEXT_CREATE_ERROR", e);
			// null signals that the login context could not be set up. This is different from the
			// empty subject returned for rejected credentials.
			return null;
		}
		try {
			// Login
			lc.login();

			// Get Subject
			subject = lc.getSubject();
			populateSubjectInfo(subject);
			// attachToken throws LoginException on failure, so a failed token attach goes to the
			// failure branch. That branch replaces the subject with an empty one and republishes
			// empty lists.
			attachToken(subject);
		} catch (LoginException le) {

			// A failed login is only logged at fine level.

			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "Failed to login", le);

			// Use an unpopulated subject.

			subject = new Subject();
			populateSubjectInfo(subject);
			// The user is cleared explicitly because populateSubjectInfo on an empty subject does
			// not touch remoteUser.
			GlobalContext.zput("/request/subject/remoteUser", null);
		}
		// The subject is made read-only only after attachToken has added its CSRF principal.
		subject.setReadOnly();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "login", subject);
		return subject;
	}

	public static final String logout() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "logout");
		String tokenType = (String) GlobalContext.zget("/config/security/token/tokenType");
		String username = null;
		try {
			// The data MUST return a key "username", and be null if
			// credentials are invalid.
			Map<String, Object> returnedEventData = callEventEngine("invalidateToken", tokenType + "Logout", null,
					EventDispatcher.INSTANCE);
			username = (String) returnedEventData.get("username");
			// deleting old credential
			CSRFProtectorInternals.deleteCredential();
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logout", "VALIDATE_TOKEN_ERROR", e);
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "logout");
		return username;
	}

	public static final void attachToken(Subject subject) throws LoginException {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "attachToken", subject);

		Set<Object> creds = subject.getPublicCredentials();
		if (creds.isEmpty()) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "attachToken", "NO_PUBLIC_CREDENTIAL");
		} else {
			// The first public credential is cast to PrincipalImpl. Its unique name is preferred
			// over its plain name as the username passed to attach handlers.
			PrincipalImpl user = (PrincipalImpl) creds.iterator().next();
			try {
				String tokenType = (String) GlobalContext.zget("/config/security/token/tokenType");
				String userName = user.getUniqueName();
				if (userName == null) {
					userName = user.getName();
				}
				Map<String, Object> instanceData = new HashMap<String, Object>();
				instanceData.put("username", userName);
				// This falls back to the token type plus "Attach" when no "attachToken" handler or
				// method exists.
				callEventEngine("attachToken", tokenType + "Attach", instanceData, OneOrNoneDispatcher.INSTANCE);

				// attaching a new credential
				CSRFProtectorInternals.attachNewCredential();
				subject.getPrincipals().add(CSRFProtectorInternals.getCSRFPrincipal());

			} catch (Exception e) {
				// Every failure is wrapped as a LoginException with its cause kept, so login
				// treats it like rejected credentials.
				LoginException le = new LoginException("Failed to attach the token");
				le.initCause(e);
				throw le;
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "attachToken");
	}

	private static final String getAuthService() {
		return (String) GlobalContext.zget("/config/security/jaas/configName");
	}

	private static final String getCallbackHandler() {
		return (String) GlobalContext.zget("/config/security/jaas/callbackHandler");
	}
	
	@SuppressWarnings("unchecked")
    public static final void setCacheControlHeader() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "setCacheControlHeader");
		// The configured cache-control list is copied to the outgoing header. An unset
		// configuration writes null.
		List<String> cacheControlList = (List<String>) GlobalContext.zget(GlobalContextURIs.Config.Security.CACHE_CONTROL, null);
		GlobalContext.zput(GlobalContextURIs.Request.Headers.OUT_CACHE_CONTROL, cacheControlList);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "setCacheControlHeader");
	}

	/**
	 * The primary event is tried once. On a missing handler or method, this retries the fallback
	 * name with a null fallback, so at most one retry happens. With no fallback, the wrapped
	 * exception is thrown. Other exceptions propagate unwrapped.
	 */
	private static Map<String, Object> callEventEngine(String event, String fallbackEvent, Map<String, Object> instanceData, EventDispatcher dispatcher) {
		RuntimeException runtimeException = null;
		try {
			return EventEngine.fire(event, instanceData, dispatcher, true);
		} catch (NoSuchMethodException e) {
			runtimeException = new RuntimeException("Registered handler does not implement method on" + event, e);
		} catch (FileNotFoundException e) {
			runtimeException = new RuntimeException("Registered handler not found for event " + event, e);
		}
		
		// Retry once with the deprecated event name.
		if (runtimeException != null && fallbackEvent != null) {
			if ( logger.isLoggable( Level.FINE ))
				logger.logp( Level.FINE, CLASS_NAME, "callEventEngine", "using deprecated event name" );
			return callEventEngine(fallbackEvent, null, instanceData, dispatcher);
		} else {
			throw runtimeException;
		}
	}
}
