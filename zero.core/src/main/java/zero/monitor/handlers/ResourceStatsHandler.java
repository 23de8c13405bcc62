package zero.monitor.handlers;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.monitor.MonitorURIs.Monitor;
import zero.monitor.helpers.ProcessStats;

/**
 * The resource statistics dynamic GlobalContext nodes.
 * 
 * These nodes have been defined as DGN:
 * 
 * totalUpTime
 * instanceUpTime
 * cpuUtilSinceInstanceStart
 * instanceResidentMemory
 * pid  
 */
public class ResourceStatsHandler extends BaseCommandImpl {

    private static final String CLASS_NAME = ResourceStatsHandler.class.getName();

    private static final Logger logger = 
            Logger.getLogger( CLASS_NAME, "zero.management.monitor.resource.messages" );

    /**
     * Set by the static block only if the native statistics call succeeds; otherwise the CPU and
     * memory values are reported as 0.
     */
    private static boolean haveProcessStatNatives = false;
    private static Object lock  = new Object();
    private static boolean haveSetFirstRequestTime = false;
    
    static {
        try{
            long[] temp = new long[2];
            ProcessStats.getCpuMemUsage(temp);
            haveProcessStatNatives = true;
        } catch (Throwable er){
           if ( logger.isLoggable(Level.FINE) ) {
               LogHelper.log(logger, Level.FINE, CLASS_NAME, "ResourceStatsHandler:init", "NATIVE_STATISTICS_LIBRARY_NOT_AVAILABLE", er, er);
           }
        }
    }
    
    public void onRequestBegin() {
        // A quick check without the lock; setFirstRequestTime checks again under the lock, so
        // running it twice does no harm.
        if(haveSetFirstRequestTime) {
            return;
        }
        setFirstRequestTime();
    }
    
    public void onGcMiss(){
        // This will store the value of get() to any DGN
        GlobalContext.zput("/event/result", this);
    }
    
    /**
     * Will locally set the first request time if no previous first request time exists.
     * 
     * No value is returned; this method only exists to set the first request time if required.
     */
    private void setFirstRequestTime(){
        // The lock makes the check and the put one step within this JVM, so the first caller's
        // time stays in place.
        synchronized(lock) {
            if (!GlobalContext.zcontains(Monitor.ResourceStats.firstRequestTime)) {
                GlobalContext.zput(Monitor.ResourceStats.firstRequestTime, System.currentTimeMillis());
            }
            
            if (!GlobalContext.zcontains(Monitor.ResourceStats.firstRequestThisInstanceTime)){
                GlobalContext.zput(Monitor.ResourceStats.firstRequestThisInstanceTime, System.currentTimeMillis());
            }
            // Set even when both values already existed, so later requests skip the lock.
            haveSetFirstRequestTime = true;
        }
    }
    
    /**
     * If no value exists for first request time, this will be set.
     * @return the first request time since the first on any instance. 
     */
    private long getFirstRequestTime(){
        // Get time from the resource contribution
        if ( !haveSetFirstRequestTime ) { 
            setFirstRequestTime(); 
        }
        
        Long result = (Long)GlobalContext.zget(Monitor.ResourceStats.firstRequestTime);
        
        if (result == null){
            // Covers the case where the flag is set but the stored value was removed.
            setFirstRequestTime(); //if for some reason it wasn't set on request starting
            result  = (Long)GlobalContext.zget(Monitor.ResourceStats.firstRequestTime);
        }
        
        return result;
   }
  
    /**
     * If no value exists fot he first request time this instance, it will be set.
     * @return the first request time since the last instance restarted.
     */
    private long getFirstRequestThisInstanceTime() {
        // Get time from the resource contribution
        if ( !haveSetFirstRequestTime ) { 
            setFirstRequestTime(); 
            
        }
        
        Long result = (Long)GlobalContext.zget(Monitor.ResourceStats.firstRequestThisInstanceTime);
        
        if (result == null){
            setFirstRequestTime(); //if for some reason it wasn't set on request starting
            result  = (Long)GlobalContext.zget(Monitor.ResourceStats.firstRequestThisInstanceTime);
        }
        
        return result;
    }
    
     public <V> V get(ParsedURI parsedUri){
         if ( logger.isLoggable( Level.FINE ) ) {
             LogHelper.log(logger, Level.FINE, 
                     CLASS_NAME, "get", "Collecting Resource Stats");
         }

         Map<String, Object> result = new HashMap<String, Object>();

         // One clock reading for both uptimes, so they are measured against the same moment.
         long currentTime = System.currentTimeMillis(); // get result of time call one time
         long totalUpTime = currentTime - getFirstRequestTime();
         long instanceUpTime = currentTime - getFirstRequestThisInstanceTime();
 
 
         // Reported in whole seconds; 5999 ms becomes 5.
         result.put(Monitor.ResourceStats.totalUpTime, totalUpTime/1000);
         result.put(Monitor.ResourceStats.instanceUpTime, instanceUpTime/1000);
         
         long[] processStats = getProcessStatNatives();
         // Index 0 holds CPU and index 1 resident memory, as filled by ProcessStats.
         result.put(Monitor.ResourceStats.cpuUtilSinceInstanceStart, processStats[0]);
         result.put(Monitor.ResourceStats.instanceResidentMemory, processStats[1]);
         result.put(Monitor.ResourceStats.pid, getPid());
         
         return (V) result;  
     }
     
     private long[] getProcessStatNatives() {
         long[] result = new long[2];
         if (haveProcessStatNatives) {
             ProcessStats.getCpuMemUsage(result);
         }
         return result; 
     }
    
    private static String getPid() {
        String result = "unknown";
        try {
            zero.management.nativ.process.Process proc = ProcessFactory.createSelf();
            result = proc.id();
        } catch (ProcessOpException ex) {
            RuntimeMXBean rmxb = ManagementFactory.getRuntimeMXBean();
            String id = rmxb.getName();
            // Uses the part before "@" in the runtime name as the pid; with no "@", or one at the
            // start, the result stays "unknown".
            int at = id == null ? 0 : id.indexOf("@");
            if (at > 0) {
               result = id.substring(0, at);
            }
        }
        
        return result;
    } 
}
