/*
 * Gives each of GET, HEAD, POST, PUT and DELETE the same outcome: a FileNotFoundException naming
 * the request path.
 */
package zero.core.fileserver;

import java.io.FileNotFoundException;

import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;

/**
 * The handler of a request path under which nothing is found: every method ends in 404.
 */
public class FileNotFoundHandler {

    public void onGET() throws FileNotFoundException {
        notFound();
    }

    public void onHEAD() throws FileNotFoundException {
        notFound();
    }

    public void onPOST() throws FileNotFoundException {
        notFound();
    }

    public void onPUT() throws FileNotFoundException {
        notFound();
    }

    public void onDELETE() throws FileNotFoundException {
        notFound();
    }

    private void notFound() throws FileNotFoundException {
        // The message is the request path, or null when the context holds none; the exception is
        // left to the callers.
        throw new FileNotFoundException((String) GlobalContext.zget(GlobalContextURIs.Request.PATH, null));
    }
}
