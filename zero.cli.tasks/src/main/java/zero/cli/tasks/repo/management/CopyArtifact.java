/*
 * Copies an Ivy artifact and its Ivy descriptor out of a repository tree into a target repository.
 * Each file keeps its path relative to its source root, and checksums are written beside every
 * copied file. copyFromRepository is the entry point: it asks the manager for the artifact's cache
 * location, then hands that file to copyArtifactFromRepository and the module revision to
 * copyArtifactIvyFromRepository. The descriptor is taken from the manager's repository cache when
 * it is there, otherwise from the Ivy pattern path under the root directory.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyPatternHelper;
import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class CopyArtifact {

    /** Class Name */
    private static final String CLASS_NAME = CopyArtifact.class.getCanonicalName();

    /** Logger */
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * @param artifact artifact to copy
     * @param rootDir root directory of the repository
     * @param targetDir target directory for the artifact
     * @param manager ivy manager
     * @throws CliException
     * @throws IOException
     */
    protected void copyFromRepository(Artifact artifact, final File rootDir, final File targetDir, Manager manager) throws CliException, IOException {
        // Only the two directories are checked here; the artifact and the manager are used as
        // given.
        if ( (rootDir == null) || (targetDir == null) ) {
            throw new CliException(Messages.getString("Zero.missingRequiredArguments"));
        }
        final File artifactInCache = manager.getArchiveFileInCache(artifact);
        copyArtifactFromRepository(artifactInCache, rootDir, targetDir);
        copyArtifactIvyFromRepository(artifactInCache, manager, artifact, rootDir, targetDir);
    }

    /**
     * copy the artifact from source RootDir to target dir.
     * 
     * @param artifact
     * @param rootDir
     * @param targetDir
     * @throws CliException
     * @throws IOException
     */
    protected void copyArtifactFromRepository(File artifact, final File rootDir, final File targetDir) throws CliException, IOException {
        final String sourceMethod = "copyArtifactFromRepository";
        String artifactPath = artifact.getCanonicalPath();
        // An artifact already under the target directory is left alone, so copying into the
        // repository it came from does nothing.
        if (!artifactPath.startsWith(targetDir.getCanonicalPath())) {
            final String rootPath = rootDir.getCanonicalPath();
            File targetFile = targetDir;
            // keep the artifact's path relative to the root directory
            if (artifactPath.startsWith(rootPath)) {
                // Drops the root prefix and its separator. For example, root /r and artifact
                // /r/org/mod/jars/a-1.jar give org/mod/jars/a-1.jar, which is copied to
                // targetDir/org/mod/jars/a-1.jar.
                artifactPath = artifactPath.substring(rootPath.length() + 1);
                targetFile = new File(targetDir, artifactPath);
                // A missing source file is skipped without any log entry.
                if (artifact.exists()) {
                    ToolsUtils.copyFile(artifact, targetFile);
                    // create checksums for the copied file
                    ToolsUtils.createChecksums(targetFile);
                }
            } else if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Module {0} was not found in repository", ToolsUtils.getPath(artifact));
            }
        }
    }

    /**
     * @param artifactInCache
     * @param manager
     * @param artifact
     * @param rootDir
     * @param targetDir
     * @throws CliException
     * @throws IOException
     */
    protected void copyArtifactIvyFromRepository(File artifactInCache, Manager manager, Artifact artifact, final File rootDir, final File targetDir) throws CliException,
            IOException {
        final String sourceMethod = "copyArtifactIvyFromRepository";
        // Looked up by module revision, not by artifact, so every artifact of one module maps to
        // the same descriptor.
        final File ivyInCache = manager.getIvyFileInCache(artifact.getModuleRevisionId());
        if (ivyInCache.exists()) {
            File targetFile = targetDir;
            // The cache root uses getPath, not a canonical path, so the substring below assumes
            // the cached Ivy file path starts with exactly this string.
            final String rootPath = manager.getRepositoryCacheRoot().getPath();
            String ivyPath = ivyInCache.getPath();
            ivyPath = ivyPath.substring(rootPath.length() + 1);
            targetFile = new File(targetDir, ivyPath);
            ToolsUtils.copyFile(ivyInCache, targetFile);
            ToolsUtils.createChecksums(targetFile);
        } else {
            // Fallback: fills the module revision id into ZERO_IVY_PATTERN to locate the
            // descriptor under rootDir.
            String ivyPath = IvyPatternHelper.substitute(BaseManager.ZERO_IVY_PATTERN, artifact.getModuleRevisionId());
            final File source = new File(rootDir, ivyPath);
            // The target directory is created even when no source descriptor exists.
            ToolsUtils.mkdirs(targetDir);
            if (source.exists()) {
                final File target = new File(targetDir, ivyPath);
                ToolsUtils.copyFile(source, target);
                ToolsUtils.createChecksums(target);
            } else if (log.isLoggable(Level.FINE)) {
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Module {0} was not found in repository", ToolsUtils.getPath(artifactInCache));
            }

        }
    }

}
