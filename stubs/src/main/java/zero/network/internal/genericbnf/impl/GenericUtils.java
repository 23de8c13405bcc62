/*
 * Stand-in for the application server's transport layer (zero.network): byte helpers.
 */
package zero.network.internal.genericbnf.impl;

import java.nio.charset.StandardCharsets;

public class GenericUtils {

    public static byte[] getEnglishBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
