package zero.core.handlers;

import zero.core.context.GlobalContext;

/**
 * Base of handlers that run the Runnable registered with them: the Runnable is passed as the
 * instance data key "runnable", so it is found in the event zone when the handler is invoked.
 */
public class RunnableHandler {

  public static final String RUNNABLE = "/event/runnable";

  /**
   * Runs the Runnable in /event/runnable.
   */
  public void run() {
    // Read on every call rather than kept, so each invocation runs the Runnable of the current
    // event.
    Runnable runnable = GlobalContext.zget(RUNNABLE);
    runnable.run();
  }
}
