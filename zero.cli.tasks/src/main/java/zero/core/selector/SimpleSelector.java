package zero.core.selector;

/**
 * A simple URI matching syntax to use for matching URIs and also for extracting
 * values from the URI. Embedded parameters are specified using {}. If the parameter
 * specified in {} is anonymous, then it is a positional parameter and will be available
 * through the list of positional matches. If it is a named parameter, then it will be
 * available through the map of named parameters. A parameter may be given a type as in
 * {name: type}.
 * <p>
 * The following parameter types are available:
 * </p>
 * <ul>
 * <li>word - pattern is \w+ - word characters</li>
 * <li>digit - pattern is \d+ - digits (0-9)</li>
 * <li>any - pattern is .+ - any character(s) Should be used rarely</li>
 * <li>element - pattern is [^/]+ - anything that does not have a slash</li>
 * </ul>
 * 
 */
public class SimpleSelector {
	/**
	 * pattern must come from parse. A miss returns the shared ResultTuple.FALSE.
	 */
	public static ResultTuple match(String uri, URIPattern pattern) {
		return pattern.match(uri);
	}

	/**
	 * A fresh Parser per call, because a Parser collects parameter names in its own state. A
	 * malformed template throws RuntimeException.
	 */
	public static URIPattern parse(String template) {
		Parser p = new Parser(template);
		return p.parse();
	}
}
