/*
 * Walks a value path through nested stored values. At each step it asks the TypeRegistry for the
 * handler of the current value and lets that handler consume one path segment. Each handler call
 * returns the next value to visit, and a walk ends when a handler returns the value it was given
 * or Context.NO_VALUE. Every method falls back to the global context's registry when none is
 * passed, and the update methods report a denied update as NO_VALUE.
 */
package zero.core.context.types;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.UpdateDeniedException;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class TypeWalker
{
    private static final String CLASS_NAME = TypeWalker.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME,
                                    "zero.kernel.messages");

    @SuppressWarnings("unchecked")
    public static <T> T get(ParsedURI parsedUri, T storedValue,
            TypeRegistry typeRegistry)
    {
        T currentValue;
        Object subValue = storedValue;

        if (typeRegistry == null) {
            typeRegistry = GlobalContext.getContext().getTypeRegistry();
        }

        // Example: for {a: [x, y]} and path "a/1", the map handler returns the list and the list
        // handler returns y. The walk then continues with y's handler until one returns its input,
        // and the result is the last value reached or NO_VALUE.
        do {
            currentValue = (T) subValue;
            TypeHandler<T> typeHandler = (TypeHandler<T>) typeRegistry.getTypeHandler(currentValue);
            subValue = typeHandler.get(parsedUri, currentValue);
        } while ((subValue != currentValue) && (subValue != Context.NO_VALUE));

        return (T) subValue;
    }

    @SuppressWarnings("unchecked")
    public static <T,X> Object put(ParsedURI parsedUri, X newValue, T storedValue, TypeRegistry typeRegistry)
    {
        Object currentValue;
        Object subValue;

        if (typeRegistry == null) {
            typeRegistry = GlobalContext.getContext().getTypeRegistry();
        }

        try {
            TypeHandler typeHandler = typeRegistry.getTypeHandler(storedValue);
            subValue = typeHandler.put(parsedUri, newValue, storedValue);

            // The type hander replaced our entire stored value
            if (subValue == newValue) {
                return newValue;
            }

            currentValue = storedValue;

            // Descends one segment per call until a handler returns its own container, meaning the
            // leaf was written, or NO_VALUE. For {a:{b:1}} and path "a/b", the outer map returns
            // the inner map, whose put stores b and returns itself.
            while ((subValue != currentValue) && (subValue != Context.NO_VALUE)) {
                currentValue = subValue;
                typeHandler = typeRegistry.getTypeHandler(currentValue);
                subValue = typeHandler.put(parsedUri, newValue, currentValue);
            }
            // On success the root is returned, since it was changed in place; the leaf container
            // is not returned.
            if (subValue != Context.NO_VALUE) {
                return storedValue;
            }

            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost",
                        "Value path not found.");
            }

            return Context.NO_VALUE;
        } catch (UpdateDeniedException x) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zput",
                        "Update denied.", x);
            }
            return Context.NO_VALUE;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T,X> Object post(ParsedURI parsedUri, X newValue, T storedValue, TypeRegistry typeRegistry)
    {
        Object currentValue;
        Object subValue;

        if (typeRegistry == null) {
            typeRegistry = GlobalContext.getContext().getTypeRegistry();
        }

        currentValue = subValue = storedValue;

        try {
            do {
                currentValue = subValue;
                TypeHandler typeHandler = typeRegistry.getTypeHandler(currentValue);
                // Posting stops when a handler appends or merges and returns its input. For
                // {a:[1]} and path "a", the map returns the list, and the list's post with no path
                // left appends newValue.
                subValue = typeHandler.post(parsedUri, newValue, currentValue);
            } while ((subValue != currentValue) && (subValue != Context.NO_VALUE));

            if (subValue == Context.NO_VALUE) {
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost",
                            "Value path not found.");
                }
                return Context.NO_VALUE;
            }

            return storedValue;
        } catch (UpdateDeniedException x) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost",
                        "Update denied.", x);
            }
            return Context.NO_VALUE;
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <T> Object delete(ParsedURI parsedUri, T storedValue, TypeRegistry typeRegistry)
    {
        Object currentValue;
        Object subValue;
        int iteration = 0;

        if (typeRegistry == null) {
            typeRegistry = GlobalContext.getContext().getTypeRegistry();
        }

        currentValue = subValue = storedValue;

        try {
            do {
                currentValue = subValue;
                TypeHandler typeHandler = typeRegistry.getTypeHandler(currentValue);
                subValue = typeHandler.delete(parsedUri, currentValue);
                iteration++;
            } while ((subValue != currentValue) && (subValue != Context.NO_VALUE));

            // A NO_VALUE from the very first handler means the root consumed nothing; for List,
            // Map and null roots this happens when the path is already empty. The ParsedURI itself
            // is returned so the caller can tell this case apart from a completed deletion.
            if ((subValue == Context.NO_VALUE) && (iteration == 1)) {
                return parsedUri;
            }

            // NO_VALUE from a later step still counts as success here and returns storedValue.
            return storedValue;
        } catch (UpdateDeniedException x) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zdelete",
                        "Update denied.", x);
            }
            return Context.NO_VALUE;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Object dump(ParsedURI parsedUri, T storedValue, TypeRegistry typeRegistry)
    {
        T currentValue;
        Object subValue = storedValue;

        if (typeRegistry == null) {
            typeRegistry = GlobalContext.getContext().getTypeRegistry();
        }

        do {
            currentValue = (T) subValue;
            TypeHandler<T> typeHandler = (TypeHandler<T>) typeRegistry.getTypeHandler(currentValue);
            // Same walk as get, but each handler's dump is used. FirstElementListTypeHandler's
            // dump exposes the whole list where its get would give the first element.
            subValue = typeHandler.dump(parsedUri, currentValue);
        } while ((subValue != currentValue) && (subValue != Context.NO_VALUE));

        return (T) subValue;
    }

}
