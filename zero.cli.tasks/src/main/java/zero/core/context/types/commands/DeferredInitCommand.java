/*
 * Produces a command's value lazily: get builds "/zone/path" from the URI, fires a gcMiss event
 * carrying it under "uri" through a one-or-none dispatcher, and returns the event's "result"
 * entry, or Context.NO_VALUE when there is none. A per-instance lock, waited on for at most ten
 * seconds, serializes gets across threads. A get re-entered on the same thread while the event
 * runs fails rather than firing a nested gcMiss. dump returns a description string and does not
 * fire the event.
 */
package zero.core.context.types.commands;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;

/**
 * A command whose value is produced on <code>get</code> by firing a <code>gcMiss</code> event.
 *
 */
public class DeferredInitCommand extends BaseCommandImpl implements Serializable {

  private static final long serialVersionUID = -6402241104862957149L;
  
  private final static String CLASS_NAME = DeferredInitCommand.class.getCanonicalName();
  private static Logger logger = Logger.getLogger(CLASS_NAME);

  /**
   * Set only while the event is being fired; because the lock is reentrant, a get from the same
   * thread passes tryLock and is stopped by this flag instead.
   */
  private boolean             isProcessing = false;
  private ReentrantLock            lock = new ReentrantLock();


  /**
   * Fires a <code>gcMiss</code> event for the URI and returns its result,
   * or {@link Context#NO_VALUE} if the event returned none.
   */
  @SuppressWarnings("unchecked")
  public <V> V get(ParsedURI uri) {
    V result = null;
    String requestURI = "/" + uri.getZone() + "/" + uri.getPath();
    try {
      // A timeout and an interrupt both end in a RuntimeException mentioning a possible deadlock.
      if (lock.tryLock(10, TimeUnit.SECONDS)) {
        Map<String, Object> instanceData = new HashMap<String, Object>(1);
        instanceData.put("uri", requestURI);
        try {
          if (isProcessing) {
            if (logger.isLoggable(Level.FINE))
              LogHelper.log(logger, Level.FINE,  CLASS_NAME, "get", "Currently processing a DeferredInitCommand.");

            throw new RuntimeException("Currently processing a gcMiss event");
          }
          isProcessing = true;
          try {
            Map<String, Object> returnedEventData = EventEngine.fire("gcMiss", instanceData, OneOrNoneDispatcher.INSTANCE, true);
            result = (V) (returnedEventData.containsKey("result") ? returnedEventData.get("result") : Context.NO_VALUE);
            if (logger.isLoggable(Level.FINE))
              LogHelper.log(logger, Level.FINE,  CLASS_NAME, "get", "result -> " + result);

          } catch (NoSuchMethodException e) {
            throw new RuntimeException("Registered handler at " + requestURI + " does not implement method onGcMiss", e);
          } catch (FileNotFoundException e) {
            throw new RuntimeException("Registered handler at " + requestURI + " not found for gcMiss", e);
          } finally {
            // Reset in finally so that a failed or throwing event does not block later gets.
            isProcessing = false;
          }
        } finally {
          lock.unlock();
        }
        return result;
      } else { 
        throw new RuntimeException("Possible deadlock or waited too long for " + requestURI);
      }

    } catch (InterruptedException e) {
      throw new RuntimeException("Possible deadlock or waited too long for " + requestURI, e);
    }
  }

  public <V> V dump(ParsedURI uri) {
    return (V) ("Deferred Command " + toString());
  }
}
