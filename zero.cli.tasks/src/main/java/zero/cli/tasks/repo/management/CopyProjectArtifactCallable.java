/*
 * Tool step that packages a project-type Ivy artifact and publishes it into the private
 * repository. For such an artifact it builds a fresh export directory under the tool temp
 * directory. It then packages the project through SharedPackaging, using a repository built from
 * the project path and the context's resolve configuration. Finally a Publisher bound to the
 * private resolver publishes the export. The temporary directory is removed afterwards whether
 * publishing succeeds or fails.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Packaging;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SharedPackaging;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class CopyProjectArtifactCallable implements ToolCallable {

	private List<String> excludes;
	
	
	
    /**
     * Class Name
     */
    private static final String CLASS_NAME = CopyProjectArtifactCallable.class.getCanonicalName();

    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    
	public void invoke(ToolsContext toolsContext) throws CliException {
		final String sourceMethod = "invoke";
		try{
			Artifact artifact = toolsContext.getIvyArtifact();
			// A missing artifact, or an artifact of any other type, makes this step do nothing.
			if(artifact != null && artifact.getType().equals("project")){
				
				File tmpDir = null;
				try{
					// The project location is taken from the file part of the artifact URL.
					File projectPath = new File(artifact.getUrl().getFile());
					Repository repository = toolsContext.getRepository();
			
		            tmpDir = ToolsUtils.getTempDir();
		            // Clears leftovers from an earlier run so the export holds only this package.
		            if (tmpDir.exists()) {
		                ToolsUtils.deleteDir(tmpDir);
		            }
		            
		            File exportDir = new File(tmpDir,"export");
		            ToolsUtils.mkdirs(exportDir);
		            
		            File ivyFile = ToolsUtils.getIvyFile(projectPath);
		            
		            // Built per project with the context repository's Zero home; the resolve
		            // configuration is copied across so packaging uses the same configuration.
		            Repository packageRepository = new Repository(repository.getZerohome(),projectPath);
		            try {
		                packageRepository.setResolveConfiguration(repository.getResolveConfiguration());
		            }catch(IOException ex){
		                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("ioException"), ex);
		                throw new CliException(ex);
		            }

		            if (log.isLoggable(Level.FINE)) {
		                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Package the module {0}", new Object[]{artifact.getName()});
		            }
		            
		            Packaging packaging = new SharedPackaging(packageRepository, exportDir);

		            try {
		                packaging.createPackage();
		            } catch (IOException ex) {
		                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString("ioException"), ex);
		                throw new CliException(ex);
		            }
		            
		            Publisher publisher = new Publisher();
		            publisher.setExportDir(exportDir);
		            // Publishes with the resolver named private into the context's private
		            // repository directory, using the Ivy file found in the project.
		            publisher.setResolverName("private");
		            publisher.setRepository(toolsContext.getRepository());
		            publisher.setIvyFile(ivyFile);
		            publisher.setAppName(artifact.getName());
		            publisher.setLocalRepositoryDir(toolsContext.getPrivateRepositoryDir());
		            publisher.setWarnOnMissing(false);
		            publisher.publish();
				}finally{
					if (tmpDir != null) {
						ToolsUtils.deleteDir(tmpDir);
					}
				}
			}
		}catch(ResolveException ex){
			throw new CliException(ex);
		} catch (TimeOutException ex) {
			LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
					ex.getMessage(), ex);
    		throw new CliException(ex);
		}
	}

	/**
	 * @return the excludes
	 */
	public List<String> getExcludes() {
		return excludes;
	}

	/**
	 * @param excludes the excludes to set
	 */
	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}

}
