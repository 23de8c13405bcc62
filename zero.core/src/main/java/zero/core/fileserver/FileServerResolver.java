package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.VDirectory;

/**
 * Picks the handler for a request path under the public directory. A direct file or directory
 * match wins, then a language-specific variant, then directory browsing, then a script found along
 * the path prefixes, and a not-found handler comes last.
 */
public class FileServerResolver {
	
	private static final String CLASS_NAME = FileServerResolver.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.fileserver.messages");

	public static final String FILE_SERVER_HANDLER = "zero.core.fileserver.FileServer.class";
	public static final String DIRECTORY_BROWSING_HANDLER = "zero.core.fileserver.DirectoryBrowser.class";
	public static final String REDIRECT_HANDLER = "zero.core.fileserver.Redirector.class";
	
	private static final String PATH_INFO = GlobalContextURIs.getRelativeUri("/event", "/event/pathInfo");
	private static final String MATCHED_PATH = GlobalContextURIs.getRelativeUri("/event","/event/matchedPath");
	private static final String MATCHED_URI = GlobalContextURIs.getRelativeUri("/event","/event/matchedURI");
	private static final String PARENT_PATH = GlobalContextURIs.getRelativeUri("/event","/event/parentPath");
	
	private static final String PUBLIC_DIR = "public";
	
	static final String PATH = "path";
	static final String EXTENSION = "extension";
	static final String HEADERS_OUT = "headersOut";

	/**
	 * Always posts a HandlerData unless an IOException is thrown, in which case nothing is posted
	 * and only a warning is logged.
	 */
	public void onResolveHandlers() {
		HandlerData handlerData = null;
		
		String originalPath = (String)GlobalContext.zget(GlobalContextURIs.Request.PATH, null);
		// Trailing '/' and ';' are removed for the file lookup. The original path is kept because
		// a trailing '/' is how a directory index is told apart from a redirect.
		String path = stripTrailingSlash(originalPath);
		
		try {
			File currentFile = VDirectory.getVFile(PUBLIC_DIR + path);
			if (currentFile != null) {
				handlerData = createHandlerData(PUBLIC_DIR, currentFile, originalPath, path);
				if (handlerData == null  &&  isContentNegotiationEnabled()) {
					handlerData = findBestGlobalizedMatch(PUBLIC_DIR, currentFile, originalPath);
				}
				if (handlerData == null  &&  currentFile.isDirectory()) {
					// check if directory browsing is allowed
					boolean dirBrowsingAllowed = 
						GlobalContext.zget("/config/fileserver/directoryBrowsing", Boolean.FALSE);
					if (dirBrowsingAllowed) {
						// Uses the original path so the browser sees the directory exactly as it
						// was requested.
						HandlerInfo info = getDirectoryHandlerInfo(PUBLIC_DIR + originalPath);
						handlerData = new HandlerData(info, null);
					}
				}
			} else {
				if (isContentNegotiationEnabled()) {
					// With currentFile null, this looks for a language-suffixed file such as
					// "/a.html.en" next to the missing "/a.html".
					handlerData = findBestGlobalizedMatch(PUBLIC_DIR, currentFile, originalPath);
				}
			}
			
			if (handlerData == null) {
				// Reached only when nothing matched directly. It looks for a script earlier in the
				// path, so that "/app.groovy/x/y" runs app.groovy with "/x/y" as pathInfo.
				handlerData = findBestMatch(PUBLIC_DIR, originalPath);
			}
			
			if (handlerData == null) {
				HandlerInfo info = new HandlerInfo();
				info.handler = FileNotFoundHandler.class.getName() + ".class";
				handlerData = new HandlerData(info, null);
			}
			
			GlobalContext.zpost(GlobalContextURIs.Event.RESOLVED_HANDLERS, handlerData);
			
		} catch (IOException e) {
			LogHelper.log(logger, Level.WARNING,
					CLASS_NAME, "getResolveHandler",
					"UNABLE_TO_RESOLVE_HANDLERS",
					new Object[] { path, e.getMessage() }, e);
		}

	}

	/**
	 * Resolves a HandlerData object for the File passed in to this method.
	 * 
	 * @param currentFile A File object representing a static file or script
	 * @return HandlerData A populated HandlerData object, or null
	 * @throws IOException 
	 */
	public static HandlerData getFileHandlerInfo(File currentFile, String requestedPath) throws IOException {
		String currentFileStr = currentFile.getPath();
		
		// The root directory is the file's path with the requested path cut from its end, so the
		// matched path derived from it in getScriptHandlerInfo is the requested path.
		String rootDirectory = currentFileStr.substring(0,  currentFileStr.length() - (requestedPath == null ? 0 : requestedPath.length()));
		HandlerData handlerData = createHandlerData(rootDirectory,
				currentFile, requestedPath, requestedPath);
		
		return handlerData;
	}

	/**
	 * Resolve a handler for the "path" passed in within an application subdirectory, "appSubdir"
	 */
	public static HandlerData getResolveHandler(String appSubdir, String path) {
		File currentFile;
		HandlerData handlerData = null;
		try {
			// Enforce that always starts with '/': if not, assume it is omitted
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			currentFile = VDirectory.getVFile(appSubdir + path);
			if (currentFile != null) {
				if (currentFile.exists()) {
					// we have a match
					handlerData = createHandlerData(appSubdir, currentFile, path, path);
				}
				
			}
			
			if (handlerData == null) {
				handlerData = findBestMatch(appSubdir, path);
			}
		} catch (IOException e) {
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST,
						CLASS_NAME, "getResolveHandler",
						"Path {0} not resolved in subdirectory {1}", new Object[] { path, appSubdir });
			}
		}
		
		return handlerData;
	}
	
	/**
	 * Tries to find the best match of a globalized static file based on the language
	 * and country/region codes provided in the request's Accept-Language headers.
	 * 
	 * globalized files only work with one subdirectory. HandlerData is created
	 * and returned if successful with the appropriate information being
	 * set otherwise null is returned.
	 * 
	 * rootDirectory is used for creating scripting engine 'sandbox' applications
	 * and 'currentFile' can be null if we start looking for matches. If the
	 * 'currentFile' is null and the path ends in '/' then null is returned.
	 * 
	 * @param rootDirectory - The root of the scripting engine execution env
	 * @param currentFile
	 * @param path
	 * @return HandlerData or null
	 * @throws IOException
	 */
	private static HandlerData findBestGlobalizedMatch(String rootDirectory, File currentFile, String path) throws IOException {

		HandlerData handlerData = null;
		Map<String,String> languageToLocaleMapping = new HashMap<String, String>();
		List<String> acceptedLanguages = new ArrayList<String>();
		

		// build our accepted language array
		@SuppressWarnings("unchecked")
		List<Map<String,String>> locales = (List<Map<String,String>>)GlobalContext.zget("/request/locales");
		// Each entry adds "lang_COUNTRY" ahead of plain "lang", keeping the request's order. For
		// example, en/us gives "en_US" and then "en". The configured default language goes last,
		// so it is tried only after every requested one.
		for (Map<String,String> locale : locales) {
			String country = locale.get("country");
			String language = locale.get("language");
			if (language != null) {
				if (country != null) {
					// Locale.ENGLISH keeps upper-casing independent of the server's own locale.
					acceptedLanguages.add(language + "_" + country.toUpperCase(Locale.ENGLISH));
					// Maps the file suffix form back to the header form, for example "en_US" to
					// "en-US". The default language is added without a mapping, so it yields a
					// null accept language later.
					languageToLocaleMapping.put(language + "_" + country.toUpperCase(Locale.ENGLISH), language + "-" + country);
				}
				acceptedLanguages.add(language);
				languageToLocaleMapping.put(language, language);
			}
		}
		String defaultLocale = GlobalContext.zget("/config/fileserver/defaultLanguage", Locale.getDefault().getLanguage());
		acceptedLanguages.add(defaultLocale);
		
		if (currentFile == null) {
			// * this was a first pass request and we now need to see if
			// the path is a directory
			if (path.endsWith("/") == true) {
				// A missing path ending in '/' is a missing directory, which has no variants to
				// try.
				return null;
			}

			// * The root for this path should be a file
			// 1. Verify a script is not launched for this file request; exit if true
			Interpreter interpreter = InterpreterFactory.create(path);
			if (interpreter != null) {
				// Scripts are never served through language variants, only static files are.
				return null;
			}
			
			// * Now try to find some kind of match
			for (String language : acceptedLanguages) {
				currentFile = VDirectory.getVFile(PUBLIC_DIR + path + "." + language);
				if (currentFile != null && currentFile.isFile()) {
					handlerData = createHandlerData(rootDirectory, currentFile, currentFile.getName(), currentFile.getName());
					Map<String, Object> instanceData = handlerData.handlerInfo.instanceData;
					// The extension comes from the requested path, not from the variant name, so
					// "/a.html.en" is typed by "html".
					instanceData.put(EXTENSION, FileUtils.getFileExtension(path));
					setContentNegotiationHeaders(instanceData, languageToLocaleMapping.get(language), language, currentFile.getName());
					break;
				}
			}
			// * If we have got this far, then the result is null or some
			// handlerData
			return handlerData;
		} 
		
		// * We are here because current file is not null and it is a
		// directory type as-in: /partUpDir/partOnDir/
		if (currentFile.isDirectory()) {
			// * First try the configured default extensions
			@SuppressWarnings("unchecked")
			List<String> extensions = (List<String>)GlobalContext.zget("/config/fileserver/defaultExtensions");
			for (String extension : extensions) {
				for (String language : acceptedLanguages) {
					currentFile = VDirectory.getVFile(PUBLIC_DIR + path + "index" + extension + "." + language);
					if (currentFile != null && currentFile.isFile()) {
						// * Verify a script is not launched for this file request; exit if true
						Interpreter interpreter = InterpreterFactory.create("index" + extension);
						// This break leaves only the language loop, so the next configured
						// extension is still tried.
						if (interpreter != null) {
							// don't continue if this is a script
							break;
						}
						handlerData = createHandlerData(rootDirectory, currentFile, currentFile.getName(), currentFile.getName());
						Map<String, Object> instanceData = handlerData.handlerInfo.instanceData;
						instanceData.put(EXTENSION, extension);
						setContentNegotiationHeaders(instanceData, languageToLocaleMapping.get(language), language, currentFile.getName());
						return handlerData;
					}
				}
			}
		}

		return handlerData;
	}
	
	/**
	 * @param path Relative path under the root directory to locate the best match
	 * @return HandlerData for the script that is the best match, or null
	 */
	private static HandlerData findBestMatch(String rootDirectory, String path) {
		char[] pathChars = path.toCharArray();
		int i;
		// Scans from the end backwards, so the longest script prefix wins. The loop continues
		// until the first script match returns or until index 0.
		for (i = pathChars.length - 1; i >= 0; i--) {
			switch (pathChars[i]) {
			case '/':
			case ';':
				// The string preceding this character could be a file
				String precedingString = new String(pathChars, 0, i);
				File currentFile = VDirectory.getVFile(rootDirectory + precedingString);
				if (currentFile != null) { // The preceding string represents a file or directory 
					if (currentFile.isFile() == true) { //It is a file
						Interpreter interpreter= InterpreterFactory.create(precedingString);
						if (interpreter != null) { // it is a script
							// return script matching info for the script but set pathInfo to the subpart of the path that is beyond this file resource.
							// The pathInfo will include the character that is present at the end of the resolved script string
							HandlerInfo handlerInfo = getScriptHandlerInfo(interpreter, currentFile,
									new String(pathChars, i, pathChars.length - i),
									rootDirectory); // send back the resource portion of the path only
							return new HandlerData(handlerInfo, null);
						}
					}
				}

				// This break exits the switch only, not the loop.
				break;
			default:
				continue;
			}
		}

		return null;
	}

	private static HandlerData createHandlerData(String rootDirectory, File resource, 
			String originalPath, String trimmedPath) throws IOException {

		HandlerInfo handlerInfo = null;
		
		if (resource.isFile()) {
			// See if this file ends with an interpretable extension
			Interpreter interpreter= InterpreterFactory.create(resource.getName());
			if (interpreter == null) {
				// interpreter is not needed as this is a static file request
				if ((originalPath == null) || (originalPath.endsWith("/") == false)) {
					handlerInfo = getStaticFileHandlerInfo(resource.getPath());
				}
			} else {
				if (originalPath == null || trimmedPath == null) {
					handlerInfo = getScriptHandlerInfo(interpreter, resource, null, rootDirectory);
				} else {
					// pathInfo is whatever trailing separators were stripped. For "/s.groovy/",
					// pathInfo is "/". This assumes trimmedPath is a prefix of originalPath.
					handlerInfo = getScriptHandlerInfo(interpreter, resource, originalPath.substring(trimmedPath.length()), rootDirectory);
				}
			}
		} else if (resource.isDirectory()) {
			if ((originalPath != null) && (originalPath.endsWith("/"))) {
				// check our default extensions for an index file
				File currentFile = VDirectory.getVFile(rootDirectory + originalPath + "index", (List<String>) GlobalContext.zget("/config/fileserver/defaultExtensions"));
				if (currentFile != null && currentFile.isFile()) {
					return createHandlerData(rootDirectory, currentFile, currentFile.getName(), currentFile.getName());
				}
			} else {
				// directory requested without a trailing '/': redirect
				handlerInfo = getRedirectorHandlerInfo();
			}
		}
		if (handlerInfo != null) {
			return new HandlerData(handlerInfo, null);
		} else {
			return null;
		}
	}

	private static HandlerInfo getStaticFileHandlerInfo(String path) {
		HandlerInfo handlerInfo = new HandlerInfo();
		handlerInfo.handler = FILE_SERVER_HANDLER;
		handlerInfo.instanceData = new HashMap<String, Object>();
		handlerInfo.instanceData.put(PATH, path);		// we need to send the path to the handler
		
		return handlerInfo;
	}
	
	private static HandlerInfo getDirectoryHandlerInfo(String path) {
		HandlerInfo handlerInfo = new HandlerInfo();
		handlerInfo.handler = DIRECTORY_BROWSING_HANDLER;
		handlerInfo.instanceData = new HashMap<String, Object>();
		handlerInfo.instanceData.put(PATH, path);		// we need to send the path to the handler
		
		return handlerInfo;
	}

	private static HandlerInfo getScriptHandlerInfo(Interpreter interpreter, File scriptFile, String pathInfo, String rootDir) {
		HandlerInfo handlerInfo = new HandlerInfo();
		handlerInfo.handler = scriptFile.getPath();
		handlerInfo.interpreter = interpreter;
		if (pathInfo != null || rootDir != null) {
			// We have an instance data object here
			handlerInfo.instanceData = new HashMap<String, Object>(3);
			if (pathInfo != null) {
				handlerInfo.instanceData.put(PATH_INFO, pathInfo);
			}
			if (rootDir != null) {
				String scriptPath = scriptFile.getPath();
				// Uses the first occurrence of rootDir in the path. If rootDir is absent, indexOf
				// gives -1 and the result is cut at rootDir.length() - 1.
				int rootDirToken = scriptPath.indexOf(rootDir);
				String matchedPath = scriptPath.substring(rootDirToken + rootDir.length());
				//Substitute unix-type path separator 
				matchedPath = matchedPath.replace(File.separatorChar, '/');
				handlerInfo.instanceData.put(MATCHED_PATH, matchedPath);
				// matchedURI is the same as matchedPath in this context
				handlerInfo.instanceData.put(MATCHED_URI, matchedPath);
				int lastSlash = matchedPath.lastIndexOf('/');
				// Keeps the trailing '/'. For "/dir/s.groovy", parentPath is "/dir/". With no '/',
				// it gives "".
				String parentPath = matchedPath.substring(0, lastSlash + 1);
				handlerInfo.instanceData.put(PARENT_PATH, parentPath);
			}
		}
		return handlerInfo;
	}

	private static HandlerInfo getRedirectorHandlerInfo() {
		HandlerInfo handlerInfo = new HandlerInfo();
		handlerInfo.handler = REDIRECT_HANDLER;
		return handlerInfo;
	}

	private static String stripTrailingSlash(String uri) {
		int ix;
		String retUri = uri;
		if ((null != uri) && (uri.length() > 0)) {
			// Stops at the first character that is neither '/' nor ';'. A string made only of
			// those, such as "/", becomes "".
			for (ix = uri.length()-1; ix >= 0 && (uri.charAt(ix) == '/' || uri.charAt(ix) == ';'); ix--) {}
			retUri = uri.substring(0,ix+1);
		}
		return retUri;
	}
	
	private static boolean isContentNegotiationEnabled() {
		// Unboxing throws if this setting is missing.
		return ((Boolean)GlobalContext.zget("/config/fileserver/contentNegotiation"));
	}
	
	private static void setContentNegotiationHeaders(Map<String, Object> instanceData,
			String acceptLanguage, String matchedLanguage, String location) {
		
		Map<String, String>map = new HashMap<String, String>();
		if (acceptLanguage == null) {
			// With no header-form locale, which is the default-language case, "Vary: *" marks the
			// response as not cacheable by Accept-Language.
			map.put("Vary", "*");
			map.put("Content-Language", matchedLanguage);
		} else {
			map.put("Vary", "Accept-Language");
			map.put("Content-Language", acceptLanguage);
		}
		map.put("Content-Location", location);
		String contentType = MimeUtils.getContentTypeForFileExtension((String)instanceData.get(EXTENSION));
		map.put("Content-Type", contentType);
		instanceData.put(HEADERS_OUT, map);
	}
	
}
