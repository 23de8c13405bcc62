package zero.core.context.zones.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import zero.core.context.Context;

/**
 *
 * A zone handler whose data is shared by the whole process, backed by a concurrent map.
 * Null values are stored internally as {@link #NULL_OBJECT}.
 *
 */
public class ProcessWideZoneHandlerImpl
	extends DefaultZoneHandlerImpl {

	/**
	 * Name of this class
	 */
	private static final String CLASS_NAME = ProcessWideZoneHandlerImpl.class.getCanonicalName();

	/**
	 * (running log)
	 */
	private static Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");

	/**
	 * Whether the zone has been activated; only the first activate takes effect until deactivated.
	 */
	protected boolean active = false;

	/**
	 * Stores the actual data
	 */
	private Map<String, Object> data;


	public ProcessWideZoneHandlerImpl (String zone) {
		super(zone);
	}

	/**
	 * Returns true if this Zone Handler is available, meaning "active"
	 */
	public boolean isAvailable() {
		return active;
	}



	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#get(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public <T> T get (String path) {
		// A null from the map means the key is absent, since nulls are always stored as
		// NULL_OBJECT.
		T result = (T) get_map().get(path);
		if (result == null) {
			result  = (T) Context.NO_VALUE;
		} else if (result == NULL_OBJECT) {
			result = null;
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#put(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	public boolean put (String path, Object newValue, Object oldValue) {
		// Nulls are stored as NULL_OBJECT because a concurrent map rejects null values.
		if (newValue == null) {
			newValue = NULL_OBJECT;
		}
		// oldValue is ignored; the put always overwrites and always reports success.
		get_map().put(path, newValue);
		return true;

	}

	@Override
	public synchronized void activate(Map<String, Object> map) {
		// Only the first activate installs data; later calls are ignored until a deactivate.
		if (!active) {
			super.activate(map);
			active = true;
		}
	}

	@Override
	public synchronized Map<String, Object> deactivate (DataSettlement request) {
		Map<String, Object> result = null;
		// Deactivating an inactive handler returns null even when RETURN is requested.
		if (active) {
			result = super.deactivate(request);
			active = false;
		}
		return result;
	}

	@Override
	public Map<String, Object> create_map() {
		return new ConcurrentHashMap();
	}


	@Override
	public Map<String, Object> get_map() {
		return data;
	}

	@Override
	public void set_map (Map<String,Object> _map) {
		this.data = _map;
	}

}
