/*
 * Routes posts on the app zone: a value path equal to the stop operation's name asks DaemonManager
 * to stop, "recycle" asks it to recycle, and any other value path goes to the persistent zone
 * command's post.
 */
package zero.core.context.types.commands;

import zero.core.DaemonManager;
import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.PersistentZoneCommandImpl;
import zero.core.context.zones.PersistentZoneHandler;

public class AppZoneCommand extends PersistentZoneCommandImpl {
  
  public AppZoneCommand(PersistentZoneHandler handler) {
    super(handler);
  }
  
  
  @Override
  public <V, X> V post(ParsedURI uri, X val) {

    // stop and recycle method handled here

    if (uri.getValuePath().equals(Command.Operation.stop.toString())) {
      DaemonManager.requestStop();
    }
    else if (uri.getValuePath().equals("recycle")) {
      DaemonManager.requestRecycle();
    }
    else
      return super.post(uri, val);
    
    // Stop and recycle return Context.NO_VALUE instead of a result.
    return (V) Context.NO_VALUE;
  }

}
