/*
 * Writes characters to a file, opened by `File`, descriptor or name, encoded with the charset in
 * `UTF8Constants.UTF_8_CHARSET`. Callers must flush or close it so that encoded bytes reach the
 * file.
 */
package zero.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class UTF8FileWriter extends OutputStreamWriter {

    /**
     * With `append` true, output goes after existing content; with false, the file is truncated.
     */
    public UTF8FileWriter( final File file, final boolean append ) throws IOException {

        super(new FileOutputStream( file, append ),UTF8Constants.UTF_8_CHARSET );
    }

    /**
     * Without an append flag, an existing file is truncated.
     */
    public UTF8FileWriter( final File file ) throws IOException {

        super(new FileOutputStream(file),UTF8Constants.UTF_8_CHARSET );
    }

    public UTF8FileWriter(final FileDescriptor fd ) {

        super(new FileOutputStream(fd),UTF8Constants.UTF_8_CHARSET );
    }

    public UTF8FileWriter( final String fileName, final boolean append ) throws IOException {

        super(new FileOutputStream( fileName, append ),UTF8Constants.UTF_8_CHARSET );
    }

    public UTF8FileWriter( final String fileName ) throws IOException {

        super(new FileOutputStream( fileName ),UTF8Constants.UTF_8_CHARSET );
    }



}
