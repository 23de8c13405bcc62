package zero.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.logging.LogHelper;

/**
 * This class provides utility methods for managing the state of the Zero application. 
 * State management is done so that other utilities can obtain information about the state of the application.
 * Manages the life cycle of the Zero Daemon.  Simple wrapper around Zero events to provide easy access.
 */
public class DaemonManager
{
    
    
    private static final String CLASS_NAME = DaemonManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    public enum State { STOPPED, STARTING, STARTED, RECYCLING, STOPPING };
    
    protected static File stateFile;
    public static Integer id = 0;
    public static final int RECYCLE_EXIT_CODE = 99;
    public static final String RECYCLE_SUPPORTED = "zero.recycle.supported";
    public static final String ZERO_FIRST_RUN_PROP = "zero.firstrun";
    protected static RandomAccessFile raf = null; 
    
    
    private static State currentState = State.STOPPED;
    
    private static Lock lock = new ReentrantLock();


    // recycle reasons
    public static final int RECYCLE_IDLE = 1;
    public static final int RECYCLE_MAX_REQUESTS = 2;
    public static final int RECYCLE_REQUESTED = 3;

    /**
     * Starts the daemon. This method should only be called in one thread. State is synchronized 
     * but there is no guarantee that an application will not double start.
     */
    public static void start()
    {
        // block any other threads from stopping
        lock.lock();
        try {
                // Check and move to STARTING under one lock so two callers cannot both pass the
                // STOPPED check.
                if (currentState != State.STOPPED) {
                    if ( logger.isLoggable( Level.FINE ) )
                    {
                        LogHelper.log( logger, Level.FINE, CLASS_NAME, "start", "Event fired to start when the appliation is not STOPPED.  Will be ignored." );
                    }
                    return;
                    
                }
                setState(State.STARTING);
            }finally {
                lock.unlock();
        }
       
        if ( logger.isLoggable( Level.FINE ) )
        {
            LogHelper.log( logger, Level.FINE, CLASS_NAME, "start", "Firing startDaemon event" );
        }
        
        try
        {
            // The lock is released before firing, so listeners that call getState or setState do
            // not block on it.
            EventEngine.fire( "startDaemon", null, EventDispatcher.INSTANCE, false );
        } catch ( Throwable t )
        {
            throw new RuntimeException( t );
        } finally {
            // STARTED is set even when a listener throws, so a later stop is still accepted.
            setState(State.STARTED);
        }

    } 
    
    
    /**
     * Will stop the daemon.  Will wait for a time period indicated in config
     * before returning.  If the application has not stopped within the time period
     * this function will return anyway.  NOTE: the application may have stopped by the time
     * this returns.
     */
    public static void stop()
    {
        // convert .../maxStopTime to milliseconds
        int milliSeconds = ( (Long) GlobalContext.zget( "/config/maxStopTime" ) ).intValue() * 1000;
        stop( milliSeconds );
    }
    
    
    /**
     * Will stop the daemon.  Will wait for specified time period before returning.  If the
     * application has not stopped by this time the method will return anyway.  NOTE: the application
     * may stop by the time this returns.
     * 
     * @param timeout - time (in milliseconds) to wait
     */
    public static void stop( final int timeout )
    {    
        
        
        // take a lock so we know nothing else is stopping.
        lock.lock();
        try {
                // RECYCLING is accepted here because requestRecycle sets that state and then calls
                // requestStop; any other state makes this call a no-op.
                if ( currentState != State.STARTED && currentState != State.RECYCLING) {
                    if ( logger.isLoggable( Level.FINE ) )
                    {
                        LogHelper.log( logger, Level.FINE, CLASS_NAME, "start", "Event fired to stop when the appliation is not STARTED.  Will be ignored." );
                    }
                    return;
                }
                // The state is set to STOPPING while the lock is held, so a second concurrent stop
                // sees a state other than STARTED and returns.
                setState(State.STOPPING);
            }finally {
                lock.unlock();
            }
        
            try
            {
                long startTime = System.currentTimeMillis();        
                long endTime = startTime + timeout;
                long timeLeft = timeout;

                // Stop listeners may increment this counter while they work, then decrement it and
                // notify on it; the loop below waits until it reads 0 or the timeout runs out.
                AtomicInteger counter = new AtomicInteger();
                Map< String, Object > eventData = new HashMap< String, Object>();
                eventData.put( "counter",  counter );
                eventData.put("timeout", timeout);

                try
                {
                    EventEngine.fire( "stop", eventData, IgnoreExceptionsDispatcher.INSTANCE, false );
                } catch ( Throwable e )
                {
                    if ( logger.isLoggable( Level.WARNING ) )
                    {
                        LogHelper.log( logger, Level.WARNING, CLASS_NAME, "stop", "fire stop event", e );
                    }
                }

                // wait until the counter gets to 0
                while (true) 
                {
                    synchronized ( counter ) 
                    {
                        if (counter.get() == 0 || timeLeft <= 0) {
                            break;
                        }
                        try
                        {
                            // wait can return early or spuriously, so the remaining time is
                            // recomputed from the fixed end time each pass; e.g. a 30000 ms
                            // timeout that wakes after 12000 ms waits at most 18000 ms more.
                            counter.wait( timeLeft );

                            timeLeft = endTime - System.currentTimeMillis();
                            
                        } catch ( InterruptedException e )
                        {
                            // An interrupt is logged and the loop goes on, so the stop still waits
                            // out the counter or the timeout and is not cut short.
                            if ( logger.isLoggable( Level.WARNING ) )
                            {
                                LogHelper.log( logger, Level.WARNING, CLASS_NAME, "stop", "interrupted while stopping", e );
                            }
                        }
                    }
                }

                try
                {
                    // the stop event has been processed, now tell the network contexts to shut down.
                    EventEngine.fire( "networkStop", null, IgnoreExceptionsDispatcher.INSTANCE, false );
                    
                } catch ( Throwable e )
                {
                    if ( logger.isLoggable( Level.WARNING ) )
                    {
                        LogHelper.log( logger, Level.WARNING, CLASS_NAME, "stop", "fire network stop event", e );
                    }
                }
            } finally {
                // Runs even if firing or waiting throws, so the state always ends at STOPPED and
                // the main thread is woken.
                setState(State.STOPPED);
                Main.notifyMain();
            }
    } 
    
    
    /**
     * Will stop the Daemon.  Allows the tasks to end their work by firing a Stop event in a new thread.
     */
    public static void requestStop()
    {
        // convert .../maxStopTime to milliseconds
        int milliSeconds = ( (Long) GlobalContext.zget( "/config/maxStopTime" ) ).intValue() * 1000;
        requestStop( milliSeconds );
    }

    
    /**
     * Stops the daemon in a new thread and returns immediately.
     * 
     * @param timeout - time (in milliseconds) the stop will wait for the application to stop
     */
    public static void requestStop( final int timeout )
    {    
        Thread stopThread = new Thread( "Request Stop Thread" )
        {
            @Override
            public void run()
            {
                DaemonManager.stop( timeout );
            }
        };
        stopThread.start();
    }
    
    
    /**
     * Calling this will launch the recycle event, and then the application will stop.  After shutting down
     * the application will attempt to start up again.  If recycle is not supported an error is logged.
     */
    public static void requestRecycle()
    {
        if ( !isRecycleSupported() )
        {
            LogHelper.log( logger, Level.SEVERE, CLASS_NAME, "requestRestart", "RESTART_NOT_SUPPORTED" );
        }
        // prepare for restart
        try
        {
            // The state changes to RECYCLING even when recycling is not supported; the severe log
            // above does not stop the recycle.
            setState(State.RECYCLING);
            EventEngine.fire( "recycle", null, IgnoreExceptionsDispatcher.INSTANCE, false );
            // get the recycle reason, defaulting to -1 so we don't wait
            Integer reason = GlobalContext.zget( "/tmp/zso/recycle/reason", Integer.valueOf( -1 ) );
            if ( reason.intValue() == RECYCLE_MAX_REQUESTS )
            {
                pauseForRecycle();
            }
            
        } catch ( Exception e )
        {
            if ( logger.isLoggable( Level.WARNING ) )
            {
                LogHelper.log( logger, Level.WARNING, CLASS_NAME, "requestRecycle", "fire recycle event", e );
            }
        }

        // stop the jvm
        GlobalContext.zput( "/config/exitCode", Integer.valueOf( RECYCLE_EXIT_CODE ) );
        requestStop();
    }
    
    
    /**
     * This method will pause the current thread to give the other servers a little time to start
     * up. This will not do anything unless the parallel recycle flag is set in the configs.
     */
    protected static void pauseForRecycle()
    {
        // get the recycle flag to see if we need to pause or not
        Boolean parallelRecycle = (Boolean) GlobalContext.zget( "/config/zso/recycle/inParallel" );
        // Unboxing throws a NullPointerException if inParallel is not set in the config.
        if ( !parallelRecycle )
        {
            // this app isn't set to recycle concurrently.
            return;
        }
        long pauseTime = -1;
        Long pauseTimeL = (Long) GlobalContext.zget( "/config/zso/recycle/pauseTime" );
        if ( pauseTimeL != null )
        {
            // convert seconds to milliseconds.
            pauseTime = pauseTimeL * 1000;
        }
        
        if ( pauseTime <= 0L )
        {
            // no time set, no time to pause.
            return;
        }
        if ( logger.isLoggable( Level.FINE ) )
        {
            LogHelper.log( logger, Level.FINE, CLASS_NAME, "pauseForRecycle", "recycle pause Time is = " + pauseTime + " milliseconds" );
        }
        try {
            Thread.sleep( pauseTime );
        } catch ( InterruptedException e )
        {
            // can safely ignore this
        }
    }
    
    
    /**
     * This method will check the system property to see if the RECYCLE_SUPPORTED property was set to true.
     * If this value was not set, then the method will return false.
     * @return boolean whether this application supports recycling
     */
    public static boolean isRecycleSupported()
    {
        // True only when the system property is set to "true", ignoring case; a missing value
        // gives false.
        boolean restartSupported = Boolean.getBoolean( RECYCLE_SUPPORTED );
        
        return restartSupported;
    }

    
    /**
     * This method will check the system property to see if the ZERO_FIRST_RUN_PROP property was set to false.
     * If this value was not set to anything, then the method will return true.
     * @return whether this is the first run of this instance of the app.
     */
    public static boolean isFirstRun()
    {
        boolean isFirstRun = true;
        
        String property = System.getProperty( ZERO_FIRST_RUN_PROP );
        if ( property != null )
        {
            // Any value other than "true", ignoring case, gives false, so only a missing property
            // counts as a first run.
            isFirstRun = Boolean.parseBoolean( property );
        }
        
        return isFirstRun;
    }

    
    /**
     * Allow external threads to get the current state.
     * @return the current instance of state.
     */
    public static State getState()
    {
        // Read without the lock, so the value can already be out of date when the caller uses it.
        return currentState;
    }
    
    
    protected static void setState( State state )
    {
        if ( logger.isLoggable( Level.FINER) )
        {
            // Guarded by FINER but logged at FINE.
            LogHelper.log( logger, Level.FINE, CLASS_NAME, "setState", "Attempting to set state", new Object[] {state} );
        }
        lock.lock();
        try {
            currentState = state;
            writeState( state );
        } finally {
            lock.unlock();
        }
        if ( logger.isLoggable( Level.FINER) )
        {
            LogHelper.log( logger, Level.FINE, CLASS_NAME, "setState", "set state", new Object[] {state} );
        }

    }
    
    
    /**
     * This method will take a provided state and write it to the state file with additional formatting
     * @param state the current state of the daemon
     */
    public static void writeState( State state )
    {
        
        // if raf is setup skip setupStateFile
        if ( raf == null )
        {
          if ( !setupStateFile() )
          {
              return;
          }
        }
        // state codes are the state ordinal times 10, plus the recycle reason when recycling
        int stateNum = state.ordinal() * 10;
        // if this is a recycle state, and there is a path to get the restart reason, add it.
        if ( stateNum == State.RECYCLING.ordinal() * 10 &&
                GlobalContext.zcontains( "/tmp/zso/recycle/reason" ) )
        {
            stateNum += (Integer) GlobalContext.zget( "/tmp/zso/recycle/reason" );
        }
        if ( raf == null )
        {
            try
            {
                // "rwd" makes every content write reach the storage device synchronously.
                raf = new RandomAccessFile( stateFile, "rwd" );
            } catch ( FileNotFoundException e )
            {
                LogHelper.log( logger, Level.SEVERE, CLASS_NAME, "writeState", "UNABLE_TO_WRITE_STATE", e );
                return;
            }
        }
        try
        {
            // Each instance writes its state byte at the offset equal to its instance number, so
            // several instances can share one file.
            int loc = id;
            raf.seek( loc );
            raf.writeByte( stateNum );
        } catch ( IOException e )
        {
           LogHelper.log( logger, Level.SEVERE, CLASS_NAME, "writeState", "UNABLE_TO_WRITE_STATE", e );
        }
        
    }
    
    
    /**
     * Locates the state file under the application root and makes sure it can be written.
     * @return true if the state file is ready to be written
     */
    private static boolean setupStateFile()
    {
        boolean successful = false;
        // Once stateFile is known, an existing file counts as ready; a missing one gets its
        // parent directory created and is then created itself.
        if ( stateFile != null && stateFile.exists() )
        {
            successful = true;
        }
        else if ( stateFile != null && !stateFile.exists() )
        {
            stateFile.getParentFile().mkdirs();
            try
            {
                successful = stateFile.createNewFile();
            } catch ( IOException e )
            {
                LogHelper.log( logger, Level.SEVERE, CLASS_NAME,
                        "setupStateFile", "UNABLE_TO_WRITE_TO_FILE", stateFile.getAbsoluteFile(), e );
            }
        }
        else
        {
            String root = GlobalContext.zget( "/config/root", "" );
            if ( root != null && root.length() > 0 )
            {
                File privateDir = new File( root, ".zero/private" );
                stateFile = new File( privateDir, "state" );
                // The instance number must be read before the first write, because it gives the
                // byte offset used by writeState.
                if ( GlobalContext.zcontains( "/config/instanceNumber" ) )
                {
                    id = (Integer) GlobalContext.zget( "/config/instanceNumber" );
                }
                try
                {
                    if ( ( stateFile.exists() && stateFile.canWrite() ) || stateFile.createNewFile() )
                    {
                        successful = true;
                    }
                } catch ( IOException e )
                {
                    LogHelper.log( logger, Level.SEVERE, CLASS_NAME,
                            "setupStateFile", "UNABLE_TO_WRITE_TO_FILE", stateFile.getAbsoluteFile(), e );
                }
            }
        }
        return successful;
    }
}
