/*
 * Publishes a module into either a known module group or a directory path given as the single
 * argument. A name matching an entry of the repository root sets that group on a fresh Repository.
 * Any other argument is treated as a path, and publishing goes through the "userhome" resolver
 * into that directory, which is created first if it does not exist. The actual work is done by
 * commands.Publish.publishModule; a CliException sets the exit code to 1 if it is still 0.
 */
package zero.cli.tasks.commands.repo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Publish extends ZeroSubTask {

	private static final String CLASS_NAME = Publish.class.getCanonicalName();

	private static final Logger log = Logger.getLogger(CLASS_NAME);

	@Override
	public void runTask(java.util.List<String> args) {
		String sourceMethod = "runTask";
		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
					"args={0}", args);
		}
		try {
			CommandLine parser = new CommandLine();
			parser.setValidOptions(getSupportedOptions(), 1);
			parser.parse(args);

			String moduleGroup = parser.getArguments().get(0);
			String userhomePath = null;

			File repositoryRoot = getRepository().getRepoRoot();
			java.util.List<String> knownGroups = Arrays.asList((repositoryRoot.list()));
			if (!knownGroups.contains(moduleGroup)) {
				moduleGroup = null;
				// Backslashes become forward slashes, so "C:\repo\mods" becomes "C:/repo/mods".
				userhomePath = parser.getArguments().get(0).replace('\\', '/');
			}

			Repository repository = new Repository(ZeroBaseTask.getZeroHomeFile(),
					ZeroBaseTask.getAppRoot());
			zero.cli.tasks.commands.Publish publish = new zero.cli.tasks.commands.Publish();

			if (moduleGroup != null) {
				repository.setModuleGroup(moduleGroup);
			} else if (userhomePath != null) {
				publish.setResolver("userhome");
				File localRepo = new File(userhomePath);
				publish.setLocalRepository(localRepo);
				// Unlike repo list, a missing path is not an error here: the directory is created
				// before publishing.
				if (!localRepo.exists()) {
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
							Messages.getString("createDirectory", ToolsUtils
									.getPath(localRepo)));
					ToolsUtils.mkdirs(localRepo);
				}
			}

			// The whole parser is passed on, so the -f, -ivy and -overwrite options are not read
			// in this class.
			publish.publishModule(repository, parser);
		}
		catch (CliException ex) {
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
	}

	public java.util.List<String> getSupportedOptions() {
		java.util.List<String> options = new ArrayList<String>();
		options.add("-f");
		options.add("-ivy");
		options.add("-overwrite");
		return options;
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.publish");
	}

}
