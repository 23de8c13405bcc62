/*
 * Adapts a plain ZoneHandler to the ZoneHandler2 interface. Each z* method hands this wrapper and
 * the parsed URI to the matching static Context method. The plain handler calls (get, put, list,
 * delete, activate, deactivate, isAvailable, getName) go unchanged to the wrapped handler.
 * Equality and hashing come from the wrapped handler alone, so the context field plays no part in
 * them.
 */
package zero.core.context.zones.support;

import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneHandler2;

/**
 * Provides a wrapper to automatically route the z* method calls through {@link Context},
 * delegating the plain zone handler calls to the wrapped {@link ZoneHandler}.
 *
 *
 */
public class ZoneHandler2Wrapper
	implements ZoneHandler2 {

	/**
	 * Public and non-final, so callers can reassign it; that changes every delegated call and the
	 * hash code, which would break lookups of an already stored wrapper in hash-based collections.
	 */
	public ZoneHandler zoneHandler;

	private Context context;

	/**
	 * @param zh
	 * @param context
	 */
	public ZoneHandler2Wrapper (ZoneHandler zh, Context context) {
		this.zoneHandler = zh;
		this.context = context;
	}

	/**
	 *
	 * @return The context.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 *
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
	}


	/**
	 *
	 * @return The wrapped zone handler.
	 */
	public ZoneHandler getZoneHandler() {
		return zoneHandler;
	}



	/**
	 * Passes this wrapper rather than the inner handler, so the Context routines reach the zone
	 * data through the delegating get, put, list and delete below.
	 */
	public List<String> zlist(ParsedURI parsedUri, boolean includePrefix, boolean includeChildren) {
		return Context.zlist(this, parsedUri, includePrefix, includeChildren);
	}

	public <T> boolean zpost(ParsedURI parsedUri, T value) {
		return Context.zpost(this, parsedUri, value);
	}

	public <T> boolean zput(ParsedURI parsedUri, T value) {
		return Context.zput(this, parsedUri, value);

	}

	public boolean zcontains(ParsedURI parsedUri) {
		return Context.zcontains(this, parsedUri);
	}

	public boolean zdelete(ParsedURI parsedUri, boolean deleteChildren) {
		return Context.zdelete(this, parsedUri, deleteChildren);
	}

	public <T> T zget(ParsedURI parsedUri, T defaultValue) {
		return Context.zget(this, parsedUri, defaultValue);
	}

	public String zdump(ParsedURI parsedUri) {
		return Context.zdump(this, parsedUri);
	}

	public Map<String, Boolean> zputs(ParsedURI parsedUri,
			Map<String, Object> payload) {
		return Context.zputs(this, parsedUri, payload);
	}

	public void activate() {
		zoneHandler.activate();
	}

	public void activate(Map<String, Object> map) {
		zoneHandler.activate(map);
	}

	public void autoActivate(zero.core.context.zones.ZoneHandler.Operation operation) {
		zoneHandler.autoActivate(operation);
	}

	public void deactivate() {
		zoneHandler.deactivate();
	}

	/**
	 * The result is whatever the wrapped handler returns; a wrapped DefaultZoneHandlerImpl, for
	 * example, hands back its map only for DataSettlement.RETURN and null otherwise.
	 */
	public Map<String, Object> deactivate(ZoneHandler.DataSettlement request) {
		return zoneHandler.deactivate(request);
	}


	public boolean delete(String path) {
		return zoneHandler.delete(path);
	}

	public <T> T get(String path) {
		return zoneHandler.get(path);
	}

	public String getName() {
		return zoneHandler.getName();
	}

	public boolean isAvailable() {
		return zoneHandler.isAvailable();
	}

	public List<String> list(String path) {
		return zoneHandler.list(path);
	}

	public boolean put(String path, Object newValue, Object oldValue) {
		return zoneHandler.put(path, newValue, oldValue);
	}

	/** May want to be somewhat careful with this hashcode
	 * distinct wrappers around the same ZoneHandler
	 * should be equivalent.
	 */
	@Override
	public int hashCode() {
		// Kept consistent with equals, which compares only the wrapped handlers, so equal wrappers
		// always share a hash code; a null zoneHandler makes this throw NullPointerException.
		return zoneHandler.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The exact class check means an instance of a subclass never equals a plain wrapper, even
		// around the same handler.
		if (getClass() != obj.getClass())
			return false;
		ZoneHandler2Wrapper other = (ZoneHandler2Wrapper) obj;
		return zoneHandler.equals(other.zoneHandler);
	}


}
