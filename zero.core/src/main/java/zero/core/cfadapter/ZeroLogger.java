/*
 * Writes HTTP access-log lines. An AccessLogger formats each request and response into a
 * StringBuilder. The text is copied, with a trailing CRLF, into a pooled buffer, and the buffer is
 * handed to the inherited off-thread log(ZeroByteBuffer). Raw bytes and Strings take the same
 * buffer path. Every write is skipped until the logger is started, and any failure goes to
 * FFDCFilter rather than being thrown.
 */
package zero.core.cfadapter;

import java.io.FileNotFoundException;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.genericbnf.impl.GenericUtils;
import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.impl.LoggerOffThread;
import zero.network.util.ffdc.FFDCFilter;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.HttpChannelUtils;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/**
 * Access log that formats entries through an {@link AccessLogger} and hands
 * them to the off-thread file logger.
 */
public class ZeroLogger extends LoggerOffThread implements AccessLog {

	protected AccessLogger al;
	
	/**
	 * Always returns COMBINED, and setFormat below ignores its argument, so the format cannot be
	 * changed.
	 */
	public AccessLog.Format getFormat() {
		return Format.COMBINED;
	}
	
	public void log(HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {
		if(isStarted() == false) return;
		
		try {
			StringBuilder buff = new StringBuilder(256);
			// When this returns false, no entry is written.
			if(al.log(buff, req, resp, reqVersion, userid, remoteAddr, numBytes)) {
				ZeroByteBuffer wsbb = null;
		    	// The two extra bytes hold the CRLF terminator.
		    	wsbb = ZeroByteBufferPoolManagerImpl.getRef().allocate(buff.length() + 2);
	            wsbb.put(HttpChannelUtils.getBytes(buff));
	            wsbb.put(CRLF);
	            // flip sets the limit to the bytes written, so only the entry is logged.
	            wsbb.flip();
	            super.log(wsbb);
			}
		}catch(Throwable exp) {
			FFDCFilter.processException(exp, getClass().getName() + ".logAccess", "59", this);
		}
	}
	
	@Override
    public void setFormat(Format format) {
    }
    
    @Override
    public void log(byte[] message) {
    	if(isStarted() == false) return;
    	
    	try {
    		ZeroByteBuffer wsbb = null;
    		wsbb = ZeroByteBufferPoolManagerImpl.getRef().allocate(message.length + 2);
    		wsbb.put(message);
    		wsbb.flip();
        	super.log(wsbb);
    	}catch(Throwable t){
    		FFDCFilter.processException(t, getClass().getName() + ".log", "77", this);
    	}
	}
    
    /**
     * The text is turned into English bytes and passed to log(byte[]), which appends no CRLF.
     */
    public void log(String message) {
    	if(isStarted())
    		log(GenericUtils.getEnglishBytes(message));
    }
    
    public ZeroLogger(AccessLogger al, String filename) 
    throws FileNotFoundException {
    	super(filename);
    	this.al = al;
    }
}
