/*
 * Routes posts to a user zone: the value path setsession passes the posted string as the new
 * session id, cleanup triggers expired-session removal, and any other path goes to the inherited
 * persistent-zone post.
 */
package zero.core.context.zones;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class UserZoneCommand extends PersistentZoneCommandImpl
{
    public static final String CMD_SETSESSION = "setsession";

    public UserZoneCommand(UserZoneHandler user)
    {
        super(user);
    }

    @Override
    public <V, X> V post(ParsedURI parsedUri, X newValue)
    {
        if (parsedUri.getValuePath().equals(CMD_SETSESSION))
        {
            UserZoneHandler userZoneHandler = (UserZoneHandler) persistentHandler;

            userZoneHandler.setSession((String) newValue);
        }
        else if (parsedUri.getValuePath().equals("cleanup"))
        {
            UserZoneHandler userZoneHandler = (UserZoneHandler) persistentHandler;

            userZoneHandler.removeExpired();
        }
        else
        {
            return super.post(parsedUri, newValue);
        }

        // Both special commands return Context.NO_VALUE rather than a stored value.
        return (V) Context.NO_VALUE;
    }
}
