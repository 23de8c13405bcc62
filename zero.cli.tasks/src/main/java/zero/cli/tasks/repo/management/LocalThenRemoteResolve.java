package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.core.logging.LogHelper;

/**
 * This class performs a resolve against the local resolver and then, if it
 * runs into missing dependencies, tries to get them from the remote
 * repositories before resolving again.
 *
 */
public class LocalThenRemoteResolve
{
    private boolean reportOnly;
    private Repository repository;

    private static final String CLASS_NAME;
    private static final Logger log;

    static
    {
        CLASS_NAME = LocalThenRemoteResolve.class.getCanonicalName();
        log = Logger.getLogger(CLASS_NAME);
    }

    /**
     * This constructor creates an LocalThenRemoteResolve.
     *
     * @param repository  the repository being used.
     */
    public LocalThenRemoteResolve(Repository repository)
    {
        this.repository = repository;
    }

    /**
     * This method resolves an ivy.xml file. If there are dependencies that
     * are missing it calls out to GetModules to obtain the missing
     * dependencies from the remote repositories and then resolves the
     * ivy.xml file again.
     *
     *
     * @param ivyFile   the path to the ivy.xml file.
     * @throws CliException     if no remote repository check was done and
     *                          resolve errors were found.
     * @throws ResolveException if any remote repository is checked against
     *                          and there are still resolve errors.
     * @throws TimeOutException if resolving times out.
     */
    public void resolveDependencies(File ivyFile)
            throws CliException, ResolveException, TimeOutException
    {
        String methodName = "resolveDependencies";
        Map<String, List<ErrorReport>> moduleErrors = new HashMap<String, List<ErrorReport>>();
        Resolver ivyResolver = new Resolver(repository);
        // In report-only mode the resolve only reports and downloads nothing, and this carries
        // into both passes.
        ivyResolver.setReportOnly(reportOnly);
        ivyResolver.setResolver("local");

        try
        {
            if (log.isLoggable(Level.FINE))
            {
                LogHelper.log(log,Level.FINE,CLASS_NAME,methodName,
                              "Resolve the ivy file {0}",
                              new Object[]{ivyFile.getAbsolutePath()});
            }

            // Failure warnings are held back on this first local pass, because missing modules may
            // still be fetched remotely and resolved again.
            ivyResolver.setWarnReportFailures(false);
            ivyResolver.setModuleErrors(moduleErrors);
            ivyResolver.resolveDependencies(ivyFile);
        }
        catch (ResolveException ex)
        {
            List<Dependency> missing = ex.getMissingDependencies();

            // Failed downloads are appended so both kinds are fetched remotely together; the list
            // returned by the exception is changed in place.
            missing.addAll(ex.getFailedDownloads());


            // With nothing fetchable remotely the errors cannot be repaired, so any failed
            // artifact downloads are logged one per line and the resolve is reported as a
            // CliException instead of being retried.
            if (missing.size() <= 0)
            {
                List<Artifact> failedDownloads = ex.getFailedArtifactDownloads();

                if (failedDownloads.size() > 0)
                {
                    StringBuilder missingDeps = new StringBuilder();
                    for (Artifact artifact : failedDownloads)
                    {
                        if (missingDeps.length() > 0)
                        {
                            missingDeps.append('\n');
                        }

                        missingDeps.append('\t');
                        missingDeps.append(artifact);

                        LogHelper.log(log,Level.WARNING,CLASS_NAME,methodName,
                                      Messages.getString("Resolver.downloadFailed",
                                                         artifact.toString()));
                    }
                }

                String msg = Messages.getString("Zero.reportHadErrors");
                LogHelper.log(log,Level.WARNING,CLASS_NAME,methodName,msg);

                throw new CliException(ex);
            }

            LogHelper.log(log,Level.INFO,CLASS_NAME,methodName,
                          Messages.getString("LocalThenRemote.missing"));

            for (Dependency dep : missing)
            {
                LogHelper.log(log,Level.INFO,CLASS_NAME,methodName,
                              "\t{0}",new Object[]{dep.toString()});
            }

            LogHelper.log(log,Level.INFO,CLASS_NAME,methodName,
                          Messages.getString("LocalThenRomote.tryRemote"));

            // Unless report-only, missing modules are fetched with transitives; anything that still fails is retried
            // below against the "remote" resolver without transitives.
            GetModules getModules = new GetModules(repository);

            try
            {
                getModules.setModuleErrors(moduleErrors);
                getModules.setWarnReportFailures(false);
                if (!reportOnly)
                {
                    getModules.get(missing);
                }
            }
            catch (ResolveException getModulesEx)
            {
                List<Dependency> failedDownloads = getModulesEx.getFailedDownloads();
                if (failedDownloads.size() > 0)
                {
                    try
                    {
                        getModules.setModuleErrors(moduleErrors);
                        getModules.setWarnReportFailures(false);
                        getModules.setResolver("remote");
                        getModules.setTransitives(false);
                        getModules.get(failedDownloads);
                    }
                    catch (ResolveException getRemoteModulesEx)
                    {
                    }
                    catch (CliException cex)
                    {
                    }
                }
            }
            catch (CliException cex)
            {
            }

            if (log.isLoggable(Level.FINE))
            {
                LogHelper.log(log,Level.FINE,CLASS_NAME,methodName,
                              "Re-Resolve the ivy file {0}",
                              new Object[]{ivyFile.getAbsolutePath()});
            }

            // Only this second resolve warns on failures, and any ResolveException it throws
            // reaches the caller.
            ivyResolver.setWarnReportFailures(true);
            // The same error map is shared by both resolves and the module fetches, so every error
            // gathered on the way is in one place.
            ivyResolver.setModuleErrors(moduleErrors);
            ivyResolver.resolveDependencies(ivyFile);
        }
    }

    /**
     * This method let's you know if the dependencies are going to be actually
     * gotten from a remote repository or not.
     *
     * @return  true if they are not going to be downloaded.
     */
    public boolean isReportOnly()
    {
        return reportOnly;
    }

    /**
     * This method allows you to set whether the dependencies should be
     * downloaded or not.
     *
     * @param reportOnly    boolean to set              
     */
    public void setReportOnly(boolean reportOnly)
    {
        this.reportOnly = reportOnly;
    }
}
