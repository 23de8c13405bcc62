package zero.json.internal;

import zero.json.JsonArrayCallback;
import zero.json.JsonObjectCallback;
import zero.json.JsonParserCallback;

/**
 * Unordered decoding: objects become HashMaps and arrays ArrayLists, which the decoder builds
 * itself when no callback is returned.
 */
public class StandardJsonParserCallback implements JsonParserCallback {

	public boolean requireNamedObjects() {
		return false;
	}

	/**
	 * key is ignored. Top-level and nested objects alike are left to the decoder.
	 */
	public JsonObjectCallback createJsonObject(String key) {
		return null;
	}

	public JsonArrayCallback createJsonArray(String key) {
		return null;
	}
}
