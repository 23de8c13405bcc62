/*
 * Wraps a `Reader`, passing reads through unchanged while keeping the most recent characters read,
 * so `toString` can show recent input in logs along with a count of the dropped characters.
 */
package zero.util;

import java.io.IOException;
import java.io.Reader;

public class LoggableReader extends Reader {

    private static final int MAX_BUFFERED = 512;

    private Reader actualReader;

    private StringBuilder sb = new StringBuilder();

    private int discardedLength;

    public LoggableReader( Reader reader ) {

        actualReader = reader;
    }

    @Override
    public void close() throws IOException {

        actualReader.close();
    }

    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {

        int length = actualReader.read( cbuf, off, len );

        if ( length > 0 ) {

            int sblen = sb.length();

            if( sblen+length > MAX_BUFFERED ) {

                // Drops just enough old text to fit. With 500 buffered and 100 read: min(500, 88)
                // = 88 dropped, leaving 412 + 100 = 512. A single read larger than 512 clears the
                // old text but is appended whole.
                int discardLength = Math.min( sblen, (sblen + length) - MAX_BUFFERED );

                sb.delete( 0, discardLength );

                discardedLength += discardLength;
            }

            sb.append( cbuf, off, length );
        }

        return length;
    }

    @Override
    public String toString() {

        final StringBuilder sbstr = new StringBuilder();

        if( discardedLength > 0 ) {

            sbstr.append("(").append( discardedLength ).append(" chars not shown) ");
        }

        sbstr.append( sb );

        return sbstr.toString();
    }

}
