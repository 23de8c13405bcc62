/*
 * Builds zip packages of an application directory, one for each publication in its Ivy descriptor
 * that is packaged. createPackage validates the Ivy document, loads optional chmod permissions and
 * builds regular-expression exclude paths anchored at the quoted app root. It then adds excludes
 * that depend on each publication's type and hands each publication to createZip. createZip copies
 * the app into a temp directory minus the excludes, clears native entries in the copy's resolved
 * history, and zips the copy into the export directory. The temp directory is shared by every
 * createZip call and removed in a finally block whether packaging succeeds or fails.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.ivy.core.module.descriptor.Configuration;
import org.w3c.dom.Document;

import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.logging.LogHelper;

public class SharedPackaging extends Packaging {
	
	private static final String CLASS_NAME = SharedPackaging.class.getCanonicalName();
	private static final Logger log;
	static {
		log = Logger.getLogger(CLASS_NAME);
	}

	/**
	 * Main constructor
	 * @param repository an application repository
	 * @param exportDir the directory which will contain the created packages
	 */
	public SharedPackaging(Repository repository, File exportDir) {
		super(repository);
		setExportDir(exportDir);
	}
	
	/* (non-Javadoc)
	 * @see zero.cli.tasks.Packaging#createPackage()
	 */
	@Override
	public File[] createPackage() throws IOException, CliException {
		String sourceMethod = "sharedPackage";
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Packaging.BuildShared", getAppName())); //$NON-NLS-1$

		// Created before the try so the finally block can always delete it; each publication gets
		// its own subdirectory inside it, named after the publication.
		File tempDir = ToolsUtils.getTempDir(true);
		try {
			File appRootDir = getRepository().getAppdir();
			Document ivyDoc = getIvy();
			validateIvy(ivyDoc);
			List<Configuration> foundConfs = getSupportedConfigurations(ivyDoc);
			
			// The permissions file is optional: if config/post/linux/chmod.properties is absent
			// the zip gets an empty Properties, but a file that exists and cannot be read aborts
			// packaging with a CliException.
			File cliPermissions = ToolsUtils.createFile(appRootDir, "config", "post", "linux", "chmod.properties");
			Properties permissions = new Properties();
			if (cliPermissions.exists()) {
				try {
					permissions = ToolsUtils.getProperties(cliPermissions);
				} catch (IOException ex) {
					String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(cliPermissions)); //$NON-NLS-1$
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			}
			
			//Be sure to quote the app root path if it contains any Reg Exp symbols
			String appRootString = ToolsUtils.getPath(appRootDir).replace("\\", "/");
			// Backslashes are turned into '/' first so every pattern uses one separator, then
			// Pattern.quote makes dots or brackets in the path literal; for example C:\apps\my.app
			// becomes \QC:/apps/my.app\E.
			appRootString = Pattern.quote(appRootString);
			List<String> commonExcludes = new ArrayList<String>();
			commonExcludes.addAll(getExcludes());
			// Each entry is a regular expression on a copied path; a trailing ".*" matches the
			// named entry and anything whose path starts with it, and "\\." escapes a literal dot.
			commonExcludes.add(appRootString + '/' + "classes" + "/.*\\.groovy");
			commonExcludes.add(appRootString + '/' + "classes" + "/.*\\.bnd");
			commonExcludes.add(appRootString + '/' + "classes" + "/.*\\.gt");
			commonExcludes.add(appRootString + '/' + "export" + ".*");
			commonExcludes.add(appRootString + '/' + "logs" + ".*");
			commonExcludes.add(appRootString + '/' + "reports" + ".*");
			commonExcludes.add(appRootString + '/' + "private" + ".*");
			commonExcludes.add(appRootString + "/\\.zeroresolved.properties");
			commonExcludes.add(appRootString + "/\\.zero/private");

			// Without the source flag the Eclipse project files and the java and native source
			// trees are also left out.
			if (getSrcFlag() == false) {
				//no sources
				commonExcludes.add(appRootString + "/\\" + ".project");
				commonExcludes.add(appRootString + "/\\" + ".classpath");
				commonExcludes.add(appRootString + '/' + "java" + ".*");
				commonExcludes.add(appRootString + '/' + "native" + ".*");
			}

			Publication[] pubs = IvyUtils.getPublications(ivyDoc);
			// Checked before the loop so a publication naming an undeclared configuration fails
			// before any zip is written.
			verifyConfigurations(pubs, foundConfs);
			String requestedConf = getRepository().getResolveConfiguration();
			List<File> createdFiles = new ArrayList<File>();
			for (Publication pub : pubs) {
				if ("native".equals(pub.type)) {
					/* Native package
					 * Only the config and lib dirs are packaged. Use the publication's
					 * configuration to exclude all other arch/os combos under lib.
					 * 
					 * In other words, for a publication with arch1/os1:
					 * lib/arch1/os1 
					 * lib/arch1/os2 
					 * lib/arch2/os1
					 * lib/arch2/os2
					 * 
					 * Only arch1/os1 is included
					 */
					if (log.isLoggable(Level.FINER)) {
						LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "building native package for configuration {0}", new Object[] { pub.conf } ); //$NON-NLS-1$
					}

					String targetOs = ToolsUtils.getOsFromConfiguration(pub.conf);
					String targetArch = ToolsUtils.getArchFromConfiguration(pub.conf);
					// A native configuration outside the requested resolve configuration is
					// skipped silently and produces no package.
					if (ToolsUtils.isNativeIncluded(pub.conf, requestedConf)) {
						//This configuration is an exposed one, so we add it
						List<String> excludes = new ArrayList<String>();
						excludes.addAll(commonExcludes);
						
						//We include the config dir and the lib dir
						List<String> includeDirs = new ArrayList<String>();
						includeDirs.add("config");
						includeDirs.add("lib");
						// Every top-level entry except config and lib is excluded, so a native
						// package carries only those two directories.
						String[] dirs = appRootDir.list();
						for (String dir : dirs) {
							if (!includeDirs.contains(dir)) {
								excludes.add(appRootString + "/" + dir);
							}
						}
	
						// For a target of arch1/os1, configuration arch2/os1 excludes lib/arch2
						// entirely, arch1/os2 excludes only lib/arch1/os2, and arch1/os1 itself
						// adds nothing, leaving just the target's native libraries.
						for (Configuration conf : foundConfs) {
							String excludeOs = ToolsUtils.getOsFromConfiguration(conf);
							String excludeArch = ToolsUtils.getArchFromConfiguration(conf);
							String archPath = appRootString + "/" + "lib" + "/" + excludeArch;
							if (!targetArch.equals(excludeArch)) {
								//exclude the lib/arch dir
								excludes.add(archPath);
								if (log.isLoggable(Level.FINER)) {
									LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "excluding arch {0}", new Object[] { archPath } ); //$NON-NLS-1$
								}
							} else if (!targetOs.equals(excludeOs)) {
								//exclude the lib/arch/os dir
								excludes.add(archPath + "/" + excludeOs);
								if (log.isLoggable(Level.FINER)) {
									LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "excluding arch/os {0}", new Object[] { archPath } ); //$NON-NLS-1$
								}
							}
						}
						
						File createdFile = createZip(pub, appRootDir, tempDir, permissions, excludes);
						createdFiles.add(createdFile);
					}
				} else if ("zip".equals(pub.type)) {
					// A zip publication keeps the whole app but drops the lib/arch/os directory of
					// every declared configuration, so no platform-specific libraries are
					// included.
					List<String> excludes = new ArrayList<String>();
					excludes.addAll(commonExcludes);
					for (Configuration conf : foundConfs) {
						String os = ToolsUtils.getOsFromConfiguration(conf);
						String arch = ToolsUtils.getArchFromConfiguration(conf);
						if (log.isLoggable(Level.FINER)) {
							LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "found configuration {0}", new Object[] { conf.getName() }); //$NON-NLS-1$
						}
						excludes.add(appRootString + "/lib/" + arch + '/' + os);
					}
					File createdFile = createZip(pub, appRootDir, tempDir, permissions, excludes);
					createdFiles.add(createdFile);
				} else {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, "{0} is not a known publication type", new Object[] { pub.type } ); //$NON-NLS-1$
					// Any other type aborts the whole run; zips already written stay in the export
					// directory, and the finally block still removes the temp directory.
					throw new CliException();
				}
			}
			// Files are returned in publication order, skipping native publications that were not
			// included.
			return createdFiles.toArray(new File[] { } );
		} finally {
			if (ToolsUtils.deleteDir(tempDir)) {
				if (log.isLoggable(Level.FINE)) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "successfully removed temp dir: {0}" , new Object[] { ToolsUtils.getPath(tempDir) } ); //$NON-NLS-1$
				}
			} else {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "could not remove temp dir {0}" , new Object[] { ToolsUtils.getPath(tempDir) } ); //$NON-NLS-1$
			}
		}
	}
	
	protected File createZip(Publication pub, File appRootDir, File tempDir, Properties permissions, List<String> excludes) throws CliException {
		String sourceMethod = "createZip"; //$NON-NLS-1$
		String extension = "." + pub.getExt();
		
		String name = pub.name;
		// A publication with a null or empty name is packaged under the application name.
		if (name == null || name.length() == 0) {
			name = getAppName();
		}
		
		if (log.isLoggable(Level.FINER)) {
			LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Excludes list is the following:");
			for (String exclude : excludes) {
				LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, exclude);
			}
		}
		
		// The copy lives at tempDir/name/name; the outer directory and the name are also passed to
		// zipDirectory along with the inner copy.
		File tempCopyRootDir = new File(tempDir, name);
		File tempCopyZipDir = new File(tempCopyRootDir, name);
		
		// If the app root is missing nothing is copied, yet the method still goes on to build the
		// zip.
		if (appRootDir.exists()) {
			try {
				ToolsUtils.copyDirectory(appRootDir, tempCopyZipDir, excludes);
			} catch (IOException ex) {
				String msg = Messages.getString("copyIOError", ToolsUtils.getPath(appRootDir)); //$NON-NLS-1$
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}
		}
		
		// For name myapp, version 1.0 and extension zip this yields myapp-1.0.zip in the export
		// directory.
		File outputZipFile = ToolsUtils.createFile(getExportDir(), 
				getPackageName(name, getVersion(appRootDir)) + extension);
		checkOverwrite(outputZipFile);

		try {
			//remove native info for shared packages
			File tempHistoryFile = ZeroHistory.getResolvedHistory(tempCopyZipDir);
			ZeroHistory tempHistory = new ZeroHistory(tempHistoryFile);
			tempHistory.setNatives(null);
			tempHistory.store(tempHistoryFile);
			
			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Packaging.CreateZip", "shared", ToolsUtils.getPath(outputZipFile))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			ZipUtils.zipDirectory(outputZipFile, tempCopyZipDir, tempCopyRootDir, true, true, permissions, name);
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Packaging.CreateZip", "shared", ToolsUtils.getPath(outputZipFile))); //$NON-NLS-1$ //$NON-NLS-2$
			return outputZipFile;
		} catch (IOException ex) {
			String msg = Messages.getString("zipIOError", ToolsUtils.getPath(outputZipFile)); //$NON-NLS-1$
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
			// Failures while editing the history or zipping are both reported against the output
			// zip path.
			throw new CliException(ex);
		}
	}
	
	/**
	 * Make sure the configurations were declared
	 * @param pubs
	 * @param foundConfs
	 * @throws CliException 
	 */
	protected void verifyConfigurations(Publication[] pubs, List<Configuration> foundConfs) throws CliException {
		// Publications with a null or empty conf need no check; any other conf must equal the name
		// of a declared configuration exactly, case included, or the first mismatch is logged and
		// a CliException is thrown.
		String sourceMethod = "verifyConfigurations";
		
		//make sure the configuration was found
		for (Publication pub : pubs) {
			if (pub.conf != null && pub.conf.length() > 0) {
				boolean found = false;
				for (Configuration conf : foundConfs) {
					if (conf.getName().equals(pub.conf)) {
						found = true;
						break;
					}
				}
				if (!found) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, "The publication {0} specifies configuration {1}, but that configuration was never declared", new Object[] { pub.name, pub.conf } ); //$NON-NLS-1$
					throw new CliException();
				}
			}
		}
	}
	
	/**
	 * Joins name and version with a hyphen, e.g. myapp and 1.0 give myapp-1.0; the caller appends
	 * the extension.
	 */
	public static String getPackageName(String appName, String version) {
		return appName + "-" + version;
	}
}
