/*
 * Implements the rollback command by passing its arguments and the application root to Resolve in
 * rollback mode; a CliException from it sets the exit code to 1.
 */
package zero.cli.tasks.commands;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Backs up to the previous resolved dependency set.
 * <pre>
 *         zero rollback
 * </pre>
 *
 */
public class Rollback extends ZeroBaseTask
{

	private static final String CLASS_NAME = Rollback.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	@Override
	public void runTask(List<String> args)
	{
		String sourceMethod = "runTask";
		if (log.isLoggable(Level.FINEST))
		{
			LogHelper.log(log, Level.FINEST, CLASS_NAME, "runTask", "rollback");
		}
		try
		{
			Resolve resolve = new Resolve();
			resolve.resolve(args, getAppRoot(), Resolve.ResolveType.rollback);
		}
		catch (CliException ex)
		{
			// An exit code already set by an earlier failure is kept; only the default 0 is raised
			// to 1.
			if (GlobalContext.zget("/config/exitCode", 0) == 0)
			{
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}

	@Override
	public String getCommand()
	{
		return Messages.getString("ZeroCmd.rollback");
	}

}
