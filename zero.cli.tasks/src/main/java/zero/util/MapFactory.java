package zero.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds small maps in one expression.
 */
public class MapFactory {

    /**
     * Returns a new map holding the one entry key -> value.
     */
    public static <K, V> Map<K, V> create(K key, V value) {

        // A HashMap, so the result is mutable and accepts a null key or value.
        Map<K, V> map = new HashMap<K, V>();
        map.put(key, value);
        return map;
    }

}
