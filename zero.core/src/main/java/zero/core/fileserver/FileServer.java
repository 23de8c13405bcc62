package zero.core.fileserver;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import zero.core.cfadapter.ZeroOutputStream;
import zero.core.context.GlobalContext;
import zero.core.utils.FileUtils;

/**
 * Serves a static file found by {@link FileServerResolver}: the file /event/path, with the
 * Content-Type of /event/extension (else of the file's own extension) and the response headers
 * of /event/headersOut.
 */
public class FileServer {

    public void onGET() throws IOException {
        serve();
    }

    public void onHEAD() throws IOException {
        serve();
    }

    private void serve() throws IOException {
        String path = GlobalContext.zget("/event/" + FileServerResolver.PATH);
        // The /event/extension value wins when present. For a language variant such as
        // "a.html.en", it supplies "html".
        String extension = GlobalContext.zget("/event/" + FileServerResolver.EXTENSION, FileUtils.getFileExtension(path));
        GlobalContext.zput("/request/headers/out/Content-Type", MimeUtils.getContentTypeForFileExtension(extension));

        Map<String, String> headersOut = GlobalContext.zget("/event/" + FileServerResolver.HEADERS_OUT, null);
        if (headersOut != null) {
            for (Map.Entry<String, String> header : headersOut.entrySet()) {
                // Applied after the Content-Type above, so a Content-Type in headersOut replaces
                // the one derived from the extension.
                GlobalContext.zput("/request/headers/out/" + header.getKey(), header.getValue());
            }
        }

        ZeroOutputStream out = GlobalContext.zget("/request/output");
        out.write(new File(path), false);
    }
}
