/*
 * Presents an HTTP request body as an InputStream by reading the body buffers of an
 * HttpInboundServiceContext, which init must supply before any read. With buffering off, one array
 * slot is refilled a buffer at a time from the context and the drained buffer is released. With
 * buffering on, all body buffers are fetched at once and reads step from one array index to the
 * next. bufferIsGood lazily creates the array and moves to readable data before each read, and the
 * mark and reset methods rewind positions in the buffers still held.
 */
package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

public class ZeroInputStream extends InputStream {
    private HttpInboundServiceContext isc;
    /**
     * Stays null until the first read or available call runs initBuffers.
     */
    protected ZeroByteBuffer[] buffers;
    protected int currentBuffer = 0;
    protected boolean buffering = false;
	/**
	 * Position of the first body byte in the first buffer, used by resetToBeginning; -1 until a
	 * buffer has been obtained.
	 */
	protected int startingPosition = -1;
	/**
	 * Saved mark as {buffer index, position within that buffer}.
	 */
	protected int[] markedPosition = {0,0};
    
    public void init(HttpInboundServiceContext _isc)
    {
        this.isc = _isc;
    }
    
    public void finish()
    {
        if (null != this.buffers) {
           for (int i = 0; i < this.buffers.length; i++) {
        	   // releaseCurBuffer acts on currentBuffer, so the index is moved to each slot before
        	   // that slot is released.
        	   this.currentBuffer = i;
        	   releaseCurBuffer();
        	   this.buffers[i] = null;
           }
        }
    }
    
    /**
     * @throws IOException
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException {
        finish();
        super.close();
    }
    
	public void resetToBeginning()
	{
		if (null != this.buffers && null != this.buffers[0]) {
			this.currentBuffer = 0;
			this.buffers[this.currentBuffer].position(
				this.startingPosition );
			for (int i = 1; i < this.buffers.length; ++i) {
				if (null != this.buffers[i]) {
					this.buffers[i].position(0);
				}
			}
		}
	}
    
    /**
	 * @return int
     * @throws IOException
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
    	
    	if (!bufferIsGood()) {
    		return -1;
    	}
    	
        return this.buffers[this.currentBuffer].remaining();
    }

	/**
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return false;
	}

    /**
     * Returns the markedPosition array itself, so a later mark overwrites the values the caller
     * holds; if no data is left, the previous mark is kept.
     */
    public int[] markCurrentPosition() {
        if (bufferIsGood()) {
		    this.markedPosition[0] = this.currentBuffer;
		    this.markedPosition[1] = this.buffers[this.currentBuffer].position();
	    }
	    
	    return this.markedPosition;
    }
	
	public void resetToMark()
	{
		this.currentBuffer = this.markedPosition[0];
		
		if (null != this.buffers[this.currentBuffer]) {
			this.buffers[this.currentBuffer].position(this.markedPosition[1]);
			
			// Buffers after the marked one are rewound to 0 so that later reads replay them in
			// full.
			for (int i = this.currentBuffer + 1; i < this.buffers.length; ++i) {
				if (null != this.buffers[i]) {
					this.buffers[i].position(0);
				}
			}
		}
	}

    /**
     * @throws IOException
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        if (available() < 1) {
            return -1;
        }

        return (this.buffers[this.currentBuffer].get() & 0xff);
    }

    /**
     * @param b
     * @return int
     * @throws IOException
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads from the current buffer only, so fewer than len bytes may come back even when later
     * buffers hold data; with len 100 and 30 bytes remaining, the call returns 30.
     */
    public int read(byte[] b, int off, int len) throws IOException {
    	
    	if (!bufferIsGood()) {
    		return -1;
    	}
    	
        int remaining = this.buffers[this.currentBuffer].remaining();
        if (len > remaining) {
            len = remaining;
        }
        
        this.buffers[this.currentBuffer].get(b, off, len);
        
        return len;
    }
    
    public void releaseCurBuffer(){
    	if (this.buffers[this.currentBuffer] != null){
    		this.buffers[this.currentBuffer].release();
    	}
    }
    
    private void initBuffers()
    {
    	if (this.buffers == null){
	        if (this.buffering) {
	        	try {
					this.buffers = this.isc.getRequestBodyBuffers();
			    	if (null != this.buffers) {
			    		this.startingPosition = this.buffers[this.currentBuffer].position();
			    	} else { // we still need an allocated array if no buffers are available
			    		this.buffers = new ZeroByteBuffer[1];
			    	}
		        } catch (IllegalHttpBodyException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else { // we know we don't have any buffers, but we need an allocated array
        		this.buffers = new ZeroByteBuffer[1];
        	}
        }
    }
    
    private boolean bufferIsGood()
    {
		int curBuff = this.currentBuffer;
		int nextBuff = curBuff;
		boolean bufferGood = true;
    	initBuffers();

    	if (this.buffers == null || this.buffers.length <= 0) {
    		bufferGood = false;
    	} else {
	        if (this.buffers[curBuff] == null || 
	        	!this.buffers[curBuff].hasRemaining()) {
	            try {
	                if (!this.buffering) {
	                	// releasing a null buffer is checked so we don't need to verify
	                	releaseCurBuffer();
	                    // In non-buffering mode the single slot is reused: the drained buffer is
	                    // released before the context's next buffer takes its place.
	                    this.buffers[curBuff] = this.isc.getRequestBodyBuffer();
	                	if (this.startingPosition < 0) {
	                		this.startingPosition = this.buffers[this.currentBuffer].position();
	                	}
	                } else {
	                    ++nextBuff;
	                }
	            } catch (Exception e) {
	                // Any failure to get another buffer is taken as the end of the data, and the
	                // check below then reports no usable buffer.
	                ; // there must be no more data left in the buffers
	            }
	        }

	        // In buffering mode nextBuff runs past the array end after the last buffer, so this
	        // returns false and reads end.
	        if ((nextBuff < this.buffers.length) && (null != this.buffers[nextBuff])) {
	        	this.currentBuffer = nextBuff;
	        } else {
	        	bufferGood = false;
	        }
    	}
    	
    	return bufferGood;
    }
}
