package zero.core.cfadapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.util.http.HttpHeaderUtil;

/**
 * Request view over an HttpRequestMessage and its inbound service context. init must run before
 * any other call. Query and body parameters are parsed once, on the first call to getParameterMap,
 * getParameter or getFileMap.
 */
public class ZeroHttpRequestImpl {
    /**
     * Class name for logging
     */
    private static final String CLASS_NAME = ZeroHttpRequestImpl.class.getCanonicalName();
    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

    /**
     * Number of characters read per pass over a form-urlencoded body.
     */
    private static final int PAYLOAD_BUFFER_SIZE = 4096;
    /**
     * Temporary input stream
     */
    private ZeroInputStream bbis = new ZeroInputStream();	

    /** Actual request object */
    private HttpRequestMessage request;
    /** Inbound service context */
    private HttpInboundServiceContext isc;

    /** Internal tracking map. key=name, value=values */
    private HashMap<String, String[]> params;

    /** Internal map of uploaded files. key=name */
    private Map<String, Map<String, String>[]> files;

    /**
     * Initialize the request with the actual underlying request object and the
     * associated channel for reading the body data.
     * 
     * @param _isc
     */
    public void init(HttpInboundServiceContext _isc)
    {
        this.isc = _isc;
        this.request = this.isc.getRequest();
        this.bbis.init(this.isc);
    }

    /**
     * Get the actual underlying request object.
     * 
     * @return HttpRequestMessage
     */
    public HttpRequestMessage getRequest()
    {
        return this.request;
    }

    /**
     * @return int
     */
    public int getContentLength()
    {
        return this.request.getContentLength();
    }

    /**
     * @return String
     */
    public String getContentType()
    {
        return this.request.getHeaderAsString(HttpConstants.HDR_CONTENT_TYPE);
    }

    /**
     * Get the request body data. This is not a copy of the data, but the real
     * channel for reading on demand.
     * 
     * @return InputStream
     */
    public ZeroInputStream getInputStream()
    {
        // The same stream instance is returned every time. Parameter parsing of form and multipart
        // bodies reads from it.
        return this.bbis;
    }	

    /**
     * Get the request parameter.
     * 
     * @param name
     * @return String
     */
    public String getParameter(String name)
    {
        getParameterMap(); // ensure params is split
        String[] val = this.params.get(name);
        if (null != val) {
            // Only the first value is returned, and query values come before body values.
            return val[0];
        }
        return null;
    }	

    /**
     * Utility method to decode a URL-encoded parameter and add it to the internal map.
     * 
     * @param label
     * @param value
     */
    private void addEncodedParam(String label, String value) {
        // A failed decode is only logged: the undecoded text is kept and the pair is still added.
        // URLDecoder rejects bad escapes such as "a%zz" and turns '+' into a space. Escapes are
        // always decoded as UTF-8, whatever charset the body declared. If both parts fail, only
        // the value's error is logged.
        Exception error = null;

        try {
            label = URLDecoder.decode(label, "UTF-8");
        } catch (Exception e) {
            error = e;
        };
        
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            error = e;
        }
        
        if (null != error) {
            LogHelper.log(logger,
                          Level.SEVERE,
                    CLASS_NAME,
                          "addEncodedParam",
                          "REQUEST_HEADER_DECODE_ERROR",
                          label + "=" + value,
                          error);
        }
        addParam(label, value);
    }

    /**
     * Utility method to add a parameter to the internal map.
     * 
     * @param label
     * @param value
     */
    void addParam(String label, String value) {
        // Repeated names append in arrival order, so "a=1&a=2" gives {"1", "2"}.
        String storedValues[] = this.params.get(label);
        String newValues[] = null;
        if (null != storedValues) {
            // Add a new entry.
            newValues = new String[storedValues.length + 1];
            System.arraycopy(storedValues, 0, newValues, 0, storedValues.length);
        } else {
            newValues = new String[1];
        }
        newValues[newValues.length - 1] = value;
        this.params.put(label, newValues);
    }

    /**
     * Get the map of files uploaded within a multipart/form-data post.
     * Key = name
     * 
     * @return Map<String, Map<String, String>[]>
     */
    public Map<String, Map<String, String>[]> getFileMap()
    {
        // Parsing is triggered here so that files is set. It stays an immutable empty map unless
        // the body was multipart.
        if (null == this.params) {
            getParameterMap();
        }
        return this.files;
    }

    /**
     * @return Map<String, String[]>
     */
    public Map<String, String[]> getParameterMap()
    {
        // Check to see if the params has been initialized.
        if (null == this.params) {
            // Initialize with an average size:
            this.params = new HashMap<String, String[]>(3);
            this.files = Collections.emptyMap();

            String queryString = getQueryString();
            if (null != queryString) {
                // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two entries.
                StringTokenizer st = new StringTokenizer(queryString, "&");
                while (st.hasMoreTokens()) {
                    String element = st.nextToken();
                    // parameters will have an '=' sign separating key and value
                    int index = element.indexOf('=');
                    if (index > -1) {
                        String label = element.substring(0, index);
                        String value = element.substring(index + 1);
                        addEncodedParam(label, value);
                    } else {
                        // A token without '=' is kept as a name with an empty value.
                        addEncodedParam(element, "");
                    }
                }
            }

            // Check to see if this is a post with form-urlencoded data
            String contentType = getContentType();
            // Only POST and PUT bodies are parsed, and the method is compared case-sensitively.
            // Without a Content-Type the body is not read.
            if ((getMethod().equals("POST") || getMethod().equals("PUT")) && null != contentType)
            {				
                // First check to see if this is a form post
                if (contentType.startsWith("application/x-www-form-urlencoded")) {
                    char[] bufferedBody = new char[PAYLOAD_BUFFER_SIZE];
                    String charSet = HttpHeaderUtil.getCharacterEncoding(contentType);
                    if (null == charSet) { // If charSet is not known, set to UTF-8
                        charSet = "UTF-8";
                    }
                    StringBuilder validParams = new StringBuilder();
                    StringBuilder incompleteParams = new StringBuilder();
                    int readlen = 0;
                    // Counts zero-length reads; it is used only for the FINER log.
                    int spin = 0;
                    BufferedReader in;
                    try {
                        in = new BufferedReader(new InputStreamReader(getInputStream(), charSet));
                        while (-1 != (readlen = in.read(bufferedBody))) {
                            if (0 == readlen) {
                                ++spin;
                                continue;
                            }
                            String paramString = new String(bufferedBody, 0, readlen);
                            // A pair may be split across two reads, so the text after the last '&'
                            // waits for the next read. With 4096-char reads, "a=1&b=2&c=" parses a
                            // and b and holds "c=". A following "3&d=4" then yields "c=3" and
                            // holds "d=4", which is parsed after the end of the stream.
                            int delimiter = paramString.lastIndexOf('&');
                            if (-1 == delimiter) {
                                incompleteParams.append(paramString);
                            } else {
                                // validParams now refers to the old pending builder. setLength(0)
                                // after parsing clears it, while incompleteParams gets a new
                                // builder.
                                validParams = incompleteParams.append(paramString.substring(0, delimiter));
                                if (delimiter != readlen) {
                                    // add the part of the pay load that is incomplete, if there is any
                                    incompleteParams = new StringBuilder(paramString.substring(delimiter + 1, readlen));
                                } else {
                                    incompleteParams = new StringBuilder();
                                }
                            }
                            processParameterString(validParams.toString());
                            validParams.setLength(0);
                        }
                        // add the last string containing parameters to the map exists in the buffer
                        processParameterString(incompleteParams.toString());
                        if (logger.isLoggable(Level.FINER)) {
                            logger.logp(Level.FINER, CLASS_NAME, "getParameterMap",
                                        "InputStream spin count: " + spin);
                        }
                    } catch (IOException ioe) {
                        LogHelper.log(logger,
                                      Level.SEVERE,
                                CLASS_NAME,
                                      "getParameterMap",
                                      "CONNECTION_ERROR",
                                      ioe.getMessage(),
                                      ioe);
                    }
                } else if (contentType.startsWith("multipart/form-data")) {

                    // A mutable map for process to fill. On failure its entries stay, but their
                    // temp files have already been deleted.
                    this.files = new HashMap<String, Map<String, String>[]>(3);

                    try {
                        MultipartFormData.process(this, this.files);
                    } catch (IOException e) {

                        // Multipart upload failed. Unless a status has already been set,
                        // we'll send a 500 status code back to browser.
                        if (null == GlobalContext.zget("/request/status")) {
                            GlobalContext.zput("/request/status", Integer.valueOf(500));
                        }
                    }
                }
            }
        }

        // The internal map itself is returned, so changes made by callers show up in getParameter.
        return this.params;
    }

    /**
     * @return String
     */
    public String getScheme()
    {
        // When this header is present, its value replaces the scheme of the request.
        if (this.request.containsHeader(HttpConstants.HDR_$WSSC)) {
            return this.request.getHeaderAsString(HttpConstants.HDR_$WSSC);
        }
        return this.request.getScheme();
    }

    /**
     * @return String
     */
    public String getServerName()
    {
        String serverName = null;

        if (this.request.containsHeader(HttpConstants.HDR_$WSSN)) {
            serverName = this.request.getHeaderAsString(HttpConstants.HDR_$WSSN);
            return serverName;
        }

        serverName = this.request.getVirtualHost();
        if (serverName == null) {
            // The order is the header, then the virtual host, then the local address as numeric
            // text.
            serverName = this.isc.getLocalAddr().getHostAddress();
        }

        return serverName;
    }

    /**
     * @return int
     */
    public int getServerPort()
    {
        int serverPort = -1;

        if (this.request.containsHeader(HttpConstants.HDR_$WSSP)) {
            return this.request.getHeaderAsInteger(HttpConstants.HDR_$WSSP);
        }

        serverPort = this.request.getVirtualPort();
        // -1 means no virtual port, so the local port is used.
        if (serverPort == -1) {
            serverPort = this.isc.getLocalPort();
        }

        return serverPort;
    }

    /**
     * @return Cookie[]
     */
    public Cookie[] getCookies()
    {
        List<Cookie> cookies = this.request.getAllCookies();
        Cookie[] ca = new Cookie[cookies.size()];
        cookies.toArray(ca);
        return ca;
    }

    /**
     * @param name
     * @return String
     */
    public String getHeader(String name)
    {
        return this.request.getHeaderAsString(name);
    }

    /**
     * @return List<String>
     */
    public List<String> getHeaderNames()
    {
        return this.request.getAllHeaders();
    }

    /**
     * @return ZeroByteBuffer
     */
    public ZeroByteBuffer getRawRequestBuffer()
    {
        ZeroByteBuffer zbb = null;
        try {
            zbb = this.isc.getRawRequestBodyBuffer();
        } catch (IllegalHttpBodyException e) {
            // Errors are printed, and null is returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return zbb;
    }

    /**
     * @return int
     */
    public int getRemotePort()
    {
        return this.isc.getRemotePort();
    }

    /**
     * @return InetAddress
     */
    public InetAddress getRemoteInetAddress()
    {
        return this.isc.getRemoteAddr();
    }

    /**
     * @return String
     */
    public String getRemoteHostName()
    {
        if (this.request.containsHeader(HttpConstants.HDR_$WSRH)) {
            return this.request.getHeaderAsString(HttpConstants.HDR_$WSRH);
        }
        // getHostName may perform a reverse name lookup.
        return getRemoteInetAddress().getHostName();
    }	

    /**
     * @return String
     */
    public String getRemoteAddress()
    {
        if (this.request.containsHeader(HttpConstants.HDR_$WSRA)) {
            return this.request.getHeaderAsString(HttpConstants.HDR_$WSRA);
        }
        return getRemoteInetAddress().getHostAddress();
    }

    /**
     * @return String
     */
    public String getVersion()
    {
        if (this.request.containsHeader(HttpConstants.HDR_$WSPR)) {
            return this.request.getHeaderAsString(HttpConstants.HDR_$WSPR);
        }
        return this.request.getVersion();
    }

    /**
     * @param name
     * @return List<String>
     */
    public List<String> getHeaderValues(String name)
    {
        return this.request.getHeaderStringValues(name);
    }

    /**
     * @param name
     * @return int
     */
    public int getIntHeader(String name)
    {
        return this.request.getHeaderAsInteger(name);
    }
    /**
     * @return String
     */
    public String getMethod()
    {
        return this.request.getMethod();
    }

    /**
     * @return String
     */
    public String getPathInfo()
    {
        return this.request.getRequestURI();
    }

    /**
     * @return String
     */
    public String getQueryString()
    {
        return this.request.getQueryString();
    }

    /**
     * Returns the same value as the getPathInfo() method.
     * 
     * @return String
     */
    public String getRequestURI()
    {
        return this.request.getRequestURI();
    }

    /**
     * Throw a string containing one or more parameters separated by ampersands
     * into the parameter map
     * 
     * @param paramString The string of parameters
     */
    private void processParameterString(String paramString) {
        // Null or empty input adds nothing.
        if (null != paramString && 0 != paramString.length()) {
            StringTokenizer st = new StringTokenizer(paramString, "&");
            while (st.hasMoreTokens()) {
                String element = st.nextToken();
                // Limit 2 keeps any later '=' in the value: "a=b=c" gives a -> "b=c", and "a="
                // gives an empty value.
                String[] items = element.split("=", 2);
                if (items.length > 1) {
                    addEncodedParam(items[0], items[1]);
                } else if (items.length == 1) {
                    addEncodedParam(items[0], "");
                }
            }
        }
    }

}
