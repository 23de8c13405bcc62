package zero.monitor.handlers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;
import zero.monitor.MonitorURIs.Monitor;

/**
 * The Request statistics dynamic GlobalContext nodes.
 * 
 * These nodes have been defined as DGN:
 * 
 * totalRequests 
 * instanceRequests
 * totalFailedRequests
 * instanceFailedRequests
 * averageInstanceRequestTime
 */
public class RequestStatsHandler extends BaseCommandImpl {
    private static final String CLASS_NAME = RequestStatsHandler.class.getName();

    private static final Logger logger =
            Logger.getLogger(CLASS_NAME, "zero.management.monitor.resource.messages");

    private static final Integer HTTP_MAX_SUCCESS_STATUS = 399;

    
    /**
     * Puts this handler as the event result, so a read of any node it serves is answered by
     * calling get.
     */
    public void onGcMiss() {
        // This will store the value of get() to any DGN
        GlobalContext.zput("/event/result", this);
    }
    
    public void onRequestBegin(){
        // cache the start time in the Request
        long beginTime = System.currentTimeMillis();
        // onRequestEnd reads this value back to time the request; if it is missing, only the
        // timing is skipped.
        GlobalContext.zput(Monitor.RequestStats.REQUEST_START_TIME, beginTime);
        if ( logger.isLoggable( Level.FINE ) ) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME,"onRequestBegin", "Marking start time for request: " + beginTime );
        }       
    }
    
    public void onRequestEnd() {
        // check for error status
        Integer requestStatusInt = (Integer)GlobalContext.zget(GlobalContextURIs.Request.STATUS, null);
        
        // A request with no status counts for nothing: not in the totals, the failures or the
        // timing.
        if (requestStatusInt == null) {
            // if no status; not offically a HTTP request, so don't record for our stats
            if ( logger.isLoggable( Level.FINE ) ) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "No status found in request; not recording stats for this request");
            }  
            return;
 
        }
        int requestStatus = requestStatusInt;
        // Any status up to 399 is a success, so redirects succeed and only 400 and above count as
        // failures.
        boolean requestSuccess = requestStatus <= HTTP_MAX_SUCCESS_STATUS;

        // check for timings
        Long beginTimeObject = (Long)GlobalContext.zget(Monitor.RequestStats.REQUEST_START_TIME, null);

        // Without a start time the request is still counted but adds no time, which pulls the
        // average down.
        if ( beginTimeObject != null ) {
            
            long endTime = System.currentTimeMillis();
            long requestTime = endTime - beginTimeObject;
            
            if ( logger.isLoggable( Level.FINE ) ) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME,"onRequestEnd", "Marking end time for request: " + endTime + " Total request time: " + requestTime);
            }
            
            // for mean calculation
            getTotalTime().getAndAdd(requestTime);
        }


        // increment the instance variables
        getInstanceRequests().getAndIncrement();
        
        if ( !requestSuccess ) {
         
            getInstanceFailedRequests().getAndIncrement();

        }

    }
    
    /**
     * Adds this instance's counts into the shared /app totals. Each total is locked, read, summed
     * and written separately, and unlocked in finally even when the update throws.
     */
    public void onStop() {
        try {
            // Lock the DGN so we can safely add to them
            GlobalContext.zpost("/app#lock", Monitor.RequestStats.totalRequestsStorage);
            
            Long tr = getInstanceRequests().get();
            Long tr1 = (Long)GlobalContext.zget(Monitor.RequestStats.totalRequestsStorage);
            
            if (tr1 != null) {
                // The stored total is null before any instance has stopped, so the instance count
                // alone becomes the total.
                tr += tr1;
            }
            
            GlobalContext.zput(Monitor.RequestStats.totalRequestsStorage, tr);
            
        } finally {
            // If we crashed without unlocking the DGN, unlock it anyway since we can't
            // keep things locked forever
            GlobalContext.zpost("/app#unlock", Monitor.RequestStats.totalRequestsStorage);
        }
        
        
        try {
            // Lock the DGN so we can safely add to them
            GlobalContext.zpost("/app#lock", Monitor.RequestStats.totalFailedRequestsStorage);
            
            Long tr = getInstanceFailedRequests().get();
            Long tr1 = (Long)GlobalContext.zget(Monitor.RequestStats.totalFailedRequestsStorage);
            
            if (tr1 != null) {
                tr += tr1;
            }
            
            GlobalContext.zput(Monitor.RequestStats.totalFailedRequestsStorage, tr);
            
        } finally {
            // If we crashed without unlocking the DGN, unlock it anyway since we can't
            // keep things locked forever
            GlobalContext.zpost("/app#unlock", Monitor.RequestStats.totalFailedRequestsStorage);
        }
    }
    
    /**
     * Returns a fresh map of all five request statistics, whatever URI is passed in.
     */
    public <V> V get(ParsedURI parsedUri){
        if ( logger.isLoggable( Level.FINE ) ) {
            LogHelper.log(logger, Level.FINE,
                    CLASS_NAME, "get", "Collecting Request Stats");
        }
        
        Map<String, Object> results = new HashMap<String, Object>();

        results.put(Monitor.RequestStats.totalRequests, getTotalRequests());
        results.put(Monitor.RequestStats.instanceRequests, getInstanceRequests().get());
        
        results.put(Monitor.RequestStats.totalFailedRequests, getTotalFailedRequests());
        results.put(Monitor.RequestStats.instanceFailedRequests, getInstanceFailedRequests().get());
        
        long totalTime = getTotalTime().get();
        long totalRequests = getInstanceRequests().get();
        long average = 0;
        // Before any request the count is zero, so the average is reported as 0 rather than
        // dividing by zero.
        if ( totalRequests != 0 ) {
         
            // Integer division in milliseconds, for example 1000 ms over 3 requests gives 333.
            average = totalTime/totalRequests;
        }
        
        results.put(Monitor.RequestStats.averageInstanceRequestTime, average);
        
        return (V) results;
    }
    
    /**
     * @return total number of requests since the first request
     */
    private Long getTotalRequests(){
        // Includes only instances that have already stopped; the running instance's count is not
        // added here.
        Long result = (Long) GlobalContext.zget(Monitor.RequestStats.totalRequestsStorage);
        
        if (result == null) {
            result = 0l;
        }
        
        return result;
    }
    
    /**
     * @return total number of failed requests since the first request
     */
    private Long getTotalFailedRequests(){
        Long result = (Long) GlobalContext.zget(Monitor.RequestStats.totalFailedRequestsStorage);
        if (result == null) {
            result = 0l;
        }
        return result;
    }
    
    /**
     * @return {@link AtomicLong} instance representing the number of requests since the instance started
     */
    private AtomicLong getInstanceRequests(){
        // Creates and stores the counter on first use, so callers always get a non-null
        // AtomicLong.
        AtomicLong result = (AtomicLong) GlobalContext.zget(Monitor.RequestStats.INSTANCE_TOTAL_REQUESTS, null);
              
        if (result == null) {
            result = new AtomicLong(0l);
            GlobalContext.zput(Monitor.RequestStats.INSTANCE_TOTAL_REQUESTS, result);
        }
        
        return result;
    }
    
    /**
     * @return {@link AtomicLong} instance representing the number of failed requests since the instance started
     */
    private AtomicLong getInstanceFailedRequests(){
        AtomicLong result = (AtomicLong) GlobalContext.zget(Monitor.RequestStats.INSTANCE_TOTAL_FAILED_REQUESTS, null);
              
        if (result == null) {
            result = new AtomicLong(0l);
            GlobalContext.zput(Monitor.RequestStats.INSTANCE_TOTAL_FAILED_REQUESTS, result);
        }
        
        return result;
    }
    
    /**
     * @return {@link AtomicLong} instance representing sum of all request times since instance started
     */
    private AtomicLong getTotalTime() {
       
        AtomicLong result = (AtomicLong) GlobalContext.zget(Monitor.RequestStats.REQUEST_TOTAL_TIME, null);
              
        if (result == null) {
            result = new AtomicLong(0l);
            GlobalContext.zput(Monitor.RequestStats.REQUEST_TOTAL_TIME, result);
        }
        
        return result;

    }
}
