/*
 * Storage contract that a persistent zone delegates to: load, compare-and-store, listing,
 * deletion, key locks with an expiry, clearing a namespace, and per-thread cleanup.
 */
package zero.core.context.zones;

import java.util.List;

public interface GCPersistence {
	
	Object load(String key);
	
	
	/**
	 * 
	 * @param key
	 * @param newVlue
	 * @param oldValue -- may be Context.NO_VALUE
	 * 
	 */
	boolean store(String key, Object newVlue, Object oldValue) throws IllegalStateException;

	List<String> list(String path);
	
	boolean delete(String path);
	
	boolean lock(String key, long expires);

	boolean unlock(String key);
	
	void clear(String namespace);

	void clearThreadData();
	

}
