/*
 * Matches the value stored in the global context at a URI against a selector pattern parsed once
 * by SimpleSelector. Before matching, the stored value is turned into a string or the match fails.
 * On success, captures from the selector are written into the caller's results map. EventEngine
 * passes that map on to the handler's event zone and checks these conditions when registering
 * gcMiss handlers.
 */
package zero.core.events;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.logging.LogHelper;
import zero.core.selector.ResultTuple;
import zero.core.selector.SimpleSelector;
import zero.core.selector.URIPattern;
import zero.kernel.context.GlobalContextURIs;

public class SelectorCondition implements Condition
{
    private ParsedURI parsedURI ;
	private String value ;
	private URIPattern pattern ;

	/**
	 * Results key holding the positional matches.
	 */
	public static final String POSITIONAL_ARGS = "params" ;
	/**
	 * Results keys for the matched URI and path info, made relative to the event zone.
	 */
	public static final String MATCHED_URI = GlobalContextURIs.getRelativeUri("/event","/event/matchedURI");
	public static final String PATH_INFO = GlobalContextURIs.getRelativeUri("/event","/event/pathInfo");

	private static final String CLASS_NAME  = SelectorCondition.class.getCanonicalName() ;

	private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");


	public SelectorCondition(String uri, String value)
	{
        // Both arguments are needed since the URI is parsed and the pattern compiled right away.
        if (uri == null) throw new IllegalArgumentException("Cannot create SelectorCondition with null uri");
        if (value == null) throw new IllegalArgumentException("Cannot create SelectorCondition with null pattern");
        this.parsedURI = URIParser.parse(uri) ;
        this.value = value ;
		this.pattern = SimpleSelector.parse(value) ;
	}

	public boolean match(Map<String, Object> results)
	{
        Object storedValue = GlobalContext.zget(parsedURI, null) ;

        String svalue = null;

        /* Strings are matched as they are. Numbers and booleans are matched by their string form,
         * and a stored null value is matched as the string "null". A missing value or a value of
         * any other type never matches.
		 */
        if (storedValue instanceof String)
        {
            svalue = (String) storedValue;
        }
        else if (storedValue == null) {
            // zcontains tells a key stored with null apart from a missing one; only the stored
            // null goes on to be matched.
            if(!GlobalContext.zcontains(parsedURI)) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "No value found at "+getUri()+
                            " while evaluating SelectorCondition (" + this.toString() +         ")") ;
                }
                return false;
            } else {
                svalue = "null";
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "Converted stored null value to string \"null\" "
                            + "while evaluating  SelectorCondition (" + this.toString() +         ")") ;
                }
            }
        }
        else if ( (storedValue instanceof Number) || (storedValue instanceof Boolean) )
        {
            // For example, an Integer 42 is matched as "42" and Boolean true as "true".
            svalue = storedValue.toString();
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "match", "Converted stored "+
                        storedValue.getClass().getCanonicalName()+ " value to string form while evaluating SelectorCondition (" +
                        this.toString() +         ")") ;
            }
        }
        else
        {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "match",
                        "Forced false result on SelectorCondition (" + this.toString() + ") because the stored value at "+ getUri() +
                        " is of type " + storedValue.getClass().getCanonicalName()) ;
    		}
            return false ;
        }

		// The selector works on the string form alone, so the number 42 and the string "42" match
		// the same patterns.
		ResultTuple tuple = SimpleSelector.match(svalue, pattern) ;
		if ( tuple.matches())
		{
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "match", "SelectorCondition " + this + " matched. Result " + tuple) ;
			}
			// A null results map is allowed and just skips collecting the captures.
			if ( results != null )
			{
				// Named matches go in first, so the fixed keys written after them win when a name
				// collides with one of them.
				results.putAll(tuple.getNamedMatches()) ;
				results.put (POSITIONAL_ARGS, tuple.getPositionalMatches()) ;
				results.put (MATCHED_URI, tuple.getMatchedURI()) ;
				results.put (PATH_INFO, tuple.getPathInfo()) ;
			}
			return true;
		}

		return false;
	}

	public String toString()
	{
		return getUri() +" selector_match " +value ;
	}

	public boolean equals(Object o)
	{
		if (! ( o instanceof SelectorCondition )) return false;
        SelectorCondition condition = (SelectorCondition)o;

        // Equality uses the URI and the pattern text, not the parsed pattern.
        if (! safeEquals(getUri(), condition.getUri())) return false;

		if (!safeEquals( this.value, condition.value)) return false;

		return true;
	}

	// acts as a null safe object util
	boolean safeEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public int hashCode()
	{
		// A constant per class keeps equal conditions on equal hash codes.
		return SelectorCondition.class.hashCode() ;
	}

    public String getUri()                 { return this.parsedURI.getUri(); }
	public String getValue()               { return this.value; }
	
}
