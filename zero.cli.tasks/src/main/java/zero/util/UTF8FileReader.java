/*
 * Opens a file by `File`, descriptor or name, and decodes its bytes through a buffered stream
 * using the charset in `UTF8Constants.UTF_8_CHARSET` rather than the platform default. The `File`
 * and name forms throw `FileNotFoundException` when the file cannot be opened.
 */
package zero.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class UTF8FileReader extends InputStreamReader {

    public UTF8FileReader(final File file) throws FileNotFoundException {

        super(new BufferedInputStream(new FileInputStream(file)), UTF8Constants.UTF_8_CHARSET );
    }

    public UTF8FileReader(final FileDescriptor fd  ) {

        super(new BufferedInputStream(new FileInputStream(fd)), UTF8Constants.UTF_8_CHARSET );
    }

    public UTF8FileReader(final String fileName  ) throws FileNotFoundException {

        super(new BufferedInputStream(new FileInputStream(fileName)), UTF8Constants.UTF_8_CHARSET );
    }

}
