package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * Invoked by a tools chain this class is used to handle project artifacts.
 * 
 */
public class ProjectArtifactCallable implements ToolCallable
{
    private static final String CLASS_NAME;
    private static final Logger log;

    static
    {
        CLASS_NAME = ProjectArtifactCallable.class.getCanonicalName();
        log = Logger.getLogger(CLASS_NAME);
    }

    public void invoke(ToolsContext toolsContext) throws CliException
    {
        String sourceMethod = "invoke";
        try
        {
            Artifact artifact = toolsContext.getIvyArtifact();

            // just need to handle project artifacts
            if((artifact == null) || (!artifact.getType().equals("project")))
            {
                return;
            }

            File projectPath = new File(artifact.getUrl().getFile());
            ClasspathInfo info = new ClasspathInfo(projectPath,toolsContext.isIncluded(),ClasspathInfo.Type.project);

            // The packaged project file sits beside the project folder and has the artifact's
            // extension, e.g. /ws/app with ext "zip" gives /ws/app.zip.
            info.addClassPath(new File(projectPath.getPath() + '.' + artifact.getExt()));
            addCliClasspathInfo(info,projectPath);
            
            // The classpath is recorded before the repository check, so it stays in the context
            // even when a CliException is thrown next.
            toolsContext.addPath(artifact.getModuleRevisionId().getModuleId(),info);

            Repository repository = toolsContext.getRepository();
            if(repository == null)
            {
                String msg = Messages.getString("Zero.repositoryNotFound");
                LogHelper.log(log,Level.SEVERE,CLASS_NAME,sourceMethod,msg);
                throw new CliException(msg);
            }

            File zeroHome = repository.getZerohome();
            File nativeDir = ToolsUtils.getNativeDir(zeroHome,projectPath);
            if(nativeDir.exists())
            {
                toolsContext.getNativeIncludeDirectories().add(nativeDir);
            }
        }
        catch(CliException ex)
        {
            throw ex;
        }
        catch(Exception ex)
        {
            throw new CliException(ex);
        }
    }

    /**
     * Adds the runtime classpath informaton.
     *
     * @param info  the clasapth info being built.
     * @param rootDir   the root directory of the artifact.
     */
    public static void addCliClasspathInfo(ClasspathInfo info,File rootDir)
    {
        File classesDir = new File(rootDir,"classes");
        info.addCliClassPath(classesDir);

        File libDir = new File(rootDir,"lib");
        List<String> extensions = new ArrayList<String>();
        extensions.add(".jar");
        extensions.add(".zip");

        File[] jars = ToolsUtils.listFiles(libDir,new FileExtensionFilter(extensions));
        if(jars != null)
        {
            for(File jar : jars)
            {
                info.addCliClassPath(jar);
            }
        }
    }

    /**
     * This class just filters the files under a directory by extension.
     *
     */
    public static class FileExtensionFilter implements FileFilter
    {
        private List<String> extensions;

        /**
         * Constructor.
         *
         * @param extensions    list of extensions to include in the filter,
         *                      including the '.'.
         */
        public FileExtensionFilter(List<String> extensions)
        {
            this.extensions = extensions;
        }

        /**
         * Compares the extension of the given pathname with the list of extensions.
         *
         * @param pathname  path of the file.
         * @return  false when the pathname does not exist or when the list of
         *          extensions is null. true when the path name has one of the
         *          specified extensions.
         */
        public boolean accept(File pathname)
        {
            if(pathname.exists() && (extensions != null))
            {
                for(String extension : extensions)
                {
                    if(pathname.getName().endsWith(extension))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
