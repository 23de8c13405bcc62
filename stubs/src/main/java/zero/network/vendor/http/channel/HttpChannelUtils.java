/*
 * Stand-in for the application server's transport layer (zero.network): byte helpers.
 */
package zero.network.vendor.http.channel;

import java.nio.charset.StandardCharsets;

public class HttpChannelUtils {

    public static byte[] getBytes(CharSequence text) {
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
