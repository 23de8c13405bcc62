/*
 * Renders a Groovy template whose file path is the handler value. The output goes to the request
 * writer stored in GlobalContext. Instances are interchangeable, since all of them compare equal
 * and share one hash code.
 */
package zero.core.interpreter;

import groovy.lang.Writable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;

/**
 * Filling of templates
 */
public class GroovySimpleTemplateInterpreter implements Interpreter {
  
  private static final String CLASS_NAME = GroovySimpleTemplateInterpreter.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);
  
  /**
   * Interpret a template
   * @throws FileNotFoundException
   */
  public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException {

    File templateFile = new File(handlerInfo.handler);
    Writable content = GroovySupport.invokeTemplate(templateFile);

    PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
    try {
      // The flush makes the rendered output reach the writer's target before invoke returns.
      content.writeTo(writer).flush();
    } catch (IOException e) {
      // Write failures are logged only at FINE. They are then rethrown unchecked because invoke
      // declares only FileNotFoundException.
      if (logger.isLoggable(Level.FINE)) {
        LogHelper.log(logger, Level.FINE, CLASS_NAME, "invoke", "WRITE_ERROR", e.getMessage(), e);
      }
      throw new RuntimeException(e);
    }
  }
  
  public String toString() {
    return getClass().getName();
  }
  
  public boolean equals(Object obj) {
    return obj instanceof GroovySimpleTemplateInterpreter;
  }
  
  public int hashCode() {
    // Any constant would work here, because equals treats every instance as equal and the hash
    // only has to agree across instances.
    return Interpreter.class.hashCode();
  }

}
