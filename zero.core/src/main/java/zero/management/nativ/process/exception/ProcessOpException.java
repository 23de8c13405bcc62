package zero.management.nativ.process.exception;

/**
 * Thrown when an operation on an operating-system process (create, bind, wait, stop) fails.
 */
public class ProcessOpException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessOpException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as the IOException from starting a process, as the cause.
     */
    public ProcessOpException(String message, Throwable cause) {
        super(message, cause);
    }
}
