/*
 * Persistent zone handler with no added behavior; construction is inherited unchanged.
 */
package zero.core.context.zones;

public class StorageZoneHandler extends PersistentZoneHandler {

	public StorageZoneHandler(String zone) {
		
		super(zone);
	}

}
