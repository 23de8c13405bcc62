package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import groovy.lang.Writable;
import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.runtime.InvokerHelper;

import zero.core.context.GlobalContext;
import zero.core.logging.GroovyLogger;
import zero.util.UTF8FileReader;

/**
 * Compiles and runs the Groovy script and template files that are handlers.
 * <p/>
 * Scripts and templates are compiled by one class loader with the static methods of
 * {@link GlobalContext} imported, so they reach the global context as zget("/event/args"),
 * zput(...), zpost(...) and so on. Each run gets a fresh binding that holds "log", a
 * {@link GroovyLogger}, and "__FILE__", the absolute path of the file (GroovyLogger names the
 * source class after it). A compiled file is kept until the file changes.
 */
public class GroovySupport {

  /** Binding variable holding the logger of the script. */
  private static final String LOG = "log";

  /** Binding variable holding the absolute path of the script file. */
  private static final String FILE = "__FILE__";

  /**
   * Used both as the compiler source encoding and when reading script files, so scripts and
   * templates are always read as UTF-8.
   */
  private static final String ENCODING = "UTF-8";

  private static CompilerConfiguration compilerConfiguration;
  private static GroovyClassLoader classLoader;
  private static SimpleTemplateEngine templateEngine;

  /** Compiled script classes and templates by file, with the file time they were compiled at. */
  private static final Map<File, Compiled> compiled = new ConcurrentHashMap<File, Compiled>();

  /**
   * Holds a script Class or a Template, depending on the caller. The key is the file alone, so one
   * file must always be used the same way or the cast in the caller fails.
   */
  private static class Compiled {
    final long lastModified;
    final Object value;

    Compiled(long lastModified, Object value) {
      this.lastModified = lastModified;
      this.value = value;
    }
  }

  /**
   * @return the class loader of scripts and templates; its parent is the context class loader of
   *         the thread that first asked for it
   */
  public static synchronized ClassLoader getClassLoader() {
    // Built once, so the parent loader is fixed by whichever thread calls first.
    if (classLoader == null) {
      ClassLoader parent = Thread.currentThread().getContextClassLoader();
      // Falls back to this class's loader for threads with no context class loader.
      if (parent == null) {
        parent = GroovySupport.class.getClassLoader();
      }
      compilerConfiguration = new CompilerConfiguration();
      compilerConfiguration.setSourceEncoding(ENCODING);
      ImportCustomizer imports = new ImportCustomizer();
      imports.addStaticStars(GlobalContext.class.getName());
      compilerConfiguration.addCompilationCustomizers(imports);
      classLoader = new GroovyClassLoader(parent, compilerConfiguration);
    }
    return classLoader;
  }

  private static synchronized SimpleTemplateEngine getTemplateEngine() {
    if (templateEngine == null) {
      // Called for its effect of setting classLoader and compilerConfiguration, so templates get
      // the same loader and static imports as scripts.
      getClassLoader();
      templateEngine = new SimpleTemplateEngine(new GroovyShell(classLoader, new Binding(), compilerConfiguration));
    }
    return templateEngine;
  }

  /**
   * @return a new instance of the script in the file, bound to a fresh binding
   * @throws FileNotFoundException if there is no such file
   */
  public static Script createScript(File scriptFile) throws FileNotFoundException {
    // The absolute path is the cache key, so relative and absolute names of one file share an
    // entry.
    final File file = scriptFile.getAbsoluteFile();
    Class<?> scriptClass = (Class<?>) getCompiled(file, false);
    // A new instance per call, so script fields and binding variables are never shared between
    // runs.
    return InvokerHelper.createScript(scriptClass, createBinding(file));
  }

  /**
   * Fills the template in the file. The template is written when the result is written.
   *
   * @throws FileNotFoundException if there is no such file
   */
  public static Writable invokeTemplate(File templateFile) throws FileNotFoundException {
    final File file = templateFile.getAbsoluteFile();
    Template template = (Template) getCompiled(file, true);
    return template.make(createBinding(file).getVariables());
  }

  private static Binding createBinding(File file) {
    Map<String, Object> variables = new HashMap<String, Object>();
    variables.put(LOG, new GroovyLogger());
    variables.put(FILE, file.getPath());
    return new Binding(variables);
  }

  /**
   * @return the script class or the template compiled from the file, compiled again when the
   *         file has changed since
   */
  private static Object getCompiled(File file, boolean template) throws FileNotFoundException {
    // Directories fail here too.
    if (!file.isFile()) {
      throw new FileNotFoundException(file.getPath());
    }
    // Read before compiling. If the file changes during compilation, the stored time no longer
    // matches and the next call compiles again.
    long lastModified = file.lastModified();
    Compiled entry = compiled.get(file);
    // Any difference in time, including an older one, triggers recompilation.
    if (entry == null || entry.lastModified != lastModified) {
      try {
        Object value;
        if (template) {
          Reader reader = new UTF8FileReader(file);
          try {
            value = getTemplateEngine().createTemplate(reader);
          } finally {
            reader.close();
          }
        } else {
          GroovyClassLoader loader = (GroovyClassLoader) getClassLoader();
          // The loader's own source cache would keep the first class of a file, so it is not used.
          value = loader.parseClass(new GroovyCodeSource(file, ENCODING), false);
        }
        entry = new Compiled(lastModified, value);
        compiled.put(file, entry);
      } catch (FileNotFoundException e) {
        throw e;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
    return entry.value;
  }
}
