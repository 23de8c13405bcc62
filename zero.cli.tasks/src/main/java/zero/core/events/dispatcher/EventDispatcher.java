package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.utils.ThreadLocalObjectPool;
import zero.kernel.context.GlobalContextURIs;

/**
 *
 * This base class can resolve and invoke handlers.
 *
 */
public class EventDispatcher {
	private static final String RESOLVED_HANDLERS =
			GlobalContextURIs.getRelativeUri("/event", "/event/resolvedHandlers");

	private static final String RESOLVING_EVENT =
			GlobalContextURIs.getRelativeUri("/event", "/event/resolvingEvent");

	public static final EventDispatcher INSTANCE = new EventDispatcher();

	/**
	 * Invoke a resolved handler.
	 * @param handlerInfo
	 * @return true to continue processing other handlers.
	 * @throws FileNotFoundException
	 * @throws NoSuchMethodException
	 */
	public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
		// A handler without a cached interpreter gets one created from its handler entry; having
		// none at all is a runtime error.
		Interpreter interpreter = handlerInfo.interpreter;
		if (interpreter == null) {
			interpreter = InterpreterFactory.create(handlerInfo.handler);
			if (interpreter == null) {
				throw new RuntimeException("No interpreter found for " + handlerInfo.handler + " while processing event " + GlobalContext.zget("/event/_name"));
			}
		}
		interpreter.invoke(handlerInfo);
		// The base dispatcher always asks the engine to go on to the next handler.
		return true;
	}

	/**
	 * Resolve possible handlers using context data.
	 * @param configuredHandlers
	 * @param eventData
	 * @return the resolved HandlerData objects; this implementation returns configuredHandlers.
	 * @throws FileNotFoundException
	 * @throws NoSuchMethodException
	 */
	public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
		// The base dispatcher uses configured handlers as they are; subclasses may fall back to
		// firing resolveHandlers.
		return configuredHandlers;
	}

	/**
	 * Fire the resolveHandlers event with the given event data
	 * and return the list of resolved HandlerData objects.
	 * @param eventData
	 * @return the resolved handlers, never null.
	 * @throws FileNotFoundException
	 * @throws NoSuchMethodException
	 */
	protected static List<HandlerData> getResolvedHandlers(Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
		return getResolvedHandlers(eventData, INSTANCE);
	}

	/**
	 * Fire the resolveHandlers event with the given event data and dispatcher
	 * and return the list of resolved HandlerData objects.
	 * @param eventData
	 * @param dispatcher
	 * @return the resolved handlers, never null.
	 * @throws FileNotFoundException
	 * @throws NoSuchMethodException
	 */
	@SuppressWarnings("unchecked")
	protected static List<HandlerData> getResolvedHandlers(Map<String, ? extends Object> eventData, EventDispatcher dispatcher) throws FileNotFoundException, NoSuchMethodException {
		// The map and list come from thread-local pools; every path must give back what is not
		// returned to the caller.
		Map<String, Object> resolveData = (Map<String, Object>) ThreadLocalObjectPool.mapPool.poll();
		if (eventData!=null) resolveData.putAll(eventData);
		// The name of the event being resolved is saved, since firing resolveHandlers switches the
		// current event name.
		resolveData.put(RESOLVING_EVENT, GlobalContext.zget(GlobalContextURIs.Event.NAME, null));

		ArrayList<HandlerData> hDatas = (ArrayList<HandlerData>) ThreadLocalObjectPool.listPool.poll();
		resolveData.put(RESOLVED_HANDLERS, hDatas);
		try {
			Map<String, Object> eventZoneData = EventEngine.fire("resolveHandlers", resolveData, dispatcher, true);
			// Handlers of resolveHandlers fill the shared list stored under RESOLVED_HANDLERS; the
			// event zone map may be a different map from resolveData.
			List<HandlerData> handlerData = (List<HandlerData>) eventZoneData.get(RESOLVED_HANDLERS);
			if (handlerData==null) {
				handlerData = Collections.emptyList();
				// hDatas is not returned, so put it back into the pool
				ThreadLocalObjectPool.listPool.offer(hDatas);
			}
			// A separate zone map is pooled here; resolveData is always pooled in the finally
			// block, so it is skipped here to avoid offering it twice.
			if (eventZoneData != resolveData) {
				ThreadLocalObjectPool.mapPool.offer((HashMap<String,Object>) eventZoneData);
			}
			return handlerData;
		} finally {
			ThreadLocalObjectPool.mapPool.offer((HashMap<String,Object>) resolveData);
		}
	}

}
