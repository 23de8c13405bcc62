/*
 * Decides which Application subclass models a directory by reading its resolved dependency
 * history. A null directory or one that Utils.isZeroApp rejects yields null. Without a
 * zero:zero.core dependency the result is UnstartableApplicationModule. Otherwise a revision
 * matching 1.0.+ gives Managed10Application and any other revision gives ManagedApplication. Any
 * exception, including a failed configuration check, also yields null.
 */
package zero.management.appconfig;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.core.logging.LogHelper;
import zero.management.utils.Utils;

public class DefaultApplicationFactory extends ApplicationFactory {
	private static final String CLASS_NAME = DefaultApplicationFactory.class.getName();
	private static final String MANAGEMENT_PACKAGE = "zero:zero.core";
	private static final Logger logger = Logger.getLogger(CLASS_NAME,  "zero.management.rest.resources.messages");

	@Override
    protected Application getApplicationImpl(File appHome, boolean validateConfig){
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getApplication", "Creating Application Management Object from appHome="+appHome);
		}
		
		if (appHome == null || !Utils.isZeroApp(appHome))
		{
			if(logger.isLoggable(Level.FINE)){
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getApplication", "No application found at appHome="+appHome);
			}
			return null;
		}

		Application result = null;
		try{
			// Reading the history can throw, and the catch below turns that into a null result.
			ZeroHistory history = new ZeroHistory(ZeroHistory.getResolvedHistory(appHome));
			List<Dependency> dependencies = history.getDependencies();
			Dependency zeroCoreDep = findZeroCore(dependencies);
			if(zeroCoreDep==null){
				if(logger.isLoggable(Level.FINE)){
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "getApplication", "UnstartableApplicationModule found at appHome="+appHome);
				}
				result = new UnstartableApplicationModule(appHome);
			}else{
				if(logger.isLoggable(Level.FINE)){
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "getApplication", "ManagedApplication found at appHome="+appHome);
				}
				// This test comes before the ManagedApplication fallback, so only 1.0.+ revisions
				// get the 1.0 PID file layout.
				if(IvyUtils.isRevisionMatch(zeroCoreDep.getRevision(), "1.0.+")){
					result = new Managed10Application(appHome);
				}else{
					result = new ManagedApplication(appHome);
				}
			}
			
			if(validateConfig){
				// Forces the lazy context load now, so a broken configuration throws here and the
				// caller gets null instead of an object that fails later.
				result.getContext();
			}
		}catch(Exception ex){
			// Just eat it for now
			result = null; 
		}
		
		return result;
	}
	
	/**
	 * Returns the first dependency whose organisation name equals zero:zero.core, or null if none
	 * matches or the list is empty.
	 */
	private static Dependency findZeroCore(List<Dependency> dependencies){
		for(Dependency dep:dependencies){
			if(dep.getOrgName().equals(MANAGEMENT_PACKAGE)){
				return dep;
			}
		}
		return null;
	}
}
