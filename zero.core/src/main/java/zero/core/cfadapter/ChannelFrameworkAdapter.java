/*
 * Connects the HTTP listeners to the request handling of the global context. onStartDaemon reads
 * /config, creates the access log service and starts one HttpEndpoint per enabled port, each with
 * a ZeroChannel that carries this adapter. The endpoints are kept in a static list, guarded by its
 * own lock, until onNetworkStop stops and clears them. For each request, service activates the
 * request zone with an empty map and fills it from the request. It then hands
 * DefaultRequestHandler a Committer, whose commit sends the buffered ResponseBody, and finally
 * removes multipart uploads and deactivates the zone. setHeaders and getResponseStatus read the
 * status, headers and cookies back from that zone.
 */
package zero.core.cfadapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.UserZoneHandler;
import zero.core.context.zones.ZoneHandler;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.handlers.DefaultRequestHandler;
import zero.core.handlers.IResponseCommitter;
import zero.core.logging.LogHelper;
import zero.kernel.context.GlobalContextURIs;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.channel.ChannelDataImpl;
import zero.network.internal.http.HttpEndpoint;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.util.FirstElementArrayList;

/**
 * The bridge between the HTTP transport and the event engine.
 * <p>
 * As the handler of the events startDaemon and networkStop it starts and stops the listeners on
 * /config/http/ipAddress: HTTP on /config/http/port and HTTPS on /config/https/port, each when the
 * port is 0 or more; an access log is written when /config/accessLog/fileName is set.
 * <p>
 * As the transport's request handler it fills the /request zone from each request, runs
 * {@link DefaultRequestHandler#onRequest(IResponseCommitter)} and then commits the status,
 * /request/headers/out, /request/cookies/out and the body written to /request/writer or
 * /request/output, compressed when the client accepts it.
 */
public class ChannelFrameworkAdapter implements ZeroHttpRequestHandler {

    /**
     * Passed to every LogHelper call as the source class.
     */
    private static final String CLASS_NAME = ChannelFrameworkAdapter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

    /**
     * Weight given to the channel data of every endpoint's ZeroChannel.
     */
    private static final int DISCRIMINATOR_WEIGHT = 1;
    /**
     * Ends with "/" so a header name can be appended directly. HEADERS_OUT has no trailing slash,
     * so setHeaders skips one extra character to reach the name.
     */
    private static final String HEADERS_IN = "/request/headers/in/";
    private static final String HEADERS_OUT = "/request/headers/out";
    private static final String ACCESS_LOG = "/config/accessLog/";

    /** The listeners started by onStartDaemon; onNetworkStop stops them. */
    private static final List<HttpEndpoint> endpoints = new ArrayList<HttpEndpoint>();

    /**
     * Set by onStartDaemon and handed to each endpoint; null means no access log, as
     * accessLoggingEnabled reports.
     */
    private LoggingService loggingService = null;

    // ---------------------------------------------------------------------------------------
    // startDaemon and networkStop
    // ---------------------------------------------------------------------------------------

    public void onStartDaemon() {
        // A missing port defaults to -1, which starts nothing. A port of 0 is passed on to
        // HttpEndpoint, and the port actually bound is logged through getLocalPort.
        String ipAddress = GlobalContext.zget("/config/http/ipAddress", "*");
        long httpPort = GlobalContext.zget("/config/http/port", Long.valueOf(-1L));
        long httpsPort = GlobalContext.zget("/config/https/port", Long.valueOf(-1L));
        try {
            // Created before the endpoints so that startEndpoint can hand the same service to each
            // of them.
            loggingService = createLoggingService();
            synchronized (endpoints) {
                if (httpPort >= 0) {
                    startEndpoint(ipAddress, (int) httpPort, false);
                }
                if (httpsPort >= 0) {
                    startEndpoint(ipAddress, (int) httpsPort, true);
                }
            }
        } catch (Exception e) {
            // A failure while creating the access log or starting either listener is logged with
            // the address and rethrown unchecked. An HTTP endpoint started before an HTTPS failure
            // stays in the list, so onNetworkStop still stops it.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onStartDaemon", "LISTENER_START_ERROR",
                    new Object[] { ipAddress, e.getMessage() }, e);
            throw new RuntimeException(e);
        }
    }

    public void onNetworkStop() {
        // Defaults to 0 and is multiplied by 1000 before stop, so a value of 5 is passed as 5000.
        long maxStopTime = GlobalContext.zget("/config/maxStopTime", Long.valueOf(0L));
        synchronized (endpoints) {
            for (HttpEndpoint endpoint : endpoints) {
                endpoint.stop(maxStopTime * 1000);
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "onNetworkStop", "LISTENER_STOPPED",
                        Integer.valueOf(endpoint.getLocalPort()));
            }
            // Cleared so that a later startDaemon starts from an empty list.
            endpoints.clear();
        }
    }

    /**
     * An endpoint is added to the list only after start returns, so one that fails to start is
     * never stopped.
     */
    private void startEndpoint(String ipAddress, int port, boolean secure) throws IOException {
        HttpEndpoint endpoint = new HttpEndpoint(ipAddress, port, secure);
        Map<String, Object> propertyBag = new HashMap<String, Object>();
        // The property bag is how the channel reaches this adapter and its own endpoint.
        propertyBag.put(ZeroChannel.CHANNEL_FRAMEWORK_ADAPTER_PROPERTY, this);
        propertyBag.put(ZeroChannel.CONNECTION_LISTENER_PROPERTY, endpoint);
        endpoint.setLoggingService(loggingService);
        endpoint.start(new ZeroChannel(new ChannelDataImpl(propertyBag, DISCRIMINATOR_WEIGHT)));
        endpoints.add(endpoint);
        LogHelper.log(logger, Level.INFO, CLASS_NAME, "startEndpoint", "LISTENER_STARTED",
                new Object[] { secure ? "https" : "http", ipAddress, Integer.valueOf(endpoint.getLocalPort()) });
    }

    /**
     * The access log named by /config/accessLog/fileName (relative to /config/instanceLogDir),
     * or null when that is not set.
     */
    private static LoggingService createLoggingService() throws Exception {
        // Without fileName no access log is written and no directory is created.
        String fileName = GlobalContext.zget(ACCESS_LOG + "fileName", null);
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        // A relative name is resolved against instanceLogDir; for example, "access.log" with
        // instanceLogDir "logs" gives "logs/access.log".
        if (!file.isAbsolute()) {
            file = new File((String) GlobalContext.zget("/config/instanceLogDir"), fileName);
        }
        // Creates any missing parent directories before the service opens the file.
        file.getParentFile().mkdirs();
        String className = GlobalContext.zget(ACCESS_LOG + "className", AccessLogger.class.getName());
        String format = GlobalContext.zget(ACCESS_LOG + "format", AccessLogger.COMBINED);
        // Both limits default to 0 and are narrowed to int by the casts below.
        long maxFileSize = GlobalContext.zget(ACCESS_LOG + "maxFileSize", Long.valueOf(0L));
        long maxFiles = GlobalContext.zget(ACCESS_LOG + "maxFiles", Long.valueOf(0L));
        return new LoggingService(className, file.getPath(), format, (int) maxFileSize, (int) maxFiles);
    }

    // ---------------------------------------------------------------------------------------
    // ZeroHttpRequestHandler
    // ---------------------------------------------------------------------------------------

    public void service(ZeroHttpRequestImpl request, ZeroHttpResponseImpl response) throws IOException,
            NoSuchMethodException {
        // Activating with an empty map gives each request an empty /request. The finally block
        // deactivates it even when the handler throws.
        ZoneHandler requestZone = GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
        requestZone.activate(new HashMap<String, Object>());
        // Everything written goes into this buffer; nothing reaches the client before
        // Committer.commit.
        ResponseBody body = new ResponseBody();
        try {
            // The writer encodes text into the same body as /request/output. Its own buffer is
            // emptied only when commit flushes it.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(body, OutputStreamWriter.DEFAULT_CHARSET_ENCODING));
            fillRequestZone(request, body, writer);
            new DefaultRequestHandler().onRequest(new Committer(request, response, body, writer));
        } finally {
            // Uploaded files are cleaned up whether or not the handler succeeded.
            MultipartFormData.cleanup(request.getFileMap());
            requestZone.deactivate();
        }
    }

    /** Adds /request/headers/out and /request/cookies/out to the response; compresses a body. */
    public void setHeaders(ZeroHttpResponseImpl response, boolean hasEntity) {
        // The header name is the text after "/request/headers/out/": for example,
        // "/request/headers/out/Content-Type" gives "Content-Type". URIs with nothing after the
        // separator are skipped.
        for (String uri : GlobalContext.zlist(HEADERS_OUT)) {
            if (uri.length() <= HEADERS_OUT.length() + 1) {
                continue;
            }
            String name = uri.substring(HEADERS_OUT.length() + 1);
            Object value = GlobalContext.zget(uri);
            // A List gives one header per non-null element, so ["a","b"] appends the same name
            // twice. Any other non-null value is sent through toString.
            if (value instanceof List) {
                for (Object v : (List<?>) value) {
                    if (v != null) {
                        response.appendHeader(name, v.toString());
                    }
                }
            } else if (value != null) {
                response.appendHeader(name, value.toString());
            }
        }
        // Each cookie added to this list by the handlers becomes its own Set-Cookie header; null
        // means the list was never filled.
        List<Cookie> cookies = GlobalContext.zget("/request/cookies/out", null);
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                response.appendHeader("Set-Cookie", CookieUtils.toString(cookie));
            }
        }
        // Compression is requested only when the response has a body.
        if (hasEntity) {
            response.compressResponse();
        }
    }

    public int getResponseStatus() {
        // Without a status set by the handler or by fillRequestZone, the response is 200.
        Integer status = GlobalContext.zget(GlobalContextURIs.Request.STATUS, Integer.valueOf(200));
        return status.intValue();
    }

    public boolean accessLoggingEnabled() {
        return loggingService != null;
    }

    /** Nothing to do: the body is kept until the commit, so nothing waits for the headers. */
    public void headersSent() {
    }

    /** The request header log is not kept. */
    public RandomAccessFile openRequestLogFile() throws FileNotFoundException {
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // The /request zone
    // ---------------------------------------------------------------------------------------

    private void fillRequestZone(ZeroHttpRequestImpl request, ResponseBody body, PrintWriter writer) {
        // rawPath is still URL-encoded here. /request/uri keeps that form, with the query joined
        // by "?".
        String rawPath = request.getRequestURI();
        String query = request.getQueryString();
        GlobalContext.zput(GlobalContextURIs.Request.METHOD, request.getMethod());
        GlobalContext.zput("/request/uri", query == null ? rawPath : rawPath + "?" + query);
        GlobalContext.zput(GlobalContextURIs.Request.SCHEME, request.getScheme());
        GlobalContext.zput("/request/serverName", request.getServerName());
        GlobalContext.zput("/request/serverPort", Integer.valueOf(request.getServerPort()));
        GlobalContext.zput("/request/remoteAddress", request.getRemoteAddress());

        for (String name : request.getHeaderNames()) {
            GlobalContext.zput(HEADERS_IN + name, request.getHeader(name));
        }

        // Cookies are grouped by name and keep the request's order within a name, so two cookies
        // named "a" give a list of two under "a".
        Map<String, List<Cookie>> cookiesIn = new HashMap<String, List<Cookie>>();
        for (Cookie cookie : request.getCookies()) {
            List<Cookie> named = cookiesIn.get(cookie.getName());
            if (named == null) {
                named = new ArrayList<Cookie>();
                cookiesIn.put(cookie.getName(), named);
            }
            named.add(cookie);
        }
        GlobalContext.zput("/request/cookies/in", cookiesIn);
        // An empty list is stored so handlers can add to it; setHeaders reads it back.
        GlobalContext.zput("/request/cookies/out", new ArrayList<Cookie>());
        List<Cookie> session = cookiesIn.get(UserZoneHandler.SESSION_COOKIE);
        // The value of the first session cookie, or null when the request has none, is posted to
        // /user#setsession.
        GlobalContext.zpost("/user#setsession", session == null ? null : session.get(0).getValue());
        GlobalContext.zput("/request/locales", getLocales(request.getHeader("Accept-Language")));

        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            FirstElementArrayList values = new FirstElementArrayList();
            values.addAll(Arrays.asList(param.getValue()));
            GlobalContext.zput("/request/params/" + param.getKey(), values);
        }
        for (Map.Entry<String, Map<String, String>[]> file : request.getFileMap().entrySet()) {
            FirstElementArrayList infos = new FirstElementArrayList();
            infos.addAll(Arrays.asList(file.getValue()));
            GlobalContext.zput("/request/files/" + file.getKey(), infos);
        }

        // /request/writer and /request/output both feed the same ResponseBody.
        GlobalContext.zput("/request/input", request.getInputStream());
        GlobalContext.zput("/request/writer", writer);
        GlobalContext.zput("/request/output", body);

        // The path below the context root, decoded. A request outside the context root is not
        // ours: 404.
        try {
            // "+" is escaped before decoding because URLDecoder would turn it into a space, a
            // form-encoding rule; with the escape, "/a+b" stays "/a+b".
            String path = URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8");
            String contextRoot = GlobalContext.zget("/config/contextRoot", "/");
            // The trailing slash is dropped, so the default "/" becomes "" and every path matches
            // whole. With "/app", "/app" maps to "", "/app/x" to "/x", and "/apple" gives 404.
            if (contextRoot.endsWith("/")) {
                contextRoot = contextRoot.substring(0, contextRoot.length() - 1);
            }
            if (path.equals(contextRoot) || path.startsWith(contextRoot + "/")) {
                GlobalContext.zput(GlobalContextURIs.Request.PATH, path.substring(contextRoot.length()));
            } else if (!GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {
                GlobalContext.zput(GlobalContextURIs.Request.STATUS, Integer.valueOf(404));
            }
        } catch (IllegalArgumentException | IOException e) {
            if (!GlobalContext.zcontains(GlobalContextURIs.Request.STATUS)) {
                GlobalContext.zput(GlobalContextURIs.Request.STATUS, Integer.valueOf(400));
            }
        }
    }

    /**
     * The languages of an Accept-Language header, best first: maps with "language" and, when
     * given, "country". "*" and ranges with q=0 are left out.
     */
    static List<Map<String, String>> getLocales(String acceptLanguage) {
        List<Map<String, String>> locales = new ArrayList<Map<String, String>>();
        // Holds the quality of each kept locale at the same index, for the ordered insert below.
        List<Float> qualities = new ArrayList<Float>();
        if (acceptLanguage == null) {
            return locales;
        }
        for (String range : acceptLanguage.split(",")) {
            String[] parts = range.split(";");
            String tag = parts[0].trim();
            float q = 1.0f;
            // Only the q parameter is read. A q that does not parse counts as 0, so that range is
            // dropped.
            for (int i = 1; i < parts.length; i++) {
                String parameter = parts[i].trim();
                if (parameter.startsWith("q=")) {
                    try {
                        q = Float.parseFloat(parameter.substring(2));
                    } catch (NumberFormatException e) {
                        q = 0;
                    }
                }
            }
            if (tag.length() == 0 || tag.equals("*") || q <= 0) {
                continue;
            }
            // The language is lowercased and the country kept as given; subtags after the second
            // are ignored, so "en-US" gives en and US.
            String[] subtags = tag.split("-");
            Map<String, String> locale = new HashMap<String, String>();
            locale.put("language", subtags[0].toLowerCase());
            if (subtags.length > 1) {
                locale.put("country", subtags[1]);
            }
            // Keep the order of the header among ranges of equal quality.
            int at = locales.size();
            // Steps back only over strictly lower qualities. "de;q=0.5, en, fr;q=0.5" gives de at
            // 0, then en moves before it, then fr stops after de: en, de, fr.
            while (at > 0 && qualities.get(at - 1) < q) {
                at--;
            }
            locales.add(at, locale);
            qualities.add(at, q);
        }
        return locales;
    }

    // ---------------------------------------------------------------------------------------
    // The response
    // ---------------------------------------------------------------------------------------

    /** Sends what the request produced, once the request events are done. */
    private static class Committer implements IResponseCommitter {
        private final ZeroHttpRequestImpl request;
        private final ZeroHttpResponseImpl response;
        private final ResponseBody body;
        private final PrintWriter writer;

        Committer(ZeroHttpRequestImpl request, ZeroHttpResponseImpl response, ResponseBody body, PrintWriter writer) {
            this.request = request;
            this.response = response;
            this.body = body;
            this.writer = writer;
        }

        /**
         * The flush must come first: text still held in the PrintWriter would otherwise miss both
         * the isEmpty check and the send.
         */
        public void commit() {
            writer.flush();
            try {
                if (body.isEmpty()) {
                    response.close();
                } else {
                    body.send(response);
                }
            } catch (Exception e) {
                // A send failure is logged, not thrown, so completeRequest below still runs.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "commit", "ERROR_SENDING_RESPONSE", e.getMessage(), e);
            }
            // Runs after every commit, whether the body was sent, empty or failed.
            response.completeRequest(request.getInputStream(), null, writer);
        }
    }

    /**
     * The response body, kept until the commit: the bytes written, and whole files given with
     * {@link #write(File, boolean)}, which are read only when they are sent.
     */
    static class ResponseBody extends OutputStream implements ZeroOutputStream {
        /**
         * Files are streamed in 64 KiB chunks.
         */
        private static final int FILE_BUFFER_SIZE = 65536;

        /**
         * The parts are held in write order, each a ByteArrayOutputStream or a File. current is
         * the byte part still taking appends.
         */
        private final List<Object> parts = new ArrayList<Object>();
        private ByteArrayOutputStream current = null;

        @Override
        public void write(int b) {
            bytes().write(b);
        }

        @Override
        public void write(byte[] buf, int off, int len) {
            bytes().write(buf, off, len);
        }

        /** Adds the whole file to the body; the flag is not used by this body. */
        public void write(File file, boolean on) throws IOException {
            if (!file.isFile()) {
                throw new FileNotFoundException(file.getPath());
            }
            parts.add(file);
            // Resetting current makes bytes written after a file start a new part behind it, which
            // keeps the order.
            current = null;
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        /**
         * Creates the byte part lazily, so a body with no writes has no parts.
         */
        private ByteArrayOutputStream bytes() {
            if (current == null) {
                current = new ByteArrayOutputStream();
                parts.add(current);
            }
            return current;
        }

        /**
         * True when there are no parts or every part has length 0. A file's length is taken at the
         * time of the check.
         */
        boolean isEmpty() {
            for (Object part : parts) {
                if (part instanceof File ? ((File) part).length() > 0 : ((ByteArrayOutputStream) part).size() > 0) {
                    return false;
                }
            }
            return true;
        }

        /** Writes the parts in order; the last write completes the response. */
        void send(ZeroHttpResponseImpl response) throws IOException {
            for (int i = 0; i < parts.size(); i++) {
                boolean lastPart = i == parts.size() - 1;
                Object part = parts.get(i);
                if (part instanceof ByteArrayOutputStream) {
                    // Passing -1 sends the whole array. lastPart marks the write that completes
                    // the response.
                    response.write(new ZeroByteBuffer[] { buffer(((ByteArrayOutputStream) part).toByteArray(), -1) }, lastPart);
                } else {
                    InputStream in = new FileInputStream((File) part);
                    try {
                        byte[] chunk = new byte[FILE_BUFFER_SIZE];
                        // The length is read at send time. Each read asks for at most min(65536,
                        // left), so a 150000-byte file goes out as 65536, 65536 and 18928 bytes.
                        long left = ((File) part).length();
                        boolean completed = false;
                        while (left > 0) {
                            int n = in.read(chunk, 0, (int) Math.min(chunk.length, left));
                            // If the file has shrunk, read returns -1 and the loop stops early.
                            if (n < 0) {
                                break;
                            }
                            left -= n;
                            completed = lastPart && left == 0;
                            response.write(new ZeroByteBuffer[] { buffer(chunk, n) }, completed);
                        }
                        // Completes the response with an empty write when the last part is a file
                        // whose final chunk was not flagged: an empty file, or one cut short.
                        if (lastPart && !completed) {
                            response.write(new ZeroByteBuffer[0], true);
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        }

        private static ZeroByteBuffer buffer(byte[] bytes, int length) {
            // A length of -1 uses the array as it is. Otherwise only the first length bytes are
            // copied, since chunk is reused by the next read.
            byte[] content = length < 0 ? bytes : Arrays.copyOf(bytes, length);
            ZeroByteBuffer buffer = ZeroByteBufferPoolManagerImpl.getRef().allocate(content.length);
            buffer.put(content);
            // flip sets the limit to the bytes put in and rewinds the position, so the buffer can
            // be read from the start.
            buffer.flip();
            return buffer;
        }
    }
}
