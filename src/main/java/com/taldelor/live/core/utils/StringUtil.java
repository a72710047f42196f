/*
 * Converts between strings and UTF-8 bytes, the encoding HttpUtil uses for request and answer
 * bodies.
 */
package com.taldelor.live.core.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {
    public static byte[] getBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
