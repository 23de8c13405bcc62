package zero.core.connection;

/**
 * Thrown when a {@link Connection} cannot be made as configured, as opposed to an I/O failure
 * while talking to the server.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Used for a malformed URL or an unsupported protocol, before anything is sent.
     */
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
