/*
 * Matches when the global context holds an entry at a fixed URI, parsed once at construction.
 * Matching writes nothing into the results map.
 */
package zero.core.events;

import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class ExistsCondition implements Condition {

	private ParsedURI parsedURI;

	public ExistsCondition(String uri) {
		if (uri == null) {
			throw new RuntimeException("Cannot create ExistsCondition with null uri");
		}
		this.parsedURI = URIParser.parse(uri);
	}

	@Override
	public boolean match(Map<String, Object> results) {
		return GlobalContext.zcontains(this.parsedURI);
	}

	@Override
	public String toString() {
		return getUri() + " EXISTS";
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ExistsCondition)) {
			return false;
		}
		ExistsCondition condition = (ExistsCondition) o;
		String uri = getUri();
		String condUri = condition.getUri();
		// Two conditions are equal when their URI strings are equal.
		return uri == null ? condUri == null : uri.equals(condUri);
	}

	@Override
	public int hashCode() {
		// A constant per class keeps equal conditions on equal hash codes.
		return ExistsCondition.class.hashCode();
	}

	public String getUri() {
		return this.parsedURI.getUri();
	}
}
