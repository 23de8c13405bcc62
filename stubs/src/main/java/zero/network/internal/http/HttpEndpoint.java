/*
 * Stand-in for the application server's transport layer (zero.network): an HTTP/1.1 listener on
 * one address and port (plain or TLS). Each connection gets a thread that reads its requests one
 * after the other (persistent connections), and hands each request to the application channel
 * as a new virtual connection whose device link is the request's service context. After each
 * request one entry goes to the access log of the logging service, if one is set.
 */
package zero.network.internal.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import zero.network.internal.channel.VirtualConnectionImpl;
import zero.network.internal.http.logging.HTTPLoggingService;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.base.InboundApplicationLink;
import zero.network.vendor.channel.framework.ChannelFrameworkService;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.tcp.channel.TCPConnectionListener;

public class HttpEndpoint implements TCPConnectionListener {

    private static final Logger logger = Logger.getLogger(HttpEndpoint.class.getName());

    /** How long an idle persistent connection is kept open. */
    private static final int KEEP_ALIVE_TIMEOUT = 30000;

    private final String host;
    private final int port;
    private final boolean secure;
    private HTTPLoggingService loggingService;

    private ServerSocket serverSocket;
    private Channel channel;
    private ExecutorService workers;
    private volatile boolean running = false;
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private int activeRequests = 0;

    /**
     * @param host the address to listen on; "*" or null for every address
     * @param port the port; 0 for any free port
     * @param secure TLS with the JVM's default SSL context (javax.net.ssl.keyStore ...)
     */
    public HttpEndpoint(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public void setLoggingService(HTTPLoggingService loggingService) {
        this.loggingService = loggingService;
    }

    public void start(Channel channel) throws IOException {
        this.channel = channel;
        InetAddress address = (host == null || host.equals("*")) ? null : InetAddress.getByName(host);
        ServerSocketFactory factory = secure ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
        serverSocket = factory.createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port), 50);
        channel.init();
        channel.start();
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "zero.network http " + getLocalPort());
            t.setDaemon(true);
            return t;
        });
        running = true;
        Thread acceptor = new Thread(this::accept, "zero.network listener " + getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening, waits up to millisec for the requests being serviced, then closes every
     * connection.
     */
    public void stop(long millisec) {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.log(Level.FINE, "close listener", e);
        }
        long end = System.currentTimeMillis() + millisec;
        synchronized (this) {
            long left = millisec;
            while (activeRequests > 0 && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                left = end - System.currentTimeMillis();
            }
        }
        for (Socket socket : connections) {
            closeQuietly(socket);
        }
        workers.shutdownNow();
        channel.stop(millisec);
        channel.destroy();
        if (loggingService instanceof ChannelFrameworkService) {
            ((ChannelFrameworkService) loggingService).destroy();
        }
    }

    public synchronized void increaseActiveConnections() {
        activeRequests++;
    }

    public synchronized void decreaseActiveConnections() {
        activeRequests--;
        notifyAll();
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                if (running) {
                    logger.log(Level.WARNING, "accept", e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(KEEP_ALIVE_TIMEOUT);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            while (running) {
                HttpRequestMessageImpl request;
                try {
                    request = HttpRequestMessageImpl.read(in, secure ? "https" : "http");
                } catch (ProtocolException e) {
                    out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    break;
                }
                if (request == null) {
                    break;
                }
                HttpServiceContextImpl isc = new HttpServiceContextImpl(socket, request, in, out);
                VirtualConnection vc = new VirtualConnectionImpl();
                vc.getStateMap().put(InboundApplicationLink.DEVICE_LINK, isc);
                try {
                    channel.getConnectionLink(vc).ready(vc);
                } catch (RuntimeException e) {
                    logger.log(Level.SEVERE, "request " + request.getMethod() + " " + request.getRequestURI(), e);
                    isc.close(vc, e);
                }
                isc.complete();
                if (loggingService != null) {
                    loggingService.getAccessLog().log(request, isc.getResponse(), request.getVersion(), null,
                            socket.getInetAddress().getHostAddress(), isc.getBytesWritten());
                }
                if (!isc.isKeepAlive()) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            // an idle persistent connection
        } catch (IOException e) {
            logger.log(Level.FINE, "connection", e);
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
