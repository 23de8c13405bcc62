package zero.core.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Turns a template into an anchored regex. It records one name in params for each capture group,
 * in the order the groups open. URIPattern pairs group i+1 with params.get(i), so only parameters
 * and path info may create capture groups.
 */
public class Parser {

	public static final String element = "([^/]+)";
	public static final String digit = "(\\d+)";
	public static final String word = "(\\w+)";
	public static final String any = "(.+)";

	/**
	 * The empty type maps to element, so "{name:}" behaves like "{name}".
	 */
	private static final HashMap<String, String> typeMap = new HashMap<>();

	private String template;

	private List<String> params = new ArrayList<>();

	protected static final String defaultName = "__noname__";
	protected static final String matchedURI = "__match__";
	protected static final String pathInfo = "__pathInfo__";

	static {
		typeMap.put("", element);
		typeMap.put("element", element);
		typeMap.put("digit", digit);
		typeMap.put("word", word);
		typeMap.put("any", any);
	}

	/**
	 * Creates a parser for the given template. The template syntax is as follows: <br>
	 * <br>
	 * <ul>
	 * <li>[ ] - denotes an optional segment (anything inside the brackets)</li>
	 * <li>{name} or {name: type} - denotes a parameter. An empty name makes it a
	 * positional parameter; the type is one of the types listed below and defaults to
	 * element</li>
	 * <li>| - denotes a trailing path info as in "model/view/controller|". It must be the
	 * last character, followed only by closing brackets</li>
	 * </ul>
	 * <br>
	 * The following parameter types are supported: <br>
	 * <br>
	 * <ul>
	 * <li>element - pattern is ([^/]+) - anything that does not have a slash</li>
	 * <li>digit - pattern is (\d+) - one or more digits (0-9)</li>
	 * <li>word - pattern is (\w+) - one or more word characters</li>
	 * <li>any - pattern is (.+) - anything including slashes</li>
	 * </ul>
	 * 
	 */
	public Parser(String _template) {
		this.template = _template;
	}

	/**
	 * Parse the template (in the constructor) and produce a {@link Pattern} that can be
	 * used to process actual URIs.
	 * 
	 * @return the pattern together with the parameter names
	 */
	public URIPattern parse() {
		String regex = createRegularExpression();
		Pattern pattern = Pattern.compile(regex);
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "parse",
					"Selector pattern : {0},  params {1}", new Object[] {
							pattern, params });
		}

		// A template with no parameters and no pipe leaves params empty, so the pattern then
		// carries the shared immutable empty list.
		if (params.isEmpty()) {
			params = Collections.emptyList();
		}

		return new URIPattern(pattern, params);
	}

	private String createRegularExpression() {
		StringBuffer buffer = new StringBuffer();

		// The anchors make the regex describe the whole URI, not a substring.
		buffer.append('^');
		createRegularExpression(buffer);
		buffer.append('$');

		return buffer.toString();
	}

	private void createRegularExpression(StringBuffer result) {
		int length = template.length();

		int openGroups = 0;

		for (int n = 0; n < length; n++) {
			char c = template.charAt(n);
			switch (c) {
			case '[':
				// A non-capturing group, so an optional section does not shift the group-to-name
				// pairing.
				result.append("(?:");
				openGroups++;
				break;

			case ']':
				result.append(")?");
				openGroups--;
				if (openGroups < 0) {
					throw new RuntimeException(
							"Invalid template: there is an extra (unnecessary) closing bracket.");
				}
				break;

			case '{':
				// param returns the index of the '}', and the loop's n++ resumes after it.
				n = param(result, n);
				break;

			// The dot is escaped to match literally. Every other character is appended unchanged
			// and keeps any regex meaning it has.
			case '.':
				result.append("\\.");
				break;

			case '|':
				// ensure that pipe is the last char
				for (int i = n + 1; i < length; i++) {
					if (template.charAt(i) != ']') {
						throw new RuntimeException(
								"Invalid template: the pipe \"|\" character must be the last character in the required or optional part of the pattern.");
					}
				}
				// add a group that is (/.*) and then close the groups of the remaining "]"
				result.append("(/.*)?");
				// Each remaining character is a ']' closing one optional group. Moving n to the
				// last index ends the outer loop. Example: "x[/y|]" gives "^x(?:/y(/.*)?)?$".
				while (n < (length - 1)) {
					result.append(")?");
					n++;
					openGroups--;
				}
				// No template text follows the pipe, so the path-info group is always the last
				// capture group.
				params.add(pathInfo);
				break;

			default:

				result.append(c);
			}
		}

		if (openGroups > 0) {
			throw new RuntimeException(
					"Invalid template: you are missing a closing bracket.");
		}
		if (openGroups < 0) {
			throw new RuntimeException(
					"Invalid template: there is an extra (unnecessary) closing bracket.");
		}
	}

	/**
	 * Appends the regex for the parameter starting at index and returns the index of its '}'. If
	 * no '}' follows, paramEnd is -1 and substring throws. Example: "{id: digit}" records "id" and
	 * appends "(\d+)".
	 */
	private int param(StringBuffer result, int index) {
		int paramEnd = template.indexOf('}', index);
		String param = template.substring(index + 1, paramEnd).trim();

		int paramTypeIdx = param.indexOf(':');
		String paramTemplate = element;

		if (paramTypeIdx >= 0) {
			String paramType = param.substring(paramTypeIdx + 1).trim();
			paramTemplate = typeMap.get(paramType);
			if (paramTemplate == null)
				throw new RuntimeException("Invalid template, type " + paramType
						+ " is not recognized");
			param = param.substring(0, paramTypeIdx);
		}

		// An empty name, as in "{}" or "{:digit}", makes a positional parameter.
		if (param.length() == 0) {
			params.add(defaultName);
		} else {
			params.add(param);
		}

		result.append(paramTemplate);
		return paramEnd;
	}

	private static final String CLASS_NAME = "zero.selector.Parser";
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

}
