package zero.core.logging;

import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;

/**
 * Logging enhancements for Zero to add auto detection of the fully qualified
 * class name and method name from which we are trying to log.  This feature helps
 * simply during logging and during deployment when log levels are raised or lowered.
 */
public class GroovyLogger extends GroovyObjectSupport {

  private static final String CLASS_NAME = GroovyLogger.class.getCanonicalName();
  
  private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.logging.messages");
  
  private String _classname = null;
  private String _methodname = null;
  private String _resourceBundleName = null;
  /**
   * This is shared by all instances. For each class loader it lists default bundle names already
   * known to be missing.
   */
  private static Map<ClassLoader, List<String>> _missingDefaultBundles = new HashMap<ClassLoader, List<String>>();
  
  public GroovyLogger() { }
  
  public void setClassname(String classname) {
    _classname = classname;
  }
  
  public void setMethodname(String methodname) {
    _methodname = methodname;
  }
  
  public void setResourceBundleName(String resourceBundleName) {
    _resourceBundleName = resourceBundleName;
  }
  
  /**
   * Implemented via Groovy's missing method support, take a call to
   * something like this:
   * <pre>
   *   Log.config([msg: { ... message ... },
   *               clazz: 'com.company.module.ClassName',
   *               method: 'methodname'])
   * </pre>
   * and massage into the call to {@link LogHelper#log(Logger, Level, String, String, String, Object...)}.
   * <p/>
   * If the clazz is not given, we will try to determine the best class
   * name to use as the source.
   * <p/>
   * If the method name is not given, we will use the convention established
   * by Groovy:  the method is in the class file within the name that contains
   * the script closure.
   * <p/>
   * Before logging, this will verify the log level is at least loggable
   * to prevent unnecessary processing of closures and message strings.
   * <p/>
   * No return value is expected of this method.
   * <p/>
   * You can also format the log message using Groovy's support
   * for variable arguments.  The first argument must be the message itself,
   * which must be a closure that returns either a String or GString.
   * <pre>
   *   Log.config({ "message=" + parm1 })
   * </pre>
   * The log level processing is the same as for the Map of named
   * arguments.  The same default logic for class and method name
   * is used as well.  The closure is used for the message as in the
   * Map case.  After the msg Closure argument, subsequent values are
   * passed as arguments to the resource bundle (if applicable).  If
   * the value for the resource bundle ends in a Throwable, that is
   * removed from the list of resource bundle arguments and used as the
   * Throwable value passed to the logging call.
   * <p/>
   * If this logger instance was created with setClassname, setMethodname
   * and/or setResourceBundleName, those values are used in place of the
   * defaults in the variable arguments case.
   */
  public Object invokeMethod(String name, Object argsArray) {
    Level level = null;
    try {
      // Any name Level.parse accepts is treated as a log call. Other names fall back to normal
      // Groovy method dispatch.
      level = Level.parse(name);
    } catch (IllegalArgumentException x) {
      return super.invokeMethod(name, argsArray);
    }
    
    // Determine if this is the Map case or the varargs case.
    Object[] args = (Object[]) argsArray;
    // This needs at least one argument. A first argument that is neither a Closure nor a Map is
    // rejected.
    if (args[0] instanceof Closure) {
      return processAsVarArgs(level, args);
    } else if (args[0] instanceof Map) {
      if (args.length > 1) {
        throw new IllegalArgumentException("Too many args:  Expected 1 (Map); found " + args.length);
      }
      return processOldStyle(level, (Map) args[0]);
    } else {
      // unknown argument type
      if (_logger.isLoggable(Level.FINE)) {
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod",
                "Logger invoked with invalid args:  Expected either Closure or Map; received {0}",
                new Object[] { args[0].getClass().getCanonicalName() });
      }
      throw new RuntimeException("Logger invoked with invalid args");
    }
  }

  Object processAsVarArgs(Level level, Object[] args) {
    Closure msgClosure = (Closure) args[0];
    
    String className = _classname;
    String rbName = _resourceBundleName;
    String containingModuleName = null;
    // The containing module is looked up only when the class name or the bundle name must be
    // defaulted.
    if (className == null || _resourceBundleName == null) {
      containingModuleName = getContainingModuleName(msgClosure);
    }
    if (className == null) {
      className = getDefaultSourceClass(msgClosure, containingModuleName);
    }
    if (rbName == null) {
      rbName = getDefaultResourceBundleName(containingModuleName, GroovySupport.getClassLoader());
    }

    // Since the search for the logger may trigger an initial load of the
    // resource bundle, we must execute the search within this classloader.
    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(GroovySupport.getClassLoader());

      Logger logger = Logger.getLogger(className, rbName);
      if (logger.isLoggable(level)) {
        Object closureResult = msgClosure.call();
        
        // A closure result that is not a String or GString is dropped without logging.
        if (closureResult instanceof String || closureResult instanceof GString) {
          Throwable t = null;
          Object[] msgArgs = null; // The arguments to send to the resource bundle via LogHelper
          if (args.length > 1) {
            int argCount = args.length - 1;
            // A trailing Throwable is split off from the bundle arguments. Example: [closure, "a",
            // 5, ex] gives msgArgs ["a", 5] and t = ex. [closure, ex] leaves msgArgs null.
            if (args[args.length - 1] instanceof Throwable) {
              t = (Throwable) args[args.length - 1];
              --argCount;
            }
            if (argCount > 0) {
              msgArgs = new Object[argCount];
              System.arraycopy(args, 1, msgArgs, 0, argCount);
            }
          }

          String methodName = _methodname != null ? _methodname : getDefaultMethodName(msgClosure);
          String logMessage = closureResult.toString();
          if (t == null) {
            LogHelper.log(logger, level, className, methodName, logMessage, msgArgs);
          } else {
            LogHelper.log(logger, level, className, methodName, logMessage, msgArgs, t);
          }
        }
      }
    } finally {
      Thread.currentThread().setContextClassLoader(originalClassLoader);
    }

    return null;
  }

  Object processOldStyle(Level level, Map parms) {
    Closure msgClosure = (Closure) parms.get("msg");
    if (msgClosure == null) {
      if (_logger.isLoggable(Level.FINE)) {
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod",
                "Missing required named property 'msg'");
      }
      throw new RuntimeException("Missing required named property 'msg'");
    }
    
    // The Map form ignores the setter values and uses no resource bundle. The closure result is
    // passed as the single {0} argument.
    String className = (String) parms.get("clazz");
    if (className == null) {
      String containingModuleName = getContainingModuleName(msgClosure);
      className = getDefaultSourceClass(msgClosure, containingModuleName);
    }
    
    String methodName = (String) parms.get("method");
    if (methodName == null) {
      methodName = getDefaultMethodName(msgClosure);
    }

    Logger logger = Logger.getLogger(className);
    if (logger.isLoggable(level)) {
      Object message = msgClosure.call();

      LogHelper.log(logger, level, className, methodName, "{0}", message);
    }

    return null;
  }

  /**
   * The closure name is expected to look like:
   * method$_clazz_closure#.  Extract the method name from this via string
   * manipulation and return that to the caller.
   */
  private static String getDefaultMethodName(Closure closure) {
    // For "Foo$_bar_closure1", "$_" is at 3, so start is 5 and the next '_' is at 8, giving "bar".
    String s = closure.toString();
    
    int start = s.indexOf("$_") + 2;  // make sure closure naming format hasn't changed
    int end = s.indexOf('_', start);
    
    // When no '_' follows "$_", take the text between the last '.' and "$". Example: "pkg.Foo$_x"
    // gives "Foo".
    if (end < start) {
      // Didn't find compatible closure name format.  Move to plan C for getting default.
      end = start - 2;
      
      // The closure name should be the simple name of the class in which it
      // is created.  This has to have a '.'
      start = s.lastIndexOf('.') + 1;
    }
    return s.substring(start, end);
  }

  /**
   * Acquire the fully qualified class name from which this logging call
   * originated.  We assume that the block within a Log statement looks like:
   * <pre>
   *   def { message }
   * </pre>
   * From there, we can perform enough "walks up the hierarchy" via
   * {@link Closure#getOwner()} to find the owning Script that contains
   * the __FILE__ property for which we can return a reasonable default
   * class name.
   */
  private static String getDefaultSourceClass(Closure closure, String containingModuleName) {
    
    String src = getScriptSource(closure);
    if (src != null) {
      // Calculate the class name from the module's name not the entry file module name.
      String moduleRoot = (String) GlobalContext.zget("/config/dependencies/" + containingModuleName);
      // The source path must start with the module root plus one separator. Example: root "/m/a"
      // and source "/m/a/app/X.groovy" give "app.X.groovy", with the extension kept.
      String classname = src.substring(moduleRoot.length() + 1);
      classname = classname.replace('/', '.');
      classname = classname.replace('\\', '.');
      return classname;
    }

    // There's no script file as the source of this function definition.
    // Therefore, we will use the implicit "this" object, if any.
    try {
      // This is used when no Script owns the closure. The owner's class becomes the source class.
      return closure.getOwner().getClass().getCanonicalName();
    } catch (Exception x) {
      LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "getDefaultClassName", "INVALID_PROPERTY", x);
      return "!ErrorInScript!";
    }
  }
  
  /**
   * The default bundle name is the module name with the "." replaced with "_".
   * @param containingModuleName
   * @param loader
   */
  private static String getDefaultResourceBundleName(String containingModuleName, ClassLoader loader) {
    if (containingModuleName == null) {
      return null;
    }

    // Example: module "zero.core" gives bundle "zero_core".
    String validBundleName = containingModuleName.replace('.', '_');
    
    // If this loader is known to not contain this resource bundle, we need to avoid the extra
    // processing for a guaranteed bundle miss.  We will log a message at FINE once per bundle
    // and loader to notify anyone who cares.
    List<String> loaderMissingBundles = _missingDefaultBundles.get(loader);
    // A miss cached for this loader skips the ResourceBundle lookup.
    if (loaderMissingBundles != null && loaderMissingBundles.contains(validBundleName)) {
      return null;
    }
    
    try {
      
      ResourceBundle.getBundle(validBundleName, Locale.getDefault(), loader);
      return validBundleName;
      
    } catch (MissingResourceException x) {
      
      // Considering attempting to update the known missing bundles set.
      if (loaderMissingBundles == null) {
        // Create the per-loader list under the map lock, checking again so that only one list is
        // stored per loader.
        synchronized (_missingDefaultBundles) {
          loaderMissingBundles = _missingDefaultBundles.get(loader);
          if (loaderMissingBundles == null) {
            loaderMissingBundles = new ArrayList<String>();
            _missingDefaultBundles.put(loader, loaderMissingBundles);
          }
        }
      }
      if (!loaderMissingBundles.contains(validBundleName)) {
        // Now, we have a possible update for the missing bundle.
        synchronized(loaderMissingBundles) {
          if (!loaderMissingBundles.contains(validBundleName)) {
            loaderMissingBundles.add(validBundleName);
            if (_logger.isLoggable(Level.FINE)) {
              LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getDefaultResourceBundleName",
                      "Could not find default resource bundle for module " + containingModuleName);
            }
          }
        }
      }

    }
    return null;
  }

  /**
   * Groovy modules do not know how or where they will be used ultimately (as
   * top-level or dependency), so we can't compute a full module name for a
   * module.  The /config/dependencies GC entry contains the names of all modules
   * in use during the run with the directory path to each module.  For a
   * given closure (and therefore function), we can find the closest match
   * of all the known modules for the name of the containing module.
   * The class name can then be calculated by stripping off the common root
   * of the script file containing this function and transforming any file
   * path delimiter into a "." character.
   */
  private static String getContainingModuleName(Closure closure) {
    
    String src = getScriptSource(closure);
    if (src == null) {
      return null;
    }
    
    @SuppressWarnings("unchecked")
    List<String> dependencies = (List<String>) GlobalContext.zget("/config/dependencies");
    
    // The longest matching root wins. With roots "/a" and "/a/b", source "/a/b/x.groovy" maps to
    // "/a/b". An empty root never matches.
    int longestMatchLength = 0;
    String longestMatchDependency = null;
    for (String dependency : dependencies) {
      String root = (String) GlobalContext.zget("/config/dependencies/" + dependency);
      if (root.length() > longestMatchLength && src.startsWith(root)) {
        longestMatchLength = root.length();
        longestMatchDependency = dependency;
      }
    }
    
    return longestMatchDependency;
  }
  
  /**
   * Walk up the chain of closure ownership until we find
   * a parent script from which we can get a __FILE__ property.
   * This will provide a non-null result for any closure eventually contained
   * within a running script.
   */
  private static String getScriptSource(Closure closure) {
    // Climb through enclosing closures until the first Script. Any other kind of owner ends the
    // search with null.
    Object curOwner = closure.getOwner();
    while (curOwner != null) {
      if (curOwner instanceof Script) {
        return (String) ((Script) curOwner).getProperty("__FILE__");
      } else if (curOwner instanceof Closure) {
        curOwner = ((Closure) curOwner).getOwner();
      } else {
        break;
      }
    }
    return null;
  }
}
