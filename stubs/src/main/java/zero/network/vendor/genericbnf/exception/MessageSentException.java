/*
 * Stand-in for the application server's transport layer (zero.network): thrown when a response
 * that is already complete is written to again.
 */
package zero.network.vendor.genericbnf.exception;

public class MessageSentException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageSentException(String message) {
        super(message);
    }
}
