/*
 * Creates a module group by building its site.xml from a default template plus one resolver per
 * host. runTask takes the module group name as the first argument and any further arguments as
 * hosts, falling back to the hosts the bootstrap data lists for that group. It refuses a group
 * that is already configured except in one case, then turns the hosts into resolvers with
 * getResolvers and passes them to setupRepo. Failures end as a CliException, which runTask
 * converts into an exit code.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import zero.cli.tasks.Bootstrap;
import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ResolverInfo;
import zero.cli.tasks.commands.ResolverType;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Manager;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Create extends ZeroSubTask {
	private static final String CLASS_NAME = Create.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	private static final String SETUP_DIR = "setup";
	private static final String DEFAULT_MAVEN_HOST = "http://repo1.maven.org/maven2/";

	/*
	 * (non-Javadoc)
	 * 
	 * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
	 */
	@Override
	public void runTask(List<String> args) {
		String sourceMethod = "runTask";

		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup create");
		}

		try {
			CommandLine parser = new CommandLine();
			parser.setValidOptions(getSupportedOptions(), -1);
			parser.parse(args);

			List<String> parsedArgs = parser.getArguments();

			if (parsedArgs.size() <= 0) {
				String msg = Messages.getString("Zero.requiredParameter", "modulegroup");
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				throw new CliException(msg);
			}

			// remove(0) leaves only the hosts in parsedArgs, and hosts is the same list. So
			// parsedArgs still holds only the hosts typed on the command line, even after hosts is
			// replaced by the bootstrap lookup below.
			String moduleGroup = parsedArgs.remove(0);
			validateModuleGroupName(moduleGroup);
			File zeroHome = ZeroBaseTask.getZeroHomeFile();
			List<String> hosts = parsedArgs;

			if (hosts.size() == 0) {
				try {
					hosts = Bootstrap.getModuleGroupHost(zeroHome, moduleGroup);
				} catch (IOException ex) {
					String msg = Messages.getString("getHostIOError", moduleGroup);
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			}

			if (getRepository().isModuleGroupConfigured(moduleGroup)) {
				String bootstrapModuleGroup = null;
				try {
					bootstrapModuleGroup = Bootstrap.getModuleGroup(zeroHome);
				} catch (IOException ex) {
					String msg = Messages.getString("getBootstrapMGIOError");
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
				
				String resolve_cli = System.getenv("RESOLVE_CLI");
				String msg = Messages.getString("ModuleGroup.mgExists", moduleGroup);
				
				// An already configured group may go on only when it is the bootstrap module
				// group, no hosts were given on the command line, and RESOLVE_CLI is set to any
				// value. For example, create with the bootstrap group name and no hosts goes on
				// with an INFO message when RESOLVE_CLI is set, but fails with ALREADY_EXISTS when
				// it is not.
				if (!moduleGroup.equals(bootstrapModuleGroup) || parsedArgs.size() != 0 || resolve_cli == null) {
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					if (GlobalContext.zget("/config/exitCode", 0) == 0) {
						GlobalContext.zput("/config/exitCode", ZeroBaseTask.ALREADY_EXISTS);
					}
					
					throw new CliException();
				} else {
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
				}
			}

			// Both null and empty are checked, since hosts may come from the bootstrap lookup
			// rather than the command line.
			if (hosts == null || hosts.size() == 0) {
				String msg = Messages.getString("ModuleGroupCreate.noHosts", moduleGroup);
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);

				if (log.isLoggable(Level.FINE)) {
					LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "No hosts found for {0} in {1}", new Object[] { moduleGroup, Bootstrap.getBootstrapFile(zeroHome) });
				}

				throw new CliException();
			}

			List<ResolverInfo> resolvers = getResolvers(hosts);
			setupRepo(moduleGroup, resolvers, parser.hasOption("-validate"));

		} catch (CliException ex) {
			// An exit code that is already set, such as ALREADY_EXISTS from the check above, is
			// kept. The exception is swallowed, so onCliSubTask does not rethrow it.
			if (GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", ZeroBaseTask.FAILED);
			}
		}
	}

	public void setupRepo(String moduleGroup, List<ResolverInfo> resolvers, boolean validate) throws CliException {
		String sourceMethod = "setupRepo";

		if (log.isLoggable(Level.FINE)) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "setupRepo {0}", moduleGroup);
		}

		// Every resolver is checked before failing, so all unreachable hosts are logged in one run
		// rather than only the first.
		if (validate) {
			boolean validateFailed = false;

			for (ResolverInfo resolverInfo : resolvers) {
				if (!resolverInfo.hostExists()) {
					String msg = Messages.getString("AddUrl.hostDoesNotExist", resolverInfo.getHost());
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
					validateFailed = true;
				}
			}

			if (validateFailed) {
				throw new CliException();
			}
		}

		File mGroupDir = getRepository().getModuleGroupDir(moduleGroup);
		File siteXml = new File(mGroupDir, "site.xml");

		// An existing site.xml is left untouched. When the setup directory under the config home
		// is missing, nothing is written either, and neither case raises an error.
		if (!siteXml.exists()) {
			File zeroHome = getRepository().getZerohome();
			File setupDir = new File(Manager.getConfigHome(zeroHome), SETUP_DIR);

			if (setupDir.exists()) {
				File target = ToolsUtils.createFile(mGroupDir, "site.xml");

				if (target.exists()) {
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("RepoCreate.siteExists", ToolsUtils.getPath(target)));
				} else {
					if (log.isLoggable(Level.FINE)) {
						LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Module group {0} is unknown, use the default setup configuration", moduleGroup);
					}

					// The same default template is used for every group. The resolvers are added
					// to it in list order, so the default maven resolver, when present, is added
					// last.
					File defaultSiteXml = ToolsUtils.createFile(setupDir, "default", "site.xml");
					Document doc;

					try {
						doc = ToolsUtils.readDocument(defaultSiteXml);
					} catch (Exception ex) {
						String msg = Messages.getString("readDocumentError", ToolsUtils.getPath(siteXml));
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
						throw new CliException(ex);
					}

					for (ResolverInfo resolver : resolvers) {
						resolver.addResolver(doc);
					}

					try {
						// The directory holding site.xml is created first, since a new module
						// group may not have one yet.
						ToolsUtils.mkdirs(siteXml.getParentFile());
						ToolsUtils.writeDocument(siteXml, doc);
					} catch (Exception ex) {
						String msg = Messages.getString("writeDocumentError", ToolsUtils.getPath(siteXml));
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
						throw new CliException(ex);
					}
				}
			}
		}
	}

	protected void validateModuleGroupName(String moduleGroup) throws CliException {
		String sourceMethod = "validateModuleGroupName";

		// Module group names must pass the same check ToolsUtils applies to application names.
		if (!ToolsUtils.validateAppName(moduleGroup)) {
			String msg = Messages.getString("invalidModuleGroupName", moduleGroup);

			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException(msg);
		}
	}

	/**
	 * Builds resolvers in host order and adds one for the default maven host only when none of the
	 * given hosts resolved to the maven type. For example, two non-maven hosts yield three
	 * resolvers with the maven one last, and an empty list yields only the default one. A
	 * malformed host stops the whole list with a CliException.
	 */
	public static List<ResolverInfo> getResolvers(List<String> hosts) throws CliException {
		List<ResolverInfo> resolvers = new ArrayList<ResolverInfo>();
		boolean foundMaven = false;

		for (String host : hosts) {

			try {
				ResolverInfo info = new ResolverInfo(host);

				if (info.getResolver() == ResolverType.maven) {
					foundMaven = true;
				}

				resolvers.add(info);
			} catch (MalformedURLException e) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, "getResolvers", Messages.getString("malformedURL", host), e);
				throw new CliException(e);
			}
		}

		if (!foundMaven) {
			ResolverInfo resolverInfo = new ResolverInfo(ResolverType.maven, DEFAULT_MAVEN_HOST);
			resolvers.add(resolverInfo);
		}

		return resolvers;
	}

	/**
	 * Returns a list of strings representing the options we support
	 * 
	 * @return list of options
	 */
	public List<String> getSupportedOptions() {
		List<String> options = new ArrayList<String>();

		options.add("-validate");
		return options;
	}

	/**
	 * @return the command
	 */
	@Override
	public String getCommand() {
		return Messages.getString("ZeroCmd.moduleGroupCreate");
	}
}
