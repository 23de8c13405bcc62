package zero.core.security.util;

import zero.util.UTF8Constants;

/**
 * The {@code <xor>} form of passwords in the configuration: {@code <xor>} followed by the Base64
 * of the password's UTF-8 bytes, each XORed with {@code '_'}. This only keeps a password from
 * being read at a glance; it is no encryption.
 */
public class XOREncoder {

    private static final String PREFIX = "<xor>";

    /**
     * XOR with the same key undoes itself, so one routine serves both directions. For example, 'a'
     * (0x61) ^ 0x5F = 0x3E ('>').
     */
    private static final byte KEY = '_';

    private XOREncoder() {
    }

    /**
     * @param value a configured value, with or without the {@code <xor>} prefix
     * @return the plain password; a value without the prefix is returned unchanged
     */
    public static String decode(String value) {
        // Null is returned as null.
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        // Invalid Base64 after the prefix throws IllegalArgumentException.
        byte[] bytes = Base64.decode(value.substring(PREFIX.length()));
        return UTF8Constants.UTF_8_CHARSET.decode(java.nio.ByteBuffer.wrap(xor(bytes))).toString();
    }

    private static byte[] xor(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = (byte) (bytes[i] ^ KEY);
        }
        return result;
    }
}
