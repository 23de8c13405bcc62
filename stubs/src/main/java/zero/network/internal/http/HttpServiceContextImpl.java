/*
 * Stand-in for the application server's transport layer (zero.network): one HTTP/1.1 request on
 * a connection. It reads the request body (Content-Length or chunked) and writes the response:
 * with a Content-Length when the whole body is given at once, chunked otherwise (or, for an
 * HTTP/1.0 client, by closing the connection), gzip or deflate compressed when asked, and with
 * no body for HEAD, 1xx, 204 and 304. It is also the device link whose channel accessor the
 * application link uses.
 */
package zero.network.internal.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.http.channel.values.ContentEncodingValues;

public class HttpServiceContextImpl implements HttpInboundServiceContext, ConnectionLink {

    private static final int BODY_BUFFER_SIZE = 8192;

    private final Socket socket;
    private final HttpRequestMessageImpl request;
    private final HttpResponseMessageImpl response = new HttpResponseMessageImpl();
    private final InputStream body;
    private final OutputStream out;

    private boolean keepAlive;
    private ContentEncodingValues encoding = null;
    private EntityOutputStream entity;
    private OutputStream bodyOut;
    private boolean headersSent = false;
    private boolean messageSent = false;

    HttpServiceContextImpl(Socket socket, HttpRequestMessageImpl request, InputStream in, OutputStream out)
            throws IOException {
        this.socket = socket;
        this.request = request;
        this.out = out;
        String connection = request.getHeaderAsString("Connection");
        this.keepAlive = "HTTP/1.1".equals(request.getVersion())
                && (connection == null || !connection.toLowerCase().contains("close"));

        String transferEncoding = request.getHeaderAsString("Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
            this.body = new ChunkedInputStream(in);
        } else {
            int length = request.getContentLength();
            this.body = new FixedLengthInputStream(in, length < 0 ? 0 : length);
        }
        String expect = request.getHeaderAsString("Expect");
        if (expect != null && expect.equalsIgnoreCase("100-continue") && "HTTP/1.1".equals(request.getVersion())) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
    }

    public HttpRequestMessage getRequest() {
        return request;
    }

    public HttpResponseMessage getResponse() {
        return response;
    }

    public InetAddress getLocalAddr() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddress getRemoteAddr() {
        return socket.getInetAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public ZeroByteBuffer getRequestBodyBuffer() throws IOException, IllegalHttpBodyException {
        byte[] bytes = new byte[BODY_BUFFER_SIZE];
        int n = body.read(bytes);
        if (n < 0) {
            return null;
        }
        return new ZeroByteBuffer(ByteBuffer.wrap(bytes, 0, n));
    }

    public ZeroByteBuffer[] getRequestBodyBuffers() throws IOException, IllegalHttpBodyException {
        ZeroByteBuffer all = getRawRequestBodyBuffer();
        return all.hasRemaining() ? new ZeroByteBuffer[] { all } : null;
    }

    public ZeroByteBuffer getRawRequestBodyBuffer() throws IOException, IllegalHttpBodyException {
        return new ZeroByteBuffer(ByteBuffer.wrap(body.readAllBytes()));
    }

    public void setGZipEncoded(boolean on) {
        encoding = on ? ContentEncodingValues.GZIP : null;
    }

    public void setXGZipEncoded(boolean on) {
        encoding = on ? ContentEncodingValues.XGZIP : null;
    }

    public void setZlibEncoded(boolean on) {
        encoding = on ? ContentEncodingValues.DEFLATE : null;
    }

    public synchronized void sendResponseBody(ZeroByteBuffer[] buffers) throws IOException, MessageSentException {
        if (messageSent) {
            throw new MessageSentException("The response has already been sent");
        }
        if (!headersSent) {
            sendHeaders(false, buffers);
        }
        writeBuffers(buffers);
        bodyOut.flush();
    }

    public synchronized void finishResponseMessage(ZeroByteBuffer[] buffers) throws IOException, MessageSentException {
        if (messageSent) {
            throw new MessageSentException("The response has already been sent");
        }
        if (!headersSent) {
            sendHeaders(true, buffers);
        }
        messageSent = true;
        writeBuffers(buffers);
        bodyOut.close();
    }

    public boolean isMessageSent() {
        return messageSent;
    }

    // ConnectionLink: this is the device link below the application's link.

    public Object getChannelAccessor() {
        return this;
    }

    public void ready(VirtualConnection vc) {
    }

    /** Ends the response if the application has not; an error also ends the connection. */
    public void close(VirtualConnection vc, Exception e) {
        if (e != null) {
            keepAlive = false;
        }
        complete();
    }

    public ConnectionLink getDeviceLink() {
        return null;
    }

    /**
     * Ends the response with what has been set if the application has not ended it, and reads
     * the rest of the request body so the next request on the connection can be read.
     */
    synchronized void complete() {
        try {
            if (!messageSent) {
                finishResponseMessage(null);
            }
            if (keepAlive) {
                body.transferTo(OutputStream.nullOutputStream());
            }
        } catch (IOException | MessageSentException e) {
            keepAlive = false;
        }
    }

    boolean isKeepAlive() {
        return keepAlive;
    }

    /** The bytes of the response body as sent (after compression). */
    long getBytesWritten() {
        return entity == null ? 0 : entity.count;
    }

    private void sendHeaders(boolean last, ZeroByteBuffer[] buffers) throws IOException {
        headersSent = true;
        int status = response.getStatusCode();
        HeaderList headers = response.getHeaders();
        boolean bodyAllowed = status >= 200 && status != 204 && status != 304;
        boolean chunked = false;
        if (bodyAllowed) {
            if (encoding != null) {
                headers.remove("Content-Length");
            }
            if (encoding == null && last) {
                headers.set("Content-Length", String.valueOf(length(buffers)));
            } else if (encoding != null || headers.get("Content-Length") == null) {
                if ("HTTP/1.1".equals(request.getVersion())) {
                    chunked = true;
                    headers.set("Transfer-Encoding", "chunked");
                } else {
                    keepAlive = false;
                }
            }
        }
        if (!keepAlive) {
            headers.set("Connection", "close");
        }

        StringBuilder head = new StringBuilder(256);
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        for (String[] field : headers.fields()) {
            head.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));

        boolean discard = !bodyAllowed || "HEAD".equals(request.getMethod());
        entity = new EntityOutputStream(out, chunked && !discard, discard);
        if (encoding == ContentEncodingValues.GZIP || encoding == ContentEncodingValues.XGZIP) {
            bodyOut = new GZIPOutputStream(entity, BODY_BUFFER_SIZE);
        } else if (encoding == ContentEncodingValues.DEFLATE) {
            bodyOut = new DeflaterOutputStream(entity);
        } else {
            bodyOut = entity;
        }
    }

    private void writeBuffers(ZeroByteBuffer[] buffers) throws IOException {
        if (buffers == null) {
            return;
        }
        for (ZeroByteBuffer buffer : buffers) {
            if (buffer != null) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes, 0, bytes.length);
                bodyOut.write(bytes);
            }
        }
    }

    private static long length(ZeroByteBuffer[] buffers) {
        long length = 0;
        if (buffers != null) {
            for (ZeroByteBuffer buffer : buffers) {
                if (buffer != null) {
                    length += buffer.remaining();
                }
            }
        }
        return length;
    }

    static String reason(int status) {
        switch (status) {
        case 100: return "Continue";
        case 200: return "OK";
        case 201: return "Created";
        case 202: return "Accepted";
        case 204: return "No Content";
        case 206: return "Partial Content";
        case 301: return "Moved Permanently";
        case 302: return "Found";
        case 303: return "See Other";
        case 304: return "Not Modified";
        case 307: return "Temporary Redirect";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 406: return "Not Acceptable";
        case 409: return "Conflict";
        case 410: return "Gone";
        case 412: return "Precondition Failed";
        case 413: return "Payload Too Large";
        case 415: return "Unsupported Media Type";
        case 500: return "Internal Server Error";
        case 501: return "Not Implemented";
        case 503: return "Service Unavailable";
        default: return "";
        }
    }

    /** The response body on the wire: counted, chunked or not, or dropped when there must be none. */
    private static class EntityOutputStream extends OutputStream {
        private final OutputStream out;
        private final boolean chunked;
        private final boolean discard;
        long count = 0;
        private boolean closed = false;

        EntityOutputStream(OutputStream out, boolean chunked, boolean discard) {
            this.out = out;
            this.chunked = chunked;
            this.discard = discard;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte) b }, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len == 0 || discard) {
                return;
            }
            count += len;
            if (chunked) {
                out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(b, off, len);
                out.write(CRLF);
            } else {
                out.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        /** Ends the body; the connection itself stays open. */
        @Override
        public void close() throws IOException {
            if (!closed) {
                closed = true;
                if (chunked) {
                    out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                }
                out.flush();
            }
        }

        private static final byte[] CRLF = { '\r', '\n' };
    }

    /** A request body read from the connection; the single-byte read goes through the array read. */
    private abstract static class BodyInputStream extends InputStream {
        protected final InputStream in;

        BodyInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }
    }

    /** A request body of a known length. */
    private static class FixedLengthInputStream extends BodyInputStream {
        private long remaining;

        FixedLengthInputStream(InputStream in, long length) {
            super(in);
            this.remaining = length;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n < 0) {
                throw new IllegalHttpBodyException("The connection closed inside the request body");
            }
            remaining -= n;
            return n;
        }
    }

    /** A request body in chunked transfer coding. */
    private static class ChunkedInputStream extends BodyInputStream {
        private long chunkRemaining = 0;
        private boolean done = false;

        ChunkedInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (done) {
                return -1;
            }
            if (chunkRemaining == 0) {
                String sizeLine = readLine();
                int semicolon = sizeLine.indexOf(';');
                try {
                    chunkRemaining = Long.parseLong((semicolon < 0 ? sizeLine : sizeLine.substring(0, semicolon)).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new IllegalHttpBodyException("Bad chunk size: " + sizeLine);
                }
                if (chunkRemaining == 0) {
                    // Skip the trailer up to the empty line.
                    while (readLine().length() > 0) {
                    }
                    done = true;
                    return -1;
                }
            }
            int n = in.read(b, off, (int) Math.min(len, chunkRemaining));
            if (n < 0) {
                throw new IllegalHttpBodyException("The connection closed inside the request body");
            }
            chunkRemaining -= n;
            if (chunkRemaining == 0) {
                readLine();
            }
            return n;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) {
                    throw new IllegalHttpBodyException("The connection closed inside the request body");
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }
    }
}
