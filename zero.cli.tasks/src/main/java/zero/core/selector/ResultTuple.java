package zero.core.selector;

import java.util.List;
import java.util.Map;

/**
 * Outcome of matching one URI. A successful match fills the named and positional values, and the
 * matched prefix and path info when the template has a pipe.
 */
public class ResultTuple {

	/**
	 * Result with no matches. Used to avoid repeated creation and garbage collection.
	 */
	static final ResultTuple FALSE = new ResultTuple(false);

	public ResultTuple(boolean matched) {
		this.match = matched;
	}

	protected Map<String, String> namedMatches;
	protected List<String> positionalMatches;

	/**
	 * The portion of the path that was used for matching
	 */
	protected String matchedURI;

	/**
	 * Null when the optional path-info group did not take part in the match.
	 */
	protected String pathInfo;

	protected boolean match;

	public Map<String, String> getNamedMatches() {
		return namedMatches;
	}

	public List<String> getPositionalMatches() {
		return positionalMatches;
	}

	public String getMatchedURI() {
		return matchedURI;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public boolean matches() {
		return match;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(match);
		builder.append(namedMatches);
		builder.append(positionalMatches);

		return builder.toString();
	}

}
