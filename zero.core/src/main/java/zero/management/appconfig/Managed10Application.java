/*
 * Gives applications on zero.core 1.0.x their own PID file locations. The JVM and ZSO PID file
 * directories are both resolved to the logs folder under the application home.
 */
package zero.management.appconfig;

import java.io.File;
import java.util.logging.Logger;

public class Managed10Application extends ManagedApplication{

	private static final String CLASS_NAME = Managed10Application.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,  "zero.management.rest.resources.messages");
	/**
	 * Leading separator is harmless: new File(appHome, "/logs") still resolves under appHome.
	 */
	public static final String JVM_PID_FILE_LOCATION_PATH = File.separator+"logs";
	public static final String ZSO_PID_FILE_LOCATION_PATH = File.separator+"logs";
	
	public Managed10Application(File appHome) {
		super(appHome);
	}
	
	@Override
	protected File getJVMPIDFilesDirectory(){
		return new File(getAppHome(), JVM_PID_FILE_LOCATION_PATH);
	}
	
	@Override
	protected File getZSOPIDFilesDirectory(){
		return new File(getAppHome(), ZSO_PID_FILE_LOCATION_PATH);
	}
		
}
