package zero.core.logging;

import java.util.logging.Level;

/**
 * The levels at which lines written to System.out and System.err are logged (see
 * {@link LoggingOutputStream}). STDOUT ranks just above INFO, STDERR just above WARNING.
 */
public class StdOutErrLevels extends Level {

    private static final long serialVersionUID = 1L;

    /**
     * INFO is 800 and WARNING is 900, so these levels are 801 and 901. A WARNING threshold drops
     * STDOUT but keeps STDERR.
     */
    public static final Level STDOUT = new StdOutErrLevels("STDOUT", Level.INFO.intValue() + 1);

    public static final Level STDERR = new StdOutErrLevels("STDERR", Level.WARNING.intValue() + 1);

    protected StdOutErrLevels(String name, int value) {
        super(name, value);
    }
}
