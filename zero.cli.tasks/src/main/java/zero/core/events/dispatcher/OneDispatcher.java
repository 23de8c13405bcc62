/*
 * Dispatcher for events that must run exactly one handler. When none is configured it looks one up
 * through the resolveHandlers event, fails when none is found, and stops after the first
 * invocation.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.kernel.context.GlobalContextURIs;

public class OneDispatcher extends EventDispatcher {
	public static final OneDispatcher INSTANCE = new OneDispatcher();

	@Override
	public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
		if (configuredHandlers.isEmpty()) {
			// ResolveFirstDispatcher stops the resolveHandlers event as soon as a resolving
			// handler has supplied handlers.
			configuredHandlers = getResolvedHandlers(eventData, ResolveFirstDispatcher.INSTANCE);
			if (configuredHandlers.isEmpty()) {
				throw new FileNotFoundException("No handlers for " + GlobalContext.zget(GlobalContextURIs.Event.NAME, null));
			}
		}
		return configuredHandlers;
	}

	@Override
	public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
		super.invoke(handlerInfo);
		// false stops processing, so only the first handler runs.
		return false;
	}
}
