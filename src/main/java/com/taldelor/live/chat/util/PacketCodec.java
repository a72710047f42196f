package com.taldelor.live.chat.util;

import com.taldelor.live.core.utils.StringUtil;

/**
 * The chat protocol's packet text: the UTF-8 bytes of the JSON.
 */
public class PacketCodec {
    /**
     * This is true for null as well as for an empty string.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * A null text throws NullPointerException, so check isEmpty first.
     */
    public static byte[] encode(String text) {
        return StringUtil.getBytes(text);
    }

    public static String decode(byte[] bytes) {
        return StringUtil.getString(bytes);
    }
}
