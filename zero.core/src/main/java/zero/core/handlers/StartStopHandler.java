/*
 * Handles both the start and the stop events by running the same inherited run logic.
 */
package zero.core.handlers;

public class StartStopHandler extends RunnableHandler {

  public static final String HANDLER = StartStopHandler.class.getCanonicalName() + ".class";

  public void onStart() {
    run();
  }

  public void onStop() {
    run();
  }
}
