package zero.core.context.types;

import java.util.List;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class FirstElementListTypeHandler extends ListTypeHandler
{
    public FirstElementListTypeHandler()
    {
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V> V get(ParsedURI parsedUri, List storedList)
    {
        V value;

        if (!parsedUri.hasRemainingValuePath()) {
            // An empty list yields NO_VALUE. Otherwise the first element is returned, and because
            // it differs from the list, TypeWalker.get keeps walking into that element.
            value = storedList.size() > 0 ? (V) storedList.get(0) : (V) Context.NO_VALUE;
        } else {
            skipStar(parsedUri);
            value = super.get(parsedUri, storedList);
        }

        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V,X> V put(ParsedURI parsedUri, X newValue, List storedList)
    {
        V value;
        if (!parsedUri.hasRemainingValuePath()) {
            // Replaces the first element, or adds one to an empty list. Returning the list tells
            // TypeWalker.put the write is done, whereas ListTypeHandler returns newValue here to
            // replace the whole list.
            if (storedList.size() > 0) {
                storedList.set(0, newValue);
                value = (V) storedList;
            } else {
                storedList.add(newValue);
                value = (V) storedList;
            }
        } else {
            skipStar(parsedUri);
            value = super.put(parsedUri, newValue, storedList);
        }

        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V, X> V post(ParsedURI parsedUri, X newValue, List storedList) {
        V value;
        if (!parsedUri.hasRemainingValuePath()) {
            if (storedList.size() > 0) {
                // A non-empty list hands back its first element, so TypeWalker.post posts into
                // that element instead of appending to the list.
                value = (V) storedList.get(0);
            } else {
                storedList.add(newValue);
                value = (V) storedList;
            }
        } else {
            skipStar(parsedUri);
            value = super.post(parsedUri, newValue, storedList);
        }

        return value;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public <V> V delete(ParsedURI parsedUri, List storedList)
    {
        V value;
        if (!parsedUri.hasRemainingValuePath()) {
            try {
                // On an empty list remove(0) fails, and the error surfaces as
                // IllegalArgumentException.
                storedList.remove(0);
                value = (V) storedList;
            } catch(IndexOutOfBoundsException x) {
                throw new IllegalArgumentException("index out of bounds", x);
            }
        } else {
            skipStar(parsedUri);
            value = super.delete(parsedUri, storedList);
        }

        return value;
    }

    private void skipStar(ParsedURI parsedURI)
    {
        String valuePath = parsedURI.getValuePath();
        int offset = parsedURI.getValuePathOffset();
        if (offset < valuePath.length() && valuePath.charAt(offset) == '*') {
            if (valuePath.length() == offset + 1) {
                parsedURI.setValuePathOffset(offset + 2);
            } else if (valuePath.charAt(offset + 1) == '/') {
                parsedURI.setValuePathOffset(offset + 2);
            }
        }
    }

    @Override
    public <V> V dump(ParsedURI parsedUri, List storedValue)
    {
        return super.get(parsedUri, storedValue);
    }
}
