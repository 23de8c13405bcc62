/*
 * Builds a standalone zip in the export directory holding the application, its resolved
 * dependencies and the launcher, config and license files from the Zero home. createPackage copies
 * the project into a temp directory, leaving out paths that match regex exclude patterns,
 * including native libraries for other platforms. It then resolves the copy against a temporary
 * Repository with the "local" resolver and three copy callables, adds platform files, and zips the
 * result with chmod permissions. The temp directory is removed in a finally block whether
 * packaging succeeds or fails.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.CopyLibArtifactCallable;
import zero.cli.tasks.repo.management.CopyProjectArtifactCallable;
import zero.cli.tasks.repo.management.CopyZeroArtifactCallable;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.logging.LogHelper;

/**
 * Description: creates a standalone zip in the export dir with the
 * application and the Zero platform.
 * 
 */
public class StandalonePackaging extends Packaging {

	private static final String CLASS_NAME = StandalonePackaging.class.getCanonicalName();

	private static final Logger log = Logger.getLogger(CLASS_NAME);

	protected List<ToolCallable>				extensions	= new ArrayList<ToolCallable>();

	public StandalonePackaging(Repository repository, File exportDir) {
		super(repository);
		setExportDir(exportDir);
	}

	@Override
	public File[] createPackage() throws ResolveException, CliException, TimeOutException, IOException {

		String sourceMethod = "standalonePackage";
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Packaging.BuildStandalone", getAppName()));

		validateIvy(getIvy());
		File tempDir = ToolsUtils.getTempDir(true);
		try {
			// Copied into a new list so the patterns added below stay out of the list that
			// getExcludes returns.
			List<String> excludes = new ArrayList<String>();
			excludes.addAll(getExcludes());

			// The layout is tempDir/<app>/<app>: the outer folder is passed to the zip call as the
			// root and the inner one holds the package content.
			File tempRootZipDir = new File(tempDir, getAppName());
			String appName = getAppName();
			File tempZipDir = new File(tempRootZipDir, appName);
			ToolsUtils.mkdirs(tempZipDir);

			File appRootDir = getRepository().getAppdir();
			// Backslashes become forward slashes so the '/' separators in the patterns below match
			// on Windows paths too, and Pattern.quote makes the absolute path match literally
			// inside each regex.
			String appRootString = appRootDir.getAbsolutePath().replace("\\", "/");
			appRootString = Pattern.quote(appRootString);

			if (!getSrcFlag()) {
				// Yields a quoted root followed by "/\.classpath", so the dot is escaped and
				// matches only a literal dot.
				excludes.add(appRootString + '/' + "\\" + ".classpath");
				excludes.add(appRootString + '/' + "\\" + ".project");
				excludes.add(appRootString + '/' + "java");
				excludes.add(appRootString + '/' + "native");
				excludes.add(appRootString + "/.*-src.jar");
			}
			excludes.add(appRootString + '/' + "export" + ".*");
			excludes.add(appRootString + '/' + "reports" + ".*");
			excludes.add(appRootString + '/' + "logs" + ".*");
			excludes.add(appRootString + "/\\.zero/private/.*");
			excludes.add(appRootString + '/' + "private" + '/' + "expanded");
			excludes.add(appRootString + '/' + "classes" + "/.*\\.groovy");
			excludes.add(appRootString + '/' + "classes" + "/.*\\.bnd");
			excludes.add(appRootString + '/' + "classes" + "/.*\\.gt");

			// package natives only for this platform
			String resolveConf = getRepository().getResolveConfiguration();
			// The "all_natives" configuration keeps every native directory, so no arch or OS
			// patterns are added.
			if (!!!"all_natives".equals(resolveConf)) {
				String targetOs = ToolsUtils.getOsFromConfiguration(resolveConf);
				String targetArch = ToolsUtils.getArchFromConfiguration(resolveConf);

				// Each lib/<arch>/<os> pair is compared with the target. For example, with
				// lib/x86/linux, lib/x86/win32 and lib/ppc/aix and a target of arch x86 and OS
				// linux, the whole lib/ppc directory is excluded, only lib/x86/win32 is excluded,
				// and lib/x86/linux is kept.
				List<String> confs = getPossibleConfigs(appRootDir);
				for (String conf : confs) {
					String excludeOs = ToolsUtils.getOsFromConfiguration(conf);
					String excludeArch = ToolsUtils.getArchFromConfiguration(conf);
					String archPath = appRootString + "/" + "lib" + "/" + excludeArch;
					// A different arch drops the whole arch directory, so its OS subfolders need
					// no patterns of their own.
					if (!!!targetArch.equals(excludeArch)) {
						excludes.add(archPath);
						if (log.isLoggable(Level.FINER))
							LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "excluding arch {0}", new Object[] {
									archPath });
					} else if (!!!targetOs.equals(excludeOs)) {
						excludes.add(archPath + "/" + excludeOs);
						if (log.isLoggable(Level.FINER))
							LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "excluding arch/os {0}", new Object[] {
									archPath });
					}
				}
			}

			if (log.isLoggable(Level.FINER)) {
				LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Excludes list is the following:");
				for (String exclude : excludes) {
					LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, exclude);
				}
			}

			String version = getVersion(appRootDir);
			if (log.isLoggable(Level.FINE))
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Packaging.CopyProject", getAppName()));
			try {
				// The version read just above is passed to the copy, and an IOException is
				// rethrown as CliException after it is logged.
				ToolsUtils.copyProject(getAppName(), appRootDir, tempZipDir, excludes, true, version);
			} catch (IOException ex) {
				String msg = Messages.getString("cantCopyProject", getAppName());
				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}

			// The file this helper locates is removed from the copy if present; a failed delete is
			// only logged at FINE and packaging goes on.
			File tempZeroProperties = ToolsUtils.getZeroResolvedProperty(tempZipDir);
			if (tempZeroProperties.exists()) {
				boolean deleted = tempZeroProperties.delete();
				if (!!!deleted && log.isLoggable(Level.FINE))
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Could not delete the file {0}", new Object[] { ToolsUtils
							.getPath(tempZeroProperties) });
			}

			// A workspace already registered under this key is reused as is; otherwise a
			// CLIWorkspace is registered with the app's parent directory as root and each Eclipse
			// project directory from getEclipseProjects as a module.
			ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
			if (workspace == null) {
				CLIWorkspace cliWorkspace = new CLIWorkspace();
				cliWorkspace.addAppRoot(appRootDir.getParentFile());
				Set<File> eclipseProjects = getEclipseProjects(appRootDir);
				for (File adir : eclipseProjects) {
					cliWorkspace.addModule(adir);
				}
				ZeroWorkspace.putWorkspace("zero.workspace", cliWorkspace);
			}

			List<ToolCallable> extensions = new ArrayList<ToolCallable>();
			// The project callable gets the same exclude patterns that were used for the project
			// copy.
			CopyProjectArtifactCallable callable = new CopyProjectArtifactCallable();
			callable.setExcludes(excludes);
			extensions.add(callable);
			extensions.add(new CopyZeroArtifactCallable());
			extensions.add(new CopyLibArtifactCallable());

			File zeroHome = getRepository().getZerohome();
			// The temporary repository shares the Zero home but uses the copied project as its app
			// dir, so the resolve below writes into the package content rather than the real
			// application.
			Repository tempRepository = new Repository(zeroHome, tempZipDir);
			// as a resolve does: the revisions of the resolve history copied with the application
			tempRepository.setFiltered(true);
			try {
				tempRepository.setResolveConfiguration(getRepository().getResolveConfiguration());
			} catch (IOException ex) {
				String msg = Messages.getString("ioException", "repository");
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}
			Resolver resolver = new Resolver(tempRepository);
			// The resolve uses the "local" resolver together with the three copy callables.
			resolver.setResolver("local");
			resolver.setExtensions(extensions);

			if (log.isLoggable(Level.FINE))
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Packaging.ResolveApplication", getAppName()));
			resolver.resolveDependencies(getIvyFile());

			// Delete reports and clear the natives in the Zero History file
			File tempReportsDir = ToolsUtils.createFile(tempZipDir, "reports");
			if (tempReportsDir.exists())
				ToolsUtils.deleteDir(tempReportsDir);
			File tempHistoryFile = ZeroHistory.getResolvedHistory(tempZipDir);
			ZeroHistory tempHistory = new ZeroHistory(tempHistoryFile);
			// The natives entry is cleared and the history is written back to the same file it was
			// read from.
			tempHistory.setNatives(null);
			tempHistory.store(tempHistoryFile);

			ToolsUtils.mkdirs(getExportDir());

			// Launcher scripts and the bootstrap jar are copied only when they exist in the Zero
			// home; a missing one is skipped silently.
			File zeroScript = new File(zeroHome, "zero");
			if (zeroScript.exists()) {
				copyFile(zeroScript, tempZipDir);
			}

			File zeroBat = new File(zeroHome, "zero.bat");
			if (zeroBat.exists()) {
				copyFile(zeroBat, tempZipDir);
			}

			File bootstrap = ToolsUtils.createFile(zeroHome, "lib", "bootstrap", "bootstrap.jar");
			if (bootstrap.exists()) {
				File libDir = ToolsUtils.createFile(tempZipDir, "lib", "bootstrap");
				ToolsUtils.mkdirs(libDir);
				copyFile(bootstrap, libDir);
			}

			File ivyconf = ToolsUtils.createFile(zeroHome, "config", "ivy");
			if (ivyconf.exists()) {
				File ivyDir = ToolsUtils.createFile(tempZipDir, "config", "ivy");
				ToolsUtils.mkdirs(ivyDir);
				try {
					ToolsUtils.copyDirectory(ivyconf, ivyDir, null);
				} catch (IOException ex) {
					String msg = Messages.getString("copyIOError", ToolsUtils.getPath(ivyconf));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			}

			File loggingProp = ToolsUtils.createFile(zeroHome, "config", "logging.properties");
			// The Zero home's logging.properties is copied only when the application does not
			// already ship one, so the app's own file wins; the two mapping files below follow the
			// same rule.
			if (loggingProp.exists()) {
				File appLoggingProp = ToolsUtils.createFile(tempZipDir, "config", "logging.properties");
				if (!!!appLoggingProp.exists()) {
					copyFile(loggingProp, new File(tempZipDir, "config"));
				}
			}

			File appConfigDir = new File(tempZipDir, "config");
			if (!!!new File(appConfigDir, "osArchMappings.properties").exists()) {
				File osArchMappings = ToolsUtils.createFile(zeroHome, "config", "osArchMappings.properties");
				if (osArchMappings.exists())
					copyFile(osArchMappings, new File(tempZipDir, "config"));
			}

			if (!!!new File(appConfigDir, "osNameMappings.properties").exists()) {
				File osNameMappings = ToolsUtils.createFile(zeroHome, "config", "osNameMappings.properties");
				if (osNameMappings.exists())
					copyFile(osNameMappings, new File(tempZipDir, "config"));
			}

			// local.properties and bootstrap.properties are copied whenever they exist, without
			// checking for an existing file in the app config.
			File localProp = ToolsUtils.createFile(zeroHome, "config", "local.properties");
			if (localProp.exists()) {
				copyFile(localProp, new File(tempZipDir, "config"));
			}

			File bootstrapProp = ToolsUtils.createFile(zeroHome, "config", "bootstrap.properties");
			if (bootstrapProp.exists()) {
				copyFile(bootstrapProp, new File(tempZipDir, "config"));
			}

			// The name is app-configuration-version.zip; for example app "demo", configuration
			// "all_natives" and version "1.0" give demo-all_natives-1.0.zip.
			File outputZipFile = ToolsUtils.createFile(getExportDir(), getPackageName(getAppName(), getVersion(getRepository()
					.getAppdir()))
					+ ".zip");
			checkOverwrite(outputZipFile);
			if (log.isLoggable(Level.FINE))
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString(
						"Packaging.CreateZip",
						"Standalone",
						ToolsUtils.getPath(outputZipFile)));
			// Permissions start from the Zero home's chmod.properties, or default to making "zero"
			// executable with "+x" when that file is absent. The application's own
			// chmod.properties is then merged over them, so its keys replace matching ones.
			File cliPermissionsFile = ToolsUtils.createFile(zeroHome, "config", "post", "linux", "chmod.properties");
			Properties permissions = new Properties();
			if (cliPermissionsFile.exists()) {
				try {
					permissions = ToolsUtils.getProperties(cliPermissionsFile);
				} catch (IOException ex) {
					String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(cliPermissionsFile));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			} else {
				permissions.put("zero", "+x");
			}
			File appPermissionsFile = ToolsUtils.createFile(appRootDir, "config", "post", "linux", "chmod.properties");
			if (appPermissionsFile.exists()) {
				try {
					Properties appPermissions = ToolsUtils.getProperties(appPermissionsFile);
					permissions.putAll(appPermissions);
				} catch (IOException ex) {
					String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(appPermissionsFile));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			}

			// Leave the private dir out of the package
			ToolsUtils.deleteDir(new File(tempZipDir, ".zero/private"));

			File licensesSrc = ToolsUtils.createFile(zeroHome, "licenses");
			if (licensesSrc.exists()) {
				File licensesDest = ToolsUtils.createFile(tempZipDir, "licenses");
				ToolsUtils.mkdirs(licensesDest);
				try {
					ToolsUtils.copyDirectory(licensesSrc, licensesDest, null);
				} catch (IOException ex) {
					String msg = Messages.getString("copyIOError", ToolsUtils.getPath(licensesSrc));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			}

			try {
				// The permissions and app name gathered above go to the zip call, and an
				// IOException is rethrown as CliException.
				ZipUtils.zipDirectory(outputZipFile, tempZipDir, tempRootZipDir, true, true, permissions, appName);
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString(
						"Packaging.CreateZip",
						"standalone",
						ToolsUtils.getPath(outputZipFile)));
			} catch (IOException ex) {
				String msg = Messages.getString("zipIOError", ToolsUtils.getPath(outputZipFile));
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
				throw new CliException(ex);
			}

			return new File[] { outputZipFile };
		} finally {
			// Runs on both success and exception, and a directory that cannot be removed is only
			// logged, so the original outcome or exception is kept.
			if (ToolsUtils.deleteDir(tempDir)) {
				if (log.isLoggable(Level.FINE))
					LogHelper.log(
							log,
							Level.FINE,
							CLASS_NAME,
							sourceMethod,
							"successfully removed temp dir: {0}",
							new Object[] { ToolsUtils.getPath(tempDir) });
			} else if (log.isLoggable(Level.FINE))
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "could not remove temp dir {0}", new Object[] { ToolsUtils
						.getPath(tempDir) });
		}
	}

	/**
	 * Returns one "arch_os" string for every entry inside each directory under lib; for example,
	 * lib/x86/linux gives "x86_linux". OS entries are not checked to be directories, and a missing
	 * lib directory makes list() return null, giving an empty list.
	 */
	protected List<String> getPossibleConfigs(File appRootDir) {
		List<String> result = new ArrayList<String>();
		File libDir = new File(appRootDir, "lib");
		String[] archs = libDir.list();
		if (archs != null) {
			for (String arch : archs) {
				File archDir = new File(libDir, arch);
				if (archDir.isDirectory()) {
					String[] oss = archDir.list();
					if (oss != null) {
						for (String os : oss) {
							result.add(arch + '_' + os);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Uses the repository's current resolve configuration as the natives part and wraps
	 * CliException or IOException in RuntimeException, so callers see no checked exception.
	 */
	public String getPackageName(String appName, String version) {
		try {
			return getPackageName(appName, getRepository().getResolveConfiguration(), version);
		} catch (CliException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Joins the parts with hyphens in the order app, natives, version.
	 */
	public static String getPackageName(String appName, String natives, String version) {
		return appName + '-' + natives + "-" + version;
	}

	protected List<ToolCallable> getExtensions() {
		return extensions;
	}

	protected void setExtensions(List<ToolCallable> extensions) {
		this.extensions = extensions;
	}

	protected void addExtension(ToolCallable extension) {
		extensions.add(extension);
	}

	/**
	 * Reads the resolved "classpath" property and splits it on the platform path separator. Each
	 * entry ending in ".project" has that suffix cut off, for example "/ws/mod/.project" gives
	 * "/ws/mod/", and an existing directory is added and then searched the same way. The
	 * LinkedHashSet keeps first-seen order and drops repeats. A null property gives an empty set.
	 */
	protected Set<File> getEclipseProjects(File appRootDir) throws IOException {
		LinkedHashSet<File> files = new LinkedHashSet<File>();

		String paths = ToolsUtils.getResolvedProperty(appRootDir, "classpath");
		if (paths != null) {
			StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
			while (st.hasMoreElements()) {
				String entry = st.nextToken();
				if (entry.endsWith(".project")) {
					File dir = new File(entry.substring(0, entry.length() - ".project".length()));
					if (dir.isDirectory()) {
						files.add(dir);

						Set<File> transDirectories = getEclipseProjects(dir);
						files.addAll(transDirectories);
					}
				}
			}
		}
		return files;
	}

}
