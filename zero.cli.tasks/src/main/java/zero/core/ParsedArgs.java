package zero.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Object structure to wrap up the arguments to a Zero JVM
 */
public class ParsedArgs
{

    /**
     * The 'home' of the Zero Application.
     */
    public String apphome = null;
    
    /**
     * The directory holding the command line tasks of the app.  This may not be set
     */
    public String clitaskshome = null;
    
    /**
     * Config strings set at command line that are visible before the config file is loaded.
     */
    public List<String> preconfig = new ArrayList<String>();
    
    /**
     * Config strings set at command line that are visible after the config file is loaded.
     */
    public List<String> postconfig = new ArrayList<String>();
    
    /**
     * Config strings for manually configured application contexts.
     */
    public List<String> manualconfig = new ArrayList<String>();
    
    /**
     * Configuration log file
     */
    public String logfile = null;
    
    /**
     * Configuration loglevels
     */
    public List<String> loglevels = new ArrayList<String>();
    
    /**
     * Configuration logprops
     */
    public List<String> logprops = new ArrayList<String>();
    
    /**
     * The taskname to run on behalf of the app
     */
    public String taskname = null;
    
    /**
     * The args to pass to the task as its argv
     */
    public List<String> taskargs = new ArrayList<String>();
    
    /**
     * Flag set from the command line; no use of it is shown here.
     */
    public boolean debug;
    
    /**
     * Flag set from the command line; no use of it is shown here.
     */
    public boolean verbose;
}
