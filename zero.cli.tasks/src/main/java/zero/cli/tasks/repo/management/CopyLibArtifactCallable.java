/*
 * Tool step that copies the matching Ivy artifact and its descriptor from the local repository
 * into the private repository, through CopyArtifact, when the context file's canonical path ends
 * in .jar.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;

public class CopyLibArtifactCallable extends CopyArtifact implements ToolCallable {

    /**
     * {@inheritDoc }.
     * @see zero.cli.tasks.ToolCallable#invoke(zero.cli.tasks.ToolsContext)
     */
    public void invoke(ToolsContext toolsContext) throws CliException {

        final File artifact = toolsContext.getArtifact();
        // A context without a file is ignored.
        if (artifact == null) {
            return;
        }
        try {
            final String path = artifact.getCanonicalPath();
            if (path.endsWith(".jar")) {
            	final Artifact ivyArtifact = toolsContext.getIvyArtifact();
                final File localRepo = toolsContext.getLocalRepositoryDir();
                final File privateRepo = toolsContext.getPrivateRepositoryDir();
                copyFromRepository(ivyArtifact, localRepo, privateRepo, toolsContext.getManager());
            }
        } catch (IOException ex) {
            // I/O failures, including canonical path resolution, are rethrown wrapped in
            // CliException.
            throw new CliException(ex);
        }
        
    }
    
}
