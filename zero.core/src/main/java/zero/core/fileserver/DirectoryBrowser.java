/*
 * Reads the directory path that the resolver stored in the event data, lists that directory's
 * entries through VDirectory, sorts their names and writes them as an HTML list of links titled
 * with the request path.
 */
package zero.core.fileserver;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.utils.VDirectory;
import zero.core.views.ViewEngine;
import zero.kernel.context.GlobalContextURIs;

/**
 * Lists a directory of the application (/event/path, e.g. "public/docs/", looked up in every
 * dependency) as an HTML page of links, directories first marked with a trailing "/".
 */
public class DirectoryBrowser {

    public void onGET() throws URISyntaxException {
        String path = GlobalContext.zget("/event/" + FileServerResolver.PATH);
        String title = "Index of " + GlobalContext.zget(GlobalContextURIs.Request.PATH, "/");

        List<String> names = new ArrayList<String>();
        for (File file : VDirectory.listFiles(path)) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        // Names are sorted in plain String order, so upper case comes before lower case: "Zeta/"
        // sorts ahead of "alpha.txt".
        Collections.sort(names);

        GlobalContext.zput("/request/headers/out/Content-Type", "text/html; charset=UTF-8");
        PrintWriter writer = GlobalContext.zget("/request/writer");
        writer.print("<html><head><title>" + ViewEngine.escape(title) + "</title></head><body><h1>" + ViewEngine.escape(title) + "</h1><ul>");
        for (String name : names) {
            // A URI built from only a path percent-encodes what a path may not hold, so "my
            // file.txt" becomes "my%20file.txt"; the link is relative and resolves against the
            // listed directory's URL.
            String href = new URI(null, null, name, null).toASCIIString();
            writer.print("<li><a href=\"" + ViewEngine.escape(href) + "\">" + ViewEngine.escape(name) + "</a></li>");
        }
        writer.print("</ul></body></html>");
        writer.flush();
    }
}
