package zero.core.fileserver;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.views.ErrorPage;

public class Redirector {
	
	public void onGET() {
		// redirect to a new URI with a trailing /
		sendRedirect();
	}

	public void onPUT() {
		// redirect to a new URI with a trailing /
		sendRedirect();
	}

	public void onPOST() {
		// redirect to a new URI with a trailing /
		sendRedirect();
	}

	public void onDELETE() {
		// redirect to a new URI with a trailing /
		sendRedirect();
	}
	
	/**
	 * Uses a permanent 301 so clients remember the form with the trailing slash.
	 */
	private void sendRedirect() {
		String redirectUri = getRedirectUri("/");
		
		Map<String, Object> headers = new HashMap<String, Object>();
	
		headers.put("Location", redirectUri);
		ErrorPage.send(301, headers, null);
	}

	/**
	 * Returns the absolute current request URI with the supplied string appended
	 * to its path, before any query string.
	 */
	private static String getRedirectUri(String pathAddition) {
		// path to redirect to
		String uri = (String)GlobalContext.zget("/request/uri");
		int qOffset = uri.indexOf('?');
		if (qOffset == -1) {
			uri += pathAddition;
		} else {
			// Puts the addition before the query. For example, "/d?x=1" becomes "/d/?x=1".
			uri = uri.substring(0, qOffset) + pathAddition + uri.substring(qOffset);
		}

		String redirectUri = (String)GlobalContext.zget("/config/externalUriPrefix");
		if (redirectUri == null) {
			redirectUri = (String)GlobalContext.zget("/request/scheme")
			+ "://"
			+ (String)GlobalContext.zget("/request/serverName")
			+ ":"
			+ ((Integer)GlobalContext.zget("/request/serverPort")).toString();
		}

		redirectUri += uri;

		return redirectUri;
	}	
	
}
