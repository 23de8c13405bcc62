/*
 * Drives one request through a fixed chain of events fired through EventEngine: requestBegin,
 * secure, preInvoke, the event named by the request method, postInvoke, then log and requestEnd.
 * The request status in GlobalContext is shared state across the stages. Once a status is present,
 * the pre-invoke stages and their remaining handlers are skipped, and invoke records 200 before
 * firing the method event. Exceptions become 404, 405 or 500 error pages, and the log event,
 * response commit and requestEnd run on every path.
 */
package zero.core.handlers;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.logging.LogHelper;
import zero.core.views.ErrorPage;
import zero.util.MapFactory;

/**
 * Default handling of a request.
 */
public class DefaultRequestHandler {
  
  private static final String CLASS_NAME = DefaultRequestHandler.class.getCanonicalName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.handlers.messages");
  
  /**
   * When this config value is true, uncaught errors are saved under TEST_EXCEPTIONS_KEY, keyed by
   * the value of the TEST_EXCEPTION_ID_HEADER request header.
   */
  public static final String TEST_ENABLE_KEY = "/config/test/saveUncaughtErrors";
  public static final String TEST_EXCEPTIONS_KEY = "/tmp/test/uncaughtErrors";
  public static final String TEST_EXCEPTION_ID_HEADER = "X-ZERO-EXCEPTION-ID";
  
  /**
   * This method MUST take care of all possible problems.
   */
  public void onRequest(IResponseCommitter responseCommitter) {
    logGCContents(Level.FINER, "Before processing request");
    
    try {
      // A status that exists before any event fires means request setup failed, so no stage runs
      // and an error page with that status is sent instead.
      Integer status = (Integer) GlobalContext.zget(GlobalContextURIs.Request.STATUS, null);
      if (status != null) {
        ErrorPage.send(status, null, "Error during request setup");
      } else {
        requestBegin();
        secure();
        
        // postInvoke runs even when preInvoke or invoke throws, and the exception still reaches
        // the catch clauses below.
        try {
          preInvoke();
          invoke();
        } finally {
          postInvoke();
        }
      }
    }
    catch (FileNotFoundException e) {
      // Of the stages, only invoke lets FileNotFoundException through unwrapped; the other stages
      // wrap it in RuntimeException, which ends in the 500 branch instead.
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "FILE_NOT_FOUND",
      new Object[] { GlobalContext.zget("/request/uri"), e.getMessage() }, e);
      ErrorPage.send(404, null, "Resource Not Found", e);
    }
    catch (NoSuchMethodException e) {
      // Same path as the branch above, but reported as 405.
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "METHOD_NOT_FOUND",
      new Object[] { GlobalContext.zget("/request/uri"), e.getMessage() }, e);
      ErrorPage.send(405, null, "Method Not Found", e);
    }
    catch (Throwable e) {
      
      // if the test exception tracking key has been turned on, record the exception ID and exception
      if (GlobalContext.zget(TEST_ENABLE_KEY, false)) {
        // The ID comes from the incoming request header, and without that header nothing is
        // recorded even when tracking is on.
        String exceptionID = (String) GlobalContext.zget("/request/headers/in/" + TEST_EXCEPTION_ID_HEADER);
        if (exceptionID != null) {
          GlobalContext.zpost(TEST_EXCEPTIONS_KEY, MapFactory.create(exceptionID, e));
        }
      }

      // Any other throwable, including checked exceptions rewrapped by the earlier stages, is
      // logged and answered with a 500 page.
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onRequest", "REQUEST_ERROR",
      new Object[] { GlobalContext.zget("/request/uri"), e.getMessage() }, e);
      ErrorPage.send(500, null, "Error", e);
    }
    finally {
      // The log event fires before the response is committed, and the nested finally makes
      // requestEnd fire even when commit throws.
      log();

      try {
        responseCommitter.commit();
      } finally {
        requestEnd();
      }
    }
    
    // Not reached if commit or requestEnd throws, because that exception leaves this method.
    logGCContents(Level.FINER, "After processing request");
  }
  
  private void requestBegin() {
    // The whole stage is skipped once any status exists in GlobalContext.
    if (!GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {
      try {
        logGCContents(Level.FINEST, "Before firing requestBegin event");
        EventEngine.fire("requestBegin", null, skipWhenStatusSetDispatcher, false);
      } catch (FileNotFoundException e) {
        // Rewrapping routes these to the generic 500 branch of onRequest rather than to the 404 or
        // 405 branches.
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  private void secure() {
    if (!GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {
      try {
        logGCContents(Level.FINEST, "Before firing secure event");
        EventEngine.fire("secure", null, OneOrNoneDispatcher.INSTANCE, false);
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void preInvoke() {
    if (!GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {
      try {
        logGCContents(Level.FINEST, "Before firing preInvoke event");
        EventEngine.fire("preInvoke", null, skipWhenStatusSetDispatcher, false);
      } catch (FileNotFoundException e) {
        throw new RuntimeException(e);
      } catch (NoSuchMethodException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void invoke() throws FileNotFoundException, NoSuchMethodException {
    if (!GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {

      // The method string is used directly as the event name, so a request whose method is GET
      // fires an event named GET.
      String method = (String) GlobalContext.zget(GlobalContextURIs.Request.METHOD, null);
      
      // 200 is recorded before the handler fires, so a status is present during and after the
      // handler even if it sets none.
      GlobalContext.zput(GlobalContextURIs.Request.STATUS, 200);

      logGCContents(Level.FINEST, "Before firing " + method + " event");
      // Checked exceptions from this dispatch propagate to the 404 and 405 branches of onRequest.
      EventEngine.fire(method, null, OneDispatcher.INSTANCE, false);
    }
  }

  /**
   * Runs from a finally block, so checked exceptions are logged rather than thrown, because a
   * throw here would replace any exception already leaving invoke.
   */
  private void postInvoke() {
    try {
      logGCContents(Level.FINEST, "Before firing postInvoke event");
      EventEngine.fire("postInvoke", null, IgnoreExceptionsDispatcher.INSTANCE, false);
    }
    catch (FileNotFoundException e) {  // ignore
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
    }
    catch (NoSuchMethodException e) {  // ignore
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "postInvoke", e.getMessage(), e);
    }
  }

  /**
   * Runs on every path through onRequest, so it reports failures by logging instead of throwing.
   */
  private void log() {
    try {
      logGCContents(Level.FINEST, "Before firing log event");
      EventEngine.fire("log", null, IgnoreExceptionsDispatcher.INSTANCE, false);
    }
    catch (FileNotFoundException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
    }
    catch (NoSuchMethodException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "log", "", e);
    }
  }

  /**
   * Last stage of every request; it logs failures the same way as log so that onRequest can
   * finish.
   */
  private void requestEnd() {
    try {
      logGCContents(Level.FINEST, "Before firing requestEnd event");
      EventEngine.fire("requestEnd", null, IgnoreExceptionsDispatcher.INSTANCE, false);
    }
    catch (FileNotFoundException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
    }
    catch (NoSuchMethodException e) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestEnd", "", e);
    }
  }
  
  /**
   * Dumps the whole GlobalContext tree only when the level is enabled, so zdump is not called
   * otherwise.
   */
  private void logGCContents(Level logLevel, String header) {
    if (logger.isLoggable(logLevel)) {
      String zdump = "__EXCEPTION_IN_ZDUMP__"; // if an exception occurs, it will be logged and the string will end up in the log.
      try {
        zdump = GlobalContext.zdump("/");
      } catch (Throwable t) {
        // A failing dump must not break request handling, so the placeholder text is logged in its
        // place.
        logger.throwing(CLASS_NAME, "logGCContents", t);
      }
      LogHelper.log(logger, logLevel, CLASS_NAME, "logGCContents", header + "\n" + zdump);
    }
  }
  
  /**
   * Checks the status before each handler. Once a handler sets a status, the remaining handlers of
   * the same event are not called and false is returned for them.
   */
  private static EventDispatcher skipWhenStatusSetDispatcher = new EventDispatcher() {
    @Override public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
      if (GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {
        return false;
      }
      return super.invoke(handlerInfo);
    }
  };
}
