/*
 * Registers a resolved jar artifact as a library on the tool context's classpath, and provides
 * helpers that unpack a plugin zip into its own directory under an install directory.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.CliException;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;

public class LibArtifactCallable implements ToolCallable {
	private static final Logger log = Logger.getLogger(LibArtifactCallable.class.getName());

	/**
	 * Returns without change when there is no artifact, the path does not end in ".jar" or the
	 * file is missing; only an Ivy type of "jar" is added, under its module id, to both
	 * classpaths.
	 */
	public void invoke(ToolsContext toolsContext) throws CliException {
		
		File artifact = toolsContext.getArtifact();
		if(artifact == null) return;
		
		if(artifact.getPath().endsWith(".jar") && artifact.exists()) {
			Artifact ivyArtifact = toolsContext.getIvyArtifact();
			ClasspathInfo info = new ClasspathInfo(artifact,
					toolsContext.isIncluded(), ClasspathInfo.Type.lib);
			if(ivyArtifact.getType().equals("jar")) {
				info.addClassPath(artifact);
				info.addCliClassPath(artifact);
				toolsContext.addPath(toolsContext.getIvyArtifact()
						.getModuleRevisionId().getModuleId(), info);
			}
		}

	}

	/**
	 * Expands the zip only when its directory is missing or the zip is newer than the directory;
	 * the directory is deleted and recreated first. Example: app-1.0.zip unpacks into
	 * installDir/app-1.0.
	 */
	protected String processZeroPlugin(File file, File installDir)
		throws IOException, CliException {

		if(log.isLoggable(Level.FINER))
			log.finer("installing plugin file: "+file.getCanonicalPath());

		String pluginName = getPluginNameFromZipFile(file);
		File pluginDir = getPluginDir(pluginName, installDir);

		boolean needsExpanded = false;
		if(!pluginDir.exists()) {
			ToolsUtils.mkdirs(pluginDir);
			needsExpanded = true;
		} else if(file.lastModified()>pluginDir.lastModified()) {
			ToolsUtils.deleteDir(pluginDir);
			ToolsUtils.mkdirs(pluginDir);
			needsExpanded = true;
		}
		
		if(needsExpanded) {
			ZipUtils.expandZip(file, pluginDir, false, true);
		}
		
		return pluginName;
	}

	/**
	 * Strips everything from the last dot on: "app-1.0.zip" gives "app-1.0", and a name without a
	 * dot is kept as it is.
	 */
	protected String getPluginNameFromZipFile(File file) {
		String fileName = file.getName();
		String pluginName = fileName;
		int index = pluginName.lastIndexOf('.');
		if(index!=-1) pluginName = pluginName.substring(0, index);
		if(log.isLoggable(Level.FINER))
			log.finer("fileName: "+fileName+", pluginName: "+pluginName);
		return pluginName;
	}

	protected File getPluginDir(String templateName, File installDir) {
		return new File(installDir, templateName);
	}

	/**
	 * The target keeps the source's file name inside libDir.
	 */
	public File getTargetJar(File source, File libDir) {
		String fileName = source.getName();
		return new File(libDir, fileName);
	}
	
}
