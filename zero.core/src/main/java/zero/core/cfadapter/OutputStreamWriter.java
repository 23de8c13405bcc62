package zero.core.cfadapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of a Writer using an OutputStream and a char encoding.
 * The default encoding is UTF-8.
 * In addition to the write() commands in standard OutputStreams, we also wrap
 * to offer flush and close
 */
public class OutputStreamWriter extends Writer {
	
	public final static String DEFAULT_CHARSET_ENCODING = "UTF-8";
	/**
	 * Contains character set objects associated to their name.
	 * It's ok to cache the result and avoid getting it again and again
	 * from the Charset class
	 */
	protected final static Map<String, Charset> charSetCache = new HashMap<String, Charset>();

	protected Charset charSet;

	protected OutputStream out;
	protected char[] cbuf;
	protected int pos;

	protected final static int BUFFERSIZE = 4096;

	/**
	 * Make sure the default charSet is set
	 */
	static {
		// Preloading UTF-8 ensures the fallback in retrieveCharset always finds an entry.
		Charset defaultCharset = Charset.forName(DEFAULT_CHARSET_ENCODING);
		charSetCache.put(DEFAULT_CHARSET_ENCODING, defaultCharset);
	}

	public OutputStreamWriter(OutputStream out) {
		this(out, DEFAULT_CHARSET_ENCODING);
	}

	/**
	 * A null name selects UTF-8. An unknown or invalid name also falls back to UTF-8 without an
	 * error.
	 */
	public OutputStreamWriter(OutputStream out, String csn) {
		this.out = out;
		cbuf = new char[BUFFERSIZE];
		pos = 0;

		if (csn != null) {
			charSet = retrieveCharset(csn);
		}
		else {
			charSet = retrieveCharset(DEFAULT_CHARSET_ENCODING);
		}
	}

	/**
	 * Close the stream, flushing it first.
	 *
	 * @exception  IOException  If an I/O error occurs
	 */
	@Override
	public void close() throws IOException {
		// Flushes pending characters before closing the underlying stream.
		if (pos > 0) {
			flush();
		}
		out.close();
	}

	/**
	 * Flush the stream.  If the stream has saved any characters from the
	 * various write() methods in a buffer, encode them and write them
	 * immediately to the underlying OutputStream.
	 */
	@Override
	public void flush() throws IOException {
		if (pos < 1) {
			return;
		}

		CharBuffer charBuff = CharBuffer.wrap(cbuf, 0, pos);
		pos = 0;
		// Charset.encode replaces characters the charset cannot map instead of failing.
		ByteBuffer byteBuffer = charSet.encode(charBuff);
		out.write(byteBuffer.array(), 0, byteBuffer.limit());
	}

	/**
	 * Buffers the given characters, flushing whenever the internal buffer
	 * fills up and once more at the end.
	 *
	 * @throws	IOException	- error from "real" OutputStream to our caller
	 */
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Every call ends with a flush, so nothing stays buffered between calls; the buffer only
		// bounds the chunk size. 10000 chars are written as 4096, 4096 and 1808.
		if (len < 1) {
			return;
		}

		// Filling the buffer exactly (pos + len == 4096) also takes this path and flushes inside
		// the loop.
		if ((pos + len) >= BUFFERSIZE) {
			// move what we can into the exisiting buffer
			while (len > 0){
				int limit = len;
				if (limit > (BUFFERSIZE - pos)) {
					limit = (BUFFERSIZE - pos);
				}
				for (int i = 0; i < limit; i++) {
					this.cbuf[pos++] = cbuf[off++];
				}
				if (pos < BUFFERSIZE) {
					// if we haven't filled up the internal buffer, we're done
					break;
				}
				// otherwise we've filled up the internal buffer, so flush it
				flush();
				len -= limit;
			}
		}
		else {
			for (int i = 0; i < len; i++) {
				this.cbuf[pos++] = cbuf[off++];
			}
		}
		flush();
	}
	
	/**
	 * Retrieve a Charset object from an internal cache. Same Charset may be returned if requested
	 * by multiple threads. If a corresponding Charset does not exist for the passed in charset
	 * name the UTF-8 Charset is used.
	 * 
	 * @param charsetName the character encoding name
	 * @return the Charset object associated to it
	 */
	private Charset retrieveCharset(String charsetName) {
		Charset result = charSetCache.get(charsetName);

		if (result == null) {
			try {
				result = Charset.forName(charsetName);

				charSetCache.put(charsetName, result);
			}
			catch (Exception e) {
				// Fall back to the default charset.
				result = charSetCache.get(DEFAULT_CHARSET_ENCODING);
			}
		}

		return result;
	}
}
