package zero.core.interpreter;

import groovy.lang.Script;

import java.io.File;
import java.io.FileNotFoundException;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.kernel.context.GlobalContextURIs;

/**
 * Runs a Groovy script file handler (the handler string is the file path). The script's method
 * "on" + the event name with the first letter upper-cased is called (event GET calls onGET, list
 * calls onList). A task script (events cliTask and cliSubTask) without such a method runs its
 * body instead. The script reaches the global context through {@link GroovySupport}.
 */
public class GroovyInterpreter implements Interpreter {

  /**
   * The event name must be non-null and non-empty. An empty name throws
   * StringIndexOutOfBoundsException when the method name is built below.
   */
  public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
    Script script = GroovySupport.createScript(new File(handlerInfo.handler));
    String eventName = GlobalContext.zget(GlobalContextURIs.Event.NAME, null);
    String methodName = "on" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1);

    boolean hasMethod = true;
    try {
      // getMethod finds only public methods that take no parameters, so an onGET that takes
      // arguments counts as missing.
      script.getClass().getMethod(methodName);
    } catch (NoSuchMethodException e) {
      // Main treats a task handler as never missing its method, so a task script is its body.
      if (!"cliTask".equals(eventName) && !"cliSubTask".equals(eventName)) {
        throw new NoSuchMethodException(handlerInfo.handler + ": " + methodName);
      }
      hasMethod = false;
    }

    try {
      if (hasMethod) {
        // The event method is called with no arguments.
        script.invokeMethod(methodName, null);
      } else {
        script.run();
      }
    } catch (RuntimeException e) {
      // Unchecked exceptions pass through as they are, before the general catch below can wrap
      // them.
      throw e;
    } catch (Exception e) {
      // Groovy lets checked exceptions out undeclared. The two the callers handle go on as they
      // are; the others are wrapped so that callers see them.
      if (e instanceof FileNotFoundException) {
        throw (FileNotFoundException) e;
      }
      if (e instanceof NoSuchMethodException) {
        throw (NoSuchMethodException) e;
      }
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public String toString() {
    return getClass().getName();
  }

  public boolean equals(Object obj) {
    // The interpreter holds no state, so all instances are equal.
    return obj instanceof GroovyInterpreter;
  }

  /**
   * All instances share one hash, which matches equals treating them all as equal.
   */
  public int hashCode() {
    return GroovyInterpreter.class.hashCode();
  }
}
