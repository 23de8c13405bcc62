/*
 * Implements the repository info command: it records the local repository path, collects the
 * subdirectories of the repository root that the repository reports as configured module groups,
 * and builds one map per group via mg.Info.getModuleGroupMap. All three go into a single map under
 * fixed label keys, which is printed as JSON or logged as readable text with each group shown by
 * mg.Info.displayModuleGroupMap. XML, transform, I/O and CLI failures set the exit code to 1 if it
 * is still 0.
 */
package zero.cli.tasks.commands.repo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class Info extends ZeroSubTask {

	private static final String CLASS_NAME = Info.class.getCanonicalName();

	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * These labels are the key names in the JSON output, so renaming them changes what JSON
	 * consumers see.
	 */
	final static private String CONFIGURED_MODULE_GROUPS = "configured module groups";

	final static private String LOCAL_REPOSITORY_PATH = "local repository path";

	final static private String MODULE_GROUPS = "module groups";

	@Override
	public void runTask(java.util.List<String> args) {
		String sourceMethod = "runTask";
		if (log.isLoggable(Level.FINEST)) {
			LogHelper
					.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "repo info");
		}
		try {

			CommandLine parser = new CommandLine();
			java.util.List<String> options = new ArrayList<String>();
			options.add("-json");
			parser.setValidOptions(options, 0);
			parser.parse(args);

			Map<String, Object> map = new HashMap<String, Object>();

			File repo = getRepository().getRepoRoot();

			map.put(LOCAL_REPOSITORY_PATH, ToolsUtils.getPath(repo));

			File repositoryRoot = getRepository().getRepoRoot();
			// this will filter in all subdirectories that aren't hidden
			// directories starting with a '.' character
			File[] dirs = ToolsUtils.listFiles(repositoryRoot,
					new ToolsUtils.NonHiddenDirectoryFileFilter());
			java.util.List<String> knownGroups = new ArrayList<String>();

			// A directory counts only if the repository reports it as a configured module group;
			// other visible directories are dropped.
			for (File dir : dirs) {
				if (getRepository().isModuleGroupConfigured(dir.getName())) {
					knownGroups.add(dir.getName());
				}
			}

			map.put(MODULE_GROUPS, knownGroups);

			if (knownGroups != null) {
				java.util.List<Object> allConfigured = new ArrayList<Object>();
				// One map per known group, in the same order as the group names.
				for (String known : knownGroups) {
					Map<String, Object> conf = zero.cli.tasks.commands.mg.Info
							.getModuleGroupMap(getRepository(), known);
					allConfigured.add(conf);
				}
				map.put(CONFIGURED_MODULE_GROUPS, allConfigured);
			}

			boolean json = parser.hasOption("-json");
			if (json) {
				GlobalContext.zput("/tmp/task/noMessage",
						(Boolean.TRUE));
				try {
					System.out.println(Json.encode(map, true));
				}
				catch (Exception ex) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
							ex.getMessage(), ex);
					// This CliException is caught by the handler at the end of this method, which
					// sets the exit code.
					throw new CliException(ex);
				}
			} else {
				// Text mode logs the path, a blank line, the group names as a list's string form,
				// and then each configured group.
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
						.getString("Info.localRepositoryLocation",
								map.get(LOCAL_REPOSITORY_PATH)));
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, "");
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
						.getString("Info.knownModuleGroups",
								map.get(MODULE_GROUPS).toString()));

				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
						.getString("Info.displayConfiguredModuleGroups"));
				// The type checks guard the casts: an entry that is not a map logs an
				// incorrectFormat warning instead of throwing ClassCastException.
				Object obj = map.get(CONFIGURED_MODULE_GROUPS);
				if (obj instanceof java.util.List<?>) {
					java.util.List<?> mgs = (java.util.List<?>) obj;
					for (Object mg : mgs) {
						if (mg instanceof Map<?, ?>) {
							LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
									"");
							// Each group is printed with a tab indent between blank lines.
							zero.cli.tasks.commands.mg.Info.displayModuleGroupMap(
									log, (Map) mg, "\t");
							LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
									"");
						} else {
							LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
									Messages.getString("Info.incorrectFormat"));
						}
					}
				} else {
					LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
							Messages.getString("Info.incorrectFormat"));
				}
			}
		}
		catch (TransformerConfigurationException ex) {
			// All five XML and I/O handlers log the same warning with the exception and apply the
			// same exit code rule.
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages
					.getString("Info.couldNotObtainModuleGroups"), ex);
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
		catch (SAXException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages
					.getString("Info.couldNotObtainModuleGroups"), ex);
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
		catch (ParserConfigurationException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages
					.getString("Info.couldNotObtainModuleGroups"), ex);
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
		catch (TransformerException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages
					.getString("Info.couldNotObtainModuleGroups"), ex);
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
		catch (IOException ex) {
			LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages
					.getString("Info.couldNotObtainModuleGroups"), ex);
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
		catch (CliException ex) {
			// CliException comes from parsing or JSON encoding and is not logged again here.
			if (GlobalContext.zget("/config/exitCode",
					Integer.valueOf(0)).intValue() == 0) {
				GlobalContext.zput("/config/exitCode",
						Integer.valueOf(1));
			}
		}
	}

	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.repoInfo");
	}
}
