package zero.core.context;

import java.util.List;
import java.util.Map;

import zero.core.context.uri.ParsedURI;

/**
 * Simple wrapper class which holds a reference to the static instance of the Kernel Context.
 */
public class GlobalContext
{
    /**
     * Package-visible and unsynchronised. Every static method below dereferences it without a null
     * check, so setContext must run before any of them are used.
     */
    static Context _context = null;

    /**
     * Sets the global context reference.
     */
    public static void setContext(Context context) {
        // Replacing the context redirects all later static calls. Earlier callers that kept the
        // old Context are not affected.
        _context = context;
    }

    /**
     * Provides the global context reference.
     */
    public static Context getContext()
    {
        return _context;
    }

    /**
     * Queries the Global Context for a value identified by the two part URI string.  The first part before the first occurrence
     * of ':' contains the ZoneHandler id, which is registered in the ZoneRegistry for that zone.  The path section
     * after the ':' is delivered to the ZoneHandler. Null is returned if the value is not found or cannot be deserialized
     * in any appropriate fashion given the local type.
     */
    public static <T> T zget(String uri) {
        // Same as zget(uri, null). The null is cast so that the generic overload resolves to T.
        return getContext().zget(uri, (T)null);
    }

    /**
     * Queries the Global Context for a value identified by the two part URI string.  The first part before the first occurrence
     * of ':' contains the ZoneHandler id, which is registered in the ZoneRegistry for that zone.  The path section
     * after the ':' is delivered to the ZoneHandler. DefaultValue is returned if the value is not found or cannot be deserialized
     * in any appropriate fashion given the local type.
     * @param uri A URI identifying a value in the GlobalContext.
     * @param defaultValue A default value to return in the case that the uri does not identify any existing resources.
     */
    public static <T> T zget(String uri, T defaultValue)
    {
        return getContext().zget(uri, defaultValue);
    }

    /**
     * Queries the Context for a value identified by ParsedURI. DefaultValue is returned if the value is not found or cannot be deserialized
     * in any appropriate fashion given the local type.
     * @param parsedUri A URI identifying a value in the Context.
     * @param defaultValue A default value to return in the case that the uri does not identify any existing resources.
     */
    public static <T> T zget(ParsedURI parsedUri, T defaultValue) {
        // Delegates to Context.zget(ParsedURI, T), which works on a copy. The caller's ParsedURI
        // is not consumed.
        return getContext().zget(parsedUri, defaultValue);
    }
    /**
     * Reaches into the GlobalContext and determines if the value identified by the parameter uri exists in storage.
     */
    public static boolean zcontains(String uri) {
        return getContext().zcontains(uri);
    }
    /**
     * Reaches into the GlobalContext and determines if the value identified by the parameter parsedUri exists in storage.
     */
    public static boolean zcontains(ParsedURI parsedUri)
    {
        return getContext().zcontains(parsedUri);
    }
    /**
     * Lists the direct children in the GlobalContext of the node identified by the parameter uriPrefix.
     * @param uriPrefix Uri of the parent node.
     * @return List of fully qualified uris.
     */

    public static List<String> zlist(String uriPrefix) {
        // The one-argument form keeps the prefix, so the returned entries are full uris of the
        // direct children.
        return zlist(uriPrefix, true);
    }

    /**
     * Lists the direct children in the GlobalContext of the node identified by parameter uriPrefix.
     * @param includePrefix Flag indicating whether the prefix should be included in the result.
     * @return List of the matching uris.
     */
    public static List<String> zlist(String uriPrefix, boolean includePrefix)
    {
        return getContext().zlist(uriPrefix, includePrefix);
    }

    /**
     * Lists all values in the context which are descendants of the node identified by parameter uriPrefix.
     * @return List of fully qualified uris.
     */
    public static List<String> zlistAll(String uriPrefix) {
        // The one-argument form keeps the prefix, so every descendant is returned as a full uri.
        return zlistAll(uriPrefix, true);
    }

    /**
     * Lists all values in the context which are descendants of the node identified by parameter uriPrefix.
     * @param includePrefix Flag indicating whether the prefix should be included in the result.
     * @return List of the matching uris.
     */
    public static List<String> zlistAll(String uriPrefix, boolean includePrefix)
    {
        return getContext().zlistAll(uriPrefix, includePrefix);
    }

    /**
     * Does a POST operation on the value in the GlobalContext identified by the provided URI.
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
    public static <V> boolean zpost(String uri, V value) {
        // Throws IllegalArgumentException for an unknown zone, or when creating a new entry with a
        // remaining value path.
        return getContext().zpost(uri, value);
    }

    /**
     * Does a POST operation on the value in the GlobalContext identified by the provided uri.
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
    public static <V> boolean zpost(ParsedURI uri, V value) {
        return getContext().zpost(uri, value);
    }

     /**
      * Not thread safe.
       * Does a PUT operation on the value in the GlobalContext identified by the provided URI.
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

    public static <V> boolean zput(String uri, V value) {
        // Shares Context.zput's lack of locking. Concurrent writers to the same entry need
        // external synchronization.
        return getContext().zput(uri, value);
    }

    /**
     * Not thread safe.
     * Does a PUT operation on the value in the GlobalContext identified by the provided URI.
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
    public static <V> boolean zput(ParsedURI uri, V value) {
        return getContext().zput(uri, value);
    }

    /**
     * Puts several values below a common uri prefix.
     * @param uriPrefix Uri prefix such that the value path of parsedUri following the prefix forms the path from provided map.
     * @param payload Map of path->value pairs to get put into the context.
     * @return Returns a map of input path to boolean which indicates that the put was completed or not.
     */
    public static Map<String, Boolean> zputs(String uriPrefix, Map<String, Object> payload)
    {
        // An unknown zone throws IllegalArgumentException before any entry is written.
        return getContext().zputs(uriPrefix, payload);
    }

    /**
     * Removes the value from the context.  If the parsed uri has a value
     * path of length > 0, a TypeHandler will be located and continue
     * to navigate the value path to the element being requested.
     * @param uri A uri identifying the resource to be removed from the Context.
     * @return Returns true if the Context was modified, false otherwise.
     */
    public static boolean zdelete(String uri) {
        // Deletes only the node itself. Its children are left in place.
        return getContext().zdelete(uri);
    }

    /**
     * Removes the value from the context.  If the parsed uri has a value
     * path of length > 0, a TypeHandler will be located and continue
     * to navigate the value path to the element being requested.
     * @param uri A uri identifying the resource to be removed from the Context.
     * @param deleteChildren A boolean flag indicating if the children of the value identified by parsedUri should be deleted.
     * @return Returns true if the Context was modified, false otherwise.
     */
    public static boolean zdelete(String uri, boolean deleteChildren) {
        // With deleteChildren, the result is true only if the node and every listed child all
        // reported a change.
        return getContext().zdelete(uri, deleteChildren);
    }

    /**
     * Create a string representation of all elements starting with the prefix identified with the uri parameter
     * @param uri Uri prefix of the elements to dump.
     * @return Returns a string with one line per element formatted as  uri : value
     */
    public static String zdump(String uri)
    {
        // For an unknown zone the no-zone handler returns null rather than an empty string.
        return getContext().zdump(uri);
    }



}
