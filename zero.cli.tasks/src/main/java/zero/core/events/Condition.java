package zero.core.events;

import java.util.Map;

/**
 * A test that decides whether a registered handler takes part in an event. A condition that
 * matches may write what it found (named selector matches and the like) into results, which then
 * become part of the handler's event data.
 */
public interface Condition
{
	/**
	 * results may be a reused map that is cleared before each call.
	 */
	public boolean match(Map<String, Object> results);
}
