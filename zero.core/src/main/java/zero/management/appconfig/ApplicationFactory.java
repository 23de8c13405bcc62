/*
 * Picks one ApplicationFactory per process and hands every Application lookup to its
 * getApplicationImpl. The first call to getApplication reads /config/applicationFactoryClass from
 * the global context and tries to build that class reflectively. If the class is not named or
 * cannot be used, DefaultApplicationFactory is used instead. The chosen factory is cached until
 * clearFactoryInstance resets it.
 */
package zero.management.appconfig;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public abstract class ApplicationFactory {
	private static final String CLASS_NAME = ApplicationFactory.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,  "zero.management.rest.resources.messages");

	/**
	 * Set lazily on the first getApplication call and reused afterwards, so a later change to
	 * /config/applicationFactoryClass has no effect until clearFactoryInstance is called.
	 */
	private static ApplicationFactory factoryInstance;

	public static Application getApplication(File appHome, boolean validateConfig)
	{
		if (factoryInstance == null)
		{
			factoryInstance = lookupFactory();
		}
		return factoryInstance.getApplicationImpl(appHome, validateConfig);

	}

	static ApplicationFactory getFactoryInstance(){
		return factoryInstance;
	}
	
	/**
	 * After this, the next getApplication call runs lookupFactory again and re-reads the
	 * configuration.
	 */
	static void clearFactoryInstance(){
		factoryInstance = null;
	}
	
	private static ApplicationFactory lookupFactory(){
		// Without a global context there is no configuration to read, so the configured class name
		// is not consulted at all.
		if(GlobalContext.getContext()==null){
			// If there's no global context, just use our normal application
			return new DefaultApplicationFactory();
		}
		
		ApplicationFactory applicationFactory = null;
		
		String applicationFactoryClassName	= (String)GlobalContext.zget("/config/applicationFactoryClass", null);
		// A missing or whitespace-only class name skips reflection and falls through to the
		// default factory.
		if(applicationFactoryClassName!=null && !applicationFactoryClassName.trim().equals("")){
			try{
				Class<?> applicationFactoryClass = Class.forName(applicationFactoryClassName);
				// The class needs an accessible no-argument constructor, and it must extend
				// ApplicationFactory or the cast below fails.
				applicationFactory = (ApplicationFactory)applicationFactoryClass.newInstance();
			}catch(ClassNotFoundException e){
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "lookupFactory", "APPLICATION_FACTORY_CLASS_NOT_FOUND", 
						new Object[]{applicationFactoryClassName,e.getMessage()}, e);
			}catch(IllegalAccessException e){
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "lookupFactory", "APPLICATION_FACTORY_CLASS_NOT_INSTANTIABLE", 
						new Object[]{applicationFactoryClassName,e.getMessage()}, e);
			}catch(InstantiationException e){
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "lookupFactory", "APPLICATION_FACTORY_CLASS_NOT_INSTANTIABLE", 
						new Object[]{applicationFactoryClassName,e.getMessage()}, e);
			}catch(ClassCastException e){
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "lookupFactory", "APPLICATION_FACTORY_CLASS_WRONG_TYPE", 
						new Object[]{applicationFactoryClassName,e.getMessage()}, e);
			}
		}
		
		// Reached with null when no class was named or when one of the four caught failures
		// occurred; each failure has already been logged as a warning.
		if(applicationFactory==null){
			applicationFactory = new DefaultApplicationFactory();
		}
		
		return applicationFactory;
	}
	
	/**
	 * Subclasses build the Application for the given home directory; validateConfig asks them to
	 * check that its configuration loads.
	 */
	protected abstract Application getApplicationImpl(File appHome, boolean validateConfig);
}
