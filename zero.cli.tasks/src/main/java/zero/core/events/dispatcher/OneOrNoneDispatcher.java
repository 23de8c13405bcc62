/*
 * Like OneDispatcher, it resolves handlers through the resolveHandlers event when none is
 * configured and runs at most the first one, but an event with no handler at all is not an error.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;

public class OneOrNoneDispatcher extends EventDispatcher {
	public static final OneOrNoneDispatcher INSTANCE = new OneOrNoneDispatcher();

	@Override
	public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
		if (configuredHandlers.isEmpty()) {
			configuredHandlers = getResolvedHandlers(eventData, ResolveFirstDispatcher.INSTANCE);
		}
		// May be empty; getResolvedHandlers returns an empty list rather than null.
		return configuredHandlers;
	}

	@Override
	public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
		super.invoke(handlerInfo);
		return false;
	}
}
