/*
 * Runs the module-group update command: it pushes a default context for the repository's module
 * group, parses the options, and then either hands any positional arguments to Get or syncs the
 * whole group through SyncRepository from the local and remote resolvers. The resulting module
 * names are printed as one JSON array on standard output or logged one per line. Every failure
 * path sets "/config/exitCode" in GlobalContext to 1 only while it is still 0, so an earlier
 * nonzero code is kept. The context is popped in the finally block on every exit.
 */
package zero.cli.tasks.commands.mg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SyncRepository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class Update extends ZeroSubTask {

	private static final String CLASS_NAME = Update.class.getCanonicalName();

	private static final Logger log = Logger.getLogger(CLASS_NAME);

	@Override
	public void runTask(List<String> args) {
		String sourceMethod = "runTask";
		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
					"modulegroup update");
		}
		try {
			// The context is pushed before parsing, inside the try, so that even a parse failure
			// reaches the finally block that pops it again.
			ZeroContext.pushDefaultZeroContext(false, getRepository(),
					getRepository().getModuleGroup());

			CommandLine parser = new CommandLine();
			List<String> options = getSupportedOptions();

			parser.setValidOptions(options, -1);

			parser.parse(args);

			// With positional arguments, Get fetches those modules; with none, the whole module
			// group is updated.
			if (parser.getArguments().size() > 0) {
				Get get = new Get();
				get.getModules(parser);
			} else {
				this.updateModules(parser);
			}
			// Errors collected by Report mark the run as failed even when no exception reached
			// this method; an existing nonzero exit code is left alone.
			if (Report.reportErrors()
					&& GlobalContext.zget("/config/exitCode",
							Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
		catch (TimeOutException ex) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
					ex.getMessage(), ex);

			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
			return;
		}
		catch (ResolveException ex) {
			// The message lists the missing dependencies first and then the failed downloads, each
			// entry indented on its own line. The newline before the downloads header is added
			// only when the first part is non-empty. For example, one missing dependency and no
			// failed downloads gives the missing header plus "\n      " and that dependency.
			List<Dependency> missingDependencies = ex.getMissingDependencies();
			StringBuilder message = new StringBuilder();
			if (missingDependencies.size() > 0) {
				message.append(Messages.getString("Zero.missingDependencies"));
				for (Dependency d : missingDependencies) {
					message.append("\n      ");
					message.append(d.toString());
				}
			}
			List<Artifact> failedDownloads = ex
					.getFailedArtifactDownloads();
			if (failedDownloads.size() > 0) {
				if (message.length() > 0) {
					message.append('\n');
				}
				message.append(Messages.getString("Zero.failedDownloads"));
				for (Artifact a : failedDownloads) {
					message.append("\n      ");
					message.append(a.toString());
				}
			}
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
					message.toString());

			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
			return;
		}
		catch (CliException ex) {
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
			return;
		}
		finally {
			ZeroContext.popContext();
		}
	}

	/**
	 * Resolve failures during the sync are logged at INFO and not rethrown, so the listing below
	 * still runs with whatever sync.getModules() returns; only encoding errors and exceptions from
	 * the sync setup propagate to runTask.
	 */
	public void updateModules(CommandLine parser) throws CliException,
			ResolveException, TimeOutException {
		String sourceMethod = "updateModules";
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
				.getString("operationCanTakeTime"));

		Map<String, String> options = new HashMap<String, String>();
		String numofversions = parser.getOption("-n");
		// A missing, empty or "_DEFAULT_" value of -n becomes "1". The value is passed on as a
		// string and is not checked for being numeric here.
		if ((numofversions == null) || (numofversions.length() == 0) || "_DEFAULT_".equals(numofversions)) {
			numofversions = "1";
		}
		options.put("numOfVersions", numofversions);

		// Stored as the string "true" or "false" because the options map holds only strings.
		Boolean report = parser.hasOption("-report");
		options.put("report", report.toString());

		String natives = parser.getOption("-natives");
		// The native configuration is set on the repository before the SyncRepository is built on
		// it; "_DEFAULT_" leaves the configuration unchanged.
		if ((natives != null) && (!"_DEFAULT_".equals(natives))) {
			getRepository().setResolveConfiguration(natives);
		}

		SyncRepository sync = new SyncRepository(getRepository());
		try {
			sync.updateDependencies("local", "remote", "localThenRemote",
					options);
		}
		catch (ResolveException ex) {
			// Same message layout as in runTask, but indented with a tab and logged at INFO
			// instead of SEVERE.
			List<Dependency> missingDependencies = ex.getMissingDependencies();
			StringBuilder message = new StringBuilder();
			if (missingDependencies.size() > 0) {
				message.append(Messages.getString("Zero.missingDependencies"));
				for (Dependency d : missingDependencies) {
					message.append("\n\t");
					message.append(d.toString());
				}
			}
			List<Artifact> failedDownloads = ex
					.getFailedArtifactDownloads();
			if (failedDownloads.size() > 0) {
				if (message.length() > 0) {
					message.append('\n');
				}
				message.append(Messages.getString("Zero.failedDownloads"));
				for (Artifact a : failedDownloads) {
					message.append("\n\t");
					message.append(a.toString());
				}
			}
			LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
					message.toString());

		}

		// A null list means no modules to report and goes to the else branch; a non-null list is
		// sorted in place, so both output forms are alphabetical.
		List<String> artifacts = sync.getModules();
		if (artifacts != null) {
			Collections.sort(artifacts);
		}

		boolean json = parser.hasOption("-json");
		if (artifacts != null) {
			List<String> results = new ArrayList<String>();
			if (!json) {
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
						Messages.getString("Zero.getList"));
			}
			for (String artifact : artifacts) {
				if (json) {
					results.add(artifact);
				} else {
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
							artifact);
				}
			}
			if (json) {
				// Set before printing in each JSON branch here and in the other commands.
				GlobalContext.zput("/tmp/task/noMessage",
						(Boolean.TRUE));
				try {
					System.out.println(Json.encode(results, true));
				}
				catch (Exception ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							ex.getMessage(), ex);
					// Encoding failure becomes a CliException, which runTask turns into exit code
					// 1.
					throw new CliException(ex);
				}
			}
		} else {
			if (json) {
				GlobalContext.zput("/tmp/task/noMessage",
						(Boolean.TRUE));
				// A null result still prints an empty JSON array, so output in JSON mode is always
				// parseable.
				System.out.println("[]");
			} else {
				String msg = Messages.getString("noModulesUpdated");
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
			}
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.moduleGroupUpdate");
	}

	/**
	 * A new list is built on each call, so callers can change it freely.
	 */
	public List<String> getSupportedOptions() {
		List<String> options = new ArrayList<String>();
		options.add("-n");
		options.add("-report");
		options.add("-json");
		options.add("-natives");
		return options;
	}
}
