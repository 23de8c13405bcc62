package zero.cli.tasks.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.plugins.version.VersionMatcher;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * <pre>
 * zero search org:module:[rev]
 * </pre>
 * 
 * List information about available modules in the resolver.
 * <ul>
 * <li>-<b>remote</b> searches for the module in the remote repository
 * instead of the local one</li>
 * <li>-<b>json</b> prints the results as JSON</li>
 * <li><i>orgId</i>:<i>moduleName</i>[:<i>revision</i>] the name to search
 * for</li>
 * </ul>
 * A missing group, name or revision, or '<b>*</b>', matches any.
 */
public class Search extends ZeroBaseTask
{
	private static final String CLASS_NAME = Search.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	/**
	 * "*" is the user-facing wildcard. "+" is the Ivy dynamic revision that matches any revision.
	 */
	public static final String MATCH_ALL = "*";
	public static final String REVISION_MATCH_ALL = "+";

	protected boolean listIbiblio = false;
	private File localRepo = null;

	@Override
	public void runTask(List<String> args)
	{
		String sourceMethod = "runTask";
		if (log.isLoggable(Level.FINEST))
		{
			LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
			        "repo search");
		}
		try
		{
			// The context is pushed before parsing so the finally block always has a matching
			// context to pop, even when parsing fails.
			ZeroContext.pushDefaultZeroContext(listIbiblio, getRepository(),
			        getRepository().getModuleGroup());

			CommandLine parser = new CommandLine();
			List<String> options = new ArrayList<String>();
			options.add("-remote");
			options.add("-json");
			parser.setValidOptions(options, -1);
			// throws an exception if options are invalid
			parser.parse(args);

			List<String> parsedArgs = parser.getArguments();
			// check the number of optional arguments allowed
			if (parsedArgs.size() > 1)
			{
				String msg = Messages.getString("Parser.wrongNumberOfOptionalArgs", 1, parsedArgs.size());
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
				throw new CliException(msg);
			}

			// handle the optional argument (search ID), if there is one;
			// otherwise match everything
			String artifact = parsedArgs.isEmpty() ? null
			        : parsedArgs.get(0);
			// With no ID, every group, name and revision matches.
			Dependency requested = new Dependency(MATCH_ALL + ":" + MATCH_ALL
			        + ":" + MATCH_ALL);
			if (artifact != null)
			{
				requested = new Dependency(artifact);
			}
			// if there is no group id, search all groups
			if (requested.org.equals(""))
			{
				requested.org = MATCH_ALL;
			}
			// if there is no name, search all names
			if (requested.name.equals(""))
			{
				requested.name = MATCH_ALL;
			}
			// if there is no rev or just a '*' rev search for all revs
			if (requested.revision.equals("") || requested.revision.equals(MATCH_ALL))
			{
				requested.revision = REVISION_MATCH_ALL;
			}

			String resolver = "local";
			if (parser.hasOption("-remote"))
			{
				resolver = "remote";
			}
			search(requested, resolver, getRepository(), parser);

			// Errors collected by Report also fail the command, even though search returned
			// normally.
			if (Report.reportErrors() && (GlobalContext.zget("/config/exitCode", 0) == 0))
			{
				// reported errors set a failing exit code
				GlobalContext.zput("/config/exitCode", 1);
			}

		}
		catch (CliException ex)
		{
			if (GlobalContext.zget("/config/exitCode", 0) == 0)
			{
				GlobalContext.zput("/config/exitCode", 1);
			}
		}
		finally
		{
			ZeroContext.popContext();
		}
	}

	public void search(Dependency dependency, String resolver,
	        Repository repository, CommandLine parser) throws CliException
	{
		String sourceMethod = "search";
		List<Dependency> searchResults = search(dependency, resolver,
		        repository);
		if (parser.hasOption("-json"))
		{
			// don't show messages
			GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
			try
			{
				// list of string results of dependency
				List<String> results = new ArrayList<String>();
				for (Dependency dep : searchResults)
				{
					results.add(dep.toString());
				}
				// In JSON mode an empty result prints an empty array; the no-results message
				// appears only in text mode.
				System.out.println(Json.encode(results, true));
			}
			catch (Exception ex)
			{
				LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
				        ex.getMessage(), ex);
				throw new CliException(ex);
			}
		}
		else
		{
			if (searchResults.isEmpty())
			{
				LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
				        Messages.getString("Search.noResults"));
			}
			else
			{
				StringBuilder message = new StringBuilder();
				for (Dependency result : searchResults)
				{
					message.append(result.toString());
					message.append('\n');
				}
				System.out.println(message);
			}
		}
	}

	/**
	 * Searches the given resolver for all the modules matching the passed in
	 * dependency.
	 * 
	 * @param dependency
	 * @return a sorted list of {@link Dependency} that match the dependency
	 *         group, artifact name and revision
	 */
	public List<Dependency> search(Dependency dependency, String resolver,
	        Repository repository) throws CliException
	{
		// Modules are listed by group and name, which may be wildcards. Then each version is
		// tested against Ivy's version matcher. Results are sorted by the natural order of
		// Dependency.
		List<Dependency> searchResults = new ArrayList<Dependency>();
		Resolver ivyResolver = new Resolver(repository);
		ivyResolver.setResolver(resolver);
		ivyResolver.setLocalRepo(localRepo);

		String revision = dependency.revision;
		// Normalised here too, because callers other than runTask may pass an empty, null or "*"
		// revision.
		if ((revision == null) || "".equals(revision))
		{
			revision = REVISION_MATCH_ALL;
		}
		if (MATCH_ALL.equals(revision))
		{
			revision = REVISION_MATCH_ALL;
		}
		ModuleRevisionId mrid = ModuleRevisionId.newInstance(dependency.org,
		        dependency.name, revision);
		Dependency[] deps = ivyResolver.listModulesByResolver(dependency.org,
		        dependency.name);
		// get the version matching from Ivy
		VersionMatcher versionMatcher = IvyContext.getContext().getIvy()
		        .getSettings().getVersionMatcher();
		for (Dependency found : deps)
		{
			String versions[] = ivyResolver.listVersionsByResolver(found.org,
			        found.name);
			// now match versions only
			for (String version : versions)
			{
				ModuleRevisionId foundMrid = ModuleRevisionId.newInstance(
				        found.org, found.name, version);
				if (versionMatcher.accept(mrid, foundMrid))
				{
					searchResults.add(new Dependency(found.org, found.name,
					        version));
				}
			}
		}

		Collections.sort(searchResults);
		return searchResults;
	}

	/**
	 * Searches the given resolver for the modules matching the passed in
	 * dependency, keeping at most numVersions matching versions per module.
	 * 
	 * @param dependency
	 * @return a sorted list of {@link Dependency} that match the dependency
	 *         group, artifact name and revision
	 */
	public List<Dependency> search(Dependency dependency, String resolver,
	        int numVersions) throws CliException
	{
		// Like the overload above, but uses this task's repository and keeps at most numVersions
		// matches per module.
		List<Dependency> searchResults = new ArrayList<Dependency>();
		Resolver ivyResolver = new Resolver(getRepository());
		ivyResolver.setResolver(resolver);
		ivyResolver.setLocalRepo(localRepo);

		String revision = dependency.revision;
		if ((revision == null) || "".equals(revision))
		{
			revision = REVISION_MATCH_ALL;
		}
		if (MATCH_ALL.equals(revision))
		{
			revision = REVISION_MATCH_ALL;
		}
		ModuleRevisionId mrid = ModuleRevisionId.newInstance(dependency.org,
		        dependency.name, revision);
		// get the version matching from Ivy
		VersionMatcher versionMatcher = IvyContext.getContext().getIvy()
		        .getSettings().getVersionMatcher();
		Dependency[] deps = ivyResolver.listModulesByResolver(dependency.org,
		        dependency.name);
		for (Dependency found : deps)
		{
			// The counter resets for each module, so the limit is per module, not in total.
			int numFoundVersions = 0;
			// Non-numeric versions are dropped first. "First" means the resolver's listing order,
			// not the newest.
			List<String> versions = fixedRevisions(ivyResolver
			        .listVersionsByResolver(found.org, found.name));
			// now match versions only
			for (String version : versions)
			{
				ModuleRevisionId foundMrid = ModuleRevisionId.newInstance(
				        found.org, found.name, version);
				if (versionMatcher.accept(mrid, foundMrid))
				{
					searchResults.add(new Dependency(found.org, found.name,
					        version));
					numFoundVersions++;
				}
				// The limit is checked after every version, so numVersions of 0 or less examines
				// only the first version and adds at most one match.
				if (numFoundVersions >= numVersions)
				{
					break;
				}
			}
		}
		Collections.sort(searchResults);
		return searchResults;
	}

	/**
	 * weed out weird versions that are non numeric
	 * 
	 * @param revisions
	 * @return the revisions with a numeric major version
	 */
	protected List<String> fixedRevisions(String[] revisions)
	{
		List<String> result = new ArrayList<String>();
		for (String revision : revisions)
		{
			if (isValid(revision))
			{
				result.add(revision);
			}
		}
		return result;
	}

	/**
	 * The part before the first '.' must parse as an int: "1.0.2" passes, while "beta.1" and ""
	 * fail.
	 */
	protected boolean isValid(String revision)
	{
		boolean result = true;
		String parts[] = revision.split("\\.");
		if (parts.length > 0)
		{
			try
			{
				// this will be our major version
				Integer.parseInt(parts[0]);
			}
			catch (NumberFormatException ex)
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	public String getCommand()
	{
		return Messages.getString("ZeroCmd.search");
	}

	/**
	 * Applies to resolvers created by later search calls; null by default.
	 */
	public void setLocalRepo(File repo)
	{
		localRepo = repo;
	}
}
