/*
 * Resolves value-path segments against a map, using each segment as a string key. It follows
 * ListTypeHandler's one-segment-per-call return conventions: the child to descend into, the map
 * when finished, newValue for whole replacement, or Context.NO_VALUE. Absent keys are told apart
 * from keys mapped to null.
 */
package zero.core.context.types;

import java.util.Map;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class MapTypeHandler implements TypeHandler<Map> {

    @SuppressWarnings("unchecked")
    public <V> V get(ParsedURI parsedUri, Map storedMap)
    {
        V value;

        if (!parsedUri.hasRemainingValuePath()) {
            value = (V) storedMap;
        } else {
            String key = popKeyFromValuePath(parsedUri);
            value = (V) storedMap.get(key);
            // containsKey separates two cases. A key mapped to null returns null and lets the
            // walker continue with NullTypeHandler; a missing key returns NO_VALUE.
            if ((value == null) && !storedMap.containsKey(key)) {
                value = (V) Context.NO_VALUE;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V,X> V put(ParsedURI parsedUri, X newValue, Map storedMap)
    {
        V value;
        if (!parsedUri.hasRemainingValuePath()) {
            value = (V)newValue;
        } else {
            final String key = popKeyFromValuePath(parsedUri);
            if (parsedUri.hasRemainingValuePath()){
                // For an intermediate segment the child is returned. A missing key gives null
                // here, which NullTypeHandler.put rejects while segments remain.
                value = (V)storedMap.get(key);
            } else {
                storedMap.put(key, newValue);
                value = (V)storedMap;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V, X> V post(ParsedURI parsedUri, X newValue, Map storedMap)
    {
        V value;
        if (parsedUri.hasRemainingValuePath()) {
            String key = popKeyFromValuePath(parsedUri);
            value = (V) storedMap.get(key);
            // An existing key, even one mapped to null, returns its value for the walker to post
            // into. A missing key is created only when it is the last segment; a deeper path under
            // it gives NO_VALUE.
            if ((value == null) && !storedMap.containsKey(key)) {
                if(parsedUri.hasRemainingValuePath()) {
                    value = (V)Context.NO_VALUE;
                } else {
                    storedMap.put(key, newValue);
                    value = (V)storedMap;
                }
            }
        } else {
            // With no path left, entries are merged via putAll, so posting {b:2} to {a:1} gives
            // {a:1, b:2}. Any non-Map value is rejected.
            if (newValue instanceof Map) {
                storedMap.putAll((Map)newValue);
                value = (V)storedMap;
            } else {
                throw new IllegalArgumentException("MapTypeHandler.post() input value must be an instance of Map");
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V> V delete(ParsedURI parsedUri, Map storedMap)
    {
        V value;

        if (!parsedUri.hasRemainingValuePath()) {
            value = (V) Context.NO_VALUE;
        } else {
            String key = popKeyFromValuePath(parsedUri);
            if (parsedUri.hasRemainingValuePath()){
                value = (V) storedMap.get(key);
            } else {
                // Removing an absent key leaves the map unchanged and still reports success by
                // returning the map.
                storedMap.remove(key);
                value = (V) storedMap;
            }
        }
        return value;
    }

    String popKeyFromValuePath(ParsedURI parsedUri)
    {
        String valuePath = parsedUri.getValuePath();
        int start = parsedUri.getValuePathOffset();
        int end = valuePath.indexOf('/', start);
        String key;

        if (end == -1) {
            key = valuePath.substring(start);
            parsedUri.setValuePathOffset(valuePath.length() + 1);
        } else {
            key = valuePath.substring(start, end);
            parsedUri.setValuePathOffset(end + 1);
        }
        return key;
    }

    @Override
    public <V> V dump(ParsedURI parsedUri, Map storedValue) {
        return get(parsedUri, storedValue);
    }
}
