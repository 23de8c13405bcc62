package zero.management.nativ.process.exception;

/**
 * Thrown when the process named by a pid no longer exists.
 */
public class ProcessHasExitedException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends ProcessOpException, so callers catching that also receive this.
     */
    public ProcessHasExitedException(String message) {
        super(message);
    }
}
