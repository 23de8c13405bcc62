/*
 * Maps a file extension to a MIME type by looking it up in the configured extension-to-type map in
 * the global context, returning text/plain when the extension is null or not configured.
 */
package zero.core.fileserver;

import java.util.Map;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;

public class MimeUtils {
	
	public static final String DEFAULT_MIME_TYPE = "text/plain";

	public static String getContentTypeForFileExtension(String fileExtension) {
		String resultMimeType = "text/plain";
		
		if (fileExtension == null) return DEFAULT_MIME_TYPE;
		
		// Get rid of the extension "."
		if (fileExtension.startsWith(".") == true) {
			// Only one leading dot is removed, so ".css" and "css" both look up the key "css".
			fileExtension = fileExtension.substring(1);
		}
		
		resultMimeType = getConfigMimeType(fileExtension);
		if (resultMimeType == null) resultMimeType = DEFAULT_MIME_TYPE;

		return resultMimeType;
	}

	public static String getConfigMimeType(String extension) {
		String mimetype = null;
		// With no map configured, every lookup returns null.
		Map<String, String>mimeMap = (Map<String, String>)GlobalContext.zget(GlobalContextURIs.Config.MIME_TYPES, null);
		if (mimeMap != null) mimetype = mimeMap.get(extension);
		return mimetype;
	}
	
}
