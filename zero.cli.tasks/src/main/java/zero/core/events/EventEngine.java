/*
 * Keeps a registry of event handlers in the global context and fires events against it.
 * loadHandlers reads handler entries from configuration, parses each conditions string into a
 * Condition and calls register, which stores one HandlerInfo per event in a list under the
 * handlers URI. fire swaps the event zone to the given data and asks collectHandlers for the
 * handlers whose conditions match. It then lets the dispatcher resolve them and calls dispatch,
 * which runs each handler with its own merged event zone. Maps and lists are borrowed from
 * thread-local pools and handed back in fire's finally block, so they must not be kept after fire
 * returns unless fire returned them.
 */
package zero.core.events;

import antlr.ANTLRException;
import antlr.MismatchedCharException;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.NoViableAltForCharException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.DeferredInitCommand;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.logging.LogHelper;
import zero.core.utils.ThreadLocalObjectPool;
import zero.kernel.context.GlobalContextURIs;

public class EventEngine {

	private static final String CLASS_NAME = EventEngine.class.getCanonicalName();

	/**
	 * Messages logged as keys, such as MISSING_ATTRIBUTE, are looked up in the named resource
	 * bundle.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.kernel.messages");

	/** Key for the URI of the event */
	public static final String URI = "_uri";

	/** Absolute URI for the event URI */
	public static final String EVENT_URI = "/event/_uri";

	/**
	 * Base URI of the per-event handler lists; a child path named after the event holds that
	 * event's list, as register and getMatchingHandlers both use.
	 */
	private static final ParsedURI HANDLERS = URIParser.parse("/tmp/_handlers");

	/**
	 * Uses the shared dispatcher and asks for the resulting event data back.
	 */
	public static Map<String, Object> fire(String eventName, Map<String, ? extends Object> eventData)
			throws FileNotFoundException, NoSuchMethodException {
		return fire(eventName, eventData, EventDispatcher.INSTANCE);
	}

	/**
	 * Same as the four-argument form with returnMap set to true.
	 */
	public static Map<String, Object> fire(String eventName, Map<String, ? extends Object> eventData,
			EventDispatcher dispatcher) throws FileNotFoundException, NoSuchMethodException {
		return fire(eventName, eventData, dispatcher, true);
	}

	/**
	 * Fire the named event.
	 * <p>
	 * This will cause all handlers registered for the event and whose
	 * conditions evaluate to <code>true</code> to be invoked in turn using
	 * the provided event dispatcher.
	 * The events zone will be the provided eventData.
	 * <p>
	 * The return value depends on the event dispatcher resolving the
	 * handlers.
	 * <p>
	 * @param eventName - Name of the event to fire.
	 * @param eventData - The data that will be available to any handlers
	 *                           invoked.
	 * @param returnMap - whether this method returns a map
	 *
	 * @return Map - result from dispatching the processing of the event
	 *
	 * @throws FileNotFoundException
	 * @throws NoSuchMethodException
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> fire(String eventName, Map<String, ? extends Object> eventData,
			EventDispatcher dispatcher, boolean returnMap) throws FileNotFoundException, NoSuchMethodException {

		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "fire", "Firing event: " + eventName + " with " + eventData);
		}

		// The caller's event zone is taken off and kept so the finally block can put it back,
		// which makes nested fire calls leave the outer event's data in place.
		ZoneHandler eventZoneHandler = GlobalContext.getContext().getZoneRegistry()
				.getZoneHandler2("event");

		// Save the current event zone data
		Map<String, Object> previousEventZoneMap = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN);

		// Stays non-null only while the pooled map is still owned by this call; set to null once
		// the caller takes it.
		HashMap tmpMap = null;
		// A null eventData is replaced by a pooled map, which is returned to the pool in the
		// finally block unless it is handed back to the caller.
		if (eventData == null) {
			// Use a pooled map when no event data is given
			tmpMap = ThreadLocalObjectPool.mapPool.poll();
			eventData = (Map<String, ? extends Object>) tmpMap;
		}
		// From here, code reading the event zone sees the given or pooled data while handlers are
		// looked up.
		eventZoneHandler.activate((Map<String, Object>) eventData);

		// Export the event name so events like gcMiss can retrieve
		GlobalContext.zput(GlobalContextURIs.Event.NAME, eventName);

		List<HandlerData> mergedHandlers = null;
		try {

			// Matching fills each handler's condition data, for example selector captures, which
			// dispatch later merges into that handler's event zone.
			List<HandlerData> handlers = getMatchingHandlers(eventName);
			mergedHandlers = dispatcher.resolveHandlers(handlers, eventData);

			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "fire", "merged handlers: " + mergedHandlers);
			}

			Map<String, Object> retVal = dispatch(eventName, eventData, mergedHandlers, dispatcher, returnMap);
			// With no handlers, dispatch returns the event data itself, which may be the pooled
			// map; the caller then owns it, so it must not be offered back below.
			if (retVal == tmpMap) {
				tmpMap = null;
			}
			return retVal;
		} finally {
			if (tmpMap != null) {
				ThreadLocalObjectPool.mapPool.offer(tmpMap);
			}

			// Each resolved handler's condition map and the list itself go back to the pools;
			// Collections.EMPTY_LIST is skipped because it was never pooled.
			if (mergedHandlers != null && mergedHandlers != Collections.EMPTY_LIST) {
				// Return the objects that referenced the condition data back to the pool
				for (HandlerData handler : mergedHandlers) {
					ThreadLocalObjectPool.mapPool.offer((HashMap) handler.conditionData);
				}
				ThreadLocalObjectPool.listPool.offer((ArrayList) mergedHandlers);
			}

			// Restore the previous event zone
			eventZoneHandler.activate(previousEventZoneMap);
		}
	}

	/**
	 * Get a list of all {@link HandlerData} for the specified event. An empty
	 * list is returned if there are no valid handlers.
	 *
	 * @param eventName
	 *            the name of the event to be fired
	 *
	 * @return a list of {@link HandlerData}
	 */
	public static List<HandlerData> getMatchingHandlers(String eventName) {
		// Reads the list stored under the handlers URI plus the event name; a missing list gives
		// null, which collectHandlers turns into an empty pooled list.
		List<HandlerInfo> handlerInfos = GlobalContext.zget(new ParsedURI(HANDLERS, eventName), null);
		return collectHandlers(handlerInfos);
	}

	/**
	 * Reads handler entries from configuration and registers each one. Every entry needs handler
	 * and events, may have a string conditions and an instanceData map, and any other key is
	 * rejected. Each problem is logged and thrown as a RuntimeException, which stops loading at
	 * the first bad entry. For example, an entry with events set to a list of "a" and "b", handler
	 * "h" and no conditions registers "h" twice with TrueCondition.
	 */
	public static void loadHandlers() {

		List<Map<String, Object>> handlerConfigs = GlobalContext.zget(GlobalContextURIs.Config.HANDLERS, null);

		if (handlerConfigs != null) {
			Iterator<Map<String, Object>> iter = handlerConfigs.iterator();
			while (iter.hasNext()) {
				Map<String, Object> handlerConfig = iter.next();

				String handler = (String) handlerConfig.get("handler");
				Object events = handlerConfig.get("events");
				if (handler == null) {
					String src = handlerConfig.toString();
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "MISSING_ATTRIBUTE",
							new Object[] { "handler", src });
					throw new RuntimeException("Failed to start because of missing attribute handler for"
							+ events);
				}

				// A missing conditions attribute means the handler always matches; a non-string
				// value is an error.
				Object conditionString = handlerConfig.get("conditions");
				Condition condition = null;

				if (conditionString == null) {
					condition = TrueCondition.INSTANCE;
				} else if (conditionString instanceof String) {
					try {
						condition = ConditionFactory.parse((String) conditionString);
					} catch (ANTLRException x) {
						// The condition string is logged with a message chosen by the exception
						// type before the failure is rethrown.
						logInvalidCondition(x, handlerConfig);
						String src = handlerConfig.toString();
						throw new RuntimeException("Condition string could not be parsed: " + src, x);
					}
				} else {
					String src = handlerConfig.toString();
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "MISSING_ATTRIBUTE",
							new Object[] { "conditions (must be a string)", src });
					throw new RuntimeException("Condition attribute not a string: " + src);

				}

				Map<String, Object> instanceData = (Map) handlerConfig.get("instanceData");

				// Removing the four known keys from a copy leaves only unknown attributes, so any
				// left over is an error; the configuration entry itself is not changed.
				Map<String, Object> copy = new HashMap<String, Object>(handlerConfig);
				copy.remove("events");
				copy.remove("handler");
				copy.remove("conditions");
				copy.remove("instanceData");

				if (copy.size() != 0) {
					String src = handlerConfig.toString();
					String unknownAttrs = copy.toString();
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "INVALID_HANDLER_PARMS",
							new Object[] { unknownAttrs, src });
					throw new RuntimeException("Unkown handler attributes (" + unknownAttrs + ") at " + src);
				}
				if (events instanceof String) {
					register((String) events, condition, handler, instanceData);
				} else if (events instanceof List) {
					// Each element is cast to String as it is read, so a list holding other types
					// fails with a ClassCastException.
					Iterator<String> e = ((List<String>) events).iterator();
					while (e.hasNext()) {
						register(e.next(), condition, handler, instanceData);
					}
				} else if (events == null) {
					// Covers events absent from the entry or mapped to null.
					String src = handlerConfig.toString();
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "MISSING_ATTRIBUTE",
							new Object[] { "events", src });
					throw new RuntimeException("Event attribute is missing in " + src);
				} else {
					String src = handlerConfig.toString();
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getMatchingHandlers", "INVALID_HANDLER_REG_EVENTS", src);
					throw new RuntimeException("Event attribute must a String or a List of strings " + src);
				}
			}
		}
	}

	/**
	 * Picks a message key and arguments from the ANTLR exception type so the log shows what went
	 * wrong and at which column, falling back to a generic parse error.
	 */
	static void logInvalidCondition(ANTLRException x, Map<String, Object> handlerConfig) {

		String conditionString = (String) handlerConfig.get("conditions");
		String src = handlerConfig.toString();

		if (x instanceof MismatchedCharException) {
			MismatchedCharException e = (MismatchedCharException) x;
			// The expected and found characters are stored as ints and cast to char for display.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition", "INVALID_CONDITION_MISMATCHED_CHAR",
					new Object[] { Character.toString((char) (e.expecting)), Character.toString((char) (e.foundChar)),
							e.column, conditionString, src },
					x);
		} else if (x instanceof NoViableAltForCharException) {
			NoViableAltForCharException e = (NoViableAltForCharException) x;
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition",
					"INVALID_CONDITION_NO_VIABLE_ALT", new Object[] { e.foundChar, e.column, conditionString, src },
					x);
		} else if (x instanceof NoViableAltException) {
			NoViableAltException e = (NoViableAltException) x;
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition",
					"INVALID_CONDITION_NO_VIABLE_ALT",
					new Object[] { e.token.getText(), e.column, conditionString, src }, x);
		} else if (x instanceof MismatchedTokenException) {
			MismatchedTokenException e = (MismatchedTokenException) x;
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition", "INVALID_CONDITION",
					new Object[] { e.column, conditionString, src }, x);
		} else {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInvalidCondition", "PARSE_ERROR", new Object[] {
					conditionString, src }, x);
		}

	}

	/**
	 * Runs the handlers in order, each with its own event zone map. The map is rebuilt every time
	 * from the event data, then the handler's condition data, then its instance data, then the
	 * event name under "_name", so later sources override earlier ones on equal keys. With no
	 * handlers the event data is returned as it is; when returnData is false a pooled map is given
	 * back and null is returned.
	 */
	static Map<String, Object> dispatch(String eventName, Map<String, ? extends Object> eventData,
			List<HandlerData> handlers, EventDispatcher dispatcher, boolean returnData) throws FileNotFoundException,
			NoSuchMethodException {
		// With no handlers the event data is returned as is.
		Map<String, Object> eventZoneData = (Map<String, Object>) eventData;
		if (!handlers.isEmpty()) {
			ZoneHandler eventZoneHandler = GlobalContext.getContext().getZoneRegistry()
					.getZoneHandler2("event");
			// One pooled map is reused across all handlers; whatever map the zone gives back after
			// a handler replaces it for the next round.
			eventZoneData = (Map<String, Object>) ThreadLocalObjectPool.mapPool.poll();
			for (HandlerData handler : handlers) {
				eventZoneData.clear(); // Start fresh each time
				if (eventData != null) {
					eventZoneData.putAll(eventData);
				}
				//--------------------
				//Set the eventZoneData
				//--------------------
				if (handler.conditionData != null) {
					eventZoneData.putAll(handler.conditionData);
				}
				if (handler.handlerInfo.instanceData != null) {
					eventZoneData.putAll(handler.handlerInfo.instanceData);
				}

				eventZoneData.put("_name", eventName);

				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "dispatch", "Invoking " + handler.handlerInfo);
				}
				// The handler sees the merged map as the event zone while it runs.
				eventZoneHandler.activate(eventZoneData);
				boolean shouldContinue = dispatcher.invoke(handler.handlerInfo);

				// Grab the current copy of the eventZoneData to propagate updates from the handler.
				eventZoneData = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN);
				// A handler that returns false stops the remaining handlers; the data so far is
				// still returned.
				if (!shouldContinue) {
					break;
				}
			}
			// The caller does not want the data, so the map goes back to the pool straight away.
			if (!returnData) {
				ThreadLocalObjectPool.mapPool.offer((HashMap) eventZoneData);
				eventZoneData = null;
			}
		}
		return eventZoneData;
	}

	/**
	 * Register the given handler, condition and instance data for the named event.
	 *
	 * @param eventName
	 * @param condition
	 * @param handler
	 * @param instanceData
	 */
	public static void register(String eventName, Condition condition, String handler, Map<String, Object> instanceData) {
		// Bundles handler name, condition, instance data and, once created, the interpreter into
		// the record stored for the event.
		HandlerInfo handlerData = new HandlerInfo();
		handlerData.handler = handler;
		handlerData.instanceData = instanceData;
		handlerData.condition = condition;
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "register", "Registering event {0} for {1}", new Object[] { eventName,
					handlerData.handler });
		}

		// A gcMiss handler must use a selector condition or registration fails. When the selector
		// tests "/event/uri" against a value that starts with "/" and has no "#", a
		// DeferredInitCommand is placed at that path; other selector conditions are still
		// registered but place nothing.
		if (eventName.equals("gcMiss")) {
			if (condition instanceof SelectorCondition) {
				SelectorCondition scond = (SelectorCondition) condition;
				if (isValidGcMissCondition(scond)) {
					ParsedURI gcUri = URIParser.parse(scond.getValue());
					GlobalContext.getContext().getZoneHandler2(gcUri).put(gcUri.getPath(), new DeferredInitCommand(), Context.NO_VALUE);
				}
			} else {
				throw new RuntimeException("Invalid gcMiss event condition");
			}
		}

		try {
			// Creating the interpreter here makes an unknown handler fail at registration, not at
			// first dispatch.
			Interpreter interpreter = InterpreterFactory.create(handlerData.handler);
			handlerData.interpreter = interpreter;
			ParsedURI eventHandlers = URIParser.parse("/tmp/_handlers/" + eventName);

			// The event's list is created on first registration; later registrations add to it.
			if (!GlobalContext.zcontains(eventHandlers)) {
				GlobalContext.zpost(eventHandlers, new ArrayList());
			}

			// Posting the record to the list URI adds it after any handlers already registered,
			// and dispatch runs handlers in that order.
			GlobalContext.zpost(eventHandlers, handlerData);
			return;
		} catch (RuntimeException e) {
			// Any runtime failure, including interpreter creation, is logged with handler and
			// event name and rethrown.
			logger.logp(Level.SEVERE, CLASS_NAME, "register", "HANDLER_NOT_FOUND",
					new Object[] { handlerData.handler, eventName });
			throw e;
		}

	}

	/**
	 * Tests whether an equivalent registration exists by building the same kind of record register
	 * stores and relying on list containment with HandlerInfo equality. An event with no list
	 * yields false.
	 */
	public static boolean contains(String eventName, Condition condition, String handler, Map<String, Object> instanceData) {

		List<HandlerInfo> handlerDatas = (List) GlobalContext.zget("/tmp/_handlers/" + eventName);
		if (handlerDatas == null) {
			return false;
		}

		Interpreter interpreter = InterpreterFactory.create(handler);
		HandlerInfo handlerData = new HandlerInfo();
		handlerData.handler = handler;
		handlerData.instanceData = instanceData;
		handlerData.condition = condition;
		handlerData.interpreter = interpreter;

		return handlerDatas.contains(handlerData);
	}

	/**
	 * Returns a pooled list of matched handlers in registration order. One condition map is reused
	 * while conditions fail, cleared before each test; a matching handler keeps its map, and a
	 * fresh one is taken from the pool for the next test. A map left unused at the end goes back
	 * to the pool.
	 */
	private static List<HandlerData> collectHandlers(List<HandlerInfo> handlerInfos) {

		List<HandlerData> result = (List<HandlerData>) ThreadLocalObjectPool.listPool.poll();
		if (handlerInfos != null) {
			Map<String, Object> data = null;
			for (HandlerInfo handlerInfo : handlerInfos) {
				if (data == null) {
					data = (Map<String, Object>) ThreadLocalObjectPool.mapPool.poll();
				} else {
					data.clear();
				}

				// The condition may write captured values into data, which travel with the matched
				// handler.
				boolean matched = handlerInfo.condition.match(data);

				if (logger.isLoggable(Level.FINER)) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "collectHandlers",
							"Condition " + matched + " : " + handlerInfo.handler + " with " + data);
				}

				if (matched) {
					result.add(new HandlerData(handlerInfo, data));
					data = null;
				}
			}
			if (data != null) {
				ThreadLocalObjectPool.mapPool.offer((HashMap) data);
			}
		} else {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "collectHandlers", "No handlers collected");
			}
		}
		return result;
	}

	/**
	 * Accepts only a selector on "/event/uri" whose value is an absolute path without "#". For
	 * example, "/app/data" passes, while "app/data" and "/app#x" fail.
	 */
	private static boolean isValidGcMissCondition(SelectorCondition condition) {
		boolean isEventUri = false;
		boolean isValuePrefix = false;
		boolean isNoHashInValue = false;
		String path = condition.getValue();
		if (condition.getUri().equals("/event/uri")) {
			isEventUri = true;
		}
		if (path.startsWith("/")) {
			isValuePrefix = true;
		}
		if (path.indexOf('#') == -1) {
			isNoHashInValue = true;
		}
		if (isEventUri && isValuePrefix && isNoHashInValue) {
			return true;
		}
		return false;
	}
}
