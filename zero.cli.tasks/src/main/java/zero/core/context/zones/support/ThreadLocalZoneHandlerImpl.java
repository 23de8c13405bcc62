package zero.core.context.zones.support;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.Context;

/**
 *
 * A zone handler backed by a thread local hash table.
 *
 *
 */
public class ThreadLocalZoneHandlerImpl
	extends DefaultZoneHandlerImpl {

	/**
	 * Per thread map from zone name to that zone's data. Unsynchronized.
	 */
	protected static final ThreadLocal<Map<String,Map<String,Object>>> threadLocal = new ThreadLocal<Map<String,Map<String, Object>>>() {
		// Each thread gets its own map of zone name to data, so zones with the same name share a
		// map only within one thread.
		@Override
		protected HashMap<String,Map<String, Object>> initialValue  () {
			return new HashMap();
		}

	};



	public ThreadLocalZoneHandlerImpl (String zone) {
		super(zone);
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.support.DefaultZoneHandlerImpl#activate(java.util.Map)
	 */
	public void activate(Map<String, Object> map) {
		// Unlike the default activate, no zone command is inserted under the empty key.
		set_map(map);
	}



	/* (non-Javadoc)
	 * @see zero.core.context.zones.support.DefaultZoneHandlerImpl#create_map()
	 */
	public Map<String, Object> create_map() {
		return new HashMap();
	}



	/* (non-Javadoc)
	 * @see zero.core.context.zones.support.DefaultZoneHandlerImpl#get_map()
	 */
	public Map<String, Object> get_map() {
		return threadLocal.get().get(_zone);
	}



	/* (non-Javadoc)
	 * @see zero.core.context.zones.support.DefaultZoneHandlerImpl#set_map(java.util.Map)
	 */
	public void set_map(Map<String, Object> _map) {
		threadLocal.get().put(_zone, _map);
	}

	public void lock(String key) {

	}

	public void unlock(String key) {

	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#isAvailable()
	 */
	public boolean isAvailable() {
		// Availability is per thread: a zone activated on one thread is unavailable on another.
		return get_map() != null;
	}

	/*
	 * Null values are stored as is; a missing key yields Context.NO_VALUE.
	 */
	@Override
	public <T> T get (String path) {
		T result;
		// Throws a NullPointerException if this thread has not activated the zone.
		Map<String, Object> data = get_map();
		result = (T) data.get(path);
		// containsKey tells a stored null apart from an absent key, since this map stores nulls
		// directly.
		if ( result == null && !data.containsKey(path)) {
			result  = (T) Context.NO_VALUE;
		}
		return result;
	}



	/* (non-Javadoc)
	 * @see zero.core.context.zones.support.DefaultZoneHandlerImpl#put(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	@Override
	public boolean put (String path, Object newValue, Object oldValue) {
		get_map().put(path, newValue);
		return true;
	}

}
