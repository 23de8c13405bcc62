/*
 * Synchronises modules from a sync resolver into the repository: matching dependencies are
 * searched for by name, then fetched through GetModules with a second try on "remote" for
 * downloads that fail. getDependencies searches for caller-given patterns, while
 * updateDependencies starts from the modules already found locally. The options map controls how
 * many versions are taken and whether only a report is produced. After either call, getModules()
 * returns the fetched module strings, with no repeats.
 */
package zero.cli.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.commands.Search;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.GetModules;

public class SyncRepository {
	public static final String	LATEST		= "latest";
	public static final String	NUM_OF_VERSIONS	= "numOfVersions";
	public static final String	REPORT_ONLY		= "report";

	private List<String> modules	= null;
	private Repository	repository;

	public SyncRepository(Repository repository) {
		this.repository = repository;
	}

	public void getDependencies(List<Dependency> dependencies, String syncResolverName, String getResolverName, Map<String, String> options)
			throws ResolveException, CliException, TimeOutException {
		// The caller's own list is used, so when it is empty the wildcard entry is added to that
		// list itself.
		List<Dependency> deps = dependencies;
		if (deps.isEmpty()) {
			Dependency dep = new Dependency();
			dep.org = "*";
			dep.name = "*";
			dep.name = "*";
			deps.add(dep);
		}

		modules = new ArrayList<String>();

		Integer numOfVersions = null;
		// A LATEST value of "true" in any case sets one version and causes NUM_OF_VERSIONS to be
		// ignored. A non-numeric count becomes CliException, and null is passed on when neither
		// option is set.
		if (options.get(LATEST) != null && options.get(LATEST).equalsIgnoreCase("true")) {
			numOfVersions = 1;
		}

		if (numOfVersions == null && options.get(NUM_OF_VERSIONS) != null) {
			String num = options.get(NUM_OF_VERSIONS);
			try {
				numOfVersions = Integer.valueOf(num);
			} catch (NumberFormatException ex) {
				throw new CliException(ex);
			}
		}

		Search search = new Search();
		search.setRepository(repository);

		List<Dependency> allDependencies = new ArrayList<Dependency>();
		for (Dependency dep : deps) {
			List<Dependency> results = search.search(dep, syncResolverName, numOfVersions);
			allDependencies.addAll(results);
		}

		boolean reportOnly = false;
		String report = options.get(REPORT_ONLY);
		if (report != null) {
			// Boolean.parseBoolean treats anything other than "true" in any case as false.
			reportOnly = Boolean.parseBoolean(report);
		}

		getModules(allDependencies, getResolverName, reportOnly);
	}

	public void updateDependencies(String localResolverName, String syncResolverName, String getResolverName, Map<String, String> options)
			throws ResolveException, CliException, TimeOutException {
		// The new list is empty, so the search always starts from org "*", name "*" and revision
		// "+".
		List<Dependency> deps = new ArrayList<Dependency>();
		if (deps.isEmpty()) {
			Dependency dep = new Dependency();
			dep.org = "*";
			dep.name = "*";
			dep.revision = "+";
			deps.add(dep);
		}

		modules = new ArrayList<String>();

		Integer numOfVersions = null;
		if (options.get(LATEST) != null && options.get(LATEST).equalsIgnoreCase("true")) {
			numOfVersions = 1;
		}

		if (numOfVersions == null && options.get(NUM_OF_VERSIONS) != null) {
			String num = options.get(NUM_OF_VERSIONS);
			try {
				numOfVersions = Integer.valueOf(num);
			} catch (NumberFormatException ex) {
				throw new CliException(ex);
			}
		}

		Search search = new Search();
		search.setRepository(repository);

		List<Dependency> localModules = new ArrayList<Dependency>();
		for (Dependency dep : deps) {
			// Only one version of each local match is taken.
			List<Dependency> results = search.search(dep, "local", 1);
			localModules.addAll(results);
		}
		// With no local modules, nothing is searched remotely and modules stays an empty list.
		if (!localModules.isEmpty()) {
			List<Dependency> updateDependencies = new ArrayList<Dependency>();
			for (Dependency localModule : localModules) {
				// getDynamicRevision returns "+" for every module here, so each local module is
				// searched on the sync resolver for any revision unless a subclass overrides it.
				String revision = getDynamicRevision(localModule, deps);
				updateDependencies.add(new Dependency(localModule.org, localModule.name, revision));
			}

			List<Dependency> remoteModules = new ArrayList<Dependency>();
			for (Dependency dep : updateDependencies) {
				List<Dependency> results = search.search(dep, syncResolverName, numOfVersions);
				remoteModules.addAll(results);
			}

			boolean reportOnly = false;
			String report = options.get(REPORT_ONLY);
			if (report != null) {
				reportOnly = Boolean.parseBoolean(report);
			}

			getModules(remoteModules, getResolverName, reportOnly);
		}
	}

	/**
	 * Does nothing for an empty list. Expects modules to have been set first by a public method or
	 * setModules.
	 */
	protected void getModules(List<Dependency> requestedDeps, String getResolverName, boolean reportOnly) throws ResolveException, CliException,
			TimeOutException {
		if (requestedDeps.size() > 0) {
			GetModules getModules = new GetModules(repository);
			getModules.setReportOnly(reportOnly);
			getModules.setResolver(getResolverName);
			try {
				try {
					getModules.get(requestedDeps);
				} catch (ResolveException ex) {
					List<Dependency> failedDownloads = ex.getFailedDownloads();
					// Only the failed downloads are retried on "remote", without transitives; when
					// nothing failed or "remote" was already used, the exception is rethrown.
					if (failedDownloads.size() > 0 && !!!"remote".equals(getResolverName)) {
						getModules.setTransitives(false);
						getModules.setResolver("remote");
						getModules.get(failedDownloads);
					} else {
						throw ex;
					}
				}
			} finally {
				// Runs even when get throws, so modules that were fetched before a failure are
				// still recorded, without duplicates.
				List<Dependency> resolvedModules = getModules.getRemoteModules();
				for (Dependency resolvedModule : resolvedModules) {
					String resolved = resolvedModule.toString();
					if (!!!modules.contains(resolved)) {
						modules.add(resolved);
					}
				}
			}
		}
	}

	protected String getDynamicRevision(Dependency localModule, List<Dependency> deps) {
		return "+";
	}

	/**
	 * Returns null until one of the public methods or setModules has run.
	 */
	public List<String> getModules() {
		return modules;
	}

	protected void setModules(List<String> modules) {
		this.modules = modules;
	}
}
