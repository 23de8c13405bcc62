package zero.cli.tasks.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultArtifact;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.util.ChecksumHelper;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliConstants;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.repo.management.ClasspathInfo;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ZeroArtifactCallable;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.util.UTF8FileReader;
import zero.util.UTF8FileWriter;

public class ToolsUtils implements CliConstants {

	/**
	 * Class name for logging
	 */
	private static final String CLASS_NAME = ToolsUtils.class.getCanonicalName();

	/**
	 * Logger
	 */
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	private static final String RESOLVED_PROPERTIES = "resolved.properties";
	private static final String DOT_ZERO = ".zero";
	private static final String ZERO_SHARED = "shared";
	private static final String ZERO_PRIVATE = "private";

	/**
	 * Configuration that represents all of configurations that are used
	 * to bring in native code.
	 */
	public static final String ALL_NATIVES = "all_natives";
	
	/**
	 * Extension based file filter
	 */
	public static class FileExtensionFilter implements java.io.FilenameFilter {
		private String extension;

		public FileExtensionFilter(String extension) {
			this.extension = extension;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Plain case-sensitive suffix test: with ".jar", "a.JAR" is rejected.
			if (name.endsWith(extension)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Non-hidden directory file filter
	 */
	public static class NonHiddenDirectoryFileFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			if (pathname.exists() && pathname.isDirectory() && !pathname.isHidden()) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Copy an individual file. <br>
	 * This method does not do anything fancy like copy resources.<br>
	 * <ul>
	 * <li>if source is a file, and if target is a file, then copy file</li>
	 * <li>if source is a file, and if target is a dir, then copy file to dir</li>
	 * </ul>
	 * 
	 * @param source
	 * @param target
	 * @throws IOException on io error
	 */
	public static void copyFile(File source, File target)
			throws IOException, CliException {
		final String sourceMethod = "copyFile"; //$NON-NLS-1$

		if (source.exists()) {

			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log,
						Level.FINE,
						CLASS_NAME,
						sourceMethod,
						"copying file from : " + source.getCanonicalPath() + " to: " + target.getCanonicalPath());
			}

			File _target;

			// When target is a directory, the copy lands inside it under the source's file name.
			if (target.isDirectory()) {
				_target = createFile(target, source.getName());
			} else {
				_target = target;
			}

			// A directory already at the destination name cannot be replaced by a file, so the
			// copy is refused.
			if (_target.isDirectory()) {
				LogHelper
						.log(log,
								Level.WARNING,
								CLASS_NAME,
								sourceMethod,
								Messages.getString("Zero.targetFileExistsAsDirectory", //$NON-NLS-1$
										getPath(source),
										getPath(_target)));
				throw new CliException();
			}

			// An existing destination file is deleted first. A failed delete raises instead of
			// writing over a file that could not be removed.
			if (_target.isFile() && !_target.delete()) {
				LogHelper.log(log,
						Level.WARNING,
						CLASS_NAME,
						sourceMethod,
						Messages.getString("Zero.deleteFailed", //$NON-NLS-1$
								getPath(_target)));
				throw new CliException();
			}
			
			// make the copy
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(source);
				// Parent directories are created on demand, so a target in a missing directory
				// works.
				mkdirs(_target.getParentFile());
				out = new FileOutputStream(_target);

				copyStream(in, out);
			}

			finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			_target.setLastModified(source.lastModified());
		} else {
			// A missing source is only logged at INFO; no exception reaches the caller.
			LogHelper.log(log,
					Level.INFO,
					CLASS_NAME,
					sourceMethod,
					Messages.getString("fileDoesNotExist", //$NON-NLS-1$
							source.getAbsolutePath()));
		}
	}

	/**
	 * Copy an individual file. <br>
	 * This method does not do anything fancy like copy resources.<br>
	 * <ul>
	 * <li>if source is a file, and if target is a file, then copy file</li>
	 * <li>if source is a file, and if target is a dir, then copy file to dir,
	 * keeping its path relative to relativeTo</li>
	 * </ul>
	 * 
	 * @param source
	 * @param relativeTo
	 * @param target
	 * @throws IOException on io error
	 */
	public static void copyFile(File source, File relativeTo, File target)
			throws IOException, CliException {
		final String sourceMethod = "copyFile"; //$NON-NLS-1$

		if (source.exists()) {

			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log,
						Level.FINE,
						CLASS_NAME,
						sourceMethod,
						"copying file from : " + source.getCanonicalPath() + " to: " + target.getCanonicalPath());
			}

			File _target = target;

			// When target is a directory, the source keeps its path below relativeTo under target
			// (see createFile(File, File, File)).
			if (_target.isDirectory()) {
				_target = createFile(target, source, relativeTo);
			} else {
				if (_target.exists()) {
					if (!_target.delete()) {
						String msg = Messages.getString("Zero.deleteFailed", //$NON-NLS-1$
								getPath(target)); //$NON-NLS-1$
						LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);
						throw new CliException(msg);
					}
				}
			}

			// make the copy
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(source);
				mkdirs(_target.getParentFile());
				out = new FileOutputStream(_target);

				copyStream(in, out);
			}

			finally {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			_target.setLastModified(source.lastModified());
		} else {
			LogHelper.log(log,
					Level.INFO,
					CLASS_NAME,
					sourceMethod,
					Messages.getString("fileDoesNotExist", //$NON-NLS-1$
							source.getAbsolutePath()));
		}
	}

	/**
	 * Copy the content or the first input stream to the second output stream
	 * 
	 * @param in   the input stream
	 * @param out  the output stream
	 * @throws IOException on io error
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {

		byte[] buf = new byte[8192];
		int len;
		// Both streams are closed here even when copying fails, so callers get them back closed.
		try {
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Delete the specified directory and all of its contents<br>
	 * This is a convenience method for deleteDir(deleteMe,true)
	 * @param deleteMe the file or directory to delete
	 * @return true if the deletion successfully completes
	 */
	public static boolean deleteDir(File deleteMe) {
		return deleteDir(deleteMe, true);
	}

	/**
	 * Delete the specified directory and all of its contents
	 * @param deleteMe the file or directory to delete
	 * @param logErrors whether to log errors if a delete fails	
	 * @return true if the deletion successfully completes
	 */
	public static boolean deleteDir(File deleteMe, boolean logErrors) {

		boolean ret = true;

		// Null and non-existent paths count as already deleted and return true.
		if (deleteMe == null) {
			return true;
		}

		if (!deleteMe.exists()) {
			ret = true;
		} else if (!deleteMe.isDirectory()) {
			ret = deleteMe.delete();
		} else {
			// Children are deleted first because File.delete fails on a non-empty directory.
			File[] files = deleteMe.listFiles();
			for (File f : files) {
				ret = deleteDir(f, logErrors);
			}
			ret &= deleteMe.delete();
		}

		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log,
					Level.FINER,
					CLASS_NAME,
					"deleteDir", "deleteDir " + getPath(deleteMe) + " returning: " + ret);  //$NON-NLS-1$//$NON-NLS-2$
		}

		if (!ret && logErrors) {
			LogHelper.log(log,
					Level.SEVERE,
					CLASS_NAME,
					"deleteDir", Messages.getString("Zero.deleteFailed", //$NON-NLS-1$
							getPath(deleteMe)));
		}

		return ret;
	}

	/**
	 * Any leading spaces are allowed. The first visible character must be a letter, digit or
	 * underscore; after that come letters, digits, underscores, dots and spaces. "my app.v2" and "
	 * app" pass, ".app" fails.
	 */
	private static Pattern appNamePattern = Pattern.compile("(\\u0020*)[A-Za-z0-9_][\\u0020A-Za-z0-9_.]*"); //$NON-NLS-1$
	/**
	 * This routine checks for the validity of an application name.
	 * 
	 * @param appName the name to validate
	 * @return true if the application name is valid
	 */
	public static boolean validateAppName(String appName) {
		Matcher matcher = appNamePattern.matcher(appName);
		return matcher.matches();
	}

	/**
	 * Gather all files recursively
	 * 
	 * @param dir 
	 * @param filter 
	 * @param traverse 
	 * @return A list of all files that have been found
	 */
	public static List<File> listFiles(File dir, FileFilter filter, boolean traverse) {
		List<File> files = new ArrayList<File>();
		listFiles(files, dir, filter, traverse, false);
		return files;
	}

	private static void listFiles(List<File> files, File dir, FileFilter filter, boolean traverse, boolean includeDirs) {

		File[] children = dir.listFiles(filter);

		if (children != null) {
			for (File f : children) {
				if (f.isFile()) {
					files.add(f);
				} else {
					if (includeDirs) {
						if (f.isDirectory()) {
							files.add(f);
						}
					}
				}
			}
			// Subdirectories are listed with a directory-only filter, not the caller's filter.
			// Recursion therefore reaches directories the caller's filter rejects.
			if (traverse) {
				// recursively add the files
				File[] subdirs = dir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return new File(dir, name).isDirectory();
					}
				});

				for (File d : subdirs) {
					listFiles(files, d, filter, traverse, includeDirs);
				}
			}
		}
	}

	/**
	 * Method that returns a list of files or directories in an directory.
	 * 
	 * @param srcDir
	 * @param filter
	 * @return list of files and/or directories
	 */
	public static File[] listFiles(File srcDir, FileFilter filter) {

		File[] files = null;

		if (filter != null) {
			files = srcDir.listFiles(filter);
		} else {
			files = srcDir.listFiles();
		}

		return files;

	}

	/**
	 * Delete all the files in the input directory that match the filename
	 * filter.
	 * 
	 * @param dir
	 * @param filter
	 */
	public static void deleteFiles(File dir, FilenameFilter filter) {
		deleteFiles(dir, filter, true);
	}

	private static void deleteFiles(File dir, FilenameFilter filter, boolean traverse) {
		// get the logging info
		final String sourceMethod = "deleteFiles"; //$NON-NLS-1$

		// do we have any children?
		File[] children = dir.listFiles(filter);

		// delete child files
		for (File f : children) {
			if (f.isFile() && !f.delete()) {
				// report error
				LogHelper.log(log,
						Level.WARNING,
						CLASS_NAME,
						sourceMethod,
						Messages.getString("Zero.deleteFailed", //$NON-NLS-1$
								getPath(f)));
			}
		} 

		// As in listFiles, recursion uses its own directory filter, so matching files are removed
		// from every subdirectory regardless of the caller's filter.
		if (traverse) {
			File[] subdirs = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return new File(dir, name).isDirectory();
				}
			});

			for (File d : subdirs) {
				deleteFiles(d, filter);
			}
		}
	}

	/**
	 * Copy all the files from the input directory to the target directory
	 *
	 * @param source
	 * @param target
	 * @param excludes
	 * @throws IOException on io error
	 */
	public static void copyDirectory(File source,
			File target,
			List<String> excludes) throws IOException, CliException {
		if (!isMatched(source.getCanonicalPath(), excludes)) {
			if (source.isDirectory()) {
				mkdirs(target);
				String[] children = source.list();
				for (int i = 0; i < children.length; i++) {
					copyDirectory(new File(source, children[i]),
							new File(target, children[i]),
							excludes);
				}
			} else {
				copyFile(source, target);
			}
		}
	}

	private static boolean isMatched(String name, List<String> exps) {
		// Backslashes become forward slashes so patterns written with "/" also match Windows
		// paths.
		String _name = name.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		if (exps != null) {
			for (String exp : exps) {
				if (name.matches(exp) || _name.matches(exp)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Method that gathers all the jars and zips from a lib directory
	 * 
	 * @param libDir
	 * @return list of jars in lib directory
	 */
	public static ArrayList<File> listPluginJars(File libDir) {
		ArrayList<File> files = new ArrayList<File>();

		if (libDir.exists() && libDir.isDirectory()) {
			// All jars come before all zips. Order within each group follows File.listFiles, which
			// is not guaranteed.
			files.addAll(Arrays.asList(libDir.listFiles(new FileExtensionFilter(".jar")))); //$NON-NLS-1$

			files.addAll(Arrays.asList(libDir.listFiles(new FileExtensionFilter(".zip")))); //$NON-NLS-1$
		}

		return files;
	}

	/**
	 * Create a file starting with base and using each String in the array of
	 * pathSegment as the directory path.
	 * 
	 * @param base
	 * @param pathSegment
	 * @return file object
	 */
	public static File createFile(File base, String... pathSegment) {
		File f = base;
		for (String s : pathSegment) {
			f = new File(f, s);
		}
		return f;
	}

	/**
	 * Create file object, starting from base<br>
	 * 1. get full path of source<br>
	 * 2. get full path of relativeTo<br>
	 * 3. subtract relativeTo from source<br>
	 * 4. set the resultant as a based off base<br>
	 * <b>Example:</b><br>
	 *    <pre>
	 *    source =/foo/bar/notepad.txt <br>
	 *    relativeTo=/foo/<br>
	 *    bax=/abc/def/<br>
	 *    The result of createFile(bax, source, relativeTo) is <br>
	 *    = new File("/abc/def/bar/notepad.txt")<br>
	 *    </pre>
	 * 
	 * @param base
	 * @param source
	 * @param relativeTo
	 * @return file
	 */
	public static File createFile(File base, File source, File relativeTo)
			throws IOException {
		File f = base;

		List<String> segments = new ArrayList<String>();
		segments.add(source.getName());

		File _t = source.getParentFile();
		int maxLoop = 0;

		// Climbs at most 15 parents looking for relativeTo. If relativeTo is not an ancestor,
		// collection stops at the root or after 15 segments, and those segments are placed under
		// base. Example: source /foo/bar/notepad.txt, relativeTo /foo, base /abc/def gives
		// /abc/def/bar/notepad.txt.
		while ( (_t != null)
				&& !(_t.getCanonicalPath().equals(relativeTo.getCanonicalPath()))
				&& (++maxLoop <= 15) ) {
			segments.add(_t.getName());
			_t = _t.getParentFile();
		}

		// Segments were gathered leaf first, so they are appended in reverse to rebuild the path
		// top down.
		for (int i = segments.size() - 1; i >= 0; i--) {
			f = new File(f, segments.get(i));
		}

		return f;
	}

	/**
	 * Method that reads in the resolved.properties file located in
	 * /app/home/.zero/private and returns a list of all the resolved dependencies.
	 * 
	 * @param appRootDir
	 * @param zeroHome
	 * @return list of file objects
	 */
	public static List<File> getResolvedJars(File appRootDir, File zeroHome) throws IOException {
		ArrayList<File> files = new ArrayList<File>();

		String cpString = getResolvedProperty(appRootDir, "classpath"); //$NON-NLS-1$

		if (cpString != null) {
			StringTokenizer st = new StringTokenizer(cpString,
					File.pathSeparator);

			String file;
			while (st.hasMoreElements()) {
				file = st.nextToken();

				// Entries may start with the ${zerohome} placeholder. It is replaced by the
				// canonical zero home, so "${zerohome}/lib/a.jar" becomes "<zeroHome>/lib/a.jar".
				if (file.startsWith("${zerohome}")) { //$NON-NLS-1$
					file = zeroHome.getCanonicalPath() + file.substring("${zerohome}".length()); //$NON-NLS-1$
				}

				// make sure we have only unix file separators
				file = file.replace('\\', '/');

				files.add(new File(file));

			}
		}
		return files;
	}

	public static File getDotZero(File home) {
		return new File(home, DOT_ZERO);
	}

	public static File getZeroShared(File home) {
		return new File(getDotZero(home), ZERO_SHARED);
	}

	public static File getZeroPrivate(File home) {
		return new File(getDotZero(home), ZERO_PRIVATE);
	}


	public static File getZeroResolvedProperty(File home) {
		File privateDir = getZeroPrivate(home);
		return new File(privateDir, RESOLVED_PROPERTIES);
	}

	public static String getResolvedProperty(File appHome, String key)
			throws IOException {
		File resolvedPropsFile = getZeroResolvedProperty(appHome);
		return getProperty(resolvedPropsFile, key);
	}

	public static String getResolvedProperty(File appHome, Dependency dep)
			throws IOException {
		File resolvedPropsFile = getZeroResolvedProperty(appHome);

		return getProperty(resolvedPropsFile, getOrgAndName(dep));
	}

	public static String getProperty(File propertyFile, String key)
			throws IOException {
		Properties props = getProperties(propertyFile);

		return props.getProperty(key);
	}

	public static Properties getProperties(File propsFile) throws IOException {

		Properties props = new Properties();
		FileInputStream fis = null;

		// A missing properties file yields an empty Properties rather than an error. Callers then
		// see null for every key.
		if (propsFile.exists()) {
			try {
				fis = new FileInputStream(propsFile);
				props.load(fis);
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}

		return props;
	}

	/**
	 * Persists the properties to the given <code>File</code>.
	 * 
	 * @param props
	 * @param propFile
	 * @throws IOException on io error
	 * @throws FileNotFoundException on io error
	 */
	public static void storeProperties(Properties props, File propFile)
			throws IOException, FileNotFoundException {
		FileOutputStream fos = null;
		try {
			// The whole file is rewritten; keys not in props are lost.
			fos = new FileOutputStream(propFile);
			props.store(fos, Messages.getString("ToolsUtils.storePropertyFile")); //$NON-NLS-1$
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * @param file the specified file
	 * @param oldToken the token to replace
	 * @param newToken the value to use
	 * @throws IOException on io error
	 * @throws FileNotFoundException on io error
	 */
	public static void replaceToken(File file,
	                         String oldToken,
	                         String newToken)
		throws IOException,
		       FileNotFoundException {
		StringBuilder contents = new StringBuilder();

		BufferedReader input = null;
		try {
			input =  new BufferedReader( new UTF8FileReader(file) );
			String line = null;

			while (( line = input.readLine()) != null){
				int index = line.indexOf(oldToken);
				// Same resume-after-replacement rule as replaceToken(String, String, String).
				// Tokens spanning two lines are never matched because the file is processed line
				// by line.
				while (index != -1) {
					line = line.substring(0, index) + newToken + line.substring(index + oldToken.length());
					index = line.indexOf(oldToken, index + newToken.length());
				}
				contents.append(line);
				// Every line, including the last, is rewritten ending in the platform line
				// separator, whatever separators the file had before.
				contents.append(System.getProperty("line.separator"));
			}
		}
		finally {
			if (input != null) {
				input.close();
			}
		}
		writeContents(file, contents.toString());

	}

	public static void writeContents(File file, String contents) throws IOException {
		UTF8FileWriter writer = null;
		try {
			writer = new UTF8FileWriter(file);

			writer.write(contents);
			writer.flush();
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * if orig string contains token replace all occurrences of token with new
	 * token
	 * 
	 * @param orig
	 * @param replace
	 * @param with
	 * @return new string with tokens replaced
	 */
	public static String replaceToken(String orig, String replace, String with) {
		final String sourceMethod = "replaceToken";
		String result = orig;
		// Each search resumes just past the inserted text, so a replacement that contains the
		// token is not replaced again. Example: "xa" with "a" replaced by "aa" gives "xaa" after
		// one pass.
		int index = result.indexOf(replace);
		while (index != -1) {
			String r = result.substring(0, index);
			r += with;
			// The tail after the token is appended only when at least one character follows it.
			if (result.length() >= index + replace.length() + 1) {
				r += result.substring(index + replace.length());
			}
			result = r;
			if(log.isLoggable(Level.FINEST)){
				LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "replaced string is \"{0}\"", new Object[]{r});
			}
			index = result.indexOf(replace, index + with.length());
		}
		return result;
	}

	/**
	 * Write a file from a document object 
	 * 
	 * @param file
	 * @param doc
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 * @throws IOException on io error
	 */
	public static void writeDocument(File file, Document doc)
		throws TransformerConfigurationException, TransformerException, IOException
	{
		Source source = new DOMSource(doc);
		StreamResult result = new StreamResult(file);
		// The writer is set explicitly so the output is written as UTF-8 through UTF8FileWriter.
		result.setWriter(new UTF8FileWriter(file));

		try {
			Transformer xformer = TransformerFactory.newInstance().newTransformer();

			xformer.setOutputProperty("indent", "yes");
			xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

			xformer.transform(source, result);
		}
		finally {
			// Closed in finally so the file handle is released even when transformation fails.
			result.getWriter().close();
		}
	}

	public static Document readDocument(File file)
		throws ParserConfigurationException, SAXException, IOException
	{
		Document document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities or external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder;

		builder = factory.newDocumentBuilder();
		// A null file yields a null Document rather than an exception.
		if (file != null) {
			// The system id is the file's URL so relative references resolve against the file's
			// location. The UTF-8 character stream takes precedence over any byte-level encoding
			// detection.
			InputSource is = new InputSource(file.toURL().toString());
			is.setCharacterStream(new UTF8FileReader(file));
			document = builder.parse(is);
		}
		return document;
	}

	/**
	 * Returns the native library directory of the application:
	 * appRoot/lib/arch/osname
	 * 
	 * @param zeroHome
	 * @param appRoot
	 * @return the native library directory
	 */
	public static File getNativeDir(File zeroHome, File appRoot) throws IOException, CliException {

		String arch = getOsArch(zeroHome, appRoot);
		String name = getOsName(zeroHome, appRoot);
		if(log.isLoggable(Level.FINE)) {
			log.log(Level.FINE, "getNativeDir: os architecture is "+arch);
			log.log(Level.FINE, "getNativeDir: os name is "+name);
		}
		// Result is appRoot/lib/<arch>/<osName>, using the mapped names from getOsArch and
		// getOsName.
		return new File(appRoot, "lib"+File.separator+arch+File.separator+name);
	}

	/**
	 * Does the same as getOsArch(File, File) but will determine the zeroHome
	 * dir from the zerohome property.
	 *
	 * @return os architecture
	 * @throws IOException
	 * @throws CliException
	 */
	public static String getOsArch() throws IOException, CliException {

		final String sourceMethod = "getOsArch"; //$NON-NLS-1$

		String zeroHome = getZeroHome();

		// Without a zero home the mapping files cannot be located, so this fails instead of
		// guessing.
		if (zeroHome == null) {
			String msg = Messages.getString("Zero.requiredParameter", //$NON-NLS-1$
					"zerohome");
			LogHelper.log(log,
					Level.SEVERE,
					CLASS_NAME,
					sourceMethod, msg);
			throw new CliException();
		}

		return getOsArch(new File(zeroHome), null);
	}

	/**
	 * Determines the os architecture from the os.arch and
	 * sun.arch.data.model system properties, mapped through the
	 * osArchMappings.properties files of the application and of zeroHome.
	 *
	 * @param zeroHome
	 * @param appRoot
	 * @return os architecture 
	 */
	public static String getOsArch(File zeroHome, File appRoot)
		throws IOException,
		       CliException
	{
		String arch = System.getProperty("os.arch");

		if(log.isLoggable(Level.FINER)) {
			log.log(Level.FINER, "getOsArch: os.arch is "+arch);
		}

		String vmSize = System.getProperty("sun.arch.data.model");

		if(log.isLoggable(Level.FINER)) {
			log.log(Level.FINER, "getOsArch: sun.arch.data.model is "+vmSize);
		}
		
		return getOsArch(arch, vmSize, zeroHome, appRoot);
		
	}

	/**
	 *
	 * @param arch the system architecture as told by the JVM
	 * @param vmSize the data model
	 * @param zeroHome
	 * @param appRoot
	 * @return the new architecture
	 * @throws IOException
	 * @throws CliException
	 */
	public static String getOsArch(String arch, String vmSize, File zeroHome, File appRoot)
		throws IOException,
		CliException {

		// get the application properties file.  This file will be used to
		// map the original value of os.arch to the users desired values.

		Properties appProps = null;
		if (appRoot != null) {
			File appProp = createFile(appRoot, "config", "osArchMappings.properties");
			appProps = getProperties(appProp);
		}

		File defaultProp = createFile(zeroHome, "config", "osArchMappings.properties");
		Properties defaultProps = getProperties(defaultProp);

		// check mapping w/out vm data size

		if (arch != null) {
			String key = arch.toLowerCase(Locale.US);

			String newArch = null;
			if (appProps != null) {
				newArch = appProps.getProperty(key);
			}

			if (newArch == null) {
				newArch = defaultProps.getProperty(key);
			}

			if (newArch != null) {
				arch = newArch;
			}

		}

		// check mapping w/ vm data size
		if (arch != null ) {
			if (vmSize != null) {
				String key = arch.toLowerCase(Locale.US) + "." + vmSize;

				String archvm = null;
				if (appProps != null) {
					archvm = appProps.getProperty(key);
				}

				if (archvm == null) {
					archvm = defaultProps.getProperty(key);
				}

				if (archvm != null) {
					arch = archvm;
				}
			}
		}

		// now check the os name overrides

		String osName = getOsName(zeroHome, appRoot);

		if (arch != null) {

			String key = arch.toLowerCase(Locale.US) + "." + osName;

			String archvmos = null;
			if (appProps != null) {
				archvmos = appProps.getProperty(key);
			}

			if (archvmos == null) {
				archvmos = defaultProps.getProperty(key);
			}

			if (archvmos != null) {
				arch = archvmos;
			}
		}
		
		return arch;
	}
	
	/**
	 * Does the same as {@link #getOsName(String, File, File)}.<br>
	 * Will determine zeroHome using zerohome property.
	 * 
	 * @return os name
	 * @throws IOException on io error
	 * @throws CliException on error
	 */
	public static String getOsName() throws IOException, CliException {
		 
		 final String sourceMethod = "getOsName"; //$NON-NLS-1$
		 
		 String zeroHome = getZeroHome();
		 
		 if (zeroHome == null) {
			 String msg = Messages.getString("Zero.requiredParameter", //$NON-NLS-1$
					"zerohome");
			  LogHelper.log(log,
					  Level.SEVERE,
					  CLASS_NAME,
					  sourceMethod, msg);
			  throw new CliException();
		 }
		 
		 return getOsName(new File(zeroHome), null);
	 }
	 
	public static String getOsName(File zeroHome, File appRoot)
			throws IOException, CliException {
	 
		 String name = System.getProperty("os.name");
		return getOsName(name, zeroHome, appRoot);
	}
	 
	public static String getOsName(String name, File zeroHome, File appRoot)
			throws IOException, CliException {

		// get the application properties file.  This file will be used to
		// map the original value of os.name to the users naming conventions
		Properties props = null;
		if (appRoot != null) {
			File appProp = createFile(appRoot, "config", "osNameMappings.properties");

			props = getProperties(appProp);
		}

		// Only the lookup key is lowercased. An unmapped name is returned in its original case.
		String key = name.toLowerCase(Locale.US);

		String osName = null;
		if (props != null) {
			osName = props.getProperty(key);
		}

		// The zeroHome mapping file is read only when the application file has no entry for this
		// key.
		if (osName == null) {
			// now get more of the defaults from ZERO_HOME/config
			File defaultProp = createFile(zeroHome, "config", "osNameMappings.properties");

			Properties defaultProps = getProperties(defaultProp);
			osName = defaultProps.getProperty(key);
		}

		if (osName != null) {
			name = osName;
		}
		
		return name;
	}

	/**
	 * @return ZERO_HOME property value
	 */
	public static String getZeroHome() {

		// use the global context first, then the ZERO_HOME environment
		// variable, then the zerohome system property

		String zerohome = (String)GlobalContext.zget("/config/zerohome");
		
		// Order of precedence: global context, then the ZERO_HOME environment variable, then the
		// zerohome system property. Null only when all three are unset.
		if (zerohome == null) {
		zerohome = System.getenv("ZERO_HOME");
		}
		if (zerohome == null) {
			zerohome = System.getProperty("zerohome");
		}
		
		return zerohome;

	}

	/**
	 * Method that gathers all the jars from the lib directory of an application root
	 * 
	 * @param projectRoot
	 * @return list of the jars in lib directory
	 */
	public static List<File> getProjectJars(File projectRoot) {

		List<File> result = new ArrayList<File>();
		// A null or missing project root, or a missing lib directory, gives an empty list.
		if (projectRoot != null &&
				projectRoot.exists() &&
				projectRoot.isDirectory())
		{
			File libDir = createFile(projectRoot, "lib");
			if (libDir.exists() && libDir.isDirectory()) {
				List<File> jars = ToolsUtils.listPluginJars(libDir);
				result.addAll(jars);
			}
		}
		return result;

	}

	private static String getOrgAndName(ModuleId mid) {

		String name = mid.getName();
		String org = mid.getOrganisation();

		// Modules of org "zero" are keyed by name alone; any other org is prefixed. Example: org
		// "foo", name "bar" gives "foo:bar". Readers of resolved.properties build keys the same
		// way.
		if (!"zero".equals(org)) {
			name = org + ':' + name;
		}

		return name;
	}

	private static String getOrgAndName(Dependency dep) {

		String name = dep.getName();
		String org = dep.getOrg();

		if (!"zero".equals(org)) {
			name = org + ':' + name;
		}
		return name;
	}

	/**
	 * Write the framework made resolved.properties file
	 * 
	 * @param report
	 * @param context
	 * @param rootDir
	 * @throws IOException
	 * @throws CliException
	 */
	public static void writeResolvedInfo(ResolveReport report,
			ToolsContext context,
			File rootDir) throws IOException, CliException {

		final String sourceMethod = "writeResolvedInfo"; //$NON-NLS-1$

		if (rootDir == null) {
			throw new CliException(Messages.getString("ToolsUtils.rootDirNull")); //$NON-NLS-1$
		}

		ModuleRevisionId rootMrid = report.getModuleDescriptor().getModuleRevisionId();

		// create the resolved properties
		Properties props = new Properties();

		// set the _self property so i don't have to worry which
		// project i've just built.  The project I am in is always _self
		props.put("_self", rootDir.getCanonicalPath());

		// now prepare properties build directories for the project itself
		for (org.apache.ivy.core.module.descriptor.Artifact artifact : (List<org.apache.ivy.core.module.descriptor.Artifact>) report.getArtifacts()) {

			ModuleRevisionId amrid = artifact.getModuleRevisionId();

			// The root module's own artifacts are skipped; only dependencies get a path entry.
			// Entries of type lib, or without a module path, get none.
			if (!rootMrid.equals(amrid)) {

				ClasspathInfo entry = context.getPath(amrid.getModuleId());

				if (entry != null) {

					if ((entry.getModulePath() != null) &&
							(entry.getType() != ClasspathInfo.Type.lib) )
					{
						props.put(getOrgAndName(amrid.getModuleId()),
								entry.getModulePath().getCanonicalPath());
					}
				}
			}
		}


		// get a sorted list of modules based on the artifact configuration
		String[] confs = report.getConfigurations();

		List<ModuleId> sortedIds = new ArrayList<ModuleId>();

		// Modules are appended configuration by configuration. A module present in several
		// configurations appears once per configuration in the lists built below.
		for (String conf : confs) {
			sortedIds.addAll(report.getConfigurationReport(conf)
					.getModuleIds());
		}

		// module whose cli classpath forms the bootstrap classpath
		final String zeroKernel = "zero.kernel";


		// prepare properties
		// 1. dependencies
		// 2. classpath
		// 3. classpath.cli 
		// 4. natives
		// 5. zerohome

		// 1. dependencies

		StringBuilder depends = new StringBuilder(getOrgAndName(rootMrid.getModuleId()));

		for (ModuleId mid : sortedIds) {
			String moduleName = ToolsUtils.getOrgAndName(mid);
			depends.append(',').append(moduleName);
		}
		props.put("dependencies", depends.toString());

		// 2. classpath

		StringBuilder cli_tasks_bootstrap_cpsb = new StringBuilder();
		StringBuilder cpsb = new StringBuilder();
		StringBuilder cli_cpsb = new StringBuilder(); // used to support cli tasks

		// for building, move project to front
		List<ModuleId> moduleOrder = new ArrayList<ModuleId>();
		// The root module goes first, so its own classes precede every dependency on the
		// classpath.
		moduleOrder.add(rootMrid.getModuleId());
		moduleOrder.addAll(sortedIds);

		for (ModuleId mid : moduleOrder) {
			ClasspathInfo entry = context.getPath(mid);
			if (entry != null) {

				// build this one entry
				for (File path : entry.getClasspath()) {
					// Only included entries contribute to classpath. classpath.cli takes every
					// entry's CLI classpath.
					if (entry.isIncluded()) {
						if (cpsb.length() > 0) {
							cpsb.append(File.pathSeparatorChar);
						}
						cpsb.append(path.getCanonicalPath());
					}
				}

				// add to classpath.cli
				for (File path : entry.getCliClasspath()) {
					if (cli_cpsb.length() > 0) {
						cli_cpsb.append(File.pathSeparatorChar);
					}
					cli_cpsb.append(path.getCanonicalPath());
				}

				// add to classpath.cli.bootstrap
				if (zeroKernel.equals(mid.getName())) {
					for (File path : entry.getCliClasspath()) {
						if (cli_tasks_bootstrap_cpsb.length() > 0) {
							cli_tasks_bootstrap_cpsb.append(File.pathSeparatorChar);
						}
						cli_tasks_bootstrap_cpsb.append(path.getCanonicalPath());
					}
				}
			}
		}
		props.put("classpath", cpsb.toString());
		props.put("classpath.cli", cli_cpsb.toString());
		props.put("classpath.cli.bootstrap", cli_tasks_bootstrap_cpsb.toString());

		Repository repository = context.getRepository();

		// Checked after the classpaths are built but before anything is written. A missing
		// repository leaves any previous resolved.properties untouched.
		if (repository == null) {
			String msg = Messages.getString("Zero.repositoryNotFound"); //$NON-NLS-1$
			LogHelper.log(log, 
					Level.SEVERE, 
					CLASS_NAME, 
					sourceMethod, msg);
			throw new CliException(msg);
		}

		File zeroHome = repository.getZerohome();

		// 4-natives

		StringBuilder nsb = new StringBuilder();
		for (File dir : context.getNativeIncludeDirectories()) {
			if (nsb.length() > 0) {
				nsb.append(File.pathSeparatorChar);
			}
			nsb.append(dir.getCanonicalPath());
		}
		props.put("natives", nsb.toString());
		props.put("zerohome", zeroHome.getCanonicalPath());

		// time to create the resolved property
		File privateDir = ToolsUtils.getZeroPrivate(rootDir);
		ToolsUtils.mkdirs(privateDir);

		// All classpath values are joined with File.pathSeparatorChar; getResolvedJars splits on
		// the same separator.
		File resolvedInfo = ToolsUtils.getZeroResolvedProperty(rootDir);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(resolvedInfo);
			props.store(fos, "Resolved Info"); //$NON-NLS-1$
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Return the file object of the ivy.xml file located in ${project root}/config directory
	 * 
	 * @param appRootDir file object of the project
	 * @return the ivy.xml file object
	 */
	public static File getIvyFile(File appRootDir) {
		return createFile(appRootDir, "config", "ivy.xml");
	}

	/**
	 * Method that returns the full directory path to an artifact
	 * @param repo
	 * @param dep
	 * @return file object of artifact path
	 */
	public static File getArtifactPath(File repo, Dependency dep) {

		File artifactPath = null;

		// Null is returned if any id part is null or if the org, module or zips directory is
		// missing. The zip file itself is not checked. Example: org "foo", name "bar", revision
		// "1.0" gives repo/foo/bar/zips/bar-1.0.zip.
		if (dep.org != null && dep.name != null && dep.revision != null) {

			File orgDir = new File(repo, dep.org);

			if (orgDir.exists()) {

				File moduleDir = new File(orgDir, dep.name);

				if (moduleDir.exists()) {

					File zipsDir = new File(moduleDir, "zips");

					if (zipsDir.exists()) {

						artifactPath = new File(zipsDir, dep.name + '-' + dep.revision + ".zip");
						return artifactPath;
					}
				}
			}
		}

		return artifactPath;
	}

	/**
	 * Deletes a dependency<br>
	 * We only need to consider a dependency as an ID.  The
	 * ID itself is org, name, and revision<br>
	 *
	 * @param d the dependency to delete
	 * @param repository
	 * @param report if true only report what would be deleted
	 * @return true if removed false if not
	 * @throws CliException
	 */
	public static boolean deleteArtifactFromRepo(Dependency d,
	                                             Repository repository,
	                                             boolean report)
		throws CliException {

		final String sourceMethod = "deleteArtifactFromRepo"; //$NON-NLS-1$

		
		File moduleGroupDir = repository.getModuleGroupDir();
		File localRepo = repository.getLocalRepository(moduleGroupDir);
		File expandedDir = repository.getExpandedDirectory(moduleGroupDir);

		File orgDir = new File(localRepo, d.org);
		File moduleDir = new File(orgDir, d.name); // aka module group

		List<File> filesToDelete = new ArrayList<File>();
		List<File> dirsToDelete = new ArrayList<File>();


		File ivysDir = new File(moduleDir, "ivys");

		// build root module path ...

		File toDelete = new File(ivysDir, "ivy-"+ d.revision + ".xml");
		// A missing ivy file makes the result false, but the checksum, zip and jar files for that
		// revision are still queued and removed below.
		boolean rc = true;
		if (!toDelete.exists()) {
			// NOTE: it is intended that this is a log level INFO error
			//       do not change this.
			LogHelper.log(log,
					Level.INFO, 
					CLASS_NAME, 
					sourceMethod,
					Messages.getString("Repository.moduleDoesNotExist", //$NON-NLS-1$
							d.toString()));
			rc = false;
		} else {
			filesToDelete.add(toDelete);
		}

		toDelete = new File(ivysDir, "ivy-"+ d.revision + ".xml.sha1");
		filesToDelete.add(toDelete);

		toDelete = new File(ivysDir, "ivy-"+ d.revision + ".xml.md5");
		filesToDelete.add(toDelete);

		File zipFile = null;		
		// delete the zip artifact related files

		File zipsDir = new File(moduleDir, "zips");

		if (zipsDir.exists()) {

			zipFile = new File(zipsDir, d.name + '-' + d.revision + ".zip");
			filesToDelete.add(zipFile);

			toDelete = new File(zipsDir, d.name + '-' + d.revision + ".zip.sha1");
			filesToDelete.add(toDelete);

			toDelete = new File(zipsDir, d.name + '-' + d.revision + ".zip.md5");
			filesToDelete.add(toDelete);
		}

		File jarsDir = new File(moduleDir, "jars");

		if (jarsDir.exists()) {

			toDelete = new File(jarsDir, d.name + '-' + d.revision + ".jar");
			filesToDelete.add(toDelete);

			toDelete = new File(jarsDir, d.name + '-' + d.revision + ".jar.sha1");
			filesToDelete.add(toDelete);

			toDelete = new File(jarsDir, d.name + '-' + d.revision + ".jar.md5");
			filesToDelete.add(toDelete);
		}

		File expandedDep = createFile(expandedDir, d.org, d.name + '-' + d.revision);

		// In report mode the paths are only logged; nothing queued is deleted.
		if (report) {
			LogHelper.log(log,
					Level.INFO, 
					CLASS_NAME, 
					sourceMethod,
					Messages.getString("ToolsUtils.wouldHaveDeleted"));
		}

		if (expandedDep.exists()) {
			if (report) {
				LogHelper.log(log,
						Level.INFO, 
						CLASS_NAME, 
						sourceMethod,
						expandedDep.getAbsolutePath());
			} else {
				// If the expanded copy cannot be removed, it is re-expanded from the zip and the
				// method returns false before any repository file is touched. The expanded
				// directory and the repository entry are therefore kept together.
				if (!ToolsUtils.deleteDir(expandedDep)) {
					LogHelper.log(log,
							Level.SEVERE, 
							CLASS_NAME, 
							sourceMethod,
							Messages.getString("Delete.moduleLocked", 
									                  getPath(expandedDep)));

					// force the expansion.

					ToolsContext context = new ToolsContext();
					context.setArtifact(zipFile);
					context.setIvyArtifact(DefaultArtifact.newIvyArtifact(
							ModuleRevisionId.newInstance(d.getOrg(), d.getName(), d.getRevision()),
							null));
					context.setExpandDir(expandedDir);
					context.setRepository(repository);
					context.setForceExpand(true);

					ZeroArtifactCallable callable = new ZeroArtifactCallable();
					callable.invoke(context);

					return false;
				}
			}

		}
		
		for (File dir : dirsToDelete) {
			if (report) {
				LogHelper.log(log,
						Level.INFO, 
						CLASS_NAME, 
						sourceMethod,
						dir.getAbsolutePath());
			} else {
				if (dir.exists()) {
					rc &= deleteDir(dir);
				}
			}
		}
		
		for (File f : filesToDelete) {
			if (report) {
				LogHelper.log(log,
						Level.INFO, 
						CLASS_NAME, 
						sourceMethod,
						f.getAbsolutePath());
			} else {
				if (f.exists() && !f.delete()) {
					LogHelper.log(log,
							Level.SEVERE, 
							CLASS_NAME, 
							sourceMethod,
							Messages.getString("Zero.deleteFailed", f.getAbsolutePath()));
					rc = false; // no need to log again
				}
			}
		}

		// now time to clean up...
		if (!ivysDir.delete()) {
			if(log.isLoggable(Level.FINEST)){
				LogHelper.log(log,
						Level.FINEST, 
						CLASS_NAME, 
						sourceMethod,
						"Directory {0} was not deleted because it is not empty",
						new Object[]{getPath(ivysDir)});
			}
		}
		
		if (!zipsDir.delete()) {
			if(log.isLoggable(Level.FINEST)){
				LogHelper.log(log,
						Level.FINEST, 
						CLASS_NAME, 
						sourceMethod,
						"Directory {0} was not deleted because it is not empty",
						new Object[]{getPath(zipsDir)});
			}
		}
		
		if (!jarsDir.delete()) {
			if(log.isLoggable(Level.FINEST)){
				LogHelper.log(log,
						Level.FINEST, 
						CLASS_NAME, 
						sourceMethod,
						"Directory {0} was not deleted because it is not empty",
						new Object[]{getPath(jarsDir)});
			}
		}

		if (!moduleDir.delete()) {
			if(log.isLoggable(Level.FINEST)){
				LogHelper.log(log,
						Level.FINEST, 
						CLASS_NAME, 
						sourceMethod,
						"Directory {0} was not deleted because it is not empty",
						new Object[]{getPath(moduleDir)});
			}
		}

		if (!orgDir.delete()) {
			if(log.isLoggable(Level.FINEST)){
				LogHelper.log(log,
						Level.FINEST, 
						CLASS_NAME, 
						sourceMethod,
						"Directory {0} was not deleted because it is not empty",
						new Object[]{getPath(orgDir)});
			}
		}

		return rc;

	}

	/**
	 * Returns the application's expanded dependency directory as a File object
	 *
	 * @param dep
	 * @return expanded dependency directory
	 */
	public static File getDependencyExpandedDir(Dependency dep, File expandedDir) {
		// Layout is expandedDir/org/name-revision, for example expandedDir/foo/bar-1.0.
		return createFile(expandedDir, dep.org, dep.name + '-' + dep.revision);
	}


	/**
	 * Copy all.
	 *
	 * @param projectName the artifact name of the project
	 * @param projectDir the project root directory
	 * @param targetDir the target directory
	 * @param excludes list of exclusions
	 * @param createJarFromClasses if classes exist, create a jar and delete classes directory
	 * @param version the version of the project
	 * @throws IOException on io error
	 * @throws CliException on error
	 */
	public static void copyProject(String projectName,
			File projectDir,
			File targetDir,
			List<String> excludes,
			boolean createJarFromClasses,
			String version) throws IOException, CliException {

		// A missing project directory is skipped without error; only the jar step below still
		// runs.
		if (projectDir.exists()) {
			copyDirectory(projectDir, targetDir, excludes);
		}

		if (createJarFromClasses) {
			File classesDir = new File(targetDir, "classes");

			if (classesDir.exists() && classesDir.isDirectory()) {
				// A non-empty classes directory is zipped into lib/<projectName>.jar and then
				// removed. An existing jar of that name is left alone and the classes stay. An
				// empty classes directory is simply removed.
				if (classesDir.listFiles().length > 0) {
					// get project name
					String jarName = projectName + ".jar";
					File libDir = createFile(targetDir, "lib");
					mkdirs (libDir);
					File projectJar = new File(libDir, jarName);
					if (!projectJar.exists()) {
						ZipUtils.zipDirectory(projectJar, classesDir, classesDir);
						deleteDir(classesDir);
					}
				} else {
					deleteDir(classesDir);
				}
			}
		}
	}

	/**
	 * Returns the content of the input file as a String<br>
	 * @param file
	 * @return the content of the file as a string
	 * @throws IOException on io error
	 * @throws FileNotFoundException on io error
	 */
	public static String getText(File file) throws IOException,
	FileNotFoundException {

		StringBuilder contents = new StringBuilder();

		BufferedReader input = null;
		try {
			input =  new BufferedReader( new UTF8FileReader(file) );
			// we need to know it each line is the first for
			// writing out the line separator
			String line = null;
			boolean isFirstLine = true;

			while (( line = input.readLine()) != null){
				// The separator goes only between lines, so the result has no trailing line
				// separator, and line endings become the platform's.
				if (!isFirstLine) {
					contents.append(System.getProperty("line.separator"));
				}
				contents.append(line);
				isFirstLine = false; // no we are not
			}

		} finally {
			if (input != null) {
				input.close();
			}
		}

		return contents.toString();
	}

	/**
	 * Parses out a manifest of k:v lines into key value pairs
	 * 
	 * @param manifest targeted manifest file
	 * @return the map of content
	 * @throws FileNotFoundException 
	 * @throws IOException
	 */
	public static Map<String, String> parseManifest(File manifest) throws FileNotFoundException, IOException {
		Map<String, String> result = new HashMap<String, String>();
		BufferedReader input = null;
		try {
			input =  new BufferedReader( new UTF8FileReader(manifest) );
			String line = null;

			while (( line = input.readLine()) != null){
				// Splits at the first colon only, so values may themselves contain colons. The
				// value keeps any leading space: "Key: v" gives " v". Lines without a colon are
				// skipped, and a later duplicate key overwrites an earlier one.
				int index = line.indexOf(':');
				if (index != -1) {
					String key = line.substring(0, index);
					if (line.length()+1 > index) {
						String value = line.substring(index + 1);
						result.put(key, value);
					}
				}
			}
		}
		finally {
			if (input != null) {
				input.close();
			}
		}
		return result;
	}

	/**
	 * Split a string on a literal separator.
	 *
	 * @param str
	 * @param split
	 * @return list of strings
	 */
	public static List<String> split(String str, String split) {
		List<String> result = new ArrayList<String>();
		String rest = str;

		while (rest != null) {
			int index = rest.indexOf(split);
			if (index == -1) {
				result.add(rest);
				rest = null;
			} else {
				result.add(rest.substring(0, index));
				// A separator at the very end yields no trailing empty element, but empty elements
				// between or before separators are kept. Example with ",": "a,b," gives [a, b];
				// ",a,,b" gives ["", a, "", b].
				if (rest.length() > index + split.length() ) {
					rest = rest.substring(index + split.length());
				} else {
					rest = null;
				}
			}
		}
		return result;
	}

	/**
	 * This returns the canonical path of a file, falling back to the
	 * absolute path if getCanonicalPath fails.<br>
	 * The absolute path might contain a dot in a path; getCanonicalPath
	 * will remove it.
	 *
	 * @param f the file to get the path for
	 * @return full path of f
	 */
	public static  String getPath(File f) {
		String path = "";
		if (f != null) {
			// The absolute path is kept as a fallback if canonicalisation throws. A null file
			// gives an empty string.
			path = f.getAbsolutePath();
			try {
				path = f.getCanonicalPath();
			} catch (IOException e) {
				// fall back to the absolute path
			}
		}
		return path;
	}

	/**
	 * Creates a unique temporary directory under the configured tmpDir
	 * or, if none is configured, under java.io.tmpdir.
	 *
	 * @return the newly created temporary directory
	 */
	public static File getTempDir() throws CliException {
		return getTempDir(false);
	}

	/**
	 * Creates a unique temporary directory.
	 * <pre>
	 *   1. Determine the base tmp directory
	 *        a. Use the config property tmpDir if it is set, unless the
	 *           tmp directory must be outside the application root and
	 *           tmpDir lies inside it
	 *        b. Otherwise use System.getProperty("java.io.tmpdir")
	 *   2. Create the unique directory, named after the current time
	 *      in milliseconds plus a counter
	 * </pre>
	 * @return the temporary directory the system will use to do it's work
	 * @throws CliException on error getting the temp directory
	 */
	public static File getTempDir(boolean mustBeOutsideAppRoot)
			throws CliException
	{
		final String sourceMethod = "getTempDir";

		File tmp = determineTempRoot(mustBeOutsideAppRoot);

		// create a unique directory based off system time
		String uniqueName = "Z"+Long.toString(System.currentTimeMillis());

		for (int i = 0; i < 50; i++) {
			File zeroTmpDir = new File(tmp, (uniqueName + '_' + Integer.toString(i)));

			if ( !zeroTmpDir.exists() ) {
				// mkdirs also creates the base tmp directory when it does not yet exist.
				if (zeroTmpDir.mkdirs()) {
					return zeroTmpDir;
				}
			}
		}

		LogHelper.log(log,
				Level.WARNING, 
				CLASS_NAME, 
				sourceMethod,
				Messages.getString("Zero.couldNotCreateDirectory", 
						                  ToolsUtils.getPath(new File(tmp, uniqueName))));
		throw new CliException();
	}

	private static File determineTempRoot(boolean mustBeOutsideAppRoot)
			throws CliException
	{
		String configuredTempDir = (String) GlobalContext.zget("/config/tmpDir");

		if (configuredTempDir != null) {
			File possibleTmpDir = new File(configuredTempDir);

			// if the tmp directory is part of the application home direactory try
			// to dynamically do something about it.
			// NB: the system tmpdir may b part of the home directory.
			String appRootFromConfig = (String) GlobalContext.zget("/config/root");
			// When no application root is configured, or the caller does not require an outside
			// location, the configured tmpDir is used as is.
			if (appRootFromConfig == null ||
			    !mustBeOutsideAppRoot)
			{
				// no application root known or we don't
				// care regardless.
				return possibleTmpDir;
			} else {
				// The temporary directories and files must be created in
				// a directory outside of the application root directory.

				File appRoot = new File(appRootFromConfig);
				try {
					// This is a plain string prefix test on canonical paths. With application root
					// /app, tmpDir /app/tmp counts as inside and falls through to java.io.tmpdir.
					if (!possibleTmpDir.getCanonicalPath().startsWith(appRoot.getCanonicalPath())) {
						// not part of the application root directory, hence
						// we return
						return possibleTmpDir;
					}
				} catch (IOException ioex) {
					throw new CliException(ioex);
				}
			}
		}

		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Returns a list with the folder + children or just one element. So for example
	 * if the effective name was com/acme/MyClass.aipxj we would return a list with elements
	 * [com, acme, MyClass.aipxj]
	 * 
	 * @param name the class name
	 * @return the list of names
	 */
	public static List<String> getPathSegments(String name) {
		String path = name.replace('\\', '/');

		// One leading and one trailing slash are dropped before splitting. Example:
		// "\\org\\x\\Y.txt/" gives [org, x, Y.txt].
		if (path.startsWith("/")) {
			path = path.substring(1);
		}

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		return ToolsUtils.split(path, "/");
	}

	/**
	 * Creates the directory named by this file, including any
	 * necessary but nonexistent parent directories.
	 *
	 * @param dir
	 * @throws CliException if the directory could not be created
	 */
	public static void mkdirs(File dir) throws CliException {

		final String sourceMethod = "mkdirs";

		// A null directory or any existing path, including a regular file, is a no-op. Only a
		// failed creation raises.
		if ((dir != null) && !dir.exists()) {
			if (!dir.mkdirs()) {
				String msg = Messages.getString("Zero.couldNotCreateDirectory", getPath(dir));
				LogHelper.log(log,
						Level.WARNING,
						CLASS_NAME,
						sourceMethod,
						msg);
				throw new CliException(msg);
			}
		}
	}


	/**
	 * Check if we should skip this node that was encountered.<br>
	 * A node is skipped if it is completely evicted, has a problem,
	 * has no module descriptor, or is the root dependency itself.
	 * 
	 * @param node
	 * @param rootDependency
	 * @return true if we skip this node.
	 */
	public static boolean isSkipNode(IvyNode node,
			ModuleRevisionId rootDependency)
	{
		boolean skip = false;
		// part of the nice thing about ivy is that there are just too many
		// nulls to deal with if you create your model into a tree.
		//
		// repo
		//   + root dependency
		//     + a dependency node (id of that node)
		//     + several more nodes ...
		//
		// If a node has a problem it will be a very thin model
		// --> if module descriptor is null, will be a fully
		// --> if is an eviuction it will be a fully
		//       qualified ModuleDescriptor & withProblem flag set
		if (node != null) {
			ModuleDescriptor current = node.getDescriptor();
			// Order matters. Evicted and problem nodes are skipped before the descriptor is read,
			// because such nodes may carry only a partial model.
			if (node.isCompletelyEvicted()) {
				skip = true;
			} else if (node.hasProblem()) {
				skip = true;
			} else if (current == null) {
				skip = true;
			} else {
				ModuleRevisionId mrid = current.getModuleRevisionId();
				// The root itself is skipped so callers walking the tree see only its
				// dependencies.
				if ((mrid != null) && (rootDependency.equals(mrid))) {
					skip = true;
				}			
			}
		}
		
		return skip;
	}
	
	/**
	 * Check if two ivy nodes represent the same thing.<br>
	 * We do this by stating that if two nodes, that if there org, name and
	 * revision are the the same that they represent the same dependency
	 * 
	 * @param node
	 * @param node2
	 * @return true is these are the same if not false
	 */
	public static boolean isSameIvyNode(IvyNode node, IvyNode node2) {
		
		boolean result = false;
		
		if (node != null && node2 != null) {
			Dependency dep1 = null;
			Dependency dep2 = null;
			
			ModuleDescriptor md1 = node.getDescriptor();
			if (md1 != null) {
				ModuleRevisionId mrid1 = md1.getModuleRevisionId();
				if (mrid1 != null) {
					dep1 = new Dependency(mrid1.toString());
				}
			}
			
			ModuleDescriptor md2 = node2.getDescriptor();
			if (md2 != null) {
				ModuleRevisionId mrid2 = md2.getModuleRevisionId();
				if (mrid2 != null) {
					dep2 = new Dependency(mrid2.toString());
				}
			}
			
			// False when either node lacks a descriptor or revision id. Equality is decided by
			// Dependency built from the revision id strings.
			if (dep1 != null) {
				result = dep1.equals(dep2);
			}
		}
		
		return result;
	}

	/**
	 * Determine the name of the native configuration
	 * arch_platform
	 * 
	 */
	public static String getNativeConfiguration() throws CliException, IOException {
		// Builds arch_osname, the form getArchFromConfiguration and getOsFromConfiguration take
		// apart again.
		return getOsArch() + '_' + getOsName();
	}

	/**
	 * Find the default version of the configuration
	 * 
	 * @param config
	 * @return the name of the configuration
	 */
	public static String getDefaultConfiguration(String config) {
		return config + "(default)";
	}

	/**
	 * Does this configuration (conf) represent the currently
	 * requested configuration (requestedConf)?
	 *
	 * @param conf
	 * @param requestedConf
	 * @return if requestedConf is the one we want
	 */
	public static boolean isNativeIncluded(String conf,
			String requestedConf)
	{
		boolean result = false;
		
		// ALL_NATIVES selects every native configuration; otherwise the names must match exactly.
		if(ALL_NATIVES.equals(requestedConf)) {
			result = true;
		} else if (conf.equals(requestedConf)) {
			result = true;
		}

		return result;
	}

	/**
	 * Translate the os name part of the zero configuration string into the
	 * value passed to the jvm's native library class loading mechanism.
	 * 
	 * @param conf
	 * @return os name
	 */
	public static String getOsFromConfiguration(Configuration conf) {
		return getOsFromConfiguration(conf.getName());
	}
	
	/**
	 * Translate the os name part of the zero configuration string into the
	 * value passed to the jvm's native library class loading mechanism.
	 * 
	 * @param name
	 * @return os name
	 */
	public static String getOsFromConfiguration(String name) {
		// The os name is the second "_"-separated part: "x86_linux" gives "linux". Without an
		// underscore the whole name is returned.
		String[] parts = name.split("_");
		if (parts.length > 1) {
			name = parts[1];
		}
		return name;
	}
	
	/**
	 * Translate the os architecture part of the zero configuration string into
	 * the value passed to the jvm's native library class loading mechanism.
	 * 
	 * @param conf
	 * @return arch name
	 */
	public static String getArchFromConfiguration(Configuration conf) {
		return getArchFromConfiguration(conf.getName());
	}
	
	/**
	 * Translate the os architecture part of the zero configuration string into
	 * the value passed to the jvm's native library class loading mechanism.
	 * 
	 * @param name
	 * @return arch name
	 */
	public static String getArchFromConfiguration(String name) {
		String result = name;
		// The arch is the first "_"-separated part: "x86_linux" gives "x86". A name made only of
		// underscores splits into no parts and is returned unchanged.
		String[] parts = result.split("_");
		if (parts.length > 0) {
			result = parts[0];
		}
		
		return result;
	}
	
	private static String algorithms[] = { "md5", "sha1" };
	
	/**
	 * Create the checksums for this file
	 * @param file
	 * @throws IOException 
	 * @throws CliException 
	 */
	public static void createChecksums(File file) throws IOException, CliException {
	  for (String algorithm : algorithms) {
		  if (file != null && file.exists()) {
			  String checksum = ChecksumHelper.computeAsString(file, algorithm);

			  File checksumFile = new File(file.getPath() +  '.' + algorithm);
			  writeChecksum(checksumFile, checksum);
		  }
	  }
	}
	
	private static void writeChecksum(File file, String checksum) throws CliException {
		try {
			UTF8FileWriter writer = null;
			try {
				writer = new UTF8FileWriter(file);
				writer.write(checksum);
			}
			finally {
				if (writer != null) {
					writer.close();
				}
			}
		} catch (IOException ex) {
			// I/O failures are turned into CliException carrying the original cause.
			throw new CliException(Messages.getString("Zero.checksumError", ex.getMessage()),ex);
		}
	}
}
