/*
 * Decodes JSON objects into insertion-ordered maps, so members come back in the order they
 * appeared in the input. Arrays are left to the decoder's default handling.
 */
package zero.json.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import zero.json.JsonArrayCallback;
import zero.json.JsonObjectCallback;
import zero.json.JsonParserCallback;

/**
 * Ordered decoding: objects become LinkedHashMaps keeping the members in input order; arrays stay
 * ArrayLists.
 */
public class OrderedJsonParserCallback implements JsonParserCallback {

	public boolean requireNamedObjects() {
		return false;
	}

	public JsonObjectCallback createJsonObject(String key) {
		return new OrderedJsonObject();
	}

	public JsonArrayCallback createJsonArray(String key) {
		return null;
	}

	private static class OrderedJsonObject implements JsonObjectCallback {

		/**
		 * A repeated key keeps its first position but takes the last value put.
		 */
		private Map<String, Object> map = new LinkedHashMap<String, Object>();

		public void put(String key, Object value) {
			map.put(key, value);
		}

		public Object getObject() {
			return map;
		}
	}
}
