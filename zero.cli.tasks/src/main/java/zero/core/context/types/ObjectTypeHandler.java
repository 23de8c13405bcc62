package zero.core.context.types;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.uri.ParsedURI;

/**
 * Handles any value no other handler takes. A stored Command gets the call; any other object is a
 * leaf: it can be read, replaced or deleted as a whole, but a value path cannot lead into it.
 */
public class ObjectTypeHandler implements TypeHandler<Object>
{
    @SuppressWarnings("unchecked")
    public <V> V get(ParsedURI parsedUri, Object storedValue)
    {
        // A Command is checked before the value path, so it gets the call even when a value path
        // remains; that path names its operation.
        if (storedValue instanceof Command) {
            return ((Command) storedValue).get(parsedUri);
        }
        V value;
        if (parsedUri.hasRemainingValuePath()) {
            // A value path into a plain object reads as missing, while put and delete throw for
            // the same path.
            value = (V) Context.NO_VALUE;
        } else {
            // Returning the input itself ends the TypeWalker loop.
            value = (V) storedValue;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V, X> V put(ParsedURI parsedUri, X newValue, Object storedValue)
    {
        if (storedValue instanceof Command) {
            return ((Command) storedValue).put(parsedUri, newValue);
        }
        if (parsedUri.hasRemainingValuePath()) {
            throw new IllegalArgumentException("ObjectTypeHandler does not support a value path into "
                    + storedValue.getClass().getName());
        }
        // newValue tells TypeWalker.put to replace the stored value as a whole.
        return (V) newValue;
    }

    public <V, X> V post(ParsedURI parsedUri, X newValue, Object storedValue)
    {
        if (storedValue instanceof Command) {
            return ((Command) storedValue).post(parsedUri, newValue);
        }
        // Post is refused on any value that is not a Command, with or without a value path.
        throw new IllegalArgumentException("ObjectTypeHandler cannot append to "
                + storedValue.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    public <V> V delete(ParsedURI parsedUri, Object storedValue)
    {
        if (storedValue instanceof Command) {
            return ((Command) storedValue).delete(parsedUri);
        }
        if (parsedUri.hasRemainingValuePath()) {
            throw new IllegalArgumentException("ObjectTypeHandler does not support a value path into "
                    + storedValue.getClass().getName());
        }
        // NO_VALUE on the first step makes TypeWalker.delete remove the stored value itself.
        return (V) Context.NO_VALUE;
    }

    public <V> V dump(ParsedURI parsedUri, Object storedValue)
    {
        if (storedValue instanceof Command) {
            return ((Command) storedValue).dump(parsedUri);
        }
        // A plain object dumps the same as it reads.
        return get(parsedUri, storedValue);
    }
}
