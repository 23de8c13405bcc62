package zero.core.context.zones;

import zero.core.context.zones.support.ProcessWideZoneHandlerImpl;

/**
 * This class is responsible for managing the <code>/config/..<code> zone. 
 * This zone can be used to any global app config settings 
 * 
 */
public class ConfigZoneHandler extends ProcessWideZoneHandlerImpl {

  /**
   * Creates the handler for the <i>config</i> zone.
   */
  public ConfigZoneHandler() {
    // The zone name is fixed; EventZoneHandler instead takes it from the caller.
    super("config");
  }
  
}
