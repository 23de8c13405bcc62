package zero.core.context.types;

import zero.core.context.uri.ParsedURI;

/**
 * Works on one stored value of type T along the value path of a URI. Each method returns the
 * stored value itself when the work is done at this level, a sub value when the walk must go
 * deeper, or Context.NO_VALUE when the value path leads nowhere. For put, returning newValue for
 * the root means the whole stored value is replaced; for delete, NO_VALUE on the first step means
 * the whole stored value is deleted.
 *
 * @see TypeWalker
 */
public interface TypeHandler<T> {

  <V> V get(ParsedURI uri, T stored);

  <V, X> V put(ParsedURI uri, X newValue, T stored);

  <V, X> V post(ParsedURI uri, X newValue, T stored);

  <V> V delete(ParsedURI uri, T stored);

  <V> V dump(ParsedURI uri, T stored);
}
