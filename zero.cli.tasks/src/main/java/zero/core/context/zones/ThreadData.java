package zero.core.context.zones;

import java.util.HashMap;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

/**
 * Any data persisted within the current thread context.
 * This will delegate the call to the request zone if one is
 * registered and available, otherwise it uses a locally
 * defined thread-local map.
 */
public class ThreadData<T>{

	/**
	 * The request-zone key is this base plus the given path, e.g. path "/x" gives
	 * ".zero/threadData/x".
	 */
	public static final String base = ".zero/threadData";
	private String myBase;
	ZoneHandler req=null;

	protected ThreadLocal<HashMap<String, T>> localData = 
			new ThreadLocal<HashMap<String, T>>() {
		@Override
		protected HashMap<String, T> initialValue() {
			// Initial capacity 2 keeps each thread's map small.
			return new HashMap<String, T>(2);
		}
	};

	public ThreadData(String path) {
		myBase = base+path;
		// The request zone is looked up once here. Its availability is checked on every call.
		req = GlobalContext.getContext().getZoneRegistry().getZoneHandler2("request");

	}

	@SuppressWarnings("unchecked")
	public HashMap<String, T> getMap() {
		HashMap<String, T> tMap = null;
		if(req != null && req.isAvailable()) {
			Object o = req.get(myBase);
			// The first use in a request creates the map and stores it, so later calls share that
			// instance.
			if(o == Context.NO_VALUE) {
				tMap = new HashMap<String, T>(2);
				req.put(myBase, tMap, Context.NO_VALUE);
			} else {
				tMap = (HashMap<String, T>) o;
			}
		} else  {
			tMap = localData.get();
		}
		return tMap;
	}

	public T get(String key) {
		HashMap<String, T> tMap = getMap();
		return tMap.get(key);
	}

	public T remove(String key) {
		HashMap<String, T> tMap = getMap();
		return tMap.remove(key);
	}

	public void put(String key, T value) {
		HashMap<String, T> tMap = getMap();
		tMap.put(key, value);
	}	

	public void clear() {
		if(req != null && req.isAvailable()) {
			req.delete(myBase);
		} else {
			// Drops the whole map. The next getMap gets a fresh one from initialValue.
			localData.remove();
		}
	}

}
