/*
 * Dispatcher used while firing resolveHandlers: each resolving handler is invoked in turn until
 * one has placed handlers into the resolved list in the global context.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.kernel.context.GlobalContextURIs;

public class ResolveFirstDispatcher extends EventDispatcher {
	public static final ResolveFirstDispatcher INSTANCE = new ResolveFirstDispatcher();

	/**
	 * Stops processing after the handler has resolved.
	 */
	@Override
	public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
		super.invoke(handlerInfo);
		List<HandlerData> handlerDatas = (List<HandlerData>) GlobalContext.zget(GlobalContextURIs.Event.RESOLVED_HANDLERS, null);
		// Continue only while that list exists and is still empty; a missing list also stops
		// processing.
		return handlerDatas != null && handlerDatas.isEmpty();
	}
}
