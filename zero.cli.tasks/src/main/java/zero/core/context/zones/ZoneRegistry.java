/*
 * Maps zone names to ZoneHandler2 instances and creates configured handlers lazily by reflection.
 * It starts with a root handler under the empty name and an activated config handler under
 * "config". The config zone's "zoneHandlers" entry names a class or a config map for each further
 * zone. Lookups read the current map without locking, while loadHandler is synchronized and
 * replaces the map with an updated copy.
 */
package zero.core.context.zones;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.zones.support.RootZoneHandler;
import zero.core.context.zones.support.ZoneHandler2Wrapper;
import zero.core.logging.LogHelper;

public class ZoneRegistry {

	private static final String CLASS_NAME = ZoneRegistry.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	
	/*
	 * The map is never changed in place. On update a copy is made, the copy
	 * is updated, and the field is pointed at the new copy.
	 */
	private Map<String, ZoneHandler2> _handlerMap = null;
	
	/**
	 * Lets initializeHandlerMap load the configured handlers in one pass, and only once.
	 */
	private boolean _isInitialized = false;
	private Context context;
	
	public ZoneRegistry(Context context) {
		this.context = context;
		_handlerMap = new HashMap<String, ZoneHandler2>(2);
		_handlerMap.put("", new ZoneHandler2Wrapper(new RootZoneHandler(this), context)); //Start with an always available root handler
		//and a class to handle configs.
		ZoneHandler2 configZone = new ZoneHandler2Wrapper(new ConfigZoneHandler(), context);
		_handlerMap.put("config", configZone );
		// The registry reads its own "zoneHandlers" configuration through this handler.
		configZone.activate(); //force availability
	}


	@SuppressWarnings("unchecked")
	protected Map<String, Object> getZoneHandlerConfigMap() {
		Map<String, Object> _zoneHandlerConfigMap = null;
		ZoneHandler zoneHandler = _handlerMap.get("config");
		Object zoneHandlers = zoneHandler.get("zoneHandlers");
		// A missing entry yields an empty map, so lookups find no configured zones instead of
		// failing.
		if(zoneHandlers == Context.NO_VALUE) {
			_zoneHandlerConfigMap = Collections.EMPTY_MAP;
		} else {
			_zoneHandlerConfigMap = (Map<String, Object>) zoneHandlers;
		}
		return _zoneHandlerConfigMap;
	}
	
	public ZoneHandler2 getZoneHandler2(String contextName) {
		ZoneHandler2 handler = _handlerMap.get(contextName);
		if(handler == null) {
			// Not loaded yet: try the configured entry; a missing entry passes null and leaves
			// handler null.
			handler = loadHandler(contextName, this.getZoneHandlerConfigMap().get(contextName));
		} 
		if(handler == null) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "loadHander", "Zone handler not found: {0}", new Object[]{contextName});
			}
		}
		return handler;
	}
	
	public ZoneHandler getZoneHandler(String contextName) {
		ZoneHandler2 zh2 = getZoneHandler2(contextName);
		return zh2 != null?zh2.getZoneHandler():null;
	}
	
	
	
	
	public List<ZoneHandler2> getZoneHandlers() {
		List<ZoneHandler2> list = new ArrayList<ZoneHandler2>();
		Map<String, Object> handlerCfgMap = getZoneHandlerConfigMap();
		for(Map.Entry<String, Object> entry:handlerCfgMap.entrySet()) {
			// Loads every configured zone first, so the returned list includes them along with the
			// root and config handlers.
			loadHandler(entry.getKey(), entry.getValue());
		}
		
		list.addAll( _handlerMap.values());
		return list;
	}

	
	public String[] getZoneNames() {
		// Only configured names; the built-in root and config handlers appear only if they are
		// configured too.
		Set<String> names = getZoneHandlerConfigMap().keySet();
		return names.toArray(new String[names.size()]);
	}
	
	protected void initializeHandlerMap() {
		
		if(!_isInitialized) {
			
			for(Map.Entry<String, Object> entry:getZoneHandlerConfigMap().entrySet()) {
				loadHandler(entry.getKey(), entry.getValue());
			}
				
			_isInitialized = true;
		}
	}
	
	
	/**
	 * Attempt to add a new handler.<br>
	 * 
	 * @param zone
	 * @param data class name, or a config map with a "class" entry
	 * @return the handler, or null if none could be loaded
	 */
	@SuppressWarnings("unchecked")
	protected synchronized ZoneHandler2 loadHandler(String zone, Object data) {

		Map<String, ZoneHandler2> oldHandlers = _handlerMap;
		ZoneHandler2 handler = oldHandlers.get(zone);
		
		if(handler == null && data != null) {
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("Attempting to load "+zone+" with data:"+data);
			}
			try {
				if(data instanceof String) {
					Class<?> c = Class.forName((String) data);
					// A string entry names the class, and its (String) constructor receives the
					// zone name.
					handler = loadHandler(c, zone, String.class);
					
				} else if(data instanceof Map) {
					Map<String, Object> config = (Map<String, Object>)data;
					String classname = (String) config.get("class");
					Class<?> c = Class.forName(classname);
					// Writes the zone name into the configured map itself before that map is
					// passed to the constructor.
					config.put("zone", zone);
					try {
						handler = loadHandler(c, config, Map.class);
					} catch (Exception e) {
						// A failing Map constructor is only logged and leaves handler null; on the
						// string path the failure propagates instead.
						LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandler", "Missing constructor(Map)", e);
					}
				}
				if(handler != null) {
					// Copy-on-write: the copy is filled completely before the field is pointed at
					// it.
					HashMap<String, ZoneHandler2> newHandlers = new HashMap<String, ZoneHandler2>(oldHandlers);
					newHandlers.put(zone, handler);
					_handlerMap = newHandlers;
					if(logger.isLoggable(Level.FINE)) {
						logger.fine("Loaded "+zone+" handler:"+handler);
					}
					
				}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			} 
		} 
		// The existing handler if one is registered, else the new one; null for null data, for
		// data that is neither String nor Map, or after a failed Map construction.
		return handler;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ZoneHandler2 loadHandler(Class<?> c, Object argument, Class argType) {
		ZoneHandler2 zh2 = null;
		try {
			Constructor<?> ctor = c.getConstructor( new Class[]{ argType });
			ZoneHandler handler = (ZoneHandler) ctor.newInstance(new Object[] {argument});
			// Handlers that are not ZoneHandler2 are wrapped, so the registry holds a single type.
			zh2 = (handler instanceof ZoneHandler2)?(ZoneHandler2)handler:new ZoneHandler2Wrapper(handler, context);
			zh2.setContext(context);
			
		} catch (Exception e) {
			throw new RuntimeException(c.getCanonicalName()+" missing constructor with "+argType.getCanonicalName()
					,e);
		} 
		return zh2;
	}
	


}
