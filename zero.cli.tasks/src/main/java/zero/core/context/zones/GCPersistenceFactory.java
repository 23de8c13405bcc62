/*
 * Builds a zone's serializer and persistence store from class names kept in two config maps, both
 * keyed by zone name. The handler asks for the serializer first, then passes it, together with
 * itself, to the store's constructor. Any failure in lookup or reflection surfaces as a
 * RuntimeException.
 */
package zero.core.context.zones;

import java.lang.reflect.Constructor;
import java.util.Map;

import zero.core.context.GlobalContext;

public class GCPersistenceFactory {

	public static final String SERIALIZERS = "/config/zoneSerializers";
	public static final String PERSISTERS = "/config/zonePersisters";
	
	
	public static GCPersistence getStore(PersistentZoneHandler zoneHandler, GCSerializer serializer) {
		GCPersistence store = null;
		try {
			
			// The store class needs a public constructor that takes exactly
			// (PersistentZoneHandler, GCSerializer).
			Class<?> cl = getClass(PERSISTERS, zoneHandler.getName());
			
			Constructor<?> ct = cl.getConstructor(
					new Class[] { PersistentZoneHandler.class, GCSerializer.class });
			store = (GCPersistence) ct.newInstance(zoneHandler, serializer);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
		return store;
	}

	public static GCSerializer getSerializer(String zonename) {
		GCSerializer serializer = null;
		try {
			Class<?> cl = getClass(SERIALIZERS, zonename);
			
			serializer = (GCSerializer) cl.newInstance();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return serializer;
	}

	@SuppressWarnings("unchecked")
	protected static Class<?> getClass(String key, String zonename) throws ClassNotFoundException {
		Map<String ,String> zonemap = (Map<String, String>) GlobalContext.zget(key);
		// Zone names may carry a leading slash and the config keys do not, so "/user" is looked up
		// as "user".
		String nn = zonename;
		if(nn.startsWith("/"))
			nn = nn.substring(1);
		String serClass = zonemap.get(nn);
		if(serClass == null) {
			throw new RuntimeException("Zone "+zonename+" Does not define "+key+"#"+nn);
		}
		
		Class<?> cl = Class.forName(serClass);
		return cl;
	}

}
