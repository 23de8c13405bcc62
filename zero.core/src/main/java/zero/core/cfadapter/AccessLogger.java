package zero.core.cfadapter;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/**
 * Formats one access log entry per request in the NCSA formats:
 * <pre>
 * common:   127.0.0.1 - - [10/Oct/2026:13:55:36 +0000] "GET /index.html HTTP/1.1" 200 2326
 * combined: the same, then "referer" "user-agent"
 * </pre>
 * A value that is not known is written as "-". The class is named by /config/accessLog/className,
 * so another formatter can extend it.
 */
public class AccessLogger {

    public static final String COMMON = "common";
    public static final String COMBINED = "combined";

    /**
     * With Locale.ENGLISH the month is always an English abbreviation such as "Oct", whatever the
     * default locale. Z writes the offset, such as +0000.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss Z", Locale.ENGLISH);

    private boolean combined = true;

    /** format: "common" or "combined" (the default). */
    public void init(String format) {
        // Anything but "common", in any case and including null, gives combined.
        combined = !COMMON.equalsIgnoreCase(format);
    }

    /**
     * Appends the entry for a request to out.
     *
     * @return true: the entry is written
     */
    public boolean log(StringBuilder out, HttpRequestMessage request, HttpResponseMessage response, String version,
            String userId, String remoteAddr, long numBytes) {
        String target = request.getRequestURI();
        if (request.getQueryString() != null) {
            // The logged request target keeps the query, for example "/a?x=1".
            target = target + "?" + request.getQueryString();
        }
        // The identity field is always "-".
        out.append(orDash(remoteAddr)).append(" - ").append(orDash(userId));
        out.append(" [").append(ZonedDateTime.now().format(DATE)).append("] ");
        out.append('"').append(request.getMethod()).append(' ').append(target).append(' ').append(version).append("\" ");
        // A size of 0 or less is written as "-".
        out.append(response.getStatusCode()).append(' ').append(numBytes > 0 ? String.valueOf(numBytes) : "-");
        if (combined) {
            out.append(" \"").append(orDash(request.getHeaderAsString("Referer"))).append("\" \"")
                    .append(orDash(request.getHeaderAsString("User-Agent"))).append('"');
        }
        return true;
    }

    private static String orDash(String value) {
        return value == null || value.length() == 0 ? "-" : value;
    }
}
