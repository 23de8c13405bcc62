package zero.core.context.zones;

import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

/**
 * Zone handler whose values are kept per thread. 
 */
public class EventZoneHandler extends ThreadLocalZoneHandlerImpl {

  /**
   * The zone name comes from the caller, unlike ConfigZoneHandler.
   */
  public EventZoneHandler(String zoneName) {
    super(zoneName);
  }

}
