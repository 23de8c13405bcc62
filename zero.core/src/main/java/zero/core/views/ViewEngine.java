/*
 * Picks the body from the view name in /request/view and writes it to the writer at
 * /request/writer, then flushes. ErrorPage stores the status, message and view name first and then
 * calls render. Each branch puts the matching Content-Type header into the context before it
 * writes the body. A missing or unknown view name throws IllegalArgumentException, so nothing is
 * written and nothing is flushed.
 */
package zero.core.views;

import java.io.PrintWriter;

import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.kernel.context.GlobalContextURIs;

/**
 * Renders the view named by /request/view into /request/writer:
 * <ul>
 * <li>"error": a small HTML page with /request/status, its reason and /request/error/message;</li>
 * <li>"JSON": /request/json/output as JSON.</li>
 * </ul>
 */
public class ViewEngine {

    public static final String VIEW = "/request/view";
    public static final String ERROR_VIEW = "error";
    private static final String JSON_VIEW = "JSON";
    public static final String ERROR_MESSAGE = "/request/error/message";
    private static final String JSON_OUTPUT = "/request/json/output";

    private static final String CONTENT_TYPE = "/request/headers/out/Content-Type";

    public static void render() {
        String view = GlobalContext.zget(VIEW, null);
        PrintWriter writer = GlobalContext.zget("/request/writer");
        if (ERROR_VIEW.equals(view)) {
            // A missing status defaults to 500. Status 404 gives the title "404 Not Found", while
            // 418 gives "418 " with a trailing space, because reason returns an empty string for
            // it.
            Integer status = GlobalContext.zget(GlobalContextURIs.Request.STATUS, Integer.valueOf(500));
            String title = status + " " + reason(status.intValue());
            String message = GlobalContext.zget(ERROR_MESSAGE, null);
            GlobalContext.zput(CONTENT_TYPE, "text/html; charset=UTF-8");
            writer.print("<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title) + "</h1>");
            // The message is escaped like the title, so characters such as < and & show as text
            // rather than markup.
            if (message != null) {
                writer.print("<p>" + escape(message) + "</p>");
            }
            writer.print("</body></html>");
        } else if (JSON_VIEW.equals(view)) {
            GlobalContext.zput(CONTENT_TYPE, "application/json; charset=UTF-8");
            try {
                // Encoding failures are wrapped in RuntimeException, so render declares no checked
                // exceptions to ErrorPage.
                Json.encode(GlobalContext.zget(JSON_OUTPUT, null), writer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            // An absent view arrives here as null and gives "Unknown view: null".
            throw new IllegalArgumentException("Unknown view: " + view);
        }
        writer.flush();
    }

    private static String reason(int status) {
        switch (status) {
        case 301: return "Moved Permanently";
        case 302: return "Found";
        case 303: return "See Other";
        case 304: return "Not Modified";
        case 307: return "Temporary Redirect";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 500: return "Internal Server Error";
        case 503: return "Service Unavailable";
        // Codes not listed here get an empty reason rather than a generic one.
        default: return "";
        }
    }

    /** The text with the characters that are special in HTML replaced by entities. */
    public static String escape(String text) {
        // The ampersand is replaced first, so the entities made by the later replacements are not
        // escaped again. For example, "<" becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
