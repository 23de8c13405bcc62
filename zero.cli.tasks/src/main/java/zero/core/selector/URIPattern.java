package zero.core.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * A URIPattern is produced by {@link Parser} to match a URI. Use match(String) to match a
 * URI against this pattern
 * 
 */
public class URIPattern {

	/**
	 * params must hold one name per capture group of pattern, in group order, because
	 * processParams looks names up by group number.
	 */
	public URIPattern(Pattern _pattern, List<String> params) {
		this.pattern = _pattern;
		this.params = params;
	}

	private Pattern pattern;

	private List<String> params;

	public Pattern pattern() {
		return pattern;
	}

	public List<String> params() {
		return params;
	}

	/**
	 * Match the uri against this pattern
	 * 
	 * @param uri
	 * @return either FALSE or a ResultTuple
	 */
	public ResultTuple match(String uri) {
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "match", "Matching : " + uri);
		}
		Matcher m = pattern.matcher(uri);

		ResultTuple tuple;
		if (m.matches()) {
			tuple = new ResultTuple(true);
			processParams(m, tuple, uri);
		} else {
			// No allocation on a miss. Callers get null from the collection getters of this
			// instance.
			tuple = ResultTuple.FALSE;
		}
		return tuple;
	}

	/**
	 * Match the uri against this pattern
	 * 
	 * @param uri
	 * @return true if the whole uri matches this pattern
	 */
	public boolean matches(String uri) {
		Matcher m = pattern.matcher(uri);
		return m.matches();
	}

	private void processParams(Matcher m, ResultTuple tuple, String uri) {
		List<String> posMatches = null;
		Map<String, String> namedMatches = null;

		// Group 0 is the whole match, so group i+1 belongs to params.get(i). A group inside an
		// optional section that did not take part yields null, and null is stored as is.
		for (int i = 0; i < m.groupCount(); i++) {
			String param = m.group(i + 1);
			String name = params.get(i);
			if (name.equals(Parser.defaultName)) {
				if (posMatches == null) {
					posMatches = new ArrayList<String>(m.groupCount());
				}
				posMatches.add(param);
			} else if (name.equals(Parser.pathInfo)) {
				tuple.pathInfo = param;
				// remove the path info from the uri to get the matched uri
				if (param == null) {
					// No path info matched, so the whole URI counts as matched.
					tuple.matchedURI = uri;
				} else {
					// The path-info group ends at the end of the URI, so its last occurrence is
					// exactly that suffix. Example: "/a|" on "/a/b/c" gives path info "/b/c" and
					// matched URI "/a".
					int start = uri.lastIndexOf(param);
					tuple.matchedURI = uri.substring(0, start);
				}
			} else {
				if (namedMatches == null) {
					namedMatches = new HashMap<String, String>(m.groupCount());
				}
				namedMatches.put(name, param);
			}
		}

		// Empty collections are substituted, so a successful match never returns null from these
		// getters.
		if (posMatches == null) {
			posMatches = Collections.emptyList();
		}
		tuple.positionalMatches = posMatches;

		if (namedMatches == null) {
			namedMatches = Collections.emptyMap();
		}
		tuple.namedMatches = namedMatches;
	}

	private static final String CLASS_NAME = URIPattern.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

}
