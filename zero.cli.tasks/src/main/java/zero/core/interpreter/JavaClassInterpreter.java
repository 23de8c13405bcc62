package zero.core.interpreter;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.kernel.context.GlobalContextURIs;

/**
 * Runs a "<fully.qualified.Class>.class" handler: makes a new instance of the class with its
 * public no-argument constructor and calls its public no-argument method "on" + the event name
 * with the first letter upper-cased (event cliTask calls onCliTask, GET calls onGET).
 */
public class JavaClassInterpreter implements Interpreter {

  public static final String SUFFIX = ".class";

  public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
    // Unlike the load in InterpreterFactory.create, this one runs the class's static initializers.
    Class<?> handlerClass = getHandlerClass(handlerInfo.handler, true);
    // The event name must be set and non-empty, or charAt(0) throws.
    String eventName = GlobalContext.zget(GlobalContextURIs.Event.NAME, null);
    String methodName = "on" + Character.toUpperCase(eventName.charAt(0)) + eventName.substring(1);
    // A missing method is reported as NoSuchMethodException, as the callers expect.
    Method method = handlerClass.getMethod(methodName);

    Object instance;
    try {
      // A new instance per event, so no state carries over. A missing constructor is wrapped, so
      // callers never see it as NoSuchMethodException.
      instance = handlerClass.getDeclaredConstructor().newInstance();
    } catch (InvocationTargetException e) {
      throw rethrow(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Unable to create an instance of " + handlerClass.getName(), e);
    }

    try {
      method.invoke(instance);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      // When the handler body throws these two, they leave as the declared checked exceptions,
      // just like a missing handler or method.
      if (cause instanceof FileNotFoundException) {
        throw (FileNotFoundException) cause;
      }
      if (cause instanceof NoSuchMethodException) {
        throw (NoSuchMethodException) cause;
      }
      throw rethrow(cause);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Loads the class a handler string names ("a.b.C.class" gives class a.b.C).
   *
   * @throws RuntimeException if the class cannot be loaded
   */
  static Class<?> getHandlerClass(String handler, boolean initialize) {
    // Requires the SUFFIX ending: "a.b.C.class" minus 6 characters gives "a.b.C".
    String className = handler.substring(0, handler.length() - SUFFIX.length());
    try {
      return Class.forName(className, initialize, InterpreterFactory.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Handler class not found: " + className, e);
    }
  }

  /** Unchecked exceptions and errors go out as they are; checked ones are wrapped. */
  private static RuntimeException rethrow(Throwable cause) {
    // Returns rather than throws, so callers can write throw rethrow(...) and the compiler sees
    // the path end there. An Error cannot be returned as a RuntimeException.
    if (cause instanceof RuntimeException) {
      return (RuntimeException) cause;
    }
    if (cause instanceof Error) {
      throw (Error) cause;
    }
    return new RuntimeException(cause);
  }

  @Override
  public String toString() {
    return getClass().getName();
  }

  @Override
  public boolean equals(Object obj) {
    // The interpreter holds no state, so all instances are equal.
    return obj instanceof JavaClassInterpreter;
  }

  @Override
  public int hashCode() {
    return JavaClassInterpreter.class.hashCode();
  }
}
