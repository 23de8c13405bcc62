package zero.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An OutputStream logging each line written to it as one record of the logger
 * "zero.core.logging.LoggingOutputStream", at the level given. The line end is not part of the
 * message. Text written while this thread is publishing such a record (for example by a handler
 * writing to a redirected System.err) is dropped, so a record never leads to another.
 */
public class LoggingOutputStream extends OutputStream {

    private static final String CLASS_NAME = LoggingOutputStream.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Kept per thread, so text from other threads is still logged while one thread publishes.
     */
    private static final ThreadLocal<Boolean> publishing = new ThreadLocal<Boolean>();

    private final Level level;

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LoggingOutputStream(Level level) {
        this.level = level;
    }

    /**
     * Returns an auto-flushing PrintStream logging each line at level.
     */
    public static PrintStream createPrintStream(Level level) {
        return new PrintStream(new LoggingOutputStream(level), true);
    }

    @Override
    public synchronized void write(int b) {
        if (publishing.get() != null) {
            return;
        }
        if (b == '\n') {
            logLine();
        } else {
            line.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // A negative byte becomes a negative int here. ByteArrayOutputStream keeps its low eight
        // bits, and '\n' still matches.
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    /**
     * Logs what is left of an unfinished line.
     */
    @Override
    public synchronized void close() {
        // Writes after close still work. close only logs the partial line.
        if (line.size() > 0) {
            logLine();
        }
    }

    private void logLine() {
        // The bytes are decoded only once the whole line is in, so a multibyte character is never
        // split. A line that is not loggable at level is dropped.
        String text = line.toString();
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (logger.isLoggable(level)) {
            publishing.set(Boolean.TRUE);
            try {
                logger.logp(level, null, null, text);
            } finally {
                publishing.remove();
            }
        }
    }
}
