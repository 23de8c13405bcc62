/*
 * Runs one secure request through three events fired via EventEngine: preauthenticate,
 * authenticate and authorize. Each event has its own dispatcher that decides per handler whether
 * to invoke it. The stages share state only through GlobalContext. Once any stage puts
 * "/request/status", the later stages are skipped. "/event/isAuthorized" carries the verdicts that
 * handlers set. A failed authorization always ends the same way: status 403, the "error" view, and
 * ViewEngine.render().
 */
package zero.core.security;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

/**
 * Generic security event handler. On a secure request it fires up to three
 * events:
 * <ol>
 * <li>preauthenticate: a handler may set "/event/isAuthorized" to true to skip
 *     further processing, to false to fail authorization after authentication,
 *     or leave it unset. Setting "/request/status" stops further processing.
 * <li>authenticate: fired unless preauthenticate authorized the request or set
 *     a status. If no handler is found, the deprecated event
 *     "&lt;authType&gt;Secure" is fired instead.
 * <li>authorize: fired when no status has been set. If a handler ran and did
 *     not authorize the request, a 403 is rendered with the error view.
 * </ol>
 */
public class SecurityHandler {

	private static final String CLASS_NAME = SecurityHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Handles a secure request. */
	public void onSecure() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "onSecure", "request path " + GlobalContext.zget("/request/path"));

		// Fire preauthenticate.
		PreauthenticateDispatcher dispatcher = new PreauthenticateDispatcher();
		// A fresh dispatcher is created for each request because it remembers the isAuthorized
		// value that handlers set during this dispatch.
		callEventEngine("preauthenticate", null, dispatcher);
		// This value is tri-state. TRUE skips the rest of the flow. FALSE forces a 403 after
		// authorize runs. null means no preauthenticate handler gave a verdict.
		Boolean isAuthorized = dispatcher.isAuthorized();
		
		// Only continue if the preauthenticate handler did not authorize
		// the request and did not set a status.
		
		boolean shouldContinueSecureEvent = !Boolean.TRUE.equals(isAuthorized)
				&& !GlobalContext.zcontains("/request/status");
	    if (shouldContinueSecureEvent) {
	    	// authType defaults to "". It is copied to "/request/authType" because
	    	// fireAuthenticateEvent reads it from there to build the deprecated event name.
	    	String authType = GlobalContext.zget("/event/authType", "");
	    	GlobalContext.zput("/request/authType", authType);
	    	if (logger.isLoggable(Level.FINE))
	    		LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "authType [" + authType + "]");
	    	
	    	fireAuthenticateEvent();
	    	
	    	// If an authenticate handler put a status, authorize never runs and that status
	    	// stands.
	    	if (!GlobalContext.zcontains("/request/status")) {
	    		fireAuthorizeEvent();
	    		
	    		// A preauthenticate FALSE fails the request even when an authorize handler
	    		// approved it. The status check avoids a second 403 render when fireAuthorizeEvent
	    		// has already called handleFailedAuthorization.
	    		if (Boolean.FALSE.equals(isAuthorized) && !GlobalContext.zcontains("/request/status")) {
	    			if (logger.isLoggable(Level.FINE))
	    				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "Failing authorization "
	    						+ "since status set /request/status[" + GlobalContext.zget("/request/status") + "] "
	    								+ "or authtype is not specified [" + authType + "] "
	    										+ "and preauthenticate handler set isAuthorized to false");
	    			handleFailedAuthorization();
	    		}
	    	}
		} else {
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "Skipping authenticate event since either " 
						+ "/request/status status[" + GlobalContext.zget("/request/status")
						+ "] or user is authorized[" + isAuthorized + "]");
		}

		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "onSecure", "request path " + GlobalContext.zget("/request/path"));
	}

	/**
	 * Wraps the two checked exceptions from EventEngine.fire in a RuntimeException and keeps the
	 * original as its cause. fireAuthenticateEvent depends on that cause to tell "no handler"
	 * apart from other failures.
	 */
	protected Map<String, Object> callEventEngine(String event, Map<String, Object> instanceData,
			EventDispatcher dispatcher) {
		try {
			return EventEngine.fire(event, instanceData, dispatcher, true);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Registered handler does not implement method on" + event, e);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Registered handler not found for event " + event, e);
		}
	}

	protected void fireAuthorizeEvent() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "fireAuthorizeEvent");
		AuthorizationDispatcher authorizationDispatcher = new AuthorizationDispatcher();
		// Both a null map and a missing or null "isAuthorized" entry count as not authorized.
		Map<String, Object> returnedEventData = callEventEngine("authorize", null, authorizationDispatcher);
		boolean isAuthorized = false;
		if (returnedEventData != null) {
			Boolean val = (Boolean) returnedEventData.get("isAuthorized");
			if (val != null)
				isAuthorized = val.booleanValue();
		}
		if (logger.isLoggable(Level.FINE))
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "fireAuthorizeEvent", "isAuthorized =[" + isAuthorized + "]");
		// The request is marked secure, and a negative verdict becomes a 403, only when at least
		// one authorize handler was actually invoked. With no handlers, neither happens.
		if (authorizationDispatcher.hasEventFired()) {
			GlobalContext.zput(GlobalContextURIs.Request.IS_SECURE, Boolean.TRUE);
			if (!isAuthorized) {
				handleFailedAuthorization();
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "fireAuthorizeEvent");
	}

	protected void fireAuthenticateEvent() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "fireAuthenticateEvent");
		Map<String, Object> instanceData = new HashMap<String, Object>();
		// Handlers receive the "/event/csrfProtect" flag as instance data. It defaults to FALSE
		// when unset.
		instanceData.put("csrfProtect", GlobalContext.zget("/event/csrfProtect", Boolean.FALSE));
		TokenService.setCacheControlHeader();
		try {
			// This uses a shared static dispatcher. Unlike the other two dispatchers, it records
			// no per-request state.
			callEventEngine("authenticate", instanceData, AuthenticateDispatcher.INSTANCE);
		} catch (RuntimeException e) {
			// Only a missing handler or a missing method triggers the fallback. Any other
			// RuntimeException is rethrown unchanged.
			if (e.getCause() instanceof NoSuchMethodException || e.getCause() instanceof FileNotFoundException) {
				// Attempt the deprecated event name based on the authType.
				if ( logger.isLoggable( Level.FINE )) {
					logger.logp( Level.FINE, CLASS_NAME, "fireAuthenticateEvent",
							     "attempting deprecated event name using authType in handler method name" );
				}
				String authType = GlobalContext.zget("/request/authType", "");
				// For example, authType "basic" fires "basicSecure". With an empty authType the
				// missing handler is silently ignored, and the flow goes on to authorize.
				if ( !"".equals( authType )) {
					// Call deprecated event name.
					callEventEngine( authType + "Secure", instanceData, AuthenticateDispatcher.INSTANCE);
				}
			} else {
				throw e;
			}
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "fireAuthenticateEvent");
	}

	/**
	 * The status is put before rendering so that the zcontains checks in onSecure see it and do
	 * not render a second time.
	 */
	protected void handleFailedAuthorization() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "handleFailedAuthorization");
		GlobalContext.zput("/request/status", Integer.valueOf(403));
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "handleFailedAuthorization");
	}

	protected static class PreauthenticateDispatcher extends EventDispatcher {

		private String CLASS_NAME = PreauthenticateDispatcher.class.getCanonicalName();

		private Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

		private Boolean authorized = null;

		@Override
		public boolean invoke(HandlerInfo handler) throws FileNotFoundException, NoSuchMethodException {
			// A handler is skipped if a status already exists. After a handler runs, the method
			// returns false once that handler has put a status.
			if (isStatusSet(handler)) {
				return false;
			} else {
				super.invoke(handler);
				checkIsAuthorizedSet(handler);
				return !isStatusSet(handler);
			}
		}

		private boolean isStatusSet(HandlerInfo handler) {
			boolean statusSet = GlobalContext.zcontains("/request/status");
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "isStatusSet",
						"handler [" + handler + "] statusSet =[" + statusSet + "]");
			return statusSet;
		}

		private void checkIsAuthorizedSet(HandlerInfo handler) {
			Boolean isAuthorizedTmp = (Boolean) GlobalContext.zget("/event/isAuthorized");
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "determineIfAuthorizedSet",
						"handler [" + handler + "] isAuthorized =[" + isAuthorizedTmp + "]");
			// A non-null value from a later handler overwrites an earlier one. A handler that
			// leaves the key null keeps the earlier value.
			if (isAuthorizedTmp != null)
				this.authorized = isAuthorizedTmp;
		}

		protected Boolean isAuthorized() {
			return authorized;
		}
	}

	protected static class AuthorizationDispatcher extends EventDispatcher {

		private String CLASS_NAME = AuthorizationDispatcher.class.getCanonicalName();

		private Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

		/**
		 * This becomes true as soon as one handler has been invoked. fireAuthorizeEvent reads it
		 * after dispatch.
		 */
		private boolean eventFired = false;

		@Override
		public boolean invoke(HandlerInfo handler) throws FileNotFoundException, NoSuchMethodException {
			// Once "/event/isAuthorized" is true, the remaining handlers are not invoked, and
			// invoke returns false after the approving handler.
			if (isAuthorized(handler))
				return false;
			super.invoke(handler);
			eventFired = true;
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "invoke",
						"handler [" + handler + "] eventFired =[" + eventFired + "]");
			return !isAuthorized(handler);
		}

		private boolean isAuthorized(HandlerInfo handler) {
			boolean isAuthorized = GlobalContext.zget(GlobalContextURIs.Event.IS_AUTHORIZED, Boolean.FALSE).booleanValue();
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "isAuthorized",
						"handler [" + handler + "] isAuthorized =[" + isAuthorized + "]");
			return isAuthorized;
		}

		public boolean hasEventFired() {
			return eventFired;
		}

	}

	protected static class AuthenticateDispatcher extends OneDispatcher {

		private String CLASS_NAME = AuthenticateDispatcher.class.getCanonicalName();

		private Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

		/**
		 * This single instance is shared by every call to fireAuthenticateEvent, including the
		 * deprecated-name retry.
		 */
		private static AuthenticateDispatcher INSTANCE = new AuthenticateDispatcher();

		@Override
		public boolean invoke(HandlerInfo handler) throws FileNotFoundException, NoSuchMethodException {
			// The result of OneDispatcher passes through unchanged. This override only adds
			// logging.
			boolean result = super.invoke(handler);
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "invoke", "handler [" + handler + "]");
			return result;
		}
	}
}
