package zero.core.context.uri;

/**
 * Parse request URI into components.
 * 
 */
public class URIParser {
  
  public static final char SEPARATOR = '/';
  
  public static final char PATH_PARAM_SEPARATOR = '#';
  
  /**
   * <code>
   * parse("/zone")                 -> {zone = zone, path = "", fragment = null} 
   * parse("/zone/key/s")           -> {zone = zone, path = "key/s"}
   * parse("/zone/key/s#fragment")  -> {zone = zone, path = "key/s", fragment = fragment} 
   * </code>
   * The <code>zone</code> is the first component of request URI, 
   * <code>path</code> is the remainder of request URI.<br>
   * A <code>fragment</code> signifies a pointer inside the leaf value in the request URI, 
   * and is introduced in the <code>path</code> by the first occurring fragment identifier, 
   * i.e. a '#' character.
   * <code>path<code> may not end with a slash ('/'). 
   * Note that URL encoding is not performed by this function.
   * 
   * @param uri Request URI
   * @return {@link ParsedURI} object with <code>zone</code> <code>path</code> <code>fragment</code> set  
   * @throws IllegalArgumentException if the <code>uri</code> does not start with slash or the path ends with a slash.
   */
  public static ParsedURI parse(String uri) {
    // Null, empty, or a first character other than '/' is rejected before any indexing.
    if(uri == null || uri.length() == 0 || uri.charAt(0) != SEPARATOR)
      throw new IllegalArgumentException(uri + " : does not begin with " + SEPARATOR);
    
    int zoneSeparator = uri.indexOf(SEPARATOR, 1);
    // Only the first '#' counts; any later '#' stays in the value path.
    int pathSeparator = uri.indexOf(PATH_PARAM_SEPARATOR, 1);

    int pathEnd = uri.length();
    int valuePathEnd = -1;
    if (pathSeparator != -1) {
      valuePathEnd = pathEnd;
      pathEnd = pathSeparator;
    }
    
    // a slash after the fragment identifier belongs to the fragment
    
    if(pathEnd < zoneSeparator)
      zoneSeparator = -1;
    
    int zoneEnd;
    // Without a slash before the '#', everything before it is the zone. Example "/zone#x/y": the
    // slash at 7 lies after '#' at 5, so zone "zone", path "", value path "x/y".
    if (zoneSeparator != -1) {
      zoneEnd = zoneSeparator;
    } else {
      zoneEnd = pathEnd;
      pathEnd = -1;
    }
    
    String zone = uri.substring(1, zoneEnd);

    String path = "";
    if(pathEnd != -1) {
      // Rejects "/zone/" and "/zone/a/#f"; "/zone" alone has no path and passes.
      if(uri.charAt(pathEnd - 1) == SEPARATOR)
        throw new IllegalArgumentException("path cannot end with slash:  " + uri);
      path = uri.substring(zoneEnd + 1, pathEnd);
    }
    

    String valuePath = null;
    if (valuePathEnd != -1) {
      valuePath = uri.substring(pathSeparator + 1, valuePathEnd);
    }

    return new ParsedURI(uri, zone, path, valuePath);
  }
  
}
