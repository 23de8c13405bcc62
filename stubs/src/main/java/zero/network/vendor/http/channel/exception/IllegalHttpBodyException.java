/*
 * Stand-in for the application server's transport layer (zero.network): the request body could
 * not be read as HTTP says it is framed.
 */
package zero.network.vendor.http.channel.exception;

import java.io.IOException;

public class IllegalHttpBodyException extends IOException {

    private static final long serialVersionUID = 1L;

    public IllegalHttpBodyException(String message) {
        super(message);
    }
}
