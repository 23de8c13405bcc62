/*
 * Zone handler that keeps Command objects in an in-memory map and sends every other value to a
 * GCPersistence store chosen by configuration. Reads check the map first and fall back to the
 * store. Deletes remove the key from the map when it is there, otherwise from the store. The
 * zone's command is registered under the empty key at construction, and lock, unlock, invalidate
 * and requestEnd pass straight to the store.
 */
package zero.core.context.zones;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.types.commands.Command;
import zero.core.logging.LogHelper;

public class PersistentZoneHandler implements ZoneHandler {
	private static final String CLASS_NAME = PersistentZoneHandler.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	
	protected GCPersistence store;
	protected String name;
	/**
	 * Concurrent map holding Commands and any entries merged in by activate(Map); nothing here is
	 * written to the store.
	 */
	protected Map<String, Object> _map = new ConcurrentHashMap<String, Object>();
	

	public PersistentZoneHandler(String zone) {
		if(!zone.startsWith("/")) {
			zone = "/"+zone;
		}
		this.name = zone;
		// init must run after the name is normalized, because the factory looks up the serializer
		// and store by this name.
		this.init();
		this.setCommand(new PersistentZoneCommandImpl(this));
	}

	protected void setCommand(Command cmd) {
		_map.put("", cmd);
	}

	protected void init() {
		GCSerializer serializer = 
				GCPersistenceFactory.getSerializer(name);
		
		if(store == null) {
			store = GCPersistenceFactory.getStore(this, serializer);
		}
	}

	
	@Override
	public void activate() {
		activate(null);
	}

	@Override
	public synchronized void activate(Map<String, Object> newMap) {
		if(newMap != null) {
			_map.putAll(newMap);
		}
	}
	@Override
	public synchronized void autoActivate(Operation operation) {
		activate();
	}


	@Override
	public synchronized void deactivate() {

	}
	
	public Map<String, Object> deactivate(DataSettlement request) {
		deactivate();
		// Always returns null, so no data is handed back whatever settlement is requested.
		return null;
	}

	@Override
	public boolean delete(String path) {
		if(_map.containsKey(path)) {
			_map.remove(path);
			return true;
		} else {
			return store.delete(path);
		}
	}

	@Override
	public <T> T get(String path) {
		Object ret = null;
			ret = _map.get(path);
			// A null from the map, as for a path not held in memory, sends the lookup to the
			// store.
			if(ret ==  null) {
				ret = store.load(path);
			}
		
		return (T) ret;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public List<String> list(String path) {
		return this.store.list(path);
	}

	@Override
	public boolean put(String path, Object newValue, Object oldValue) {
		if(newValue instanceof Command) {
			_map.put(path, newValue);
			return true;
		} else {
			try {
				return this.store.store(path, newValue, oldValue);
			} catch(RuntimeException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "put", "UNABLE_TO_STORE_ZONE", getName()+"/"+path, e);
				throw e;
			}
		}
	}
	
	public void requestEnd() {
		this.store.clearThreadData();
	}

	public boolean lock(String key) {
		return this.store.lock(key, -1);
	}

	public boolean unlock(String key) {
		return this.store.unlock(key);
	}

	public void invalidate() {
		this.store.clear("/");
	}

}
