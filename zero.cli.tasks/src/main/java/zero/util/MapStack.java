package zero.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * A stack of maps used as nested variable scopes. Lookups search from the innermost (last added)
 * scope outwards; writes go to the innermost scope.
 */
public class MapStack<K, V> {

    private ArrayList<Map<K, V>> scopes;

    public MapStack(int initialCapacity) {

        // initialCapacity only presizes the list; the stack still starts with no scopes.
        scopes = new ArrayList<Map<K, V>>(initialCapacity);
    }

    /**
     * Pushes a scope.
     */
    public void addLast(Map<K, V> scope) {

        scopes.add(scope);
    }

    /**
     * Pops the innermost scope.
     */
    public Map<K, V> removeLast() {

        // Throws IndexOutOfBoundsException when no scope is on the stack.
        return scopes.remove(scopes.size() - 1);
    }

    /**
     * Returns the value of key in the innermost scope that holds it, or null if no scope does.
     */
    public V get(Object key) {

        for (int i = scopes.size() - 1; i >= 0; i--) {
            Map<K, V> scope = scopes.get(i);
            // containsKey is checked first, so a key mapped to null in an inner scope hides any
            // outer value and get returns null.
            if (scope.containsKey(key)) {
                return scope.get(key);
            }
        }
        return null;
    }

    /**
     * True if any scope holds key.
     */
    public boolean containsKey(Object key) {

        for (int i = scopes.size() - 1; i >= 0; i--) {
            if (scopes.get(i).containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts key into the innermost scope.
     */
    public V putLast(K key, V value) {

        // Throws when no scope is on the stack. An outer value for the same key is shadowed, not
        // changed.
        return scopes.get(scopes.size() - 1).put(key, value);
    }

}
