package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

/**
 * A value stored in the global context that acts on the requests made to it instead of holding
 * data. The ObjectTypeHandler hands every get, put, post, delete and dump of a stored Command to
 * the Command. The operation is named by the value path, e.g. <code>zpost("/app#lock", key)</code>.
 */
public interface Command {

  /**
   * Operations a zone command understands; the names are compared with the value path.
   */
  public enum Operation {
    /**
     * Renaming a constant changes the operation name callers must write after '#', as in "#lock".
     */
    stop, save, invalidate, lock, unlock
  }

  <V> V get(ParsedURI uri);

  <V, X> V put(ParsedURI uri, X value);

  <V, X> V post(ParsedURI uri, X value);

  <V> V delete(ParsedURI uri);

  <V> V dump(ParsedURI uri);
}
