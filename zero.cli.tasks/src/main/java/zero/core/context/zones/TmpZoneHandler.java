/*
 * Zone handler that adds nothing to ProcessWideZoneHandlerImpl beyond passing on the zone name.
 */
package zero.core.context.zones;

import zero.core.context.zones.support.ProcessWideZoneHandlerImpl;

public class TmpZoneHandler extends ProcessWideZoneHandlerImpl {

	public TmpZoneHandler(String zoneName) {
		super(zoneName);
	}
}
