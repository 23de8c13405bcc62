package zero.core.handlers;

/**
 * Runs the registered Runnable when a request ends, e.g. to release per-request data of a
 * persistent zone.
 */
public class RequestEndHandler extends RunnableHandler {

  public static final String HANDLER = RequestEndHandler.class.getCanonicalName() + ".class";

  /**
   * Reached by JavaClassInterpreter for an event named requestEnd.
   */
  public void onRequestEnd() {
    run();
  }
}
