package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.kernel.context.GlobalContextURIs;

/**
 * Helper functions for looking up script files.
 */
public class VDirectory {
	
	/**
	 * Returns a list containing files given an input path.
	 * 
	 * @param virtualizedFilePath	The desired path.
	 * @return The list of files.
	 */
	@SuppressWarnings("unchecked")
	public static List<File> listFiles(String virtualizedFilePath) {
		return listFiles(virtualizedFilePath, null);
	}
	
	/**
	 * Returns a list containing files given an input path.
	 * 
	 * @param virtualizedFilePath	The desired path.
	 * @param filter The file filter.
	 * @return The list of files.
	 */
	@SuppressWarnings("unchecked")
	public static List<File> listFiles(String virtualizedFilePath, FileFilter filter) {
		// Dependencies are scanned in configured order, and the first one that has a given
		// relative path wins. The same path in a later dependency is skipped, so earlier roots
		// shadow later ones.
		List<File> results = new ArrayList<File>();
		List<String> vpaths = new ArrayList<String>();
		List<String> listOfDependencies = GlobalContext.zget(GlobalContextURIs.Config.DEPENDENCIES, null);
		for(String dependency:listOfDependencies) {
			String dependencyRoot = GlobalContext.zget(new ParsedURI(GlobalContextURIs.Config.DEPENDENCIES, dependency), null);
			File root = new File(dependencyRoot, virtualizedFilePath);
			if(root.exists()) {
				File[] children = root.listFiles(filter);
				for(File child:children) {
					String path = child.getPath();
					// Strips the root and the separator after it, giving a path relative to the
					// root. For root "/a/b" and child "/a/b/x/y.g" the result is "x/y.g".
					String vpath = path.substring(dependencyRoot.length()+1);
					if(!vpaths.contains(vpath)){
						vpaths.add(vpath);
						results.add(child);
					}
				}
			}
		}
		return results;
	}	

	/**
	 * Returns a file given an input path.
	 * 
	 * @param virtualizedFilePath	The desired path.
	 * @return The file if found; null otherwise.
	 */
	public static File getVFile(String virtualizedFilePath) {
		return getVFile(virtualizedFilePath, null);
	}
	
	
	/**
	 * Looks up a file in the virtualized root directories.
	 * 
	 * @param virtualizedFilePath	The path.
	 * @param extensions The extensions to consider when building the file name.
	 * @return The file if found; null otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static File getVFile(String virtualizedFilePath, List<String> extensions) {
		return getVFile(virtualizedFilePath, extensions, GlobalContext.getContext());
	}

	/**
	 * Looks up a file in the virtualized root directories of the given
	 * context.
	 * 
	 * @param virtualizedFilePath	The path.
	 * @param extensions The extensions to consider when building the file name.
	 * @param context The context within which to search.
	 * @return The file if found; null otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static File getVFile(String virtualizedFilePath, List<String> extensions, Context context) {
		// Dependency order is lookup priority: the first root holding a matching file ends the
		// search.
		List<String> listOfDependencies = context.zget(GlobalContextURIs.Config.DEPENDENCIES, null);
		for(String dependency:listOfDependencies) {
			String dependencyRoot = context.zget(new ParsedURI(GlobalContextURIs.Config.DEPENDENCIES, dependency), null);
			File f = getFileInDirectory(dependencyRoot, virtualizedFilePath, extensions);
			if(null != f)
				return f;
		}
		return null;
	}
	
	private static final boolean isWindows = 
			(File.separatorChar == '\\') ? true : false;

	private static final String MAC_OS = "mac os";
	/**
	 * Prefix match ignoring case, so any "os.name" beginning with "Mac OS" counts.
	 */
	private static final boolean isMac =
			System.getProperty("os.name").regionMatches(true, 0, MAC_OS, 0,
					MAC_OS.length());

	/**
	 * With null extensions, only the exact path is tried. Otherwise each extension is appended in
	 * list order, and the first accepted candidate is returned.
	 */
	private static File getFileInDirectory(String dependencyRoot,
			String virtualizedFilePath, List<String> extensions) {
		if(null == extensions) {
			// first check for plain file
			File file = new File(dependencyRoot, virtualizedFilePath);
			
			if(file.exists()) {
				// check for possible (mistaken) case insensitive file
				// support on Mac and Windows
				//
				// we also have to check if the file being looked up had
				// "\..\" or "/../" inside it, since the canonicalPath
				// call would clear those out and normalize it and end up
				// with true for the last endsWith, but we do NOT want 
				// to allow arbitrary relative file lookups
				if(isMac || isWindows || virtualizedFilePath.contains("..")) {
					try {
						String path = file.getCanonicalPath();
						// adjust for windows separator char
						if(isWindows) {
							// Both sides must use '/' before the endsWith comparison, or a request
							// written with '/' never matches a Windows canonical path.
							path = path.replace('\\', '/');
							virtualizedFilePath = virtualizedFilePath.replace('\\', '/');
						}
						if(path.endsWith(virtualizedFilePath)) {
							return file;
						}
					} catch (IOException e) {
						// noop
					}
				} else {
					return file;
				}
			}
		} else {
			File depRoot = new File(dependencyRoot);
			// Computed once before the loop, because the path itself does not change per
			// extension.
			boolean canonicalize = virtualizedFilePath.contains("..");
			for(String extension:extensions) {
				File scriptFile = new File(depRoot, virtualizedFilePath + extension);
				if(scriptFile.exists()) {
					// check for possible (mistaken) case insensitive file
					// support on Mac and Windows
					//
					// we also have to check if the file being looked up had
					// "\..\" or "/../" inside it, since the canonicalPath
					// call would clear those out and normalize it and end up
					// with true for the last endsWith, but we do NOT want 
					// to allow arbitrary relative file lookups
					if(isMac || isWindows || canonicalize) {
						try {
							String path = scriptFile.getCanonicalPath();
							// adjust for windows separator char
							if(isWindows) {
								path = path.replace('\\', '/');
								// Reassigning here carries into later iterations; replace is
								// idempotent, so repeating it has no effect.
								virtualizedFilePath = virtualizedFilePath.replace('\\', '/');
							}
							if(path.endsWith(virtualizedFilePath + extension)) {
								return scriptFile;
							}
						} catch (IOException e) {
							// Unlike the plain branch, an IOException here ends the search for
							// this root instead of trying the remaining extensions.
							return null;
						}
					} else {
						return scriptFile;
					}
				}
			}
		}
		return null;
	}

	
}
