package zero.cli.tasks.commands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Base for CLI sub-commands; unlike ZeroBaseTask it shows no messages and rethrows every failure
 * after recording the exit code.
 */
public abstract class ZeroSubTask {
	private static final String CLASS_NAME = ZeroSubTask.class.getCanonicalName();
	private static Logger log = Logger.getLogger(CLASS_NAME);

	/** Repository */
	private Repository repository;

	/**
	 * The implementation of the public void onCliSubTask() contract.
	 * <p>
	 * This method is called when the CLI sub-command is detected. It reads the
	 * command line arguments and routes them to the appropriate sub-class
	 * implementation of runTask().
	 */
	public void onCliSubTask() {
		String sourceMethod = "onCliTask";
		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "ZeroSubTask");
		}

		try {
			List<String> args = getArgs();
			if (log.isLoggable(Level.FINE)) {
				for (String arg : args) {
					if (log.isLoggable(Level.FINE)) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "args = " + arg);
					}
				}
			}
			runTask(args);

		} catch (Exception ex) {
			// An exit code already set by runTask (for example ALREADY_EXISTS) is kept; FAILED is
			// stored only when none was set.
			if (GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", ZeroBaseTask.FAILED);
			}
			// Every exception, including CliException, is wrapped and rethrown, so the caller
			// always sees a sub-task failure.
			throw new RuntimeException(ex);
		}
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

	/**
	 * @return the repository, created on first use
	 * @throws CliException
	 */
	public Repository getRepository() throws CliException {
		if (repository == null) {
			// Uses the same zero home and app root as ZeroBaseTask, created on first use.
			repository = new Repository(ZeroBaseTask.getZeroHomeFile(), ZeroBaseTask.getAppRoot());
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

}
