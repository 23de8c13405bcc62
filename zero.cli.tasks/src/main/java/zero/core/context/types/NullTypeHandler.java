/*
 * Handles a stored null, which cannot be descended into. Any remaining path segment yields
 * NO_VALUE on get and an IllegalArgumentException on the other operations.
 */
package zero.core.context.types;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class NullTypeHandler implements TypeHandler<Object>
{
    @SuppressWarnings("unchecked")
    public <V> V get(ParsedURI parsedUri, Object storedValue)
    {
        V value;
        if (parsedUri.hasRemainingValuePath()) {
            value = (V) Context.NO_VALUE;
        } else {
            // Returning null, the same as the stored value, is what makes TypeWalker.get stop
            // here.
            value = null;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <V,X> V put(ParsedURI parsedUri, X newValue, Object storedValue)
    {
        if (parsedUri.hasRemainingValuePath()) {
            throw new IllegalArgumentException("NullTypeHandler does not support params");
        }
        // Returning newValue means the null is replaced outright, and TypeWalker.put then returns
        // newValue.
        return (V)newValue;
    }

    @SuppressWarnings("unchecked")
    public <V, X> V post(ParsedURI parsedUri, X newValue, Object storedValue)
    {
        V retValue;

        if (parsedUri.hasRemainingValuePath()) {
            throw new IllegalArgumentException("value path is invalid with NullTypeHandler");
        }
        // Only null can be posted onto null. The returned null equals the stored value, which ends
        // the walk.
        if (newValue == null) {
            retValue = null;
        } else {
            throw new IllegalArgumentException("NullTypeHandler cannot append non-null value.");
        }
        return retValue;
    }

    @SuppressWarnings("unchecked")
    public <V> V delete(ParsedURI parsedUri, Object storedValue)
    {
        V retValue;

        if (parsedUri.hasRemainingValuePath()) {
            throw new IllegalArgumentException("NullTypeHandler does not support params");
        }
        // With no path left there is nothing inside a null to remove, so NO_VALUE is returned.
        retValue = (V)Context.NO_VALUE;
        return retValue;
    }

    @Override
    public <V> V dump(ParsedURI parsedUri, Object storedValue) {
        return get(parsedUri, storedValue);
    }
}
