/*
 * Stand-in for the application server's transport layer (zero.network): UTF-8 helper.
 */
package zero.network.util;

import java.nio.charset.StandardCharsets;

public class UTF8Constants {

    public static byte[] getUTF8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
