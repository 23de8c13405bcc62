package zero.core.interpreter;

import java.io.FileNotFoundException;

import zero.core.events.HandlerInfo;

/**
 * Runs a handler for the event being dispatched. The event's data is in the /event zone.
 *
 * @see InterpreterFactory
 */
public interface Interpreter {

  /**
   * Runs the handler named by handlerInfo.handler.
   *
   * @throws FileNotFoundException if the handler cannot be found
   * @throws NoSuchMethodException if the handler has nothing for the event
   */
  void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException;
}
