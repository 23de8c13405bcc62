package zero.management.appconfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.connection.ConnectionException;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.OpsManagerHandler;
import zero.util.UTF8FileReader;
import zero.util.UTF8FileWriter;

/**
 * This class is the model object for an application. All information about an
 * application and any application function is in this class.
 */
public abstract class Application
{
	/**
	 * The status an application can be in
	 */
	public static enum Status{
		/**
		 * UNKNOWN means the application is started but its status could not be confirmed.
		 */
		UNKNOWN, STOPPED, STARTED
	}

	private Context context = null;
	private static final String CLASS_NAME = Application.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,  "zero.management.rest.resources.messages");
	/**
	 * Null means not yet computed.
	 */
	private Boolean isThisApp;
	private String ipAddr;
	private String hostname;
	/**
	 * The relative directory where config files go
	 */
	public static final String CONFIG_DIRECTORY = "config";
	public static final String BASE_URL_INFO_KEY = "baseURL";
	public static final String APP_HOME_INFO_KEY = "apphome";
	public static final String MANAGED_INFO_KEY = "managed";
	public static final String APP_STATUS_INFO_EXTENSION = "_STATUS_INFO";
	public static final String MANAGEMENT_CONN_API_SSL_CONFIG = "managementConfig";
	

	/** The appHome directory of the app */
	protected File appHome;
	
	/**
	 * This constructor is protected because this type of instancces should be created through the {@link ApplicationFactory}
	 * @param appHome
	 */
	protected Application(File appHome){
		this.appHome=appHome;
	}

	/**
	 * Getter for the context.
	 * 
	 * @return The context.
	 */
	protected Context getContext()
	{
		// The first call loads the context and later calls return the cached one. Any failure,
		// including a bad config, is logged and rethrown as a RuntimeException, so every getter
		// that reads config can throw it.
		if(context!=null){
			return context;
		}
		
		synchronized (this) {
			try
			{
				// The running application reuses the global context. Any other application gets a
				// fresh Context loaded from its own appHome config.
				if (!isThisApp())
				{
						context = new Context();
						ConfigLoader.initialize(convertToCanconicalString(appHome),context);						
				}
				else
				{
					context = GlobalContext.getContext();
				}
			}
			catch (Throwable t){
				context = null;
				LogHelper.log(logger, Level.SEVERE, "Application", "constructor",
						"ERROR_CREATING_APPLICATION", new Object[] {appHome, t}, t);
				throw new RuntimeException(t);
			}
		}
		return context;
	}
	
	
	// **************************************************************************
	// App Admin API
	// **************************************************************************
	
	/**
	 * Getter for the AppHome
	 * @return
	 */
	public File getAppHome(){
		return appHome;
	}
	
	/**
	 * Returns the name of the application. The name of the application is simply the 
	 * name of the directory
	 * @return The name of the application
	 */
	public String getName(){
		return getAppHome().getName();
	}
	// **************************************************************************
	// Getters and setters for core properties
	// **************************************************************************
	/**
	 * Returns true if this is the app loaded into the global context. This 
	 * determination is made based on the /config/root value in the 
	 * global context of the running application.
	 * @return Boolean. True if the instancce of the app is the running instance. False otherwise
	 */
	public boolean isThisApp(){
		// Computed once and cached. It is false whenever there is no global context. The absolute
		// path is compared first; the canonical path is tried only if that differs. If
		// canonicalization fails, the value stays false.
		if(isThisApp==null){
			isThisApp=false;
			if(GlobalContext.getContext() !=null){
				File appHome = this.getAppHome();
				try{
					String rootPath = (String)GlobalContext.zget("/config/root");
					if(appHome.getAbsolutePath().equals(rootPath) || appHome.getCanonicalPath().equals(rootPath)){
						isThisApp = true;
					}
				}catch(IOException ex){
					// This is ok, just means that the appHome is not a canonical file
				}
			}
		}
		return isThisApp;
	}
	
	/**
	 * Answers whether the application is in the running process 
	 * @return
	 */	
	public abstract boolean inAppProcess();
	
	/**
	 * Indicates whether this is a running application. If an application crashed,
	 * exited, or was not started as a process, then this will return false
	 * @return
	 */
	public abstract boolean isAppStarted();

	/**
	 * Returns the port that this application is listening on for HTTP.
	 * @return the port, or -1 if none is configured
	 */
	public int getHttpPort(){
		// The config value must be a Long. An unset port yields -1, which the URL builders treat
		// as "not listening".
		Long result = getContext().zget("/config/http/port", Long.valueOf(-1L));
		return result.intValue();
	}
		
	/**
	 * Returns the port that this application is listening on for HTTPS.
	 * @return the port, or -1 if none is configured
	 */
	public int getHttpsPort(){
		Long result = getContext().zget("/config/https/port", Long.valueOf(-1L));
		return result.intValue();
	}
	
	public String getIPAddress(){
		return getContext().zget("/config/http/ipAddress","*");
	}
	
	/**
	 * Returns the IP address for this instance of the application. If the configured
	 * IP address is "*", the address of the local host is used.
	 */
	public String getLocalIPAddress(){
		if(ipAddr == null){
			ipAddr = getIPAddress();
			if (ipAddr.equals("*")){
				try
				{
					ipAddr = InetAddress.getByName(null).getHostAddress();
					
				}
				catch (UnknownHostException e)
				{
					ipAddr = "127.0.0.1";
				}
			}
			if (logger.isLoggable(Level.FINE))
			{
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getLocalIPAddress", "Local IP address computed to be " + ipAddr);
			}

		}
		return ipAddr;
	}
	
	/**
	 * Returns the hostname for the appication instance
	 * @return
	 */
	public String getHostname(){
		// Cached after the first call. For "*", the hostname comes from the global context, not
		// this application's context, and defaults to "localhost". Otherwise the configured
		// address is resolved to a name, falling back to "localhost" when it cannot be resolved.
		if(hostname==null){
			String hostName = null;
			String ipAddr = getIPAddress();
			if (ipAddr.equals("*")){
				hostName = GlobalContext.zget("/config/system/hostName","localhost");
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "getHostName", "Host name for IP address * computed as " + hostName);
				}
				
			}else{
				InetAddress addr=null;
				try
				{
					addr = InetAddress.getByName(ipAddr);
				}
				catch (UnknownHostException e) { }
				
				hostName = "localhost";
				if(null != addr){
					hostName = addr.getHostName();
				}
				
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "getHostName", "Host name for IP address " + ipAddr + " computed as " + hostName);
			}
			hostname=hostName;
		}
		
		return hostname;
	}

	/**
	 * Method to get the context root of the application
	 * 
	 * @return The context root. If one is not set, will return the value "/"
	 */
	public String getContextRoot()
	{
		// Both a missing and an empty contextRoot give "/".
		String ct = "/";
		String ct1 = (String)getContext().zget("/config/contextRoot");
		if ( ct1 != null && !ct1.equals("") )
		{
			ct = ct1;
		}
		return ct;
	}
	

	/**
	 * Getter for the classpath
	 * @return
	 */
	public String getClasspath(){
		return (String)getContext().zget("/config/runtime/classpath");
	}
	
	/**
	 * Getter for the bootstrapClasspath
	 * @return
	 */
	public String getBootstrapClasspath(){
		return (String)getContext().zget("/config/runtime/bootstrapClasspath");
	}
	
	/**
	 * Getter for the native libraries path
	 * @return
	 */
	public String getNativesPath(){
		return (String)getContext().zget("/config/runtime/natives");
	}
	
	/**
	 * Returns the based URL of this application. If a user wants to 
	 * access the application publicly, then they should use this URL.
	 * @return The base URL for the application
	 */
	public URL getBaseURL()
	{
		return getBaseURL(null);
	}

	/**
	 * Returns the based URL of this application. If a user wants to 
	 * access the application from the same machine, then they should use this URL.
	 * @return The base URL for the application
	 */
	public URL getLocalBaseURL()
	{
		return getLocalBaseURL(null);
	}

	/**
	 * Returns the based URL of this application. The protocol must 
	 * match one of the protocols configured for the application.
	 * If a user wants to access the application publicly,
	 * then they should use this URL.
	 * 
	 * @param protocol The protocol to use (must be one of the supported protocols).
	 * @return The base URL for the application for the protocol specified, or
	 *         null if the application is not listening for this protocol.
	 */
	public URL getBaseURL(String protocol)
	{
		// A null protocol prefers https and falls back to http. If neither port is configured, the
		// port stays -1 and the result is null. Any other protocol value throws.
		String http = "http";
		String https = "https";
		if (protocol != null && !http.equals(protocol) && !https.equals(protocol)){
			throw new RuntimeException("If protocol is specified, it must be either http or https");
		}
		
		URL result = null;
		int port = -1;
		if(protocol==null){
			//If it's https, return that
			port = getHttpsPort();
			if(port==-1){
				// Otherwise fall back to http
				port = getHttpPort();
				if(port!=-1){
					protocol = http;
				}
			}else{
				protocol = https;
			}
		}else{			
			if(protocol.equals(http)){
				port = getHttpPort();
			} else if(protocol.equals(https)){
				port = getHttpsPort();
			}
		}
		if(port != -1){
			String contextRoot = getContextRoot();
			if(!contextRoot.endsWith("/")){
				contextRoot = contextRoot+"/";
			}
			try
			{
				result = new URL(protocol, getHostname(), port, contextRoot);
			}
			catch(MalformedURLException ex){
				// this should not happen, so we eat it for now.
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the based URL of this application. The protocol must 
	 * match one of the protocols configured for the application.
	 * If the user is on the same machine as the server, then use 
	 * this URL to figure out the URL
	 * 
	 * @param protocol The protocol to use (must be one of the supported protocols).
	 * @return The base URL for the application for the protocol specified, or
	 *         null if the application is not listening for this protocol.
	 */
	public URL getLocalBaseURL(String protocol)
	{
		// Same rules as getBaseURL(String), but the host is the local IP address instead of the
		// hostname.
		String http = "http";
		String https = "https";
		if (protocol != null && !http.equals(protocol) && !https.equals(protocol)){
			throw new RuntimeException("If protocol is specified, it must be either http or https");
		}
		
		URL result = null;
		int port = -1;
		if(protocol==null){
			//If it's https, return that
			port = getHttpsPort();
			if(port==-1){
				// Otherwise fall back to http
				port = getHttpPort();
				if(port!=-1){
					protocol = http;
				}
			}else{
				protocol = https;
			}
		}else{			
			if(protocol.equals(http)){
				port = getHttpPort();
			} else if(protocol.equals(https)){
				port = getHttpsPort();
			}
		}
		if(port != -1){
			String contextRoot = getContextRoot();
			if(!contextRoot.endsWith("/")){
				contextRoot = contextRoot+"/";
			}
			try
			{
				result = new URL(protocol, getLocalIPAddress(), port, contextRoot);
			}
			catch(MalformedURLException ex){
				// this should not happen, so we eat it for now.
			}
		}
		
		return result;
	}
	
	public int getMaxStopTime()
	{
		// The default is 60 seconds when /config/maxStopTime is unset.
		long secs = getContext().zget("/config/maxStopTime",Long.valueOf(60L)).intValue();
		
		return (int)secs;
	}
	
	// *************************************************************************
	// Application management capabilities
	// *************************************************************************
	/**
	 * Getter for the status of the applicatin
	 * @return
	 * 	The {@link Status} of the application
	 */
	public Status getStatus()
	{
		// The checks run from cheapest to most expensive. Not started means STOPPED, with no
		// network call. Running in this process means STARTED. Only otherwise is the app asked
		// over HTTP(S) at its local base URL, with the subclass judging the reply. Expected
		// connection failures give UNKNOWN; anything else is rethrown.
		if (logger.isLoggable(Level.FINER))
		{
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus", "Getting Status for Application["+getName()+"]");
		}
		if (!isAppStarted())
		{
			if (logger.isLoggable(Level.FINER))
			{
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus", "Returning STOPPED for Application["+getName()+"]");
			}
			return Status.STOPPED;
		}

		if ( inAppProcess())
		{
			if (logger.isLoggable(Level.FINER))
			{
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus", "Returning STARTED for Application["+getName()+"]");
			}
			return Status.STARTED;
		}
		else
		{
			try{
				// The IP-based URL is used because the query goes to the same machine, so it does
				// not depend on hostname resolution.
				URL baseURL = getLocalBaseURL();
				
				if(baseURL==null){
					// If the url is null we could not determine the status
					if (logger.isLoggable(Level.FINE))
					{
						LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStatus", "Unable to determin base url for application. Returning " + Status.UNKNOWN);
					}
				}
				else
				{
					
						Map<String,Object> response = OpsManagerHandler.getApplicationStatus(baseURL,getAppHome().getCanonicalPath());
						if (verifyStatusResponse(response)){
							if (logger.isLoggable(Level.FINER))
							{
								LogHelper.log(logger, Level.FINER, CLASS_NAME, "getStatus", "Returning STARTED for Application["+getName()+"]");
							}
							return Status.STARTED;
						}
				}
			}
			catch (ProtocolException ex){
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStatus","There was an ProtocolException testing if the application will respond: " + ex, ex);
				}

			}
			catch (IOException ex){
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStatus","There was an IO exception testing if the application will respond: " + ex , ex);
				}
			}
			catch (ConnectionException ex){
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStatus","There was an IO exception testing if the application will respond: " + ex , ex);
				}
			}
			catch (Throwable ex){
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStatus","There was an exception testing if the application will respond: " + ex , ex);
				throw new RuntimeException(ex);
			}
		}
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getStatus", "Could not determine status, returning UNKNOWN for Application["+getName()+"]");
		}
		return Status.UNKNOWN;
	}
	
	/**
	 * Waits for the status to equal a certain value. If it times out, will return a boolean
	 * value
	 * @param desiredStatus
	 * @param ms The amount of time to wait, expressed as milliseconds
	 * @return Boolean value. True if this status in the stipulated time (before timeout). false if not
	 */
	public boolean waitForStatusToEqual(Status desiredStatus, int ms){
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "waitForStatusToEqual", 
					"Waiting ["+(ms/1000)+"] seconds for Application["+getName()+"] to chanage to status ["+desiredStatus+"]");
		}
		
		long currentTime = System.currentTimeMillis();
		long waitUntilTime = currentTime+ms;
		boolean success = false;
		// Polls every 300 ms until the status matches or the deadline passes. If ms is zero or
		// negative, the status is never checked and the result is false. The total wait can exceed
		// ms by one status check plus one sleep.
		while (!success && currentTime < waitUntilTime){
			success = getStatus()==desiredStatus;
			if(!success){
				try{
					// sleep for 300 ms and try again
					Thread.sleep(300);
				}catch(InterruptedException ex){}
			}
			currentTime = System.currentTimeMillis();
		}
		
		if(logger.isLoggable(Level.FINE)){
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "waitForStatusToEqual", 
					"Result of waiting for status to change to ["+desiredStatus+"] = "+success);
		}
		return success;
	}
	
	/**
	 * Get application info in a hashmap
	 * @return
	 */
	public Map<String,Object> getInfo(){
		// The base URL is left out when no port is configured. MANAGED_INFO_KEY is true for
		// ManagedApplication and its subclasses.
		Map<String,Object> info = new HashMap<String,Object>();
		URL baseUrl = getBaseURL();
		if(baseUrl!=null){
			info.put(BASE_URL_INFO_KEY, getBaseURL().toString());
		}
		if(this instanceof ManagedApplication){
			info.put(MANAGED_INFO_KEY, true);
		}else{
			info.put(MANAGED_INFO_KEY, false);
		}
		info.put(APP_HOME_INFO_KEY, getAppHome().toString());
		return info;
	}
	
	public Object zgetConfigValue(String path){
		// Only paths beginning with "/config" may be read, so other context data is not exposed
		// through this API.
		if(!path.startsWith("/config")){
			throw new IllegalStateException("This API can only be used for /config values");
		}
		return getContext().zget(path); 
	}

	public List<String> zlistConfigValue(String path){
		if(!path.startsWith("/config")){
			throw new IllegalStateException("This API can only be used for /config values");
		}
		return getContext().zlist(path, false);
	}
	
	// **************************************************************************
	// Abstract methods to be impleemented by app modules
	// **************************************************************************
	
	/**
	 * Starts the external process of the application
	 */
	public abstract void start();
	
	public abstract boolean stop();
	
	public abstract boolean kill(boolean nextop);
	public abstract boolean kill();
	
	protected abstract boolean verifyStatusResponse(Map<String,Object> info);
	
	
	// **************************************************************************
	// statics
	// **************************************************************************
	
	/**
	  * Factory method that builds an application object from a name.
	  * This app object will use default implementations
	  * @param appName
	  * 	The name of the app, resolved next to the running application's root
	  * @return
	  * 	The {@link Application} object
	  */
	public static Application getApplication(String appName){
		// Resolves appName next to the running application's root and validates its config.
		return ApplicationFactory.getApplication(new File(getParentDir(), appName), true);
	}

	// **************************************************************************
	// statics
	// **************************************************************************

	/**
	 * This is a varient of the {@link #getApplication(String)} operation. If false
	 * is passed into validateConfig, then the application configuration will not be validated.
	 * 
	 * @param appName
	 * @param validateConfig
	 * @return
	 */
	public static Application getApplication(String appName, boolean validateConfig)
	{
		return ApplicationFactory.getApplication(new File(getParentDir(), appName), validateConfig);
	}


	  // **************************************************************************
	  // statics
	  // **************************************************************************

	  /**
	  * Factory method that builds an application object from the app.
	  * This app object will use default implementations
	  * @param appHome
	  * @return
	  */
	public static Application getApplication(File appHome){
		return ApplicationFactory.getApplication(appHome,true);
	}

	  // **************************************************************************
	  // statics
	  // **************************************************************************

	  /**
	  * This is a varient of the {@link #getApplication(File)} operation. If false
	  * is passed into validateConfig, then the application configuration will not be validated.
	  * 
	  * @param appHome
	  * @param validateConfig
	  * @return
	  */
	public static Application getApplication(File appHome, boolean validateConfig)
	{
		return ApplicationFactory.getApplication(appHome, validateConfig);
	}

	  // **************************************************************************
	  // Helper Methods
	  // **************************************************************************
    /**
     * Looks in the app's appHome config directory for config files. Returns an array
     * of strings with their names in them.
     * @return
     */
    public String[] getConfigFileList(){
    	if(logger.isLoggable(Level.FINE)){
    		LogHelper.log(logger, Level.FINE,CLASS_NAME, "getConfigFileList", 
    				"Retrieving Config File List");
    	}
    	
    	// Returns paths relative to the config directory, always separated by '/'.
    	File configDir = new File(getAppHome(),CONFIG_DIRECTORY);
    	List<File> allFiles = findAllFilesInDirectory(configDir);
    	String[] result =  new String[allFiles.size()];
    	for(int i=0;i<allFiles.size();i++){
    		result[i] = convertToRelative(configDir, allFiles.get(i));
    	}
    	return result;
    }
	
    /**
     * Gets the content of the config file specified. The file passed in must 
     * be relative to the config directory.
     * @param file
     * @return
     */
    public String getConfigFile(String file) throws IOException{
    	if(logger.isLoggable(Level.FINE)){
    		LogHelper.log(logger, Level.FINE,CLASS_NAME, "getConfigFile", 
    				"Retrieving Config File ["+file+"]");
    	}
    	
    	File configDir = new File(getAppHome(),CONFIG_DIRECTORY);
    	File configFile = resolveConfigFile(configDir, file);
    	// A missing path and a directory both raise IOException.
    	if(!configFile.isFile()){
    		throw new IOException("File not found: "+configFile);
    	}
    	return loadFile(configFile);
    }

    /**
     * Saves the contents to the config file specified. The file passed in must 
     * be relative to the config directory.
     * @param file
     * @param contents
     */
    public void saveConfigFile(String file, String contents) throws IOException{
    	if(logger.isLoggable(Level.FINE)){
    		LogHelper.log(logger, Level.FINE,CLASS_NAME, "saveConfigFile", 
    				"Saving Config File ["+file+"]");
    	}
    	
    	File configDir = new File(getAppHome(),CONFIG_DIRECTORY);
    	File configFile = resolveConfigFile(configDir, file);
    	// Any existing regular file is overwritten; a directory at that path is refused.
    	if(configFile.isDirectory()){
    		throw new IOException("File exists as directory: "+configFile);
    	}
    	saveFile(configFile, contents);
    }

    /**
     * Resolves a caller-supplied path against the config directory and rejects anything whose
     * canonical form lands outside it, whether through "..", an absolute path or a symbolic link.
     * For example, with configDir /app/config, "../x" becomes /app/x and throws IOException. The
     * config directory itself is also rejected.
     */
    private File resolveConfigFile(File configDir, String file) throws IOException{
    	File configFile = new File(configDir,file);
    	String canonicalRoot = configDir.getCanonicalPath();
    	// The trailing separator makes the prefix test stop at a path boundary, so a sibling such
    	// as /app/config2/a does not pass as being inside /app/config.
    	if(!canonicalRoot.endsWith(File.separator)){
    		canonicalRoot = canonicalRoot + File.separator;
    	}
    	if(!configFile.getCanonicalPath().startsWith(canonicalRoot)){
    		throw new IOException("File is outside the config directory: "+file);
    	}
    	return configFile;
    }

    /**
     * Recurses into subdirectories but skips hidden directories. Hidden regular files are still
     * returned. Throws if root is not a directory, so getConfigFileList fails with a
     * RuntimeException when appHome has no config directory.
     */
    private List<File> findAllFilesInDirectory(File root){
    	if(!root.isDirectory()){
    		throw new RuntimeException("root must be a directory");
    	}
    	
    	List<File> files = new ArrayList<File>();
    	File[] children = root.listFiles();
    	for(File afile:children){
    		if(afile.isDirectory() && !afile.isHidden()){
    			files.addAll(findAllFilesInDirectory(afile));
    		}else if(afile.isFile()){
    			files.add(afile);
    		}
    	}
    	return files;
    }
    
    private String convertToRelative(File root, File fileInRoot){
    	try{
        	String canonicalRoot = root.getCanonicalPath();
        	String canonicalFileInRoot = fileInRoot.getCanonicalPath();
        	
        	// Convert the separators to the same type
        	canonicalRoot = canonicalRoot.replace('\\', '/') + '/';
        	canonicalFileInRoot   = canonicalFileInRoot.replace('\\', '/');
        	
        	if(!canonicalFileInRoot.startsWith(canonicalRoot)){
        		throw new RuntimeException("The fileInRoot was not actually in the root dir given");
        		
        	}
        	return canonicalFileInRoot.substring(canonicalRoot.length());
    	}catch(IOException ioex){
    		throw new RuntimeException(ioex);
    	} 
    }
    
    private static String convertToCanconicalString(File file)
    {
    	// Falls back to the absolute path when canonicalization fails.
    	String result = file.getAbsolutePath();
    	try{
    		result = file.getCanonicalPath();
    	}catch(IOException ex){
    		// we will return the absolute path
    	}
    	
    	return result;
    }

    /**
     * Reads the whole file as UTF-8 in 1024-char chunks. The reader is closed even when a read
     * fails.
     */
    protected String loadFile(File aFile) throws IOException{
    	StringBuilder result = new StringBuilder();
		char[] buffer = new char[1024];
		Reader reader = null;
		int numRead = 0;
		try{
			reader = new BufferedReader(new UTF8FileReader(aFile));
			while((numRead = reader.read(buffer))!=-1){
				result.append(String.valueOf(buffer,0,numRead));
			}
		}finally{
			if(reader!=null){
				reader.close();
			}
		}
		
		return result.toString();
    }
    
    /**
     * Creates missing parent directories, so a nested name such as sub/new.json can be saved. The
     * contents are written as UTF-8.
     */
    protected void saveFile(File aFile, String contents) throws IOException{
    	File aFilesParent = aFile.getParentFile();
    	if(aFilesParent != null && !aFilesParent.exists()){
    		aFilesParent.mkdirs();
    	}
    	
    	Writer writer = null;
    	try{
    		writer = new UTF8FileWriter(aFile);
    		writer.write(contents);
    	}finally{
    		if(writer!=null){
    			writer.close();
    		}
    	}
    }
    
    /**
     * Uses /config/root, or the working directory if that is unset, made canonical where possible.
     * Applications are looked up as siblings of that directory. At a filesystem root the parent is
     * null, and new File(null, name) then resolves the name against the working directory.
     */
    private static File getParentDir()
    {
    	String root = (String)GlobalContext.zget("/config/root");
    	File rootDir = null;
    	if (root != null)
    	{
    		rootDir = new File(root);
    	}
    	else
    	{
    		rootDir = new File(".");
    	}
    	// get the canonical file . . .
    	try
    	{
			rootDir = rootDir.getCanonicalFile();
		}
		catch (IOException e)
		{
			rootDir = rootDir.getAbsoluteFile();
		}
    	return rootDir.getParentFile();
    }

}
