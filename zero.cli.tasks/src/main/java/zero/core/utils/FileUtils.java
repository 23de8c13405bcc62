package zero.core.utils;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * The result includes the dot: "a/b.txt" gives ".txt". Null when there is no dot or the only
	 * dot is at index 0, as in ".profile".
	 */
	public static String getFileExtension(String uri) {
		if (uri == null) {
			return (null);
		}

		int dot = uri.lastIndexOf('.');
		String extension = null;
		if (dot > 0) {
			extension = uri.substring(dot);
		}
		return (extension);
	}

	/**
	 * Checks for whether the passed in file is Resource somewhere under Resource Root.
	 * This ensures that all operations on resources are withing resource root.
	 * 
	 * @param resdir
	 * @param resfile
	 * @return true if resfile is resdir or lies under it
	 * @throws IOException
	 */
	public static boolean isFileUnderDirectory(File resdir, File resfile) throws IOException {
		// Canonical paths resolve ".." and symbolic links before comparing.
		String pathresdir = resdir.getCanonicalPath();
		String pathfile = resfile.getCanonicalPath();
		if (pathfile.equals(pathresdir)) {
			return true;
		}
		// The trailing separator stops "/res" from counting as a parent of "/resources/x".
		String prefix = pathresdir.endsWith(File.separator) ? pathresdir : pathresdir + File.separator;
		return (pathfile.startsWith(prefix));
	}

	/**
	 * Attempts to delete entire tree.
	 * 
	 * @param f
	 */
	public static void deleteDir(File f) {
		// Children are deleted first, because File.delete fails on a non-empty directory. Failed
		// deletes are ignored.
		if (f.isDirectory()) {
			for (String child : f.list()) {
				deleteDir(new File(f, child));
			}
		}
		f.delete();
	}

	public static boolean isAbsolute(File file) {
		// Also accepts paths that start with the separator, such as "\dir" on Windows, which
		// File.isAbsolute rejects for lacking a drive.
		return (file.isAbsolute() || file.getPath().startsWith(File.separator));
	}
}
