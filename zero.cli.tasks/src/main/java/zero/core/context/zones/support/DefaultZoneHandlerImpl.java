package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.types.commands.DefaultZoneCommandImpl;
import zero.core.context.zones.ZoneHandler;

/**
 * Default support for ZoneHandlers which declares some of the Zoning API such that:
 *
 * data passed into the activate/deactivate is a map.
 *
 * data passed into deactivate is just returned (if requested).
 *
 * All data is resolved from within this instance; sub classes decide how the map is
 * created and stored.
 *
 * @see {@link #activate(Map)}
 * @see {@link #deactivate()}
 */
public abstract class DefaultZoneHandlerImpl
	implements ZoneHandler {

	/**
	 * (for null pointers)
	 */
	protected final static Object NULL_OBJECT = GCNullObject.NULL_OBJECT;


	/**
	 * BackPointer to the name of the zone that "owns" this handler.
	 * The name is cached here.
	 */
	protected String _zone;

	public DefaultZoneHandlerImpl (String zone) {
		_zone = zone;
	}

	public String getName ( ) {
		return _zone;
	}

	abstract public <T> T get(String path);


	/**
	 * Attempts to put <code>newValue</code> into the zone at location <code>path</code>.
	 *
	 * <p>The <code>oldValue</code> value is only used if needed to store both the old and new
	 * value.
	 *
	 * @param path Location to store the newValue
	 * @param newValue New value to store
	 * @param oldValue The old value expected at the location
	 * @return whether the put was performed or not
	 */
	abstract public boolean put(String path, Object newValue, Object oldValue);

	/**
	 * Returns a list of all the keys in the zone at or below <code>path</code>, prefixed with the zone name.
	 */
	public List<String> list  (String path) {
		// Keys are stored relative to the zone; the result adds "/" + zone + "/" in front, e.g.
		// zone "app", key "a/b" gives "/app/a/b".
		List<String> list = new ArrayList();
		String prefix = path;
		// A "/" is appended so "a" matches "a/b" but not "ab"; an empty path keeps an empty
		// prefix, which matches every key.
		if (prefix.length() > 0) {
			prefix += "/";
		}
		String zonePrefix = "/"+_zone + "/";
		for (String key: get_map().keySet()) {

			if (key.startsWith(prefix) || key.equals(path) ) {
				// The empty key is the zone's own entry and is listed as "/" + zone with no
				// trailing slash.
				if (key.equals("")) {
					list.add("/"+this._zone);
				} else {
					list.add (zonePrefix + key);
				}

			}
		}
		return list;
	}

	/** Deletes the value at a path. */
	public boolean delete (String path) {
		return get_map().remove(path) != null;
	}


	/**
	 * Creates a wrapper that implements the zone "overall" command object
	 * @return the zone command
	 */
	protected Command createZoneCommand() {
		return new DefaultZoneCommandImpl(this);
	}


	/**
	 * tells this ZoneHandler that it needs to prepare itself for use.
	 * The call is to ensure there is valid data to work with.
	 *
	 * @see {@link #isAvailable()}
	 */
	public void autoActivate(Operation operation) {
		activate();
	}


	/** Tells the handler to do whatever it needs to get itself ready to go after a deactivate. */
	public void activate() {
		activate(create_map());
	}


	/**
	 * Tells the handler it's data is available.
	 *
	 *
	 * @param map  The data that will replace any active data that may be present.
	 *
	 */
	public void activate(Map<String, Object> map) {
		// The map is installed before the check because get and put read through get_map.
		set_map(map);
		if (map != null) {
			// Every activated map gets a zone command under the empty key unless the supplied map
			// already holds one there.
			if (get("") == Context.NO_VALUE) {
				put("",createZoneCommand(),Context.NO_VALUE);
			}
		}

	}

	/** Tells the handler that it's data is no longer available.
	 * Just calls {@link #deactivate(DataSettlement)}
	 */
	public void deactivate() {
		deactivate(DataSettlement.NO_RETURN);
	}

	/**
	 * From {@link ZoneHandler}.
	 */
	public Map<String, Object> deactivate(DataSettlement request) {
		Map<String, Object> result = null;
		if (request == DataSettlement.RETURN) {
			// With RETURN the caller receives the live map itself; the handler then drops its
			// reference.
			result = get_map();
		}
		set_map(null);
		return result;
	}

	/**
	 * Creates an initialized instance of the data store.
	 * @return the new data store
	 */

	abstract public Map<String, Object> create_map();

	/**
	 * Returns the current data store.
	 * @return the current data store
	 */
	abstract public Map<String, Object> get_map();

	/**
	 * Sets the new data store
	 * @param map
	 */
	abstract public void set_map(Map<String,Object> map);

}
