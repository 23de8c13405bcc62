/*
 * Lists the modules of a repository: the single argument is taken as a module group if it names an
 * entry of the repository root, otherwise as a path to a local repository. A group is searched
 * with the "local" resolver on a fresh Repository set to that group; a path is searched with the
 * "userhome" resolver on that directory. An argument that is neither ends with exit code 1.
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
import zero.cli.tasks.commands.Search;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class List extends ZeroSubTask {

	private static final String CLASS_NAME = List.class.getCanonicalName();

	private static final Logger log = Logger.getLogger(CLASS_NAME);

	@Override
	public void runTask(java.util.List<String> args) {
		String sourceMethod = "runTask";
		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
					"modulegroup list");
		}
		try {
			CommandLine parser = new CommandLine();
			java.util.List<String> options = new ArrayList<String>();
			options.add("-json");
			parser.setValidOptions(options, 1);
			parser.parse(args);

			// The first positional argument is tried as a group name before being tried as a path.
			String moduleGroup = parser.getArguments().get(0);
			String localRepoPath = null;
			File localRepo = null;

			File repositoryRoot = getRepository().getRepoRoot();
			// The root lists every entry name, files included, and the match is an exact string
			// comparison. For example, "default" matching a root entry is a group, while
			// "/tmp/repo" is treated as a path.
			java.util.List<String> knownGroups = Arrays.asList((repositoryRoot
					.list()));
			if (!knownGroups.contains(moduleGroup)) {
				moduleGroup = null;
				localRepoPath = parser.getArguments().get(0);
				localRepo = new File(localRepoPath);
				if (!localRepo.exists()) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							Messages.getString("List.notValidModuleGroupOrPath",
									parser.getArguments().get(0)));
					// The error is already logged, so the empty CliException only serves to set
					// the exit code below.
					throw new CliException();
				}
			}

			String resolver = "local";

			Search repoSearch = new Search();
			// A new Repository is used rather than getRepository(), so the group chosen here does
			// not change the task's own repository.
			Repository repository = new Repository(ZeroBaseTask.getZeroHomeFile(), ZeroBaseTask.getAppRoot());
			if (moduleGroup != null) {
				repository.setModuleGroup(moduleGroup);
			} else if (localRepo != null) {
				resolver = "userhome";
				repoSearch.setLocalRepo(localRepo);
			}

			// The dependency pattern has every colon-separated part as a wildcard; Search receives
			// the parser along with the other inputs.
			repoSearch.search(new Dependency("*:*:*"), resolver, repository,
					parser);
		}
		catch (CliException ex) {
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.moduleGroupList");
	}

}
