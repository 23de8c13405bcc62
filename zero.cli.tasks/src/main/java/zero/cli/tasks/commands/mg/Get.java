/*
 * Implements a subcommand that resolves the requested modules, preferring remote sources, and
 * lists what was found as INFO log lines or as a JSON array on standard output. runTask pushes a
 * default ZeroContext for the repository's module group, parses the options and calls getModules.
 * Its finally block pops the context. Timeouts, resolve failures and CLI errors become log
 * messages plus exit code 1 when the code is still 0. A separate get method resolves through
 * GetModules and stores the remote and resolved lists in fields exposed by the two getters.
 */
package zero.cli.tasks.commands.mg;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;
import static zero.core.logging.LogHelper.log;

import java.util.ArrayList;
import java.util.Arrays;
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
import zero.cli.tasks.repo.management.GetModules;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.json.Json;

/**
 * Resolves the requested modules and lists them
 */
public class Get extends ZeroSubTask {

    private static final String CLASS_NAME = Get.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Both lists are assigned only by get(); they stay null until it has run, and each call
     * replaces them.
     */
    private List<Dependency> remoteModules = null;
    private List<Dependency> modules = null;

    /**
     * One of the wildcard arguments that getModules collapses into a single "*:*" request.
     */
    public static final String ALL = "all";

    @Override
    public void runTask(List<String> args) {
        String sourceMethod = "runTask";
        if (log.isLoggable(Level.FINEST)) {
            log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup update");
        }

        try {
            // Pushed at the start of the try so the popContext in finally pairs with it on every
            // exit path.
            ZeroContext.pushDefaultZeroContext(false, this.getRepository(), this.getRepository().getModuleGroup());

            CommandLine parser = new CommandLine();
            List<String> options = getSupportedOptions();

            try {
                // A parse failure logs the "argument required" warning and is rethrown to the
                // outer CliException catch.
                parser.setValidOptions(options, 1);
                parser.parse(args);
            } catch (CliException ex) {
                String msg = Messages.getString("Get.argRequired");
                log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg);

                throw ex;
            }

            getModules(parser);
            
            // if errors were reported and the exit code is not already set, set it
            if (Report.reportErrors() && zget("/config/exitCode", 0) == 0) {
                zput("/config/exitCode", 1);
            }

        } catch (TimeOutException ex) {
            log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
            if (zget("/config/exitCode", 0) == 0) {
                zput("/config/exitCode", 1);
            }
        } catch (ResolveException ex) {
            // Builds a multi-line message: a header, then each missing dependency on its own
            // indented line, then the failed-download header and entries. A newline separates the
            // two parts only when the first is non-empty; e.g. 2 missing and 1 failed download
            // give six lines.
            List<Dependency> missingDependencies = ex.getMissingDependencies();
            StringBuilder message = new StringBuilder();
            if (missingDependencies.size() > 0) {
                message.append(Messages.getString("Zero.missingDependencies"));

                for (Dependency d : missingDependencies) {
                    message.append("\n      ");
                    message.append(d.toString());
                }
            }
            
            List<Artifact> failedDownloads = ex.getFailedArtifactDownloads();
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
            log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message.toString());
            if (zget("/config/exitCode", 0) == 0) {
                zput("/config/exitCode", 1);
            }
        } catch (CliException ex) {
            if (zget("/config/exitCode", 0) == 0) {
                zput("/config/exitCode", 1);
            }
        } finally {
            ZeroContext.popContext();
        }
    }

    public void getModules(CommandLine parser) throws CliException, ResolveException, TimeOutException {
        String sourceMethod = "getModules";

        log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("operationCanTakeTime"));

        Map<String, String> options = new HashMap<String, String>();

        // Absent, empty or "_DEFAULT_" all fall back to "1", which is passed as the string option
        // numOfVersions.
        String numofversions = parser.getOption("-n");
        if ((numofversions == null) || (numofversions.length() == 0) || "_DEFAULT_".equals(numofversions)) {
            numofversions = "1";
        }
        options.put("numOfVersions", numofversions);

        //-report switch
        Boolean report = parser.hasOption("-report");
        // Stored as the string "true" or "false" because the options map holds only strings.
        options.put("report", Boolean.toString(report));

        List<String> dependencyList = parser.getArguments();
        List<Dependency> dependencies = new ArrayList<Dependency>();

        // Check to see if natives is in play
        String natives = parser.getOption("-natives");
        // Changes the repository's resolve configuration before resolving, unless the option is
        // absent or "_DEFAULT_".
        if (natives != null && !"_DEFAULT_".equals(natives)) {
            this.getRepository().setResolveConfiguration(natives);
        }

        SyncRepository sync = new SyncRepository(this.getRepository());
        
        // Defaults to TRUE for this context; the wildcard branch below flips it to FALSE.
        ZeroContext.getContext().set("zero.context.list.ibiblio", Boolean.TRUE);

        // Check to see if they provided any args that are all, *, *:* or *:*:*
        for (String a : dependencyList) {
            // Any wildcard discards everything collected so far and stops the scan; e.g. arguments
            // "a b * c" resolve only "*:*".
            if (ALL.equals(a) || "*".equals(a) || "*:*".equals(a) || "*:*:*".equals(a)) {
                dependencies = new ArrayList<Dependency> ();
                dependencies.add(new Dependency("*:*"));
                ZeroContext.getContext().set("zero.context.list.ibiblio", Boolean.FALSE);
                break;
            }
            dependencies.add(new Dependency(a));
        }
        
        try {
            // Resolve errors here are not fatal: they are logged at INFO with tab indents, and
            // listing continues with whatever sync found. Timeouts and CLI errors still propagate
            // to runTask.
            sync.getDependencies(dependencies, "remote", "localThenRemote", options);    // override everything as remote
        } catch (ResolveException ex) {
            // ok, we will log  these as info
            List<Dependency> missingDependencies = ex.getMissingDependencies();
            StringBuilder message = new StringBuilder();
            if (missingDependencies.size() > 0) {
                message.append(Messages.getString("Zero.missingDependencies"));

                for (Dependency d : missingDependencies) {
                    message.append("\n\t");
                    message.append(d.toString());
                }
            }
            
            List<Artifact> failedDownloads = ex.getFailedArtifactDownloads();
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
            log(log, Level.INFO, CLASS_NAME, sourceMethod, message.toString());
        }

        // Null means nothing was found; otherwise the names are sorted in natural string order.
        List<String> artifacts = sync.getModules();

        if (artifacts != null) {
            Collections.sort(artifacts);
        }

        boolean json = parser.hasOption("-json");
        if (json) {
            // Set before any output, and only in JSON mode.
            zput("/tmp/task/noMessage", Boolean.TRUE);
        }

        if (artifacts != null) {
            if (!json) {
                log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Zero.getList"));
            }

            List<String> results = new ArrayList<String>();
            for (String artifact : artifacts) {
                if (json) {
                    results.add(artifact);
                } else {
                    log(log, Level.INFO, CLASS_NAME, sourceMethod, artifact);
                }
            }
            if (json) {
                try {
                    // An encoding failure is logged and rethrown as CliException, which runTask
                    // turns into exit code 1.
                    System.out.println(Json.encode(results, true));
                } catch (Exception ex) {
                    log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
                    throw new CliException(ex);
                }
            }
        } else if (json) {
            // In JSON mode an empty result is the literal text null rather than a message.
            System.out.println("null");
        } else {
            // The message includes the requested dependency list, e.g. just [*:*] after a
            // wildcard.
            String msg = Messages.getString("getNoModules", dependencies.toString());
            log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
        }
    }
    
    /**
     * Resolve the dependencies
     * @param dependencies The dependencies we are resolving
     * @param resolver The resolver to use
     * @param reportOnly Do not download anything, just report the results
     * @param json True if we are to format the output as a json array
     * @throws CliException Indicates failure, message
     * @throws ResolveException indicates resolve errors
     * @throws TimeOutException Indicates a timeout waiting for a resolve thread
     */
    public void get(Dependency[] dependencies, String resolver, boolean reportOnly, boolean json) throws CliException, ResolveException, TimeOutException {
        String sourceMethod = "get";
        // An empty org defaults to "zero", changing the caller's Dependency objects in place.
        for (Dependency dep : dependencies) {
            if (dep.org.length() == 0) {
                dep.org = "zero";
            }
        }
        GetModules getModules = new GetModules(getRepository());
        getModules.setResolver(resolver);
        getModules.setReportOnly(reportOnly);
        // The resolve runs here, before setWarnReportFailures(true) is applied on the next line.
        getModules.get(Arrays.asList(dependencies));    // do the resolve
        getModules.setWarnReportFailures(true);  // report problems

        // Overwrites results from any earlier call, so the getters report only the latest get.
        remoteModules = getModules.getRemoteModules();
        modules = getModules.getModules();

        // Nothing is printed when the remote list is null or empty, even in JSON mode, unlike
        // getModules, which prints null. The log lines use "update" as the source method.
        if ((remoteModules != null) && (remoteModules.size() > 0)) {
            if (!json) {
                log(log, Level.INFO, CLASS_NAME, "update", Messages.getString("Zero.getList"));
            }
            List<String> results = new ArrayList<String>();
            for (Dependency a : remoteModules) {
                if (json) {
                    results.add(a.toString());
                } else {
                    log(log, Level.INFO, CLASS_NAME, "update", a.toString());
                }
            }
            if (json) {
                try {
                    // Uses the single-argument encode, unlike the two-argument call in getModules.
                    System.out.println(Json.encode(results));
                } catch (Exception ex) {
                    log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
                    throw new CliException(ex);
                }
            }
        }
    }

    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupGet");
    }
    
    /**
     * Return the list of modules that were identified as remote
     * @return the list of modules that were identified as remote
     */
    public List<Dependency> getRemoteModules() {
        return remoteModules;
    }
    
    /**
     * Return the list of modules that were successfully identified
     * @return the list of modules that were successfully identified
     */
    public List<Dependency> getModules() {
        return modules;
    }

    /**
     * Returns a fresh list on each call; runTask passes it to the parser as the valid options.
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
