package zero.cli.tasks.commands;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/**
 * Invokes the appropriate sub task based on a command. Basically this just
 * messages the event to an EventEngine and listeners subscribed to those events
 * will execute.
 */
public class SubCommand extends ZeroBaseTask
{

	private static final String CLASS_NAME = SubCommand.class
	        .getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	private String task;
	private String subtask;

	public SubCommand()
	{
	}

	/**
	 * Runs the sub tasks associated with a command.
	 */
	@Override
	public void runTask(List<String> args)
	{
		String sourceMethod = "runTask";
		// The task name comes from the global context, not from args.
		task = (String) GlobalContext.zget("/event/task");
		if (log.isLoggable(Level.FINEST))
		{
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, task);
		}

		// With no arguments the subtask defaults to help. The first argument is removed, so args
		// must be mutable and the rest go to help or the plugin.
		subtask = "help";
		if (args.size() > 0)
		{
			subtask = args.remove(0);
		}
		try
		{
			if (subtask.equals("help"))
			{
				Help help = new Help();
				if (args.isEmpty())
				{
					help.printCommand(task);
				}
				else
				{
					// "help x" prints help for subcommand x of this task.
					help.printSubCommand(task, args.get(0));
				}
			}
			else
			{
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("task", task);
				data.put("subTask", subtask);
				data.put("args", args);
				data.put("apphome", GlobalContext.zget("/event/apphome"));
				String topic = "cliSubTask";

				// A FileNotFoundException from fire means no plugin listener took the topic. The
				// exit code becomes 1 and the task's help is shown.
				try
				{
					// will try to get a task from the currently loaded plugins
					EventEngine.fire(topic, data, new OneDispatcher());
				}
				catch (FileNotFoundException e)
				{
					// no plugin for handling this, show help
					if (GlobalContext.zget("/config/exitCode", 0) == 0)
					{
						GlobalContext.zput("/config/exitCode", 1);
					}
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, "runTask",
					        Messages.getString("ZeroCmd.unknown", subtask));
					Help help = new Help();
					help.printCommand(task);
				}
				catch (NoSuchMethodException e)
				{
					// Wrapped unchecked, so it escapes the CliException handler below.
					throw new RuntimeException(e);
				}
			}
		}
		catch (CliException ex)
		{
			if (GlobalContext.zget("/config/exitCode", 0) == 0)
			{
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
	}

	@Override
	public String getCommand()
	{
		// Before runTask runs, subtask is null and only the task name is returned.
		if (subtask == null)
		{
			return task;
		}
		return task + " " + subtask;
	}

	@Override
	public String toString()
	{
		return getCommand();
	}

}
