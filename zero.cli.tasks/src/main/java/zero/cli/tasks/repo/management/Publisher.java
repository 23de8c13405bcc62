/*
 * Publishes one module revision into a repository through Ivy, taking the module's organisation,
 * name and revision from an Ivy descriptor and its artifacts from an export directory. The caller
 * configures a Publisher through init or the setters, then calls publish, which checks the inputs,
 * parses the descriptor, builds the publish options and hands the artifacts to Ivy. When overwrite
 * is on, the module's expanded copy of zip or native artifacts is deleted first and recreated by
 * expandModule after a successful publish. The Manager created by publish supplies the Ivy
 * instance and artifact lookup and is always closed with done.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.IvyPatternHelper;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.MDArtifact;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.publish.PublishOptions;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.util.Message;
import org.w3c.dom.Document;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.MissingArtifactException;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Publishes an application's module from an export directory to a repository.
 * The exported artifact names are expected to follow the pattern
 * [artifact]-[revision].[ext].
 */
public class Publisher {
	/**
	 * Must be set before publish; it supplies the zero home, the default expanded directory and
	 * the Ivy setup.
	 */
	private Repository repository;
	private File exportDir;
	/**
	 * Optional; when set, the Manager uses it as its local repository, and expanded modules go to
	 * its "expanded" subdirectory.
	 */
	private File localRepo;
	private File ivyFile;
	private String resolverName;
	private String appName;
	/**
	 * When true, publishing may replace an existing revision and the module's expanded directory
	 * is rebuilt.
	 */
	private boolean overwrite = false;
	/**
	 * When true, any artifact Ivy reports as missing fails publish with a
	 * MissingArtifactException.
	 */
	private boolean haltOnMissing = false;
	private boolean warnOnMissing = true;
	/**
	 * Only stored and returned here; publish does not read it.
	 */
	private File resolver;
	private static final String CLASSNAME = Publisher.class.getName();
	private static final Logger log = Logger.getLogger(CLASSNAME);

	/**
	 * Resolved against the export directory, so artifact "app", revision "1.0" and extension "zip"
	 * map to export/app-1.0.zip.
	 */
	private static final String ARTIFACTS_PATTERN = "[artifact]-[revision].[ext]";

	public Publisher() {
	}

	public Publisher(Repository repository, File exportDir, File localRepositoryDir, String appName) {
		init(repository, exportDir, localRepositoryDir, appName);
	}

	/**
	 * Sets the local repository directory last, after the repository, export directory and
	 * application name.
	 */
	public final void init(Repository repository, File exportDir, File localRepositoryDir, String appName) {
		setRepository(repository);
		setExportDir(exportDir);
		setAppName(appName);
		setLocalRepositoryDir(localRepositoryDir);
	}

	/**
	 * Uses the ivyFile and resolverName fields, which init does not set; setIvyFile must be called
	 * first.
	 */
	public void publish() throws CliException {
		publish(ivyFile, resolverName);
	}

	public void publish(File ivyFile, String resolverName) throws CliException {
		final String sourceMethod = "publish";
		Manager manager = new Manager();
		// Setting the local repository before initializeIvy lets the Ivy instance be built against
		// it.
		if (getLocalRepositoryDir() != null) {
			manager.setLocalRepo(getLocalRepositoryDir());
		}
		// Checks run in order: repository, zero home, export directory, then the descriptor file
		// after Ivy is initialised.
		if (repository == null) {
			final String msg = Messages.getString("Zero.repositoryNotFound");
			LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, msg);
			throw new CliException(msg);
		}
		File zeroHome = repository.getZerohome();
		if (log.isLoggable(Level.FINE)) {
			log.log(Level.FINE, Messages.getString("Zero.zeroHome", zeroHome));
			log.log(Level.FINE, Messages.getString("Zero.exportDir", exportDir));
		}
		if (zeroHome == null) {
			throw new CliException(Messages.getString("Zero.requiredParameter", "zerohome"));
		}
		if (exportDir == null) {
			throw new CliException(Messages.getString("Zero.exportDirRequired"));
		}
		if (!exportDir.exists()) {
			throw new CliException(Messages.getString("Zero.exportDirDoesNotExist", exportDir.getAbsolutePath()));
		}
		Ivy ivy = manager.initializeIvy(repository);
		if (!ivyFile.exists()) {
			throw new CliException(Messages.getString("Zero.ivyFileDoesNotExist", ivyFile.getAbsolutePath()));
		}
		// The schema is optional; if it cannot be found, ivySchema stays null and getDocument is
		// passed null.
		URL ivySchema = null;
		try {
			ivySchema = IvyUtils.getIvySchema(zeroHome);
		} catch (Exception ex) {
			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASSNAME, sourceMethod,
						"The ivy.xsd file could not be located, the ivy file will not be validated");
			}
		}
		Document doc;
		try {
			doc = IvyUtils.getDocument(ivyFile, ivySchema);
		} catch (Exception e) {
			LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, e.getMessage(), e);
			throw new CliException(e);
		}

		String revision = IvyUtils.getRevision(doc);
		String module = IvyUtils.getModuleName(doc);
		// An explicitly set application name wins; otherwise the module name from the descriptor
		// is used.
		if (appName == null) {
			appName = module;
		}
		String org = IvyUtils.getOrganization(doc);
		// Exposes the organisation as an Ivy variable so that patterns using it resolve during
		// publishing.
		ivy.setVariable("organisation", org);
		ModuleRevisionId mrid = ModuleRevisionId.newInstance(org, module, revision);
		File expandedDir = repository.getExpandedDirectory();
		File repoDir = manager.getLocalRepo();
		// A configured local repository overrides the repository's own expanded directory.
		if (repoDir != null) {
			expandedDir = ToolsUtils.createFile(manager.getLocalRepo(), "expanded").getAbsoluteFile();
		}
		String artifactspattern = exportDir.getAbsolutePath()
				+ File.separator
				+ ARTIFACTS_PATTERN;

		final String pubRevision = null;
		final Date pubdate = getPubDate(null, new Date());
		String pubRev = pubRevision;
		if (pubRev == null) {
			// A "working@" revision is published under the publication date formatted with Ivy's
			// date format, using a clone because DateFormat instances keep mutable state; any
			// other revision is used as it is.
			if (revision.startsWith("working@")) {
				pubRev = ((DateFormat) Ivy.DATE_FORMAT.clone()).format(pubdate);
			} else {
				pubRev = revision;
			}
		}
		Publication[] publications = IvyUtils.getPublications(doc);
		boolean expandModule = false;
		// Only zip and native publications are expanded, so only they trigger removing the old
		// expanded directory.
		if (isOverwrite()) {
			// remove the old expanded module so that it is expanded again after publishing
			Dependency dep = new Dependency(org, module, revision);
			File depExpandedDir = ToolsUtils.getDependencyExpandedDir(dep, expandedDir);
			for (Publication pub : publications) {
				String publicationType = pub.type;
				if ((publicationType.equals("zip") || publicationType.equals("native")) && depExpandedDir.exists()) {
					File oldDepDir = new File(depExpandedDir.getPath() + ".old");
					// Renaming first moves the directory out of the way before deletion; only a
					// rename and a full delete set expandModule and leave the loop, and any other
					// outcome ends with the moduleLocked CliException.
					if (depExpandedDir.renameTo(oldDepDir)) {
						if (ToolsUtils.deleteDir(oldDepDir)) {
							expandModule = true;
							break;
						}
						// We were unable to delete old artifacts, rename dir back
						oldDepDir.renameTo(depExpandedDir);
						expandModule(publications, mrid, pubdate, manager, ivy, expandedDir);
					}
					final String msg = Messages.getString("Publisher.moduleLocked", dep);
					LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, msg);
					throw new CliException(msg);
				}
			}
		}
		final String status = "release";
		final String srcivypattern = ivyFile.getAbsolutePath();
		final String conf = null;
		final IvySettings settings = ivy.getSettings();
		// The descriptor file itself is the source pattern, and Ivy's own validate setting decides
		// validation.
		final PublishOptions publishOptions = new PublishOptions().setStatus(status)
				.setPubdate(pubdate)
				.setPubrevision(pubRev)
				.setSrcIvyPattern(srcivypattern)
				.setValidate(settings.doValidate())
				.setOverwrite(isOverwrite())
				.setConfs(splitConfs(conf));

		try {
			// Ivy returns the artifacts it could not find under the export pattern instead of
			// failing for them.
			Collection missing = ivy.publish(mrid, Collections.singleton(artifactspattern), resolverName, publishOptions);
			if (isWarnOnMissing()) {
				Iterator iter = missing.iterator();
				while (iter.hasNext()) {
					Artifact iArtifact = (Artifact) iter.next();
					// Substitutes settings variables and then the artifact's tokens, so the
					// warning names the exact file that was expected.
					String aPattern = IvyPatternHelper.substitute(settings.substitute(artifactspattern), iArtifact);
					log.log(Level.WARNING, Messages.getString("Publisher.missingArtifact", aPattern));
				}
			}
			// Warning and halting are independent, so both can apply, and with both off missing
			// artifacts are ignored.
			if (isHaltOnMissing()) {
				if (!missing.isEmpty()) {
					throw new MissingArtifactException(missing);
				}
			}
			// Expansion runs only after a successful publish, so it reads the newly published
			// artifacts.
			if (expandModule) {
				expandModule(publications, mrid, pubdate, manager, ivy, expandedDir);
			}
		} catch (IOException ex) {
			// Without overwrite, an I/O failure is reported with the message about publishing
			// without overwrite, keeping the original exception as cause.
			if (!overwrite) {
				final String msg = Messages.getString("Publish.failedPublishWithoutOverwrite");
				LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, msg);
				throw new CliException(msg, ex);
			}
			LogHelper.log(log, Level.SEVERE, CLASSNAME, sourceMethod, ex.getMessage(), ex);
			throw new CliException(ex);
		} finally {
			// Runs on every exit path, including validation errors thrown inside this try block.
			if (manager != null) {
				manager.done();
			}
		}
	}

	/**
	 * An explicit value wins after Ivy substitution; a null value falls back to the lookup by
	 * name.
	 */
	protected String getProperty(String value, Ivy ivy, String name) {
		if (value == null) {
			return getProperty(ivy, name);
		}
		value = ivy.substitute(value);
		Message.debug(Messages.getString("Publisher.propertyValue", name, value));
		return value;
	}

	/**
	 * Looks up an Ivy variable first; when it is absent, the substituted project name is used
	 * instead, and the debug message says whether a value was found.
	 */
	protected String getProperty(Ivy ivy, String name) {
		String val = ivy.getVariable(name);
		if (val == null) {
			val = ivy.substitute(getProjectName());
			if (val != null) {
				Message.debug(Messages.getString("Publisher.propertyValue", name, val));
			} else {
				Message.debug(Messages.getString("Publisher.propertyNotFound", name));
			}
		} else {
			val = ivy.substitute(val);
			Message.debug(Messages.getString("Publisher.ivyPropertyValue", name, val));
		}
		return val;
	}

	protected String getProjectName() {
		return appName;
	}

	/**
	 * Parses fourteen-digit timestamps from year down to second; it is shared, so each use parses
	 * with a clone.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * A null input returns the default, "now" in any case returns the current time, and any other
	 * text must match DATE_FORMAT or a CliException is thrown.
	 */
	protected Date getPubDate(String pubdate, Date def) throws CliException {
		if (pubdate != null) {
			if ("now".equalsIgnoreCase(pubdate)) {
				return new Date();
			}
			try {
				return ((DateFormat) DATE_FORMAT.clone()).parse(pubdate);
			} catch (Exception e) {
				throw new CliException(Messages.getString("Publisher.dateBadFormat", pubdate), e);
			}
		}
		return def;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public File getExportDir() {
		return exportDir;
	}

	public void setExportDir(File exportDir) {
		this.exportDir = exportDir;
	}

	public File getLocalRepositoryDir() {
		return localRepo;
	}

	public void setLocalRepositoryDir(File localRepositoryDir) {
		this.localRepo = localRepositoryDir;
	}

	public Repository getRepository() {
		return repository;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public File getIvyFile() {
		return ivyFile;
	}

	public void setIvyFile(File ivyFile) {
		this.ivyFile = ivyFile;
	}

	public String getResolverName() {
		return resolverName;
	}

	public void setResolverName(String resolverName) {
		this.resolverName = resolverName;
	}

	public File getResolver() {
		return resolver;
	}

	public void setResolver(File resolver) {
		this.resolver = resolver;
	}

	public boolean isHaltOnMissing() {
		return haltOnMissing;
	}

	public void setHaltOnMissing(boolean haltOnMissing) {
		this.haltOnMissing = haltOnMissing;
	}

	public boolean isWarnOnMissing() {
		return warnOnMissing;
	}

	public void setWarnOnMissing(boolean warnOnMissing) {
		this.warnOnMissing = warnOnMissing;
	}

	/**
	 * Splits a comma list and trims each entry, so " a, b" gives ["a", "b"]; null or empty input
	 * returns null.
	 */
	private String[] splitConfs(String conf) {
		if (conf == null || "".equals(conf)) {
			return null;
		}
		String[] confs = conf.split(",");
		for (int i = 0; i < confs.length; i++) {
			confs[i] = confs[i].trim();
		}
		return confs;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	/**
	 * Builds a basic descriptor for the revision so that artifacts can be described and located
	 * without the original descriptor.
	 */
	protected void expandModule(Publication[] publications, ModuleRevisionId mrid, Date pubdate, Manager manager,
			Ivy ivy, File expandedDir) throws CliException {
		ModuleDescriptor md = DefaultModuleDescriptor.newBasicInstance(mrid, pubdate);
		for (Publication pub : publications) {
			String publicationType = pub.type;
			// Only zip and native publications are expanded; other types are skipped.
			if (publicationType.equals("zip") || publicationType.equals("native")) {
				try {
					// A publication without a name uses the module name, so an unnamed zip in
					// module "app" becomes artifact "app".
					MDArtifact artifact = new MDArtifact(md, pub.name == null ? mrid.getName() : pub.name, publicationType, pub.getExt());
					artifact.addConfiguration(pub.conf);
					// A null path means the artifact could not be located, which is logged as a
					// warning instead of failing the expansion.
					File artifactPath = manager.getArtifactPath(artifact, ivy, repository);
					if (artifactPath != null) {
						if (log.isLoggable(Level.FINE)) {
							LogHelper.log(log, Level.FINE, CLASSNAME, "expandArtifact", "expand artifact {0}", new Object[] { artifactPath.getAbsolutePath() });
						}
						ToolsContext context = new ToolsContext();
						context.setArtifact(artifactPath);
						context.setIvyArtifact(artifact);
						context.setExpandDir(expandedDir);
						context.setRepository(repository);
						// Forces expansion so that an existing expansion does not stop the newly
						// published artifact from being unpacked.
						context.setForceExpand(Boolean.TRUE);
						ZeroArtifactCallable callable = new ZeroArtifactCallable();
						callable.invoke(context);
					} else {
						final String msg = Messages.getString("Publisher.missingArtifact", artifact);
						LogHelper.log(log, Level.WARNING, CLASSNAME, "expandArtfact", msg);
					}
				} catch (CliException ex) {
					LogHelper.log(log, Level.SEVERE, CLASSNAME, "expandArtifact", ex.getMessage(), ex);
					throw ex;
				}
			} else if (publicationType.equals("jar")) {

			}
		}
	}

}
