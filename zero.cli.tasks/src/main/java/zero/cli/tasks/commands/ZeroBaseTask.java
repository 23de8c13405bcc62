package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Base for top-level CLI commands: runs runTask, records the process exit code in the global
 * context and reports success or failure once.
 */
public abstract class ZeroBaseTask {
	private static final String CLASS_NAME = ZeroBaseTask.class.getCanonicalName();
	private static Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * Failed: 1
	 */
	public final static int FAILED = 1;

	/**
	 * Already exists: 2
	 */
	public final static int ALREADY_EXISTS = 2;

	/** Repository */
	private Repository repository;

	/**
	 * The implementation of the public void onCliTask() contract.
	 * <p>
	 * This method is called when the CLI command is detected. It reads the
	 * command line arguments and routes them to the appropriate sub-class
	 * implementation of runTask().
	 */
	public void onCliTask() {
		String sourceMethod = "onCliTask";
		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "ZeroBaseTask");
		}

		// Holds only non-CliException failures; a CliException is taken as already logged, so it
		// sets the exit code but is not rethrown.
		Throwable thrown = null;

		try {
			List<String> args = getArgs();
			for (String arg : args) {
				if (log.isLoggable(Level.FINE)) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "args = " + arg);
				}
			}
			runTask(args);

		} catch (CliException ex) {
			// Only the first failure sets the exit code, so a more specific code already stored
			// (such as ALREADY_EXISTS) is kept instead of being replaced by FAILED.
			if (GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", FAILED);
			}
		} catch (Exception ex) {
			thrown = ex;
			if (GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", FAILED);
			}
		}

		// If GlobalContext.zput("/tmp/task/noMessage", true) was called in the
		// Zero command, skip the success/failure messages. You could view this
		// as a "message" flag.
		//
		Boolean noMessage = GlobalContext.zget("/tmp/task/noMessage", Boolean.FALSE);

		// The success or failure message is chosen from the stored exit code, not from whether an
		// exception was caught, so a runTask that sets a nonzero code without throwing still
		// reports failure.
		if (noMessage == false) {
			int rc = GlobalContext.zget("/config/exitCode", 0);

			if (rc == 0) {
				displaySuccessMessage();
			} else {
				displayFailureMessage(thrown);
			}
		}

		// Rethrown only after the message is shown; checked exceptions are wrapped so that
		// onCliTask keeps a signature with no throws clause.
		if (thrown != null) {
			if (thrown instanceof RuntimeException) {
				throw (RuntimeException) thrown;
			} else {
				throw new RuntimeException(thrown);
			}
		}
	}

	protected void displaySuccessMessage() {
		String sourceMethod = "onCliTask";

		String msg = Messages.getString("ZeroCmd.success", getCommand());
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
	}

	protected void displayFailureMessage(Throwable thrown) {
		String sourceMethod = "onCliTask";

		LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("ZeroCmd.failed", getCommand(), getCommand()));
	}

	/**
	 * Sub-class implementation of the CLI command.
	 * 
	 * @param args
	 *            The command arguments.
	 * @throws CliException
	 */
	public abstract void runTask(List<String> args) throws CliException;

	public abstract String getCommand();

	/**
	 * @return the args
	 */
	protected List<String> getArgs() {
		return GlobalContext.zget("/event/args");
	}

	protected static String getZeroHome() throws CliException {
		String sourceMethod = "getZeroHome";
		// The "zerohome" system property takes precedence over the value ToolsUtils finds; a
		// CliException is thrown only when both are missing.
		String zerohome = System.getProperty("zerohome");

		if (zerohome == null) {
			zerohome = ToolsUtils.getZeroHome();
		}

		if (zerohome == null) {
			String msg = Messages.getString("Zero.requiredParameter", "zerohome");
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();

		}
		return zerohome;
	}

	/**
	 * @return the zerohome
	 * @throws CliException
	 */
	public static File getZeroHomeFile() throws CliException {
		return new File(getZeroHome());
	}

	/**
	 * @return the repository, created on first use
	 * @throws CliException
	 */
	public Repository getRepository() throws CliException {
		// Built lazily from zero home and the app root, so a missing zero home only fails the
		// first call that needs the repository.
		if (repository == null) {
			repository = new Repository(getZeroHomeFile(), getAppRoot());
		}
		return repository;
	}

	/**
	 * @param repository
	 *            the repository to set
	 */
	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	/**
	 * @return the currentDir
	 */
	public static File getCurrentDir() {
		String sourceMethod = "getCurrentDir";
		String currentDir = System.getProperty("user.dir");

		// Returns null when user.dir is unset or names a directory that does not exist.
		if (currentDir != null && new File(currentDir).exists()) {

			if (log.isLoggable(Level.FINE)) {
				LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "current dir is " + currentDir);
			}

			return new File(currentDir).getAbsoluteFile();
		}
		if (log.isLoggable(Level.FINE)) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "currentDir was not determined");
		}

		return null;
	}

	/**
	 * Check if this current dir is the Zero Home
	 * 
	 * @param currentDir
	 *            the directory to represent the "current dir".
	 * @return true if you're there
	 * @throws CliException
	 */
	public static boolean isZeroHome(File currentDir) throws CliException {

		boolean result = false;

		// Paths are compared through ToolsUtils.getPath rather than File.equals, so two spellings
		// of the same directory can compare equal.
		if (currentDir != null && ToolsUtils.getPath(currentDir).equals(ToolsUtils.getPath(getZeroHomeFile()))) {
			result = true;
		}

		return result;
	}

	/**
	 * Return the application root if its resolved; null otherwise.
	 * 
	 * @return the application root if it was found to be resolved; null
	 *         otherwise.
	 */
	public static File getResolvedAppRoot() {
		File app = getAppRoot();
		// Returns the app root only when its resolved-property file exists on disk.
		File resolved = ToolsUtils.getZeroResolvedProperty(app);
		if (resolved.exists())
			return app;
		else
			return null;
	}

	public static File getAppRoot() {
		return GlobalContext.zget("/event/apphome");
	}

	/**
	 * Get the current dependency
	 * 
	 * @return the dependency or null if not found
	 * @throws CliException
	 */
	public static Dependency getCurrentDependency() throws SAXException, ParserConfigurationException, IOException, CliException {
		Dependency dep = null;

		File ivyFile = ToolsUtils.getIvyFile(getAppRoot());
		// A missing ivy file yields null rather than an error.
		if (ivyFile.exists()) {
			Document ivyDoc = IvyUtils.getDocument(ivyFile);
			dep = IvyUtils.getModule(ivyDoc);
		}
		return dep;
	}
}
