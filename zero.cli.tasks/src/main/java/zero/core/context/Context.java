package zero.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.types.TypeRegistry;
import zero.core.context.types.TypeWalker;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneHandler2;
import zero.core.context.zones.ZoneRegistry;
import zero.core.logging.LogHelper;

/**
 * The Context class is composed of Zones and TypeHandlers.
 * <BR>
 * Zones are Maps of values which may be queried.
 * <BR>
 * TypeHandlers are code which understand how to read and update values in the Maps.
 * <BR>
 * The zone part of a URI selects the ZoneHandler, the path selects the stored value, and the
 * value path portion is handed to the TypeHandlers to navigate inside the stored value.
 */
public class Context
{
    private static final String CLASS_NAME = Context.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    private ZoneRegistry _zoneRegistry;
    private TypeRegistry _typeRegistry;

    public Context() {
        // The zone registry receives this context while it is still being constructed, and the
        // type registry is not yet assigned at that point.
        _zoneRegistry = new ZoneRegistry(this);
        _typeRegistry = new TypeRegistry();
    }

    /**
     * Will return a non-null value.
     */
    public ZoneRegistry getZoneRegistry() { return _zoneRegistry; }
    /**
     * Will return a non-null value.
     */
    public TypeRegistry getTypeRegistry() { return _typeRegistry; }

    /**
     * Will return a non-null value.
     */
    public ZoneHandler2 getZoneHandler2(ParsedURI parsedUri)
    {
        return getZoneHandler2(parsedUri.getZone());
    }

    /**
     * Will return a non-null value.
     */
    public ZoneHandler2 getZoneHandler2(String zone)
    {
        // A registered handler that is not available is auto-activated as for a PUT before it is
        // returned, even when the call is a read. It is returned whether or not activation
        // succeeded.
        ZoneHandler2 handler = getZoneRegistry().getZoneHandler2(zone);
        if (handler != null) {
            if (handler.isAvailable() == false) {
                handler.autoActivate(ZoneHandler.Operation.PUT);
            }

            return handler;
        }
        else {
            // An unknown zone never yields null. The no-zone handler throws on writes, gives the
            // default or empty result on reads, and returns false on deletes.
            return NOZONE_HANDLER;
        }
    }

    /**
     * Marker object returned when no value is stored or found.
     */
    public static final Object NO_VALUE = new Object()
    {
        @Override
        public String toString()
        {
            return "Context NO_VALUE object";
        }
    };

    /**
     * Queries the Context for a value identified by the two part URI string.  The first part before the first occurrence
     * of ':' contains the ZoneHandler id, which is registered in the ZoneRegistry for that zone.  The path section
     * after the ':' is delivered to the ZoneHandler. Null is returned if the value is not found or cannot be deserialized
     * in any appropriate fashion given the local type.
     * @param uri A URI identifying a value in the Context.
     */
    public <T> T zget(String uri) {
        // The null default is cast to T so that the two-argument overload is chosen rather than
        // recursion into this method.
        return zget(uri, (T)null);
    }

    /**
     * Queries the Context for a value identified by the two part URI string.  The first part before the first occurrence
     * of ':' contains the ZoneHandler id, which is registered in the ZoneRegistry for that zone.  The path section
     * after the ':' is delivered to the ZoneHandler. DefaultValue is returned if the value is not found or cannot be deserialized
     * in any appropriate fashion given the local type.
     * @param uri A URI identifying a value in the Context.
     * @param defaultValue A default value to return in the case that the uri does not identify any existing resources.
     */
    public <T> T zget(String uri, T defaultValue)
    {
        ParsedURI parsedUri = URIParser.parse(uri);
        // The String overload parses a fresh ParsedURI, so it needs no copy.
        return getZoneHandler2(parsedUri).zget(parsedUri, defaultValue);
    }

    /**
     * Queries the Context for a value identified by the parsed URI. DefaultValue is returned if the value is not
     * found or cannot be deserialized in any appropriate fashion given the local type.
     * @param parsedUri A URI identifying a value in the Context.
     * @param defaultValue A default value to return in the case that the uri does not identify any existing resources.
     */
    public <T> T zget(ParsedURI parsedUri, T defaultValue)
    {
        // Clone the Parsed URI since we are going to make changes to it.
        ParsedURI newUri = new ParsedURI(parsedUri);
        return getZoneHandler2(parsedUri).zget(newUri, defaultValue);
    }

    /**
     * Exposed under ZoneHandler2 for zget(ParsedURI, T) to use for retrieval.  You should
     * not normally need to call this method directly, but it does provide access to the
     * underlying mechanisms for the zget function.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri The parsed uri which identifies the value to look up.
     * @param defaultValue A default value to return in the case that the uri does not identify any existing resources.
     * @return The value found, or defaultValue if there is none.
     */
    public static <T> T zget(ZoneHandler2 zoneHandler, ParsedURI parsedUri, T defaultValue) {
        // The cast is unchecked, so a wrong T only fails later at the caller's use site.
        T storedValue = (T)zoneHandler.get(parsedUri.getPath());

        //If there was no stored value, return the default value
        if (storedValue == Context.NO_VALUE) {
            return defaultValue;
        }

        try {
            //Traverse through the potential container structures until we are at the desired member.
            T subValue = TypeWalker.get(parsedUri, storedValue, zoneHandler.getContext().getTypeRegistry());

            //If we found no value, return the default value.
            if (subValue == Context.NO_VALUE) {
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[]{parsedUri.getUri()});
                }
                return defaultValue;
            }

            return subValue;
        }
        catch (IllegalArgumentException x) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[]{x});
            }
            return defaultValue;
        }
    }

    /**
     * Reaches into the context and determines if the value identified by the parameter uri exists in storage.
     */
    public boolean zcontains(String uri) {
        ParsedURI parsedUri = URIParser.parse(uri);
        return getZoneHandler2(parsedUri).zcontains(parsedUri);
    }

    /**
     * Reaches into the context and determines if the value identified by the parameter uri exists in storage.
     */
    public boolean zcontains(ParsedURI parsedUri)
    {
        // Copied for the same reason as in zget: the traversal consumes the value path.
        ParsedURI newUri = new ParsedURI(parsedUri);
        return getZoneHandler2(parsedUri).zcontains(newUri);
    }

    /**
     * Exposed under ZoneHandler2 for zcontains(ParsedURI) to use for retrieval.  You should
     * not normally need to call this method directly, but it does provide access to the
     * underlying mechanisms for the zcontains function.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri The parsed uri which identifies the value to look up.
     */
    public static boolean zcontains(ZoneHandler2 zoneHandler, ParsedURI parsedUri) {
        // NO_VALUE is passed in as the default so that it can be told apart from any real value,
        // including a stored null.
        return Context.zget(zoneHandler, parsedUri, Context.NO_VALUE) != Context.NO_VALUE;
    }

    /**
     * Lists the direct children of the node identified by parameter uriPrefix.
     * @param includePrefix Flag indicating whether the prefix should be included in the result.
     * @return List of the matching uris.
     */
    public List<String> zlist(String uriPrefix, boolean includePrefix)
    {
        ParsedURI parsedUri = URIParser.parse(uriPrefix);
        return getZoneHandler2(parsedUri).zlist(parsedUri, includePrefix, false);
    }

    /**
     * Lists all values in the context which are descendants of the node identified by parameter uriPrefix.
     * @param includePrefix Flag indicating whether the prefix should be included in the result.
     * @return List of the matching uris.
     */
    public List<String> zlistAll(String uriPrefix, boolean includePrefix)
    {
        ParsedURI parsedUri = URIParser.parse(uriPrefix);
        return getZoneHandler2(parsedUri).zlist(parsedUri, includePrefix, true);
    }


    /**
     * Exposed under ZoneHandler2 for zlist to use for retrieval.  You should
     * not normally need to call this method directly, but it does provide access to the
     * underlying mechanisms for the zlist function.
     *
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri The parsed uri which identifies the value to look up.
     * @param includePrefix Flag indicating whether the prefix should be included in the result.
     * @param includeChildren Flag indicating whether all descendants rather than only direct children are listed.
     * @return List containing identified resources.
     */
    public static List<String> zlist(ZoneHandler2 zoneHandler, ParsedURI parsedUri, boolean includePrefix, boolean includeChildren)
    {
        //Cannot specify a value path for zlist call.  Throw an exception
        if (parsedUri.getValuePath() != null) {
            // A value path points inside a stored value, while listing works only on stored paths.
            // That is why this is rejected before the availability check.
            throw new IllegalArgumentException("value path is illegal for zlist:  " + parsedUri.getPath());
        }

        // An unavailable handler gives an immutable empty list. Callers must not add to it or
        // remove from it.
        if (zoneHandler.isAvailable() == false) {
            return Collections.emptyList();
        }

        String zone = parsedUri.getZone();
        String path = parsedUri.getPath();

        //Perform the list based on the provided uri prefix
        List<String> list = zoneHandler.list(path);

        //No post-processing necessary. Just return the result of this query.
        if (includePrefix && includeChildren) {
            // In this case the handler's list is returned unchanged, and the caller gets the same
            // List object the handler produced.
            return list;
        }
        //Some filtering is required to pull off the prefix and/or children.
        else {

            //Calculate the size of the prefix string so it can be removed when not requested.
            //At minimum, the length will be 1 ("/")
            int prefixOffset = 1;
            // The prefix length is computed from the zone and path strings alone, so the list keys
            // are taken to start with exactly that prefix. For zone "user" and path "/a": 1 + (4 +
            // 1) + 2 + 1 = 9. For path "/a/" the trailing slash is already counted: 1 + 5 + 3 = 9.
            if (!"".equals(zone)) {
                //Add the length of the zone and a ':'
                prefixOffset += zone.length() + 1;

                // With an empty path only the zone and ':' are counted. With an empty zone the
                // offset stays 1 whatever the path is.
                if (path.length() > 0) {
                    prefixOffset += path.length();

                    if (path.endsWith("/") == false) {
                        prefixOffset += 1;
                    }
                }
            }

            //Stores the truncated keys already seen so that only one entry per direct child is kept.
            Set<String> childrenPaths = new HashSet<String>();

            //Start at the end of the list and work our way to the front.
            ListIterator<String> iter = list.listIterator(list.size());
            // Walking backwards means the entry kept for each direct child is the last one in list
            // order. iter.remove and iter.set act on the element just returned by previous(), so
            // the list must be modifiable.
            while (iter.hasPrevious()) {
                String key = iter.previous();

                if (includeChildren == false) {
                    //Find next "/" in the path after the prefix length.
                    int nextSlash = key.indexOf('/', prefixOffset + 1);

                    //Truncate the string at the point of the next / if there is one.
                    if (nextSlash != -1) {
                        key = key.substring(0, nextSlash);
                    }

                    //If this path was already stored the entry is redundant, so remove it.
                    if (!childrenPaths.add(key)) {
                        iter.remove();
                        continue;
                    }
                }

                if (includePrefix == false) {
                    //Handle the case where the key is shorter than the prefixOffset.
                    if (key.length() < prefixOffset) {
                        key = "";
                    }
                    else {
                        key = key.substring(prefixOffset);
                    }
                }

                //And finally, save the new key into the list
                iter.set(key);
            }
        }

        return list;
    }

    /**
     * Does a POST operation on the value in the Context identified by the provided URI.
     * If a value is found in the Context at the uri location, the value is passed
     * through the TypeHandler and POST behavior, then given to the Zone Handler to be
     * stored. <BR>
     * If no value is found at the uri location and there are no remaining value path elements,
     * the value is stored into the context as given. <BR>
     * If no value is found at the uri location and there remain value path elements, an
     * IllegalArgumentException is thrown.
     * @param uri Uri identifying the value in the context to operate on.
     * @param value New value to be posted.
     * @return Returns true if the Context was modified, false otherwise.
     * @throws IllegalArgumentException When no value exists at the uri and value path elements remain.
     */
    public <V> boolean zpost(String uri, V value) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zpost", "zpost uri = " + uri);
        }
        ParsedURI parsedUri = URIParser.parse(uri);
        return getZoneHandler2(parsedUri).zpost(parsedUri, value);
    }

    /**
     * Does a POST operation on the value in the Context identified by the provided uri.
     * If a value is found in the Context at the uri location, the value is passed
     * through the TypeHandler and POST behavior, then given to the Zone Handler to be
     * stored. <BR>
     * If no value is found at the uri location and there are no remaining value path elements,
     * the value is stored into the context as given. <BR>
     * If no value is found at the uri location and there remain value path elements, an
     * IllegalArgumentException is thrown.
     * @param uri Uri identifying the value in the context to operate on.
     * @param value New value to be posted.
     * @return Returns true if the Context was modified, false otherwise.
     * @throws IllegalArgumentException When no value exists at the uri and value path elements remain.
     */
    public <V> boolean zpost(ParsedURI uri, V value) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zpost", "zpost uri = " + uri);
        }

        // Clone the Parsed URI since we are going to make changes to it.
        ParsedURI parsedUri = new ParsedURI(uri);
        return getZoneHandler2(parsedUri).zpost(parsedUri, value);
    }


    /**
     * Exposed under ZoneHandler2 for zpost(ParsedURI, V) to use.  You should
     * not normally need to call this method directly, but it does provide access to the
     * underlying mechanisms for the zpost function.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri The parsed uri which identifies the value to look up.
     * @param value The value to post into the context.
     */
    public static boolean zpost(ZoneHandler2 zoneHandler, ParsedURI parsedUri, Object value) {

        Object storedValue = zoneHandler.get(parsedUri.getPath());

        //If there was no stored value, store the value as given
        if (storedValue == Context.NO_VALUE) {
            //If there are more value paths this is an error.  Throw an exception
            if (parsedUri.hasRemainingValuePath() == false) {
                // storedValue is NO_VALUE here, and it is passed as the old value so the handler
                // can see that this is a new entry.
                zoneHandler.put(parsedUri.getPath(), value, storedValue);
                return true;

            } else {
                throw new IllegalArgumentException("Cannot create new entry with value path (GC does not create intermediate nodes). " + parsedUri);
            }
        }

        // The walker consumes the value path of the cloned uri, which is why the public overloads
        // hand in a copy.
        Object newValue = TypeWalker.post(parsedUri, value, storedValue, zoneHandler.getContext().getTypeRegistry());

        //Store the updated value if the type walker produced one
        if (newValue != Context.NO_VALUE) {
            zoneHandler.put(parsedUri.getPath(), newValue, storedValue);
            return true;

        } else {
            return false;
        }
    }

    /**
      * Not thread safe.
      * Does a PUT operation on the value in the Context identified by the provided URI.
      * If a value is found in the Context at the path location, the value is passed
      * through the TypeHandler and PUT behavior, then given to the Zone Handler to be
      * stored. <BR>
      * If no value is found at the path location and there are no remaining value path elements,
      * the value is stored into the context as given. <BR>
      * If no value is found at the path location and there remain value path elements, an
      * IllegalArgumentException is thrown.
      * @param uri Uri identifying the value in the context to operate on.
      * @param value New value to be put.
      * @return Returns true if the Context was modified, false otherwise.
      * @throws IllegalArgumentException When no value exists at the uri and value path elements remain.
      */
     public <V> boolean zput(String uri, V value) {
         ParsedURI parsedUri = URIParser.parse(uri);
         return getZoneHandler2(parsedUri).zput(parsedUri, value);
    }

    /**
      * Not thread safe.
      * Does a PUT operation on the value in the Context identified by the provided URI.
      * If a value is found in the Context at the path location, the value is passed
      * through the TypeHandler and PUT behavior, then given to the Zone Handler to be
      * stored. <BR>
      * If no value is found at the path location and there are no remaining value path elements,
      * the value is stored into the context as given. <BR>
      * If no value is found at the path location and there remain value path elements, an
      * IllegalArgumentException is thrown.
      * @param uri parsedUri identifying the value in the context to operate on.
      * @param value New value to be put.
      * @return Returns true if the Context was modified, false otherwise.
      * @throws IllegalArgumentException When no value exists at the uri and value path elements remain.
      */
     public <V> boolean zput(ParsedURI uri, V value) {
         // Clone the Parsed URI since we are going to make changes to it.
         ParsedURI parsedUri = new ParsedURI(uri);
         return getZoneHandler2(parsedUri).zput(parsedUri, value);
    }


    /**
     * Exposed under ZoneHandler2 for zput(ParsedURI, V) to use.  You should
     * not normally need to call this method directly, but it does provide access to the
     * underlying mechanisms for the zput function. IMPORTANT this method is NOT threadsafe.
     * The caller must arrange for access to this method to be externally synchronized if
     * two or more threads can access this method.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri The parsed uri which identifies the value to look up.
     * @param value The value to put into the context.
     */
    public static <V> boolean zput(ZoneHandler2 zoneHandler, ParsedURI parsedUri, V value) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zput", "zput uri = " + parsedUri.getPath());
        }
        // This is a read followed by a write with no lock, so concurrent callers can overwrite
        // each other's changes.
        Object storedValue = zoneHandler.get(parsedUri.getPath());

        //If there was no stored value, store the value as given
        if (storedValue == Context.NO_VALUE) {
            //If there are more value paths this is an error.  Throw an exception
            if (parsedUri.hasRemainingValuePath() == false) {
                zoneHandler.put(parsedUri.getPath(), value, storedValue);
                return true;

            } else {
                throw new IllegalArgumentException("Cannot create new entry with value path (GC does not create intermediate nodes)." + parsedUri);
            }
        }

        // On an existing entry the walker applies PUT semantics along the value path. Otherwise
        // this mirrors zpost.
        Object newValue = TypeWalker.put(parsedUri, value, storedValue, zoneHandler.getContext().getTypeRegistry());

        //Store the updated value if the type walker produced one
        if (newValue != Context.NO_VALUE) {
            zoneHandler.put(parsedUri.getPath(), newValue, storedValue);
            return true;

        } else {
            return false;
        }
    }

    /**
     * Puts several values below a common uri prefix.
     * @param uriPrefix Uri prefix such that the value path of parsedUri following the prefix forms the path from provided map.
     * @param payload Map of path->value pairs to get put into the context.
     * @return Returns a map of input path to boolean which indicates that the put was completed or not.
     */
    public Map<String, Boolean> zputs(String uriPrefix, Map<String, Object> payload)
    {
        ParsedURI parsedUri = URIParser.parse(uriPrefix);
        return getZoneHandler2(parsedUri).zputs(parsedUri, payload);
    }

    /**
     * Puts several values below a common uri prefix.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUriPrefix Uri prefix such that the value path of parsedUri following the prefix forms the path from provided map.
     * @param payload Map of path->value pairs to get put into the context.
     * @return Returns a map of input path to boolean which indicates that the put was completed or not.
     */
    public static Map<String, Boolean> zputs(ZoneHandler2 zoneHandler, ParsedURI parsedUriPrefix, Map<String, Object> payload)
    {
        Map<String, Boolean> map = new HashMap<String, Boolean>();

        //Build a ParsedURI for each entry from the prefix and the entry key, then zput on it.
        for (Map.Entry<String, Object> entry : payload.entrySet()) {

            // Each key is resolved against the prefix to form its own uri. A failing entry throws
            // out of the loop, and results collected so far are lost to the caller.
            ParsedURI parsedUri = new ParsedURI(parsedUriPrefix, entry.getKey());

            boolean b = zput(zoneHandler, parsedUri, entry.getValue());
            // Results are keyed by the caller's input key. The HashMap does not keep the payload's
            // iteration order.
            map.put(entry.getKey(), b);
        }
        return map;

    }


    public boolean zdelete(String uri)
    {
        return zdelete(uri, false);
    }

    /**
     * Removes the value from the context.  If the parsed uri has a value
     * path of length > 0, a TypeHandler will be located and continue
     * to navigate the value path to the element being requested.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri A parsedUri identifying the resource to be removed from the Context.
     * @return Returns true if the Context was modified, false otherwise.
     */
    public static boolean zdelete(ZoneHandler2 zoneHandler, ParsedURI parsedUri)
    {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zdelete", "uri = " + parsedUri.getPath());
        }

        Object storedValue = zoneHandler.get(parsedUri.getPath());

        //If there was no stored value, return false
        if (storedValue == Context.NO_VALUE) {
            return false;
        }

        Object newValue = TypeWalker.delete(parsedUri, storedValue, zoneHandler.getContext().getTypeRegistry());

        //The type walker returns the uri itself when the whole stored value is to be removed
        if (newValue == parsedUri) {
            zoneHandler.delete(parsedUri.getPath());
            return true;
        } else if (newValue != Context.NO_VALUE) {
            //A member inside the stored value was removed; store the modified value again
            zoneHandler.put(parsedUri.getPath(), storedValue, storedValue);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the value from the context.  If the parsed uri has a value
     * path of length > 0, a TypeHandler will be located and continue
     * to navigate the value path to the element being requested.
     */
    public boolean zdelete(String uri, boolean deleteChildren)
    {
        ParsedURI parsedUri = URIParser.parse(uri);
        return getZoneHandler2(parsedUri).zdelete(parsedUri, deleteChildren);
    }

    /**
     * Removes the value from the context.  If the parsed uri has a value
     * path of length > 0, a TypeHandler will be located and continue
     * to navigate the value path to the element being requested.
     * @param zoneHandler The zone handler to use to lookup the values identified by the parsed uri
     * @param parsedUri A parsedUri identifying the resource to be removed from the Context.
     * @param deleteChildren A boolean flag indicating if the children of the value identified by parsedUri should be deleted.
     * @return Returns true if the Context was modified, false otherwise.     */
    public static boolean zdelete(ZoneHandler2 zoneHandler, ParsedURI parsedUri, boolean deleteChildren)
    {
        // The node itself is deleted first. Its children are then listed, prefix included, and
        // deleted by their full uris through the owning Context.
        boolean retval = zdelete(zoneHandler, parsedUri);

        if (deleteChildren)
        {
            // zlist throws IllegalArgumentException when the uri has a value path. In that case
            // the node deletion above has already happened.
            List<String> children = zlist(zoneHandler, parsedUri, true, true);

            Context context = zoneHandler.getContext();
            for (String child : children) {
                // &= makes the result true only if the node and every child deletion all reported
                // a change. An earlier false still lets the remaining children be deleted.
                retval &= context.zdelete(child);
            }
        }

        return retval;
    }

    /**
     * Creates a string representation of all elements starting with the prefix identified by the uri.
     * @param uri Uri prefix of the elements to dump.
     * @return Returns a string with one line per element formatted as  uri : value
     */
    public String zdump(String uri)
    {
        ParsedURI parsedUri = URIParser.parse(uri);
        return getZoneHandler2(parsedUri).zdump(parsedUri);
    }

    public static String zdump(ZoneHandler2 zoneHandler, ParsedURI parsedURI) {
        StringBuilder builder = new StringBuilder();

        // Every descendant is listed with its full uri, and each one is then re-parsed and looked
        // up again through the context.
        List<String> keys = zlist(zoneHandler, parsedURI, true, true);

        for (String key : keys) {
            builder.append(key);
            builder.append(" : ");
            ParsedURI parsedUri = URIParser.parse(key);
            // A null default means a value that is missing or unreachable is appended as the text
            // "null".
            builder.append(dump(zoneHandler.getContext(), parsedUri, null));
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Looks up the value identified by the parsed uri in the given context and returns its dump
     * representation. DefaultValue is returned if the value is not found.
     * @param parsedUri A URI identifying a value in the Context.
     * @param defaultValue A default value to return in the case that the uri does not identify any existing resources.
     */
    private static Object dump(Context context, ParsedURI parsedUri, Object defaultValue)
    {
        ZoneHandler2 zoneHandler = context.getZoneHandler2(parsedUri);
        if (zoneHandler == null) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Zone handler not found: {0}", new Object[]{parsedUri.getZone()});
            }

            return defaultValue;
        }

        // This mirrors the static zget, but uses TypeWalker.dump to produce the representation.
        Object storedValue = zoneHandler.get(parsedUri.getPath());

        //If there was no stored value, return the default value
        if (storedValue == Context.NO_VALUE) {
            return defaultValue;
        }

        try {
            //Traverse through the potential container structures until we are at the desired member.
            Object subValue = TypeWalker.dump(parsedUri, storedValue, context.getTypeRegistry());

            //If we found no value, return the default value.
            if (subValue == Context.NO_VALUE) {
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[]{parsedUri.getUri()});
                }
                return defaultValue;
            }

            return subValue;
        }
        catch (IllegalArgumentException x) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[]{x});
            }
            return defaultValue;
        }
    }

    /**
     * Initializes the type registry for this context.
     */
    public void initialize()
    {
        // The type registry is given this context during initialize, not in the constructor. Type
        // handlers are therefore not set up until initialize has been called.
        getTypeRegistry().initialize(this);
    }

    /**
     * Null-object handler for unregistered zones. It is never available, so getZoneHandler2 skips
     * activation only in the sense that autoActivate here does nothing.
     */
    private static ZoneHandler2 NOZONE_HANDLER = new ZoneHandler2()
    {
        public boolean put(java.lang.String path, java.lang.Object newValue, java.lang.Object oldValue) { return false; }
        public java.util.List<java.lang.String> list(java.lang.String path) { return null; }
        public boolean isAvailable() { return false; }
        public java.lang.String getName() { return "NO ZONE"; }
        public <T> T get(java.lang.String path) { return null; }
        public boolean delete(String path) { return false;  }
        public java.util.Map<java.lang.String, java.lang.Object> deactivate(ZoneHandler.DataSettlement request) { return null; }
        public void deactivate() { }
        public void autoActivate(ZoneHandler.Operation operation) { }
        public void activate(java.util.Map<java.lang.String, java.lang.Object> map) { }
        public void activate() { }
        public java.util.Map<java.lang.String, java.lang.Boolean> zputs(ParsedURI parsedUri, java.util.Map<java.lang.String, java.lang.Object> payload) {
            // Writes to an unknown zone fail loudly instead of being silently dropped.
            throw new IllegalArgumentException("Zone handler not found:  " + parsedUri.getZone());
        }
        public <T> boolean zput(ParsedURI parsedUri, T value) {
            throw new IllegalArgumentException("Zone handler not found:  " + parsedUri.getZone());
        }
        public <T> boolean zpost(ParsedURI parsedUri, T value) {
            throw new IllegalArgumentException("Zone handler not found:  " + parsedUri.getZone());
        }
        public java.util.List<java.lang.String> zlist(ParsedURI parsedUri, boolean includePrefix, boolean includeChildren)  { return Collections.emptyList(); }
        public <T> T zget(ParsedURI parsedUri, T defaultValue)
        {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Zone handler not found: {0}", new Object[]{parsedUri.getZone()});
            }
            return defaultValue;
        }

        public String zdump(ParsedURI parsedUri) { return null; }
        public boolean zdelete(ParsedURI parsedUri, boolean deleteChildren) { return false; }
        public boolean zcontains(ParsedURI parsedUri) { return false; }
        public void setContext(Context context) { }

        public ZoneHandler getZoneHandler() { return null; }
        public zero.core.context.Context getContext() { return null; }
    };

}
