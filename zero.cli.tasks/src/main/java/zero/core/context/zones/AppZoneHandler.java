/*
 * Sets up the app zone: installs an AppZoneCommand to handle stop and recycle posts, and registers
 * a requestEnd event handler whose data map holds a Runnable that calls this handler's
 * requestEnd().
 */
package zero.core.context.zones;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.types.commands.AppZoneCommand;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.RequestEndHandler;

public class AppZoneHandler extends PersistentZoneHandler {

  public AppZoneHandler(String name) {
    super(name);
    setCommand(new AppZoneCommand(this));
    registerEvents();
  }
  
  private void registerEvents() {
    
    Map<String, Object> data = new HashMap<String, Object>(1);
    data.put("runnable", new Runnable() {
      public void run() {
        requestEnd();
      }
    });
    EventEngine.register("requestEnd", TrueCondition.INSTANCE, RequestEndHandler.HANDLER, data);

  }
}
