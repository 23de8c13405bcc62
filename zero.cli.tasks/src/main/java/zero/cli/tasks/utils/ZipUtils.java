/*
 * Extracts zip archives into a directory and builds zip archives from a directory tree, using the
 * Ant zip classes with UTF-8 entry names. Extraction maps each entry name to a local path and can
 * drop its first path segment. Each path goes through resolveInsideTarget, which rejects names
 * whose canonical form leaves the target directory. Zipping walks the tree breadth-first, strips a
 * prefix directory to make entry names relative and can set Unix modes from a properties map.
 */
package zero.cli.tasks.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

import zero.cli.tasks.CliException;
import zero.core.logging.LogHelper;

public class ZipUtils
{
	private final static String CLASS_NAME = ZipUtils.class.getCanonicalName();
	private final static Logger log = Logger.getLogger(CLASS_NAME);

	private final static int BUFFER_SIZE = 4096;

	private static OutputStream getTargetOutputStream(File targetDir, ZipEntry entry)
	throws IOException, CliException
	{
		String outputPath = getOutputPathFromZipEntry(targetDir, entry);

		File outputFile = new File(outputPath);

		File parentDir = outputFile.getParentFile();
		// Parent directories are made first because an archive need not list a directory entry
		// before the files inside it.
		ToolsUtils.mkdirs(parentDir);

		return (new FileOutputStream(outputPath));
	}

	private static String getOutputPathFromZipEntry(File targetDir, ZipEntry entry)
	throws IOException
	{
		String outputPath = entry.getName();

		// if on Windows then need to convert "/" to "\\" so that File methods
		// like getParentFile() will work correctly. Shouldn't be "\\" in path anyways.
		String replaceWith = (File.separator.equals("\\")) ? "\\\\" : File.separator;
		// replaceAll treats a backslash in the replacement as an escape, so the four-backslash
		// literal, which is two characters, yields a single backslash on Windows.
		outputPath = outputPath.replaceAll("/", replaceWith);

		return resolveInsideTarget(targetDir, outputPath);
	}

	private static String resolveInsideTarget(File targetDir, String relativePath)
	throws IOException
	{
		// Comparing canonical paths resolves ".." segments and links. For target /t, entry
		// "a/b.txt" gives /t/a/b.txt and passes, while "../x" canonicalizes to /x, fails the test
		// and throws. The trailing separator on the prefix keeps a sibling such as /t2 from
		// passing as inside /t. The path returned is the non-canonical one.
		String targetPath = targetDir.getCanonicalPath();
		String outputPath = targetPath + File.separator + relativePath;
		String canonicalOutput = new File(outputPath).getCanonicalPath();
		String targetPrefix = targetPath.endsWith(File.separator) ? targetPath : targetPath + File.separator;
		// An entry that resolves to the target itself is allowed, such as a top-directory entry
		// emptied by removeDirectoryFromEntryFilename.
		if (!canonicalOutput.equals(targetPath) && !canonicalOutput.startsWith(targetPrefix)) {
			throw new IOException("Zip entry resolves outside of the target directory: " + relativePath);
		}
		return outputPath;
	}

	private static OutputStream getTargetOutputStreamRemoveDir(File targetDir, ZipEntry entry)
	throws IOException, CliException
	{
		String outputPath = getOutputPathFromZipEntryRemoveDir(targetDir, entry);

		File outputFile = new File(outputPath);

		File parentDir = outputFile.getParentFile();
		ToolsUtils.mkdirs(parentDir);

		return (new FileOutputStream(outputPath));
	}

	private static String getOutputPathFromZipEntryRemoveDir(File targetDir, ZipEntry entry)
	throws IOException
	{
		String outputPath = entry.getName();

		outputPath = removeDirectoryFromEntryFilename(outputPath);

		// if on Windows then need to convert "/" to "\\" so that File methods
		// like getParentFile() will work correctly. Shouldn't be "\\" in path anyways.
		String replaceWith = (File.separator.equals("\\")) ? "\\\\" : File.separator;
		outputPath = outputPath.replaceAll("/", replaceWith);

		return resolveInsideTarget(targetDir, outputPath);
	}

	private static String removeDirectoryFromEntryFilename(String entryName)
	{
		if (log.isLoggable(Level.FINER)) {
			log.finer("removing top directory: from EntryName: " + entryName);
		}
		// remove top directory
		String fileName = entryName;
		// Only the first segment is dropped: "pkg/lib/a.jar" becomes "lib/a.jar", while a name
		// with no slash, or one starting with a slash (loc 0), is returned unchanged.
		int loc = fileName.indexOf('/');
		if (loc > 0) {
			// remove top directory
			fileName = fileName.substring(loc + 1);
		}

		return (fileName);
	}

	private static boolean checkRemoveTopLevelDir(ZipFile zipFile)
	{
		boolean removeTopDir = false;

		// The top directory is stripped only when the archive has no config/ivy.xml at its root;
		// this one lookup is the whole test, and it does not check that all entries share a top
		// directory.
		ZipEntry testentry = zipFile.getEntry("config/ivy.xml");

		if (testentry == null)
		{
			removeTopDir = true;
		}

		return (removeTopDir);
	}

	public static void expandZip(File file, File targetDir, boolean copyEmptyDirs, boolean removeTopDirIfExists)
	throws IOException, CliException
	{
		// Passes false for continueIfLocked, so any failure to open an output file aborts the
		// expansion with that IOException.
		expandZip(file, targetDir, copyEmptyDirs, removeTopDirIfExists, false);
	}

	private static void expandZip(File file, File targetDir, boolean copyEmptyDirs, boolean removeTopDirIfExists,
							 boolean continueIfLocked)
	throws IOException, CliException
	{
		ZipFile zipFile = null;

		try
		{
			zipFile = new ZipFile(file,"UTF-8");

			Enumeration<? extends ZipEntry> en = zipFile.getEntries();

			if (!targetDir.exists())
			{
				ToolsUtils.mkdirs(targetDir);
			}

			boolean removeTopDir = false;

			if (removeTopDirIfExists)
			{
				removeTopDir = checkRemoveTopLevelDir(zipFile);
			}

			while( en.hasMoreElements() )
			{
				ZipEntry entry = (ZipEntry)en.nextElement();

				if ( entry.isDirectory() )
				{
					// Directory entries are made only when copyEmptyDirs is set; otherwise
					// directories exist only as parents of extracted files, so empty ones are
					// lost.
					if (copyEmptyDirs)
					{
						if (removeTopDir) {
							ToolsUtils.mkdirs(new File(getOutputPathFromZipEntryRemoveDir(targetDir, entry)));
						} else {
							ToolsUtils.mkdirs(new File(getOutputPathFromZipEntry(targetDir, entry)));
						}
					}
					// else assume its automatically created when expanding the files
				}
				else
				{
					OutputStream os = null ;
					try
					{
						if (removeTopDir) {
							os = getTargetOutputStreamRemoveDir(targetDir, entry);
						} else
						{
							os = getTargetOutputStream(targetDir, entry);
						}
					}
					catch (IOException ex)
					{
						// With continueIfLocked set, a file entry whose output cannot be opened is
						// skipped: os stays null and the loop moves on. This includes a path
						// rejected by resolveInsideTarget.
						if (continueIfLocked == false)
						{
							throw ex;
						}
					}
					if (os == null) {
						continue;
					}
					InputStream is = zipFile.getInputStream(entry);
					ToolsUtils.copyStream(is, os);
				}
			}
		}
		finally
		{
			// The archive is closed even when an entry fails; files already extracted stay on
			// disk.
			if (zipFile != null)
			{
				zipFile.close();
			}
		}
	}

	/**
	 * Zip the contents of directory, and save it in the zipfile
	 */
	public static void zipDirectory(File outputFileName, File zippedDir, File dirToRemove)
	throws IOException
	{
		zipDirectory(outputFileName, zippedDir, dirToRemove, false, false, null, "");
	}

	/**
	 * Zip the contents of directory, and save it in the zipfile
	 */
	public static void zipDirectory(File outputFileName, File zippedDir, File dirToRemove,
									boolean includeDirectories, boolean includeHidden,
									Properties permissions, String permissionsRoot)
	throws IOException
	{
		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, "zipDirectory", "creating jar file: "
					  + outputFileName);
		}
		ZipOutputStream os = null;
		try {
			// The prefix ends with a separator so stripping it leaves a relative name; with
			// dirToRemove /a/b, file /a/b/c/d.txt becomes c/d.txt.
			String dirPrefix  = dirToRemove.getAbsolutePath() + File.separatorChar;
			FileOutputStream fos = new FileOutputStream(outputFileName);
			os = new ZipOutputStream(fos);
			os.setEncoding("UTF-8"); //force UTF-8

			ArrayList<File> directories = new ArrayList<File>();
			// When META-INF/MANIFEST.MF exists, META-INF is queued first so its own files are
			// written ahead of the rest. It is also remembered so the walk skips it when it is met
			// again under zippedDir.
			File metainfDir = new File(zippedDir,"META-INF/MANIFEST.MF");
			if(metainfDir.exists()){
				metainfDir = metainfDir.getParentFile();
				directories.add(metainfDir);
			} else {
				metainfDir = null;
			}
			directories.add(zippedDir);
			// Breadth-first: directories are taken from the front of the list and subdirectories
			// are appended to the end.
			while (!directories.isEmpty()) {
				File directory = directories.remove(0);
				if (log.isLoggable(Level.FINER)) {
					LogHelper.log(log, Level.FINER, CLASS_NAME, "zipDirectory",
								  "checking directory: " + directory.getPath());
				}
				if (includeDirectories) {
					// The root is passed here too; when zippedDir equals dirToRemove, its path is
					// one character shorter than the prefix, so addToZipStream skips it.
					addToZipStream(directory, os, dirPrefix, false,
								   permissions, permissionsRoot);
				}
				File[] files = directory.listFiles();
				
				for (File f:files) {
					if (f.isDirectory()) {
						// Only hidden directories are filtered; hidden plain files are always
						// added.
						if ((!f.isHidden() || includeHidden) && (!f.equals(metainfDir))) {
							// if we're including hidden files and/or there are
							// no hidden files then put this directory on
							// the queue to check
							directories.add(f);
						}
					} else {
						addToZipStream(f, os, dirPrefix, true, permissions, permissionsRoot);
					}
				}
			}
		} finally {
			if (os != null)
				os.close();
		}
	}


	private static void addToZipStream(File f, ZipOutputStream os,
									   String dirToRemove, boolean isFile,
									   Properties permissions, String permissionsRoot)
	throws IOException
	{
		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, "addFileToZipStream", "adding file to jar: "
					  + f);
		}

		String entryPath = f.getAbsolutePath();
		if(dirToRemove != null) {
			// paths shorter than the prefix to remove are skipped
			if (entryPath.length() < dirToRemove.length()) {
				return;
			}
			//remove the words before the to-be-deleted parent directory here.
			if(entryPath.startsWith(dirToRemove)) {
				// A path outside the prefix keeps its full absolute path as the entry name.
				entryPath = entryPath.substring(dirToRemove.length());
			}
		}
		if (File.separatorChar == '\\') {
			entryPath = entryPath.replace('\\', '/');
		}
		if (!isFile) {
			//we need to append "/" to the name for directories. This is how
			// ZipEntry recognizes directories entries
			entryPath += '/';
		}

		ZipEntry entry = new ZipEntry(entryPath);
		// set the UNIX permissions to be saved in the zip
		if (permissions!=null && !permissions.isEmpty()) {
			// The lookup key is the entry name with the length of permissionsRoot plus one
			// separator cut from its start.
			String fileName = entryPath.substring(permissionsRoot.length() + File.separator.length());
			String perm = permissions.getProperty(fileName);
			if (perm != null) {
				int mode = getMode(perm);
				entry.setUnixMode(mode);
			}
		}

		// setting the time will keep the same time when we unzip everything.
		entry.setTime(f.lastModified());
		os.putNextEntry(entry);

		if (isFile) {
			FileInputStream is=null;
			try {
				is = new FileInputStream(f);
				byte [] buffer = new byte[BUFFER_SIZE];
				int bytesRead = 0;
				while((bytesRead = is.read(buffer)) != -1) {
					os.write(buffer, 0, bytesRead);
				}
			} finally {
				if (is != null) {
					is.close();
				}
			}
		}

		os.closeEntry();
	}

	private static int getMode(String perm) {
		int result = 0;
		if (perm.equals("+x")) {
			// "+x" maps to octal 100755, a regular file with rwxr-xr-x; any other value is parsed
			// as octal, so "644" gives 420 decimal.
			result = Integer.parseInt("100755",8);
		} else {
			try {
				result = Integer.parseInt(perm,8);
			} catch (NumberFormatException ex) {
				// unparsable permissions leave the mode at 0
			}
		}
		return result;
	}
}
