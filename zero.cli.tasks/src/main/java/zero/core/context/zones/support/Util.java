package zero.core.context.zones.support;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;

public class Util {

	/**
	 * (running log)
	 */
	private final static Logger _logger = Logger.getLogger(Util.class.getCanonicalName(),"zero.kernel.messages");


	/**
	 * Default zone root key, potentially blank
	 */
	public static final String DefaultZoneRootKey  = "/config/zoneRoot";


	/**
	 * Returns the zone root for the given key
	 */
	public static  String getZonestoreRoot (String key) {
		// Falls back to the default key only when the given key has no value.
		String home = (String) GlobalContext.zget(key);

		if (home == null) {
			home = (String) GlobalContext.zget(DefaultZoneRootKey);
		}
		// home may still be null if neither key is configured

		if (home != null) {
			File homeFile = new File (home);
			if (!FileUtils.isAbsolute(homeFile)) { // make sure the home directory is absolute
				// Relative roots are resolved against the "/config/root" value, e.g. "data"
				// becomes root + "/data".
				home = GlobalContext.zget("/config/root") + "/"+ home;
			}
		} else {
			// Thrown when neither key is configured, so callers never get a null root.
			throw new RuntimeException(key + " and "+ DefaultZoneRootKey + " are both undefined");
		}
		return home;
	}

	/**
	 * Returns a folder to persist zone data to
	 * @param zone
	 * @param classname the classname where the log methods are called, getting the class name of Util is pointless.
	 * @return the zone store directory
	 */
	public static File getZoneDir (String zone, String classname) {
		File _zoneStore = null;

		if (_zoneStore == null) {
			// zone is concatenated directly, so it must carry its own slashes, e.g. "/app/" gives
			// "/config/app/zonePersistRoot".
			String zoneStoreKey = "/config" + zone + "zonePersistRoot";

			String home = Util.getZonestoreRoot(zoneStoreKey);

			home = home + zone + "zoneStore";
			_zoneStore = new File (home);

			// mkdirs' result is not checked; whether the folder is usable is judged by exists()
			// below.
			_zoneStore.mkdirs();

			if (_zoneStore.exists()) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger,Level.FINE ,classname, "getZoneStore", "ZoneStore  " + zone + "::" + _zoneStore.getAbsolutePath());
				}
			} else {
				// A missing directory is only logged; the File is returned anyway.
				LogHelper.log(_logger,Level.WARNING ,classname, "getZoneStore", "UNABLE_TO_ACCESS_ZONESTORE",new Object[]{_zoneStore.getAbsolutePath(), zone});
			}
		}
		return _zoneStore;
	}

}
