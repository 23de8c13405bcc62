/*
 * Condition that always matches and leaves results untouched; loadHandlers uses the shared
 * instance when no conditions are configured.
 */
package zero.core.events;

import java.util.Map;

public class TrueCondition implements Condition
{	
	public static final TrueCondition INSTANCE = new TrueCondition() ;

	public boolean match(Map<String, Object> results)
	{
		return true ;
	}
	
	public boolean equals(Object o)
	{
		return o instanceof TrueCondition ;
	}
	
	public int hashCode()
	{
		return TrueCondition.class.hashCode() ;
	}
}
