/*
 * Each method asks the logger whether the level is enabled and returns at once if not, so a
 * disabled level costs no further work and builds no record. The message and parameters are handed
 * to java.util.logging unchanged, which formats the placeholders and looks up bundle keys when the
 * record is published.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through a {@link Logger} with the source class and method given. The message is either a key of
 * the logger's resource bundle or literal text with <code>{n}</code> placeholders.
 */
public final class LogHelper {

    /**
     * Only static methods, so no instances are made.
     */
    private LogHelper() {
    }

    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg) {
        if (logger.isLoggable(level)) {
            logger.logp(level, sourceClass, sourceMethod, msg);
        }
    }

    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg,
            Throwable thrown) {
        if (logger.isLoggable(level)) {
            logger.logp(level, sourceClass, sourceMethod, msg, thrown);
        }
    }

    /**
     * A single Throwable argument after msg picks the Throwable overload above, not this one,
     * because Java tries overloads without varargs first.
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg,
            Object... params) {
        if (logger.isLoggable(level)) {
            logger.logp(level, sourceClass, sourceMethod, msg, params);
        }
    }

    /**
     * Wraps param in a one-element array and goes through the overload below, so a message "failed
     * {0}" with param "x" and an exception logs "failed x" together with the stack trace.
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg,
            Object param, Throwable thrown) {
        log(logger, level, sourceClass, sourceMethod, msg, new Object[] { param }, thrown);
    }

    /**
     * Logger.logp has no form taking both parameters and a Throwable, so the record is built here.
     * The logger's name and resource bundle are copied onto it so that a bundle key in msg is
     * localized as logp would do.
     */
    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg,
            Object[] params, Throwable thrown) {
        if (logger.isLoggable(level)) {
            java.util.logging.LogRecord record = new java.util.logging.LogRecord(level, msg);
            record.setLoggerName(logger.getName());
            record.setResourceBundle(logger.getResourceBundle());
            record.setResourceBundleName(logger.getResourceBundleName());
            record.setSourceClassName(sourceClass);
            record.setSourceMethodName(sourceMethod);
            record.setParameters(params);
            record.setThrown(thrown);
            logger.log(record);
        }
    }
}
