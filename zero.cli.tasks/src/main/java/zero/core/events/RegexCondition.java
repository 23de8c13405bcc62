/*
 * Matches when the string stored in the global context at a given URI fully matches a regular
 * expression. The URI is parsed and the pattern compiled once in the constructor, so an invalid
 * expression fails construction.
 */
package zero.core.events;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;

public class RegexCondition implements Condition {

	private ParsedURI parsedURI;
	private String value;
	private Pattern pattern;

	public RegexCondition(String uri, String value) {
		if (uri == null) {
			throw new RuntimeException("Cannot create RegexCondition with null uri");
		}
		this.parsedURI = URIParser.parse(uri);
		this.value = value;
		this.pattern = parse(value);
	}

	@Override
	public boolean match(Map<String, Object> results) {
		// A non-string value at the URI throws ClassCastException here; a missing or null value
		// fails the match.
		String gcValue = (String) GlobalContext.zget(this.parsedURI, null);
		if (gcValue != null) {
			Matcher m = this.pattern.matcher(gcValue);
			// matches() needs the whole string to match, so pattern "a.c" accepts "abc" but not
			// "xabcx".
			return m.matches();
		}
		return false;
	}

	private Pattern parse(String value) {
		// should validate the value before compiling. like [*or ]* will throw
		// compile error.
		return Pattern.compile(value);
	}

	@Override
	public String toString() {
		return getUri() + " regexMatch " + this.value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof RegexCondition)) {
			return false;
		}
		RegexCondition condition = (RegexCondition) o;
		// Equality uses the URI and the pattern text, not the compiled Pattern.
		if (!safeEquals(getUri(), condition.getUri())) {
			return false;
		}

		if (!safeEquals(this.value, condition.value)) {
			return false;
		}

		return true;
	}

	// acts as a null safe object util
	boolean safeEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	@Override
	public int hashCode() {
		// A constant per class keeps equal conditions on equal hash codes.
		return RegexCondition.class.hashCode();
	}

	public String getUri() {
		return this.parsedURI.getUri();
	}

	public String getValue() {
		return this.value;
	}
}
