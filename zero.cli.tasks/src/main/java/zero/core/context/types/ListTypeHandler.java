/*
 * Resolves value-path segments against a list by treating each segment as an integer index,
 * popping at most one segment per call and advancing the ParsedURI offset. Each method returns one
 * of four things: the element found, so TypeWalker keeps descending; the list itself, meaning the
 * operation finished; newValue, meaning the whole stored value is replaced; or Context.NO_VALUE.
 */
package zero.core.context.types;

import java.util.List;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class ListTypeHandler implements TypeHandler<List>
{
    @SuppressWarnings("unchecked")
    public <V> V get(ParsedURI parsedUri, List storedList)
    {
        V value;

        if (!parsedUri.hasRemainingValuePath()) {
            value = (V) storedList;
        } else {
            String key = popKeyFromValuePath(parsedUri);
            int index = parseInt(key);
            // Indexes at or beyond the size give NO_VALUE rather than an exception. For [a, b],
            // "1" gives b and "2" gives NO_VALUE.
            if (index < storedList.size()) {
                value = (V) storedList.get(index);
            } else {
                value = (V) Context.NO_VALUE;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V,X> V put(ParsedURI parsedUri, X newValue, List storedList) {
        V value = null;
        if (!parsedUri.hasRemainingValuePath()) {
            value = (V)newValue;
        } else {
            final String key = popKeyFromValuePath(parsedUri);
            int index = parseInt(key);
            // With more segments to go, the element at this index is returned for the walker to
            // descend into. Only the last segment is written.
            if (parsedUri.hasRemainingValuePath()) {
                value = (V)storedList.get(index);
            } else {
                try {
                    // set only replaces an existing slot, so for a two-element list index 2 is
                    // rejected. Appending is done through post.
                    storedList.set(index, newValue);
                    value = (V)storedList;
                } catch (IndexOutOfBoundsException x) {
                    throw new IllegalArgumentException("Attempted to set an element beyond the current list.", x);
                }
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V, X> V post(ParsedURI parsedUri, X newValue, List storedList) {
        V value;

        if (parsedUri.hasRemainingValuePath()) {
            String key = popKeyFromValuePath(parsedUri);
            int index = parseInt(key);
            value = (V) storedList.get(index);
        } else {
            // A List value is spliced in element by element: posting [2, 3] to [1] gives [1, 2,
            // 3], not [1, [2, 3]].
            if (newValue instanceof List) {
                storedList.addAll((List)newValue);
                value = (V) storedList;
            } else {
                storedList.add(newValue);
                value = (V) storedList;
            }
        }

        return value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <V> V delete(ParsedURI parsedUri, List storedList)
    {
        final V value;

        if (!parsedUri.hasRemainingValuePath()) {
            // With no segment to consume, nothing is removed and NO_VALUE is returned.
            // TypeWalker.delete treats that specially when it happens on its first step.
            value = (V) Context.NO_VALUE;
        } else {
            String key = popKeyFromValuePath(parsedUri);
            int index = parseInt(key);
            if (parsedUri.hasRemainingValuePath()) {
                value = (V) storedList.get(index);
            } else {
                try {
                    // Because index is an int, the positional overload of remove is chosen, so
                    // this removes by position, not by value.
                    storedList.remove(index);
                    value = (V) storedList;
                } catch (IndexOutOfBoundsException x) {
                    throw new IllegalArgumentException("index out of bounds", x);
                }
            }
        }

        return value;
    }

    private static int parseInt(String key) {
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException x) {
            throw new IllegalArgumentException("ListTypeHandler invoked with non-integral value path parameter:  " + key, x);
        }
    }

    /**
     * Takes the text from the current offset up to the next '/' and moves the offset past it. For
     * "3/x" at offset 0 it returns "3" and sets the offset to 2. On the last key the offset
     * becomes length + 1, past the end.
     */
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

    public <V> V dump(ParsedURI parsedUri, List storedValue) {
        return get(parsedUri, storedValue);
    }
}
