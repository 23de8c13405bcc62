/*
 * Returns the GCPersistenceFactory store cast to SessionGCpersistence, throwing ClassCastException
 * if it is not one.
 */
package zero.core.context.zones;

public class SessionGCPersistenceFactory extends GCPersistenceFactory
{
    public static SessionGCpersistence getSessionStore(PersistentZoneHandler zoneHandler, GCSerializer serializer)
    {
        return (SessionGCpersistence) getStore(zoneHandler, serializer);
    }
}
