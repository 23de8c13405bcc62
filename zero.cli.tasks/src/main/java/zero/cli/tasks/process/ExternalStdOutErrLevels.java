package zero.cli.tasks.process;

import java.util.logging.Level;

/**
 * Log levels of the lines an external process writes to its standard output and error. They sit
 * at FINE: the callers show the collected output themselves.
 */
public class ExternalStdOutErrLevels extends Level {

    private static final long serialVersionUID = 2280496712466283540L;

    /**
     * Both levels carry the same value as FINE, so a logger or handler set to FINE or finer lets
     * these lines through.
     */
    public static final Level STDOUT = new ExternalStdOutErrLevels("EXTERNAL_STDOUT", Level.FINE.intValue());

    public static final Level STDERR = new ExternalStdOutErrLevels("EXTERNAL_STDERR", Level.FINE.intValue());

    /**
     * The constructor is private, so STDOUT and STDERR are the only instances.
     */
    private ExternalStdOutErrLevels(String name, int value) {
        super(name, value);
    }
}
