package zero.util.http;

/**
 * Helpers for HTTP header values.
 */
public class HttpHeaderUtil {

    private static final String CHARSET_PARAM = "charset";

    /**
     * Returns the charset parameter of a Content-Type header value, e.g. "ISO-8859-1" for
     * "application/x-www-form-urlencoded; charset=ISO-8859-1", or null if the value has none.
     * Quotes around the charset name are removed.
     */
    public static String getCharacterEncoding(String contentType) {

        if (contentType == null) {
            return null;
        }
        String[] parts = contentType.split(";");
        // The first part is the media type itself; parameters follow.
        for (int i = 1; i < parts.length; i++) {
            String param = parts[i].trim();
            int eq = param.indexOf('=');
            // The parameter name matches in any case and may have spaces before the '='.
            if (eq != -1 && param.substring(0, eq).trim().equalsIgnoreCase(CHARSET_PARAM)) {
                String value = param.substring(eq + 1).trim();
                // The length check keeps a lone quote character from counting as both the opening
                // and the closing quote, so a value of just "\"" is returned as it is.
                if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                // An empty value such as "charset=" counts as no charset. Only the first charset
                // parameter is looked at, even if an empty one is followed by another.
                return value.length() > 0 ? value : null;
            }
        }
        return null;
    }

}
