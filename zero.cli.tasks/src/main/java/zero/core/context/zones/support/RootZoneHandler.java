package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneHandler2;
import zero.core.context.zones.ZoneRegistry;

/**
 * Root Zone Handler. Always available.
 *
 * It is just a lookup to determine the list of root zones that are present.
 *
 *
 *
 */
public class RootZoneHandler
	implements ZoneHandler {

	/**
	 * The zone registry and record to talk to it
	 */
	ZoneRegistry _zoneRegistry;


	public RootZoneHandler (ZoneRegistry zoneRegistry) {
		_zoneRegistry = zoneRegistry;
	}



	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#getName()
	 */
	public String getName() {
		return "/";
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#delete(java.lang.String)
	 */
	public boolean delete(String path) {
		return false;
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#get(java.lang.String)
	 */
	public <T> T get (String path) {
		// The root holds no values, so every lookup reports no value.
		return (T) Context.NO_VALUE;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#list(java.lang.String)
	 */
	public List<String> list  (String path) {
		List<String> list = new ArrayList();

		// The root handler's own entry is skipped so the root never lists itself.
		for (ZoneHandler2 handler: _zoneRegistry.getZoneHandlers()) {
			if (handler.getName().equals("/")) {
				continue;
			}
			if (handler.isAvailable()) {
				// Each available zone reports all its keys already prefixed with its zone name.
				list.addAll(handler.list(""));
			}

		}
		return list;
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#put(java.lang.String, java.lang.Object, java.lang.Object)
	 */
	public boolean put (String path, Object newValue, Object oldValue) {
		// Writing to the root is always rejected with an exception rather than a false result.
		throw new IllegalArgumentException("Cannot put values to the root");
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#isAvailable()
	 */
	public boolean isAvailable() {
		// The root needs no activation, so it is reported available regardless of activate or
		// deactivate calls.
		return true;
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#activate()
	 */
	public void activate() {
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#activate(Map<String, Object>)
	 */
	public void activate(Map<String, Object> map) {

	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#autoActivate(zero.core.context.zones.ZoneHandler.Operation)
	 */
	public void autoActivate(Operation operation) {

	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#deactivate()
	 */
	public void deactivate() {
		deactivate(DataSettlement.NO_RETURN);
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#deactivate(zero.core.context.zones.ZoneHandler.DataSettlement)
	 */
	public  Map<String, Object> deactivate(DataSettlement request) {
		return null;
	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#lock(java.lang.String)
	 */
	public void lock(String key) {

	}




	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#unlock(java.lang.String)
	 */
	public void unlock(String key) {

	}

}
