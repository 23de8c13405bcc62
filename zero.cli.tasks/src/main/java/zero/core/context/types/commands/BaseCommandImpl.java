package zero.core.context.types.commands;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.UpdateDeniedException;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

/**
 * A helper class for implementing a {@link Command}.<br>
 * Updates are denied; a get returns the command itself.
 */
public class BaseCommandImpl implements Command {

  private final static String CLASS_NAME  = BaseCommandImpl.class.getCanonicalName();
  private static Logger logger = Logger.getLogger(CLASS_NAME);


  /**
   * A {@code post(...)} is not allowed. 
   * @throws UpdateDeniedException Always.
   */
  public <V, X> V post(ParsedURI uri, X value) {
    throw new UpdateDeniedException("Default command implementation does not allow post.");
  }

  /**
   * A {@code put(...)} is not allowed. 
   * @throws UpdateDeniedException Always.
   */
  public <V, X> V put(ParsedURI uri, X value) {
    throw new UpdateDeniedException("Default command implementation does not allow put.");
  }

  /**
   * A {@code delete(...)} is not allowed. 
   * @throws UpdateDeniedException Always.
   */
  public <V> V delete(ParsedURI uri) {
    throw new UpdateDeniedException("Default command implementation does not allow delete.");
  }

  /**
   * A dump is the same as a get. 
   * @return the result of {@link #get(ParsedURI)}
   */
  public <V> V dump(ParsedURI uri) {
    // Subclasses that override get also change dump, unless they override dump too.
    return get(uri);
  }

  /**
   * A get does nothing. 
   * @return the Command itself
   */
  public <V> V get(ParsedURI uri) {
    // The level check skips building the message when FINE is off.
    if (logger.isLoggable(Level.FINE))
      LogHelper.log(logger, Level.FINE,  CLASS_NAME, "get", "Ignoring get of " + uri.toString());
    
    // Unchecked cast: V is chosen by the caller, so a mismatched V fails with ClassCastException
    // where the result is used.
    return (V) this;
  }
  
  
}
