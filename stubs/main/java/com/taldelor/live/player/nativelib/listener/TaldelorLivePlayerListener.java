/*
 * Part of the stand-in for the native player (see TaldelorLivePlayerSDK): what it reports, on its
 * own thread.
 */
package com.taldelor.live.player.nativelib.listener;

import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;

public interface TaldelorLivePlayerListener {
    /** The stream's data came (null), or why it could not. */
    void onTaldelorLiveDataSourceLoaded(TaldelorLoadError error);

    void onTaldelorLivePlay(TaldelorNotLivePlayingException error);

    void onTaldelorLiveStop();

    /** The stream ended without a stop(), and what was received has played out. */
    void onTaldelorLiveInterruptDone();

    void onGetVideoSize(int width, int height);
}
