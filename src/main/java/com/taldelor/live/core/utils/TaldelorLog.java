/*
 * Passes debug and error lines to Android's Log under the given tag.
 */
package com.taldelor.live.core.utils;

import android.util.Log;

public class TaldelorLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
