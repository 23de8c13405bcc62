/*
 * Adds one remote resolver host to the current module group's site.xml. runTask parses the command
 * line, which allows the -validate option, and hands the parser to addRemoteURL. That method reads
 * site.xml, rejects a host already listed for the module group, optionally checks that the host is
 * reachable, adds the resolver to the document and writes it back. Every failure is reported as a
 * CliException, which runTask turns into an exit code instead of rethrowing.
 */
package zero.cli.tasks.commands.mg;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ResolverInfo;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class AddURL extends ZeroSubTask {

	private static final String CLASS_NAME = AddURL.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * Run the task.
	 * 
	 * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
	 */
	@Override
	public void runTask(List<String> args) {
		String sourceMethod = "runTask";

		if (log.isLoggable(Level.FINEST)) {
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "args={0}", args);
		}

		try {
			CommandLine parser = new CommandLine();
			parser.setValidOptions(getSupportedOptions(), 1);
			parser.parse(args);
			addRemoteURL(parser);
		} catch (CliException ex) {
			// Only a zero exit code is overwritten, so ALREADY_EXISTS set by the duplicate-host
			// check stays the final code instead of becoming FAILED. The exception is swallowed
			// here, so onCliSubTask does not wrap it in a RuntimeException.
			if (GlobalContext.zget("/config/exitCode", 0) == 0) {
				GlobalContext.zput("/config/exitCode", ZeroBaseTask.FAILED);
			}
		}
	}

	protected void addRemoteURL(CommandLine parser) throws CliException {
		String sourceMethod = "addRemoteURL";
		// The module group comes from the repository, not from the command line; the only
		// positional argument is the host.
		String moduleGroup = getRepository().getModuleGroup();

		File moduleGroupDir = getRepository().getModuleGroupDir(moduleGroup);
		File siteXml = new File(moduleGroupDir, "site.xml");

		if (siteXml.exists()) {
			String host = parser.getArguments().get(0);

			try {
				Document doc = null;
				try {
					doc = ToolsUtils.readDocument(siteXml);
				} catch (Exception ex) {
					String msg = Messages.getString("readDocumentError", ToolsUtils.getPath(siteXml));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);

					throw new CliException(ex);
				}

				ResolverInfo resolverInfo = new ResolverInfo(host);
				// The host is replaced by the form ResolverInfo reports, so the duplicate check
				// compares that form. If the constructor throws, host still holds the raw argument
				// for the malformed-URL message.
				host = resolverInfo.getHost();

				Map<String, String> hosts = null;
				try {
					hosts = Info.getResolverWithHostMap(getRepository(), moduleGroup);
				} catch (Exception ex) {
					if (log.isLoggable(Level.FINER)) {
						LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not get the list of hosts", ex);
					}
					// A failure to list the existing hosts is only logged at FINER. It skips the
					// duplicate check instead of failing the command.
					hosts = null;
				}

				if (hosts != null) {
					for (Entry<String, String> entry : hosts.entrySet()) {
						// Only the map values are compared with the host; the keys are ignored.
						if (host.equals(entry.getValue())) {
							String msg = Messages.getString("AddUrl.duplicateHost", host, moduleGroup);
							LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);

							if (GlobalContext.zget("/config/exitCode", 0) == 0) {
								GlobalContext.zput("/config/exitCode", ZeroBaseTask.ALREADY_EXISTS);
							}

							throw new CliException();
						}
					}
				}

				if (parser.hasOption("-validate")) {
					if (!resolverInfo.hostExists()) {
						String msg = Messages.getString("AddUrl.hostDoesNotExist", resolverInfo.getHost());
						LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
						throw new CliException();
					}
				}

				// The resolver is added to the in-memory document only. site.xml on disk is
				// unchanged until the write below, so any earlier failure leaves the file as it
				// was.
				String resolver = resolverInfo.addResolver(doc);

				try {
					ToolsUtils.writeDocument(siteXml, doc);
					String msg = "Added resolver {0} to chain {1}";
					LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg, new Object[] { resolver, "remote" });
				} catch (Exception ex) {
					String msg = Messages.getString("writeDocumentError", ToolsUtils.getPath(siteXml));
					LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
					throw new CliException(ex);
				}
			} catch (MalformedURLException ex) {
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("malformedURL", host), ex);
				throw new CliException(ex);
			}

		} else {
			String msg = Messages.getString("Repository.siteXmlFileRequired", moduleGroup);
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
			throw new CliException();
		}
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
		return Messages.getString("ZeroCmd.moduleGroupAddURL");
	}
}
