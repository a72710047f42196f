/*
 * Part of the stand-in for the native player (see TaldelorLivePlayerSDK): why a data source
 * failed to load.
 */
package com.taldelor.live.player.nativelib.listener;

public class TaldelorLoadError extends Exception {
    public TaldelorLoadError(String message, Throwable cause) {
        super(message, cause);
    }
}
