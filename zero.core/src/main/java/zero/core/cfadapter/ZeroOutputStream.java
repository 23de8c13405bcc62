/*
 * Declares a byte sink that can write part of an array or a whole file with a flag, and can be
 * flushed and closed.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.IOException;

public interface ZeroOutputStream {
	public void write(byte[] buf, int off, int len) throws IOException;
	
	public void write(File file, boolean on)  throws IOException;
	
	public void flush() throws IOException;
	
	public void close() throws IOException;
}
