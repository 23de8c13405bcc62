/*
 * Resolves the script for a command-line task and subtask pair: both names are read from the
 * global context, app/tasks/<task>/<subtask> is looked up with the extension list from
 * /config/tasks/defaultExtensions, and the script's canonical path is posted as a handler to the
 * resolved-handlers event. A missing name throws, while a missing script or a failing path lookup
 * posts nothing.
 */
package zero.core.tasks;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.kernel.context.GlobalContextURIs;

public class SubTaskResolver {

	public void onResolveHandlers() {
		final String clitask = (String) GlobalContext.zget("/event/task", null);
		if (clitask == null) {
			throw new RuntimeException(_logger.getResourceBundle().getString(
					"MISSING_TASK_ARG"));
		}

		final String subtask = (String) GlobalContext.zget("/event/subTask", null);
		if (subtask == null) {
			throw new RuntimeException(_logger.getResourceBundle().getString(
					"MISSING_SUBTASK_ARG"));
		}

		File script = VDirectory.getVFile("app/tasks/" + clitask + "/" + subtask,
				(List<String>) GlobalContext.zget("/config/tasks/defaultExtensions"));
		// No script exists for this pair, so the method returns and no handler is posted.
		if (script == null)
			return;

		HandlerInfo info = new HandlerInfo();

		try {
			info.handler = script.getCanonicalPath();

		} catch (IOException e) {
			// Logged with both names as message arguments; the return skips the post.
			LogHelper.log(_logger, Level.SEVERE,
							CLASS_NAME,
							"onResolveHandlers",
							"SUBTASK_IMPL_NOT_FOUND",
							new Object[] { clitask, subtask }, e);
			return;
		}

		HandlerData handlerData = new HandlerData(info);

		GlobalContext.zpost(GlobalContextURIs.Event.RESOLVED_HANDLERS, handlerData);

	}

	private static final String CLASS_NAME = SubTaskResolver.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME,
			"zero.kernel.messages");
}
