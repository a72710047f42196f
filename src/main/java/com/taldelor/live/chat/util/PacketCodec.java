package com.taldelor.live.chat.util;

import java.nio.charset.StandardCharsets;

/**
 * The chat protocol's packet text: the UTF-8 bytes of the JSON.
 */
public class PacketCodec {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
