/*
 * Stand-in for the application server's transport layer (zero.network): what the application
 * uses to read one request and write its response.
 */
package zero.network.vendor.http.channel.inbound;

import java.io.IOException;
import java.net.InetAddress;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;

public interface HttpInboundServiceContext {

    HttpRequestMessage getRequest();

    HttpResponseMessage getResponse();

    InetAddress getLocalAddr();

    int getLocalPort();

    InetAddress getRemoteAddr();

    int getRemotePort();

    /** The next part of the request body, or null at its end. */
    ZeroByteBuffer getRequestBodyBuffer() throws IOException, IllegalHttpBodyException;

    /** The rest of the request body, or null when there is none. */
    ZeroByteBuffer[] getRequestBodyBuffers() throws IOException, IllegalHttpBodyException;

    /** The rest of the request body in one buffer (empty when there is none). */
    ZeroByteBuffer getRawRequestBodyBuffer() throws IOException, IllegalHttpBodyException;

    void setGZipEncoded(boolean on);

    void setXGZipEncoded(boolean on);

    void setZlibEncoded(boolean on);

    /** Sends the status and headers the first time, then these buffers. */
    void sendResponseBody(ZeroByteBuffer[] body) throws IOException, MessageSentException;

    /** Sends the status and headers if not sent yet, then these buffers (may be null), and ends the response. */
    void finishResponseMessage(ZeroByteBuffer[] body) throws IOException, MessageSentException;

    boolean isMessageSent();
}
