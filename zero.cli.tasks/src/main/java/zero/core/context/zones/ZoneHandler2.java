/*
 * Extends the zone handler with context-bound operations that take parsed URIs. It also gives
 * access to the plain ZoneHandler it represents, which ZoneRegistry uses when unwrapping. zputs
 * takes a map of values and answers with a map of booleans.
 */
package zero.core.context.zones;

import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public interface ZoneHandler2 extends ZoneHandler {

	void setContext(Context context);

	Context getContext();

	<T> T zget(ParsedURI uriObject, T noValue);

	boolean zcontains(ParsedURI uriObject);

	<T> boolean zpost(ParsedURI uriObject, T body);

	<T> boolean zput(ParsedURI uriObject, T body);

	boolean zdelete(ParsedURI uriObject, boolean recursive);

	List<String> zlist(ParsedURI uriObject, boolean recursive, boolean descending);

	String zdump(ParsedURI uriObject);
	Map<String, Boolean> zputs(ParsedURI uriObject, Map<String, Object> body);

	ZoneHandler getZoneHandler();

}
