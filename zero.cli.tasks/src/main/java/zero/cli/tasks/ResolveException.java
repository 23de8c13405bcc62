/*
 * Carries the outcome of a failed Ivy resolve. The report constructor collects the unresolved
 * modules as Dependency objects, the artifacts whose downloads failed, and all problem messages
 * joined by newlines into its own message. The other constructors leave those fields null, so
 * getMessage and getLocalizedMessage fall back to the standard Throwable message.
 */
package zero.cli.tasks;

import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;

import zero.cli.tasks.repo.management.Dependency;

public class
ResolveException
    extends Exception
    {
    private String
    message;
    private List<Dependency>
    missingDependencies;
    private List<Artifact>
    failedDownloads;
    
    public ResolveException(ResolveReport report)
        {
        missingDependencies = new ArrayList<Dependency>();
        for (IvyNode node : report.getUnresolvedDependencies())
            {
            Dependency
            dependency = new Dependency(node);
            // Skips a dependency already in the list, as judged by contains and therefore by
            // Dependency.equals.
            if (!missingDependencies.contains(dependency))
                {
                missingDependencies.add(dependency);
                }
            }
        failedDownloads = new ArrayList<Artifact>();
        for (ArtifactDownloadReport adr : report.getFailedArtifactsReports())
            {
            failedDownloads.add(adr.getArtifact());
            }
        
        // Problems are separated by a newline only between entries, so problems a and b yield a,
        // newline, b. A report with no problems yields an empty message, which getMessage then
        // returns instead of the superclass text.
        message = "";
        List<?> problems = report.getAllProblemMessages();
        for (Object problem : problems)
            {
            if (0 < message.length())
                {
                message += '\n';
                }
            message += problem.toString();
            }
        }
    
    protected ResolveException(Throwable t)
        {
        super(Messages.getString("Zero.resolveFailed"), t);
        }
    
    protected ResolveException(String msg, Throwable t)
        {
        super(msg, t);
        }
    
    protected ResolveException(String msg)
        {
        super(msg);
        }
    
    @Override
    public String getLocalizedMessage( )
    {
        return message != null ? message : super.getLocalizedMessage();
    }

    @Override
    public String getMessage( )
    {
        return message != null ? message : super.getMessage();
    }
    
    public List<Dependency>
    getMissingDependencies()
        {
        return missingDependencies;
        }
    
    public List<Artifact>
    getFailedArtifactDownloads()
        {
        return failedDownloads;
        }
    
    /**
     * Rebuilds each failed artifact as a Dependency from its module's organisation, name and
     * revision; two failed artifacts of one module give two entries with the same values.
     */
    public List<Dependency>
    getFailedDownloads()
        {
        List<Dependency>
        deps = new ArrayList<Dependency>(failedDownloads.size());

        for (Artifact art : failedDownloads)
            {
            ModuleRevisionId
            mrid = art.getModuleRevisionId();
            deps.add(new Dependency(mrid.getOrganisation(),
                mrid.getName(), mrid.getRevision()));
            }
        
        return deps;
        }

    private static final long
    serialVersionUID = -2871495867220621339L;
    }
