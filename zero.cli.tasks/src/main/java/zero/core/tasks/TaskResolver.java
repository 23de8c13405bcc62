/*
 * Resolves the script for a command-line task: the name read from /event/task selects
 * app/tasks/<task>, which is looked up with the extension list from
 * /config/tasks/defaultExtensions. The script's canonical path is posted as a handler to the
 * resolved-handlers event.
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

public class TaskResolver {

	public void onResolveHandlers() {
		final String clitask = (String) GlobalContext.zget("/event/task", null);
		if (clitask == null) {
			throw new RuntimeException(_logger.getResourceBundle().getString(
					"MISSING_TASK_ARG"));
		}

		File script = VDirectory.getVFile("app/tasks/" + clitask,
				(List<String>) GlobalContext.zget("/config/tasks/defaultExtensions"));

		// A null lookup means the task has no script, so nothing is posted.
		if (script == null)
			return;

		HandlerInfo info = new HandlerInfo();

		try {
			info.handler = script.getCanonicalPath();

		} catch (IOException e) {
			// Unlike a missing task name, this does not throw; it logs with the task name and
			// returns without posting.
			LogHelper.log(_logger,
							Level.SEVERE,
							CLASS_NAME,
							"onResolveHandlers",
							"TASK_IMPL_NOT_FOUND",
							clitask, e);
			return;
		}

		HandlerData handlerData = new HandlerData(info);
		GlobalContext.zpost(GlobalContextURIs.Event.RESOLVED_HANDLERS, handlerData);

	}

	private static final String CLASS_NAME = TaskResolver.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME,
			"zero.kernel.messages");
}
