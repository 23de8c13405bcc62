package zero.core.context.zones;

import java.util.List;
import java.util.Map;

public interface ZoneHandler {

	/**
	 * Passed to autoActivate to say which operation triggered it.
	 */
	public enum Operation {DELETE, GET, LIST, PUT, NONE};

	String getName();
	
	<T> T get(String path);
	
	List<String> list(String path);	
	
	/**
	 * oldValue may be Context.NO_VALUE, as ThreadData passes when it creates an entry.
	 */
	boolean put(String path, Object newValue, Object oldValue);
	
	boolean delete(String path);
	
	boolean isAvailable();
	
	/**
	 * Tells deactivate whether the zone's data should be returned.
	 */
	public enum DataSettlement {RETURN, NO_RETURN};
	/**
	 * Operations against this zone handler are 
	 * about to be invoked. This is a good place
	 * to start a transaction or do some other 
	 * sort of data loading.
	 */
	void activate();

	void activate(Map<String, Object>newMap);
	
	/**
	 * @param operation
	 */
	void autoActivate(Operation operation);

	/**
	 * No operations against this zone handler are
	 * imminent (unless the specific source is driving)
	 */
	void deactivate();
	/**
	 * Typical use would be at the end of a request.
	 * 
	 * @param request whether data should be returned
	 * @return dump of data, or null
	 */
	public Map<String, Object> deactivate(DataSettlement request);
	

}
