/*
 * Two unrelated checks. LoggingConfigurator.getProperties merges a logging.properties file with
 * the logging options of ParsedArgs. DuplicatedPrintStream writes text unchanged to the original
 * stream while a LoggingOutputStream print stream logs it line by line.
 */
package zero.core.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.ParsedArgs;

public class LoggingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandLineOptionsApplyOverLoggingProperties() throws Exception {
        File dir = tmp.getRoot();
        File props = new File(dir, "logging.properties");
        try {
            FileOutputStream out = new FileOutputStream(props);
            // The file is written in ISO-8859-1, the encoding Properties files use, and x holds a
            // ${zero.test.dir} placeholder that must be expanded from the system property set
            // below.
            out.write(("handlers=java.util.logging.ConsoleHandler\n.level=INFO\na.b.level=WARNING\n"
                    + "x=${zero.test.dir}/y\n").getBytes("ISO-8859-1"));
            out.close();
            System.setProperty("zero.test.dir", dir.getPath());
            // Expected merge: .level=SEVERE overrides INFO; "a.b=FINER" lacks the .level suffix
            // yet sets a.b.level; verbose gives the ConsoleHandler level FINE; the log file adds
            // FileHandler to handlers, sets its pattern and creates the logs directory; "c=d=e"
            // splits at the first '=', so c is "d=e".
            ParsedArgs args = new ParsedArgs();
            args.verbose = true;
            args.loglevels.add(".level=SEVERE");
            args.loglevels.add("a.b=FINER");
            args.logfile = new File(dir, "logs/zero.log").getPath();
            args.logprops.add("c=d=e");

            Properties p = LoggingConfigurator.getProperties(props, args);
            assertEquals("SEVERE", p.getProperty(".level"));
            assertEquals("FINE", p.getProperty("java.util.logging.ConsoleHandler.level"));
            assertEquals("FINER", p.getProperty("a.b.level"));
            assertEquals("java.util.logging.ConsoleHandler, java.util.logging.FileHandler", p.getProperty("handlers"));
            assertEquals(args.logfile, p.getProperty("java.util.logging.FileHandler.pattern"));
            assertTrue(new File(dir, "logs").isDirectory());
            assertEquals("d=e", p.getProperty("c"));
            assertEquals(dir.getPath() + "/y", p.getProperty("x"));
        } finally {
            // Cleared in finally so the property cannot leak into other tests, even when an
            // assertion fails.
            System.clearProperty("zero.test.dir");
        }
    }

    @Test
    public void duplicatedStreamWritesOriginalAndLogsEachLine() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Records are caught on the logger named after LoggingOutputStream's canonical name.
        Logger logger = Logger.getLogger(LoggingOutputStream.class.getCanonicalName());
        boolean useParentHandlers = logger.getUseParentHandlers();
        logger.addHandler(handler);
        // Parent handlers are turned off so the lines do not also reach the console; the finally
        // block restores the previous setting and removes the handler.
        logger.setUseParentHandlers(false);
        try {
            ByteArrayOutputStream original = new ByteArrayOutputStream();
            PrintStream out = new DuplicatedPrintStream(new PrintStream(original, true),
                    LoggingOutputStream.createPrintStream(StdOutErrLevels.STDERR));
            // The original stream gets every character unchanged, \r\n included, while one record
            // is logged per completed line: "one", "two", then "three", because "thr" is held
            // until "ee" and its line end arrive.
            out.println("one");
            out.print("two\r\nthr");
            out.println("ee");
            assertEquals("one" + System.lineSeparator() + "two\r\nthree" + System.lineSeparator(), original.toString());
            assertEquals(3, records.size());
            assertEquals("three", records.get(2).getMessage());
            // Records carry the level given to createPrintStream.
            assertEquals(StdOutErrLevels.STDERR, records.get(0).getLevel());
        } finally {
            logger.removeHandler(handler);
            logger.setUseParentHandlers(useParentHandlers);
        }
    }
}
