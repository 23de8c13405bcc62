package zero.core.cfadapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Methods that must be implemented by a class in order to serve as an
 * ZeroHttpRequestImpl handler.
 */
public interface ZeroHttpRequestHandler{
    /**
     * This method is called to handle a new request.
     *
     * @param request the HTTP request object
     * @param response the HTTP response object
     *
     * @exception IOException if an I/O problem occurs while servicing the request
     * @exception NoSuchMethodException if there is no compatible request handler
     */
    void service(ZeroHttpRequestImpl request, ZeroHttpResponseImpl response)
        throws IOException, NoSuchMethodException;

    /**
     * Set the values of required headers within the given response object.
     *
     * @param response object containing headers
     * @param persistent boolean
     */
    void setHeaders(ZeroHttpResponseImpl response, boolean persistent);

    /**
     * Return the response status (typically the HTTP status code but may be
     * something outside the defined set of HTTP status codes).
     *
     * @return int response status
     */
    int getResponseStatus();

    /**
     * Is HTTP access logging enabled.
     *
     * @return boolean
     */
    boolean accessLoggingEnabled();

    /**
     * Call back to tell the handler that the response headers have been sent
     * to the network.
     */
    void headersSent();

    /**
     * Open the request log file.
     *
     * @return A random access file object
     *
     * @exception FileNotFoundException if the requested file can not be found
     */
    RandomAccessFile openRequestLogFile() throws FileNotFoundException;
}
