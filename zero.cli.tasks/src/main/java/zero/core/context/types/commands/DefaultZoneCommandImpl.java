/*
 * Base command for a zone handler that rejects every post: a value path of lock or unlock fails
 * with a RuntimeException naming the handler, and anything else fails with UpdateDeniedException.
 * Get, dump, put and delete keep the behaviour of BaseCommandImpl.
 */
package zero.core.context.types.commands;

import java.util.logging.Logger;

import zero.core.context.UpdateDeniedException;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.ZoneHandler;

/**
 * @see Command
 */
public class DefaultZoneCommandImpl extends BaseCommandImpl {

  private final static String           CLASS_NAME = DefaultZoneCommandImpl.class.getCanonicalName();
  private final static Logger           logger     = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

  protected ZoneHandler                 _handler   = null;

  public DefaultZoneCommandImpl(ZoneHandler zoneHandler) {
    _handler = zoneHandler;
  }

  @Override
  public <V, X> V post(ParsedURI uri, X val) {
 
    String valuePath = uri.getValuePath();
    if (valuePath.equals("lock")
        || valuePath.equals("unlock")) {
      throw new RuntimeException(_handler.getName() + " Does not support locks");
    }
    else {
      throw new UpdateDeniedException("Default command implementation does not allow post.");
    }
  }

  /**
   * Turns a value whose class name contains GString into its toString() text; null and all other
   * values come back unchanged.
   */
  protected Object convertGString(Object val) {
    if(val != null && val.getClass().getName().contains("GString")) {
      return val.toString();
    }
    return val;
  }
}
