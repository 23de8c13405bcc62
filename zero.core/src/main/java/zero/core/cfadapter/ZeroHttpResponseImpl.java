package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.logging.LogHelper;
import zero.util.UTF8Constants;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.http.channel.values.ContentEncodingValues;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * Adapts a request handler's output onto an inbound HTTP service context. Status and headers go
 * out once, on the first write or on close, whichever comes first.
 */
public class ZeroHttpResponseImpl {
    private static final String CLASS_NAME = ZeroHttpResponseImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
	
    protected HttpResponseMessage response;
    protected HttpInboundServiceContext isc;
    protected ZeroHttpRequestHandler handler;
    protected boolean headersSet = false;
    public void init(HttpInboundServiceContext _isc, ZeroHttpRequestHandler _handler)
    {
        if (logger.isLoggable(Level.FINER)) {
        	logger.logp(Level.FINER, CLASS_NAME, "init", "entering init(ZeroLink, HttpInboundServiceContext)");
        }
        
        this.isc = _isc;
        this.response = this.isc.getResponse();
        this.handler = _handler;
    }

    /**
     * Sets the status and headers on the response and marks the request as
     * committed. Does nothing and returns false if this was already done.
     */
    protected boolean setAllHeaders(boolean hasResponseEntity)
    {
        // This guard lets write() call setAllHeaders on every chunk; only the first call copies
        // status and headers.
        if (this.headersSet) {
            return false;
        }
        
        this.handler.headersSent();
        int status = this.handler.getResponseStatus();
        this.response.setStatusCode( status );
        this.handler.setHeaders(this, hasResponseEntity);
        // The flag is set before COMMITTED is published, so any re-entrant call during the publish
        // returns false.
        this.headersSet = true;
        GlobalContext.zput(
				GlobalContextURIs.Request.COMMITTED, 
				Boolean.valueOf(true) );
        return true;
    }

    /**
     * This method will be triggered after the initial service has competed.
     * This will close out any local streams opened by the servlet and log
     * the response headers.
     */
    public void completeRequest(InputStream in, OutputStream os, Writer w)
    {
    	try {
	    	// Each stream may be null and is skipped then. The writer is flushed before it is
	    	// closed.
	    	if (null != in) {
	    		in.close();
	    	}
	    	if (null != w) {
	    		w.flush();
	    		w.close();
	    	}
	    	if (null != os) {
	    		os.close();
	    	}
	    } catch (IOException e) {
            LogHelper.log(logger, 
            		               Level.SEVERE, 
            		               CLASS_NAME, 
                       "completeRequest", 
            		               "ERROR_COMPLETING_REQUEST", 
            		               e.getMessage(), 
            		               e);
	    }
        
        // Headers are logged whether or not closing the streams succeeded.
        logResponseHeaders();
    }

    protected void logResponseHeaders() {
        try {

            // A null file means no request log is kept, and nothing is written.
            RandomAccessFile raf = handler.openRequestLogFile();
            if (null != raf) {
                // Appends after whatever is already in the request log.
                raf.seek(raf.length());
                raf.write(UTF8Constants.getUTF8Bytes("\r\n" + "=========================HEADERS OUTBOUND=========================" + "\r\n"));
                Vector<String> v = this.response.getAllHeaders();
                Iterator<String> e = v.iterator();
                while (e.hasNext()) {
                    String headerKey = e.next();
                    String headerValue = this.response.getHeaderAsString(headerKey);
                    byte[] bytes = UTF8Constants.getUTF8Bytes(headerKey + ": " + headerValue + "\r\n");
                    raf.write(bytes);
                }
                raf.close();
            }

        } catch (IOException e) {
            LogHelper.log(logger, 
            		               Level.WARNING, 
            		               CLASS_NAME, 
                       "logResponseHeaders", 
            		               "ERROR_LOGGING_REQUEST", 
            		               e.getMessage(), 
            		               e);
        }

    }

    /**
     * @param header
     * @param value
     */
    public void appendHeader(HttpHeaderKeys header, String value)
    {
        this.response.appendHeader(header, value);
    }

    /**
     * @param name
     * @param value
     */
    public void appendHeader(String name, String value)
    {
    	// A null name is dropped with a warning instead of being passed to the response. The log
    	// entry names "setHeader".
    	if (null == name) {
    		LogHelper.log(logger, 
		                  Level.WARNING, 
		                  CLASS_NAME, 
	            "setHeader", 
		                  "HEADER_NAME_NULL");
    		return;
    	}

    	if (logger.isLoggable(Level.FINER)) {
    		LogHelper.log(logger, 
		                  Level.FINER, 
		                  CLASS_NAME, 
	            "setHeader", 
		                  "setting header for response: name = " + name + " value = " + value);
    	}
        this.response.appendHeader(name, value);
    }

    /**
     * Figure out the best compression method for *this* user agent given the
     * Content-Encoding already set on the response, or else the value sent in
     * the Accept-Encoding header, and then set the response to compression if
     * it is appropriate.
     */
    public void compressResponse()
    {
        // A Content-Encoding already on the response takes precedence over the client's
        // Accept-Encoding. If both are absent, null is passed to getValue.
        String encoding = this.response.getHeaderAsString(HttpHeaderKeys.HDR_CONTENT_ENCODING);
        if (null == encoding) {
            encoding = this.isc.getRequest().getHeaderAsString(HttpHeaderKeys.HDR_ACCEPT_ENCODING);
        }
        ContentEncodingValues compression = CompressedResponse.getValue(encoding);
        
        // set flags to compress response body
        if (compression == ContentEncodingValues.DEFLATE) {
            this.isc.setZlibEncoded(true);
        } else if (compression == ContentEncodingValues.GZIP) {
            this.isc.setGZipEncoded(true);
        } else if (compression == ContentEncodingValues.XGZIP) {
            this.isc.setXGZipEncoded(true);
        }
        // set Content-Encoding header
        if (compression == ContentEncodingValues.UNDEF || compression == ContentEncodingValues.IDENTITY) {
            this.response.removeHeader( HttpHeaderKeys.HDR_CONTENT_ENCODING );
        } else {
            this.response.setHeader( HttpHeaderKeys.HDR_CONTENT_ENCODING, 
                                     compression.getByteArray() );
        }
    }

    /**
     * @param buffer
     * @param complete
     */
    public void write(ZeroByteBuffer[] buffer, boolean complete)
    {
        if (logger.isLoggable(Level.FINER)) {
        	LogHelper.log(logger, 
		                  Level.FINER, 
		                  CLASS_NAME, 
            "write", 
		                  "entering write(), will first check the status and then write the body or send error");
        }
        
        // if this is the first chunk of data from the request handler, we need to send out headers
        setAllHeaders(true);

    	// Send failures are not rethrown. An IOException is logged only at FINE, a
    	// MessageSentException at SEVERE.
    	try {
            if (complete) {
        		this.isc.finishResponseMessage(buffer);
            } else {
        		this.isc.sendResponseBody(buffer);
            }
        } catch (IOException e) {
        	if (logger.isLoggable(Level.FINE)) {
	        	LogHelper.log(logger, 
			                  Level.FINE, 
			                  CLASS_NAME, 
                "write", 
			                  "ERROR_SENDING_RESPONSE", 
			                  e.getMessage(),
			                  e);
        	}
        } catch (MessageSentException e) {
            LogHelper.log(logger, 
		                  Level.SEVERE, 
		                  CLASS_NAME, 
            "write", 
		                  "ERROR_SENDING_RESPONSE", 
		                  e.getMessage(),
		                  e);
		}
    }

	/**
	 * This method should be called if the response did not have an entity (i.e. 304 - NOT_MODIFIED)
	 * and no more data will be sent.
	 */
	public void close() throws IOException, MessageSentException
	{
        // Does nothing once the message has been sent. Otherwise it sends headers marked as having
        // no entity and ends the message with no body.
        if (!this.isc.isMessageSent()) {
    	    setAllHeaders(false);
    		this.isc.finishResponseMessage(null);
        }
	}
}
