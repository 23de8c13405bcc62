/*
 * Maps a runtime value to the TypeHandler that interprets value paths for it. An ordered array of
 * class-to-handler-name pairs is scanned for the first class the value's class is assignable to,
 * and each result is cached per exact class in exactMatch. The constructor installs only the List,
 * Map and Object defaults. initialize rebuilds the array with handlers named in the /config
 * typeHandlers map placed ahead of those defaults. null values bypass the lookup and get a
 * NullTypeHandler.
 */
package zero.core.context.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.logging.LogHelper;

public class TypeRegistry
{
    private static final String CLASS_NAME = TypeRegistry.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.kernel.messages");

    public TypeRegistry()
    {
        List<HandlerPair> pairs = new ArrayList<>();
        addDefaultHandlers(pairs);
        _handlerList = pairs.toArray(new HandlerPair[pairs.size()]);
    }

    public void initialize(Context context)
    {
        ParsedURI configUri = URIParser.parse("/config");
        Object configured = context.getZoneHandler2(configUri).get("typeHandlers");
        // A missing typeHandlers entry comes back as NO_VALUE and is treated as no configuration.
        Map<String, String> typeHandlers = configured == Context.NO_VALUE ? null : (Map<String, String>) configured;
        List<HandlerPair> pairs = new ArrayList<>();
        // Configured pairs are added first so they win over the defaults in findTypeHandler's
        // first-match scan; the defaults are appended behind them.
        updateHandlerRegistry(typeHandlers, pairs);
        addDefaultHandlers(pairs);
        _handlerList = pairs.toArray(new HandlerPair[pairs.size()]);
    }

    private void updateHandlerRegistry(Map<String, String> typeHandlers,
            List<HandlerPair> pairs)
    {
        if (typeHandlers != null) {
            // Each key is a value class name and each value is a handler class name. Only the
            // value class is loaded here, so a bad handler name fails later, on the first lookup
            // that selects it.
            for (Map.Entry<String, String> handlerEntry : typeHandlers.entrySet()) {
                try {
                    HandlerPair hp = getHandlerPair(handlerEntry.getKey(),
                            handlerEntry.getValue());
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Adding new Handler: " + hp);
                    }
                    pairs.add(hp);
                } catch (ClassNotFoundException x) {
                    // Skip handlers whose type class cannot be loaded.
                }
            }
        }
    }

    private List<HandlerPair> addDefaultHandlers(List<HandlerPair> pairs)
    {
        // Order matters: Object matches every class, so it must stay last or it would shadow List
        // and Map.
        pairs.add(getHandlerPair(List.class, ListTypeHandler.class.getName()));
        pairs.add(getHandlerPair(Map.class, MapTypeHandler.class.getName()));
        pairs.add(getHandlerPair(Object.class, ObjectTypeHandler.class.getName()));

        return pairs;
    }

    protected TypeHandler<?> findTypeHandler(Class<?> clazz)
    {
        TypeHandler<?> th = exactMatch.get(clazz);

        if (th == null) {
            // Scans in array order and takes the first match. Because Object is always in the
            // array, every non-null class finds a handler; for an ArrayList, the List pair matches
            // before Object.
            for (HandlerPair handlerPair : _handlerList) {
                if (handlerPair._clazz.isAssignableFrom(clazz)) {
                    // found the typeHandler we should be using.
                    th = handlerPair.getTypeHandler();
                    // add it to our ConcurrentMap for quicker lookups if we
                    // didn't lose the race to add it.
                    TypeHandler<?> prevTh = exactMatch.putIfAbsent(clazz, th);
                    // Another thread cached a handler for this class first. Its handler is used,
                    // so every caller for this class sees the same instance.
                    if (prevTh != null) {
                        th = prevTh;
                    }
                    break;
                }
            }
        }

        return th;
    }

    public TypeHandler<?> getTypeHandler(Object obj)
    {
        if (obj == null) {
            return _nullTypeHandler;
        }

        Class<?> clazz = obj.getClass();
        return findTypeHandler(clazz);
    }

    /**
     * A loading failure is logged and rethrown, which lets updateHandlerRegistry skip that entry.
     */
    private HandlerPair getHandlerPair(String className, String typeHandlerName)
            throws ClassNotFoundException
    {
        try {
            Class<?> clazz = Class.forName(className);
            return getHandlerPair(clazz, typeHandlerName);
        } catch (ClassNotFoundException x) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair",
                          "UNABLE_TO_LOAD_TYPEHANDLER",
                          new Object[] { typeHandlerName, className });
            throw x;
        }
    }

    private HandlerPair getHandlerPair(Class<?> clazz, String typeHandlerName)
    {
        return new HandlerPair(clazz, typeHandlerName);
    }

    /**
     * Cache from exact runtime class to handler, filled lazily by findTypeHandler.
     */
    ConcurrentMap<Class<?>, TypeHandler<?>> exactMatch = new ConcurrentHashMap<>();

    /**
     * Replaced as a whole by the constructor and initialize, and never modified in place.
     */
    HandlerPair[] _handlerList;
    TypeHandler<?> _nullTypeHandler = new NullTypeHandler();

    /**
     * Pairs a value class with a handler class name and holds the handler instance once created.
     * All classes resolved through one pair therefore share one handler.
     */
    private static class HandlerPair
    {
        private Class<?> _clazz;
        private String _typeHandlerName;
        private TypeHandler<?> _typeHandler;

        public HandlerPair(Class<?> clazz, String typeHandlerName)
        {
            _clazz = clazz;
            _typeHandlerName = typeHandlerName;
        }

        public TypeHandler<?> getTypeHandler()
        {
            // The handler is created on first request through its no-argument constructor. Any
            // loading or creation failure is logged and thrown as RuntimeException.
            if (_typeHandler == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<TypeHandler<?>> clazz = (Class<TypeHandler<?>>) Class.forName(_typeHandlerName);
                    _typeHandler = clazz.newInstance();
                } catch (ClassNotFoundException x) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                                  "getHandlerPair", "UNABLE_TO_LOAD_TYPEHANDLER",
                                  new Object[] { _typeHandlerName, _clazz.getCanonicalName() });
                    throw new RuntimeException(x);
                } catch (IllegalAccessException x) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair",
                                  "Failed to add type handler", x);
                    throw new RuntimeException(x);
                } catch (InstantiationException x) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHandlerPair",
                                  "Failed to add type handler", x);
                    throw new RuntimeException(x);
                }
            }
            return _typeHandler;
        }

        @Override
        public String toString()
        {
            return "type:<" + _clazz + "> handlername:<" + _typeHandlerName
                    + "> handler:<"
                    + (_typeHandler == null ? "uninitialized" : _typeHandler.toString())
                    + ">";
        }

        @Override
        public boolean equals(Object other)
        {
            boolean equals = false;
            if (other != null && other instanceof HandlerPair) {
                HandlerPair otherpair = (HandlerPair) other;
                equals = (_clazz.equals(otherpair._clazz) && _typeHandlerName.equals(otherpair._typeHandlerName));
            }
            return equals;
        }

        @Override
        public int hashCode()
        {
            // Hashes only the class, which stays consistent with equals because equal pairs share
            // a class.
            return _clazz.hashCode();
        }
    }
}
