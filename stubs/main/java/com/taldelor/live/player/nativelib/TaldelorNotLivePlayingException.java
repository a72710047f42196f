/*
 * Part of the stand-in for the native player (see TaldelorLivePlayerSDK): play() without a loaded
 * source.
 */
package com.taldelor.live.player.nativelib;

public class TaldelorNotLivePlayingException extends Exception {
    public TaldelorNotLivePlayingException(String message) {
        super(message);
    }
}
