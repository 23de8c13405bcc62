package zero.json;

/**
 * Lets the caller of Json.decode choose the objects that JSON objects and arrays are decoded into.
 */
public interface JsonParserCallback {

	/**
	 * When true, the decoder passes the name of the enclosing member to the create methods (null at
	 * the top level and for array elements' own names).
	 */
	public boolean requireNamedObjects();

	/**
	 * Returns the callback receiving the members of a JSON object, or null for a plain HashMap.
	 *
	 * @param key name of the enclosing member, or null
	 */
	public JsonObjectCallback createJsonObject(String key);

	/**
	 * Returns the callback receiving the elements of a JSON array, or null for a plain ArrayList.
	 *
	 * @param key name of the enclosing member, or null
	 */
	public JsonArrayCallback createJsonArray(String key);
}
