package zero.json;

/**
 * Receives the members of one decoded JSON object. getObject must return a java.util.Map when the
 * object holds "$jref" references, because they are resolved by putting into that map.
 */
public interface JsonObjectCallback {

	/**
	 * value may be null, standing for a JSON null value.
	 */
	public void put(String key, Object value);

	/**
	 * @return the decoded object
	 */
	public Object getObject();
}
