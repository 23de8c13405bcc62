package zero.core.interpreter;

import java.util.Map;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;

/**
 * Chooses the interpreter for a handler string. A "<fully.qualified.Class>.class" handler is run by
 * {@link JavaClassInterpreter}; any other handler is chosen by its file extension in the map
 * /config/interpreters (extension with its dot, e.g. ".groovy", to the interpreter's class name,
 * which needs a public no-argument constructor). A handler with no interpreter gives null.
 */
public class InterpreterFactory {

  /**
   * @return the interpreter for the handler, or null if there is none
   * @throws RuntimeException if the handler names a class that cannot be loaded, or the configured
   *           interpreter cannot be created
   */
  public static Interpreter create(String handler) {
    // Checked before the extension lookup, so ".class" handlers never reach /config/interpreters.
    // Passing false to getHandlerClass leaves the static initializers for the first invoke.
    if (handler.endsWith(JavaClassInterpreter.SUFFIX)) {
      // Loading the class here makes a registration of a missing class fail at once.
      JavaClassInterpreter.getHandlerClass(handler, false);
      return new JavaClassInterpreter();
    }

    String extension = getExtension(handler);
    if (extension == null) {
      return null;
    }
    Map<String, String> interpreters = GlobalContext.zget(GlobalContextURIs.Config.INTERPRETERS, null);
    String className = interpreters == null ? null : interpreters.get(extension);
    if (className == null) {
      return null;
    }
    try {
      // Makes a new instance per call. A class that is not an Interpreter gives
      // ClassCastException, which is not wrapped.
      return (Interpreter) Class.forName(className, true, getClassLoader()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException("Unable to create the interpreter " + className + " for " + handler, e);
    }
  }

  /**
   * "app/tasks/x.groovy" gives ".groovy"; a last path element without a dot gives null.
   */
  private static String getExtension(String handler) {
    // Both separators count. Example: "app/v1.2/run" has its last dot at 6 and its last slash at
    // 8, so it has no extension.
    int slash = Math.max(handler.lastIndexOf('/'), handler.lastIndexOf('\\'));
    int dot = handler.lastIndexOf('.');
    return dot > slash ? handler.substring(dot) : null;
  }

  static ClassLoader getClassLoader() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    return loader != null ? loader : InterpreterFactory.class.getClassLoader();
  }
}
