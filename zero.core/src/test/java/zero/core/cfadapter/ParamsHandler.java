/*
 * Echoes what a request carried, for the /params tests. onGET just calls onPOST, which writes each
 * /request/params entry as name=values; in sorted URI order, then each /request/files entry as
 * name=filename,type,content. It reads the content from the upload's path, so that file must still
 * exist while it runs.
 */
package zero.core.cfadapter;

import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeSet;

import zero.core.context.GlobalContext;

/** Answers with the /request/params and the uploaded files (name, type, content) it was given. */
public class ParamsHandler {

    public void onGET() throws Exception {
        onPOST();
    }

    public void onPOST() throws Exception {
        PrintWriter writer = GlobalContext.zget("/request/writer");
        for (String uri : new TreeSet<String>(GlobalContext.zlist("/request/params"))) {
            // The #* suffix fetches all values of the parameter, which print as a list such as [1,
            // 2].
            writer.print(uri.substring("/request/params/".length()) + "=" + GlobalContext.zget(uri + "#*") + ";");
        }
        for (String uri : GlobalContext.zlist("/request/files")) {
            Map<String, String> file = GlobalContext.zget(uri);
            writer.print(uri.substring("/request/files/".length()) + "=" + file.get("filename") + ","
                    + file.get("Content-Type") + ","
                    + new String(java.nio.file.Files.readAllBytes(new java.io.File(file.get("path")).toPath())) + ";");
        }
    }
}
