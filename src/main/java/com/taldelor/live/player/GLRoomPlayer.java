/*
 * Plays a room's live stream by first asking the room session whether the live is running, and
 * only then fetching play URLs for each quality and starting the underlying player. play() resets
 * everything, requests the live state over HTTP, and on a running live calls tryToStartPlayer.
 * That fetch fills the quality list and map, picks the preset or first quality and starts
 * playback. A main-looper handler drives two timed messages: a live-state refresh that repeats
 * every 5 s while the live is stopped, and a connect timeout armed by startPlayer and cleared by
 * stopPlayer or a data-source load. Load results feed reachableUrls, which doReconnect uses to
 * decide whether to ask for a different CDN URL.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.model.VideoUrl;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.listener.TaldelorLoadError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GLRoomPlayer extends GLPlayer {
    private static final String TAG = GLRoomPlayer.class.getName();
    /**
     * Message codes for the handler. A refresh requests the live state again. A timeout fires when
     * a started player has not reported its data source loaded within connectTimeout seconds.
     */
    private static final int MESSAGE_REFRESH_LIVE_STATE = 32;
    private static final int MESSAGE_TIMEOUT = 33;
    /**
     * Bound to the main looper, so timeouts, refreshes and socket ack results all run on the main
     * thread; release() sets it to null.
     */
    Handler handler = new MessageHandler(Looper.getMainLooper());
    private Listener roomListener;
    /**
     * Request counter sent with each socket live-state query; it is post-incremented, so the first
     * request carries 0.
     */
    private int index;
    /**
     * Last live state from the server, null before the first successful reply and after stop();
     * setLiveState compares against it to detect transitions.
     */
    private LiveState liveState;
    /**
     * Default is true. If true, automatically switch play url when live stream play error, otherwise disable it.
     * You can use setAutoSwitchPlayUrl(boolean) or switchToNextPlayUrl() manually
     */
    private boolean autoSwitchPlayUrl;
    /**
     * Connect timeout in seconds; startTimeout multiplies it by 1000, so the default 10 gives a
     * 10000 ms delay.
     */
    private int connectTimeout;
    /**
     * Play URLs whose data source loaded without error; a URL is removed again when a later load
     * fails, and the set is cleared on stop.
     */
    private Set<String> reachableUrls;
    /**
     * Number of CDNs reported by the last URL fetch; switching URLs is only attempted when it is
     * above 1.
     */
    private int cdnCount;
    /**
     * Qualities from the last URL fetch, only those the server offered, in Original, High, Medium,
     * Low order; null before a fetch and after stop.
     */
    private List<VideoQuality> availableVideoQualities;
    /**
     * UI video quality can preset the video quality before play the video
     * and it will use it when get video url
     */
    private VideoQuality presetVideoQuality;
    /**
     * Quality actually in use, chosen by the URL fetch or by setVideoQuality.
     */
    private VideoQuality videoQuality;
    /**
     * Maps each quality to its play URL; rebuilt on every successful fetch and read by
     * setVideoQuality.
     */
    private Map<VideoQuality, String> videoQualityStringMap;
    private VideoQualityCallback videoQualityCallback;

    /**
     * The base player gets no URL because URLs come from the room session; the statistics manager
     * is given the same session.
     */
    public GLRoomPlayer(GLRoomSession roomSession) {
        super(null);
        setRoomSession(roomSession);
        mStatisticManager.setRoomSession(roomSession);
        autoSwitchPlayUrl = true;
        connectTimeout = 10;
        reachableUrls = new HashSet<String>();
        videoQualityStringMap = new HashMap<VideoQuality, String>();
    }

    /**
     * Casts to this class's Listener, so passing any other GLPlayer.Listener throws
     * ClassCastException here.
     */
    @Override
    public void setListener(GLPlayer.Listener listener) {
        roomListener = (Listener) listener;
    }

    @Override
    protected Listener getListener() {
        return roomListener;
    }

    @Override
    public void setUrl(String url) {
        // Always throws, because play URLs are obtained from the room session instead of being set
        // directly.
        throw new UnsupportedOperationException("不能设置url");
    }

    @Override
    public boolean play() {
        return play(VideoQuality.Original);
    }

    /**
     * Returns false when already PLAYING, or when the session is missing or invalid (after posting
     * 401). Otherwise it returns true at once, and the rest happens when the live-state reply
     * arrives.
     */
    public boolean play(VideoQuality videoQuality) {
        if (state != PlayState.PLAYING) {
            if (roomSession == null || !roomSession.isValid()) {
                postError(401);
                return false;
            }
            // Clears URLs, qualities and pending messages from any earlier run before the new
            // request.
            stop();

            _play();

            // Kept for the URL fetch, which uses it if the server offers that quality and
            // otherwise falls back to the first available one.
            presetVideoQuality = videoQuality;
            requestLiveState(new LiveStateCallback() {
                // Captures the session at request time so that a reply for a replaced session is
                // ignored.
                private GLRoomSession session = roomSession;

                @Override
                public void onLiveStateResult(int resultCode, LiveState state) {
                    // A stop() during the request makes the reply irrelevant.
                    if (GLRoomPlayer.this.state == PlayState.STOPPED) {
                        return;
                    }
                    if (resultCode == 200) {
                        if (GLRoomPlayer.this.state == PlayState.PLAYING &&
                                session.equals(roomSession)) {
                            TaldelorLog.e(TAG, "live state is " + state);
                            setLiveState(state);
                            // A stopped live stops the player, posts -104 and schedules a refresh
                            // 5 s later so that a later start is noticed.
                            if (state == LiveState.STOPPED) {
                                stopPlayer();
                                postError(-104);
                                postRefreshLiveState(false);
                            } else {
                                tryToStartPlayer();
                            }
                        }
                    } else {
                        // Any non-200 result ends this attempt with -101, without the session
                        // check and without scheduling a refresh.
                        TaldelorLog.e(TAG, "get live state failed");
                        stopPlayer();
                        postError(-101);
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        // Besides the base stop, this drops every pending handler message (refresh and timeout),
        // the live state, the CDN bookkeeping and the play URL. The next play therefore starts
        // with a fresh URL fetch.
        super.stop();
        liveState = null;
        handler.removeCallbacksAndMessages(null);
        stopRefreshLiveState();
        reachableUrls.clear();
        cdnCount = 0;
        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }
        playUrl = null;
    }

    @Override
    public void release() {
        // After the base release, empties and drops the URL, quality and handler state, removing
        // any queued refresh or timeout first.
        super.release();
        setVideoQuality(null);
        setRoomSession(null);
        if (reachableUrls != null) {
            reachableUrls.clear();
            reachableUrls = null;
        }
        if (availableVideoQualities != null) {
            availableVideoQualities.clear();
            availableVideoQualities = null;
        }
        if (videoQualityStringMap != null) {
            videoQualityStringMap.clear();
            videoQualityStringMap = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        // Only reconnects when the last known live state is running; a stopped or unknown live is
        // left to the refresh cycle.
        if (liveState == LiveState.STARTING) {
            tryReconnect(true);
        }
    }

    public LiveState getLiveState() {
        return liveState;
    }

    @Override
    protected void doReconnect() {
        // Asks for another URL only when the current one has never loaded successfully, auto
        // switching is on and more than one CDN exists. For example, with cdnCount 3 and an
        // unreached URL it fetches with trySwitchUrl true; otherwise it restarts the same URL.
        if (getListener() != null) {
            getListener().onPlayerReconnecting(this);
        }
        if (!reachableUrls.contains(playUrl) && autoSwitchPlayUrl &&
                cdnCount > 1) {
            getPlayUrlAndStartPlay(true);
        } else {
            startPlayer();
        }
    }

    private void postRefreshLiveState(boolean immediate) {
        // Keeps at most one refresh queued: an already queued refresh or a stopped player makes
        // this call do nothing. The delay is either 0 ms or 5000 ms.
        if (!handler.hasMessages(MESSAGE_REFRESH_LIVE_STATE) &&
                state != PlayState.STOPPED) {
            Message message = new Message();
            message.what = MESSAGE_REFRESH_LIVE_STATE;
            handler.sendMessageDelayed(message, immediate ? 0 : 5000);
        }
    }

    private void stopRefreshLiveState() {
        handler.removeMessages(MESSAGE_REFRESH_LIVE_STATE);
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        // Switches to another quality's URL from the last fetch and restarts the player, forcing
        // the state to PLAYING. Asking for the current quality or one without a URL changes
        // nothing.
        if (videoQuality == this.videoQuality) {
            return;
        }
        String url = videoQualityStringMap.get(videoQuality);
        if (url == null) {
            TaldelorLog.e(TAG, "cannot find url for quality " + videoQuality);
            return;
        }
        playUrl = url;
        state = PlayState.PLAYING;
        startPlayer();
        // Recorded only after startPlayer, and only when a URL was found.
        this.videoQuality = videoQuality;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public List<VideoQuality> getAvailableVideoQualities() {
        return availableVideoQualities;
    }

    public void setAutoSwitchPlayUrl(boolean autoSwitchPlayUrl) {
        this.autoSwitchPlayUrl = autoSwitchPlayUrl;
    }

    public boolean isAutoSwitchPlayUrl() {
        return autoSwitchPlayUrl;
    }

    public boolean switchToNextPlayUrl() {
        // Needs more than one CDN and a player that is not stopped. It stops the current stream
        // and fetches a different URL, returning true once the fetch starts, not when it succeeds.
        if (cdnCount > 1 && state != PlayState.STOPPED) {
            stopPlayer();
            state = PlayState.PLAYING;
            getPlayUrlAndStartPlay(true);
            return true;
        }
        return false;
    }

    private void tryToStartPlayer() {
        // Reuses the current URL when one is set; otherwise it fetches one, switching CDN only if
        // auto switching is on.
        if (TextUtils.isEmpty(playUrl)) {
            getPlayUrlAndStartPlay(autoSwitchPlayUrl);
        } else {
            startPlayer();
        }
    }

    @Override
    protected void startPlayer() {
        // Every start arms the connect timeout, which is cleared when the data source loads or the
        // player stops.
        super.startPlayer();
        startTimeout();
    }

    @Override
    protected void stopPlayer() {
        // Clears the timeout so that a stopped player's timeout does not fire and trigger a
        // reconnect.
        super.stopPlayer();
        stopTimeout();
    }

    /**
     * 连接超时
     */
    private void startTimeout() {
        // Converts seconds to ms with a long multiplication, so large timeout values do not
        // overflow int.
        handler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, connectTimeout * 1000L);
    }

    private void stopTimeout() {
        handler.removeMessages(MESSAGE_TIMEOUT);
    }

    private void setLiveState(LiveState liveState) {
        // Calls onLiveStart only on a STOPPED to STARTING change, and onLiveStop only on STARTING
        // to STOPPED. Coming from null, the first reply just records the state, so the play path
        // starts the player itself.
        if (this.liveState == LiveState.STOPPED && liveState == LiveState.STARTING) {
            this.liveState = liveState;
            onLiveStart();
        } else if (this.liveState == LiveState.STARTING && liveState == LiveState.STOPPED) {
            this.liveState = liveState;
            onLiveStop(true);
        } else {
            this.liveState = liveState;
        }
    }

    private void getPlayUrlAndStartPlay(boolean trySwitchUrl) {
        // trySwitchUrl is handed to the session, which picks the URL set. The callback then
        // rebuilds the quality list and map, chooses a quality and starts playing.
        roomSession.getVideoUrl(trySwitchUrl,
                new GLRoomSession.Callback() {
                    @Override
                    public void onFinish(int resultCode, Object obj) {
                        VideoQualityUrl videoUrls = (VideoQualityUrl) obj;
                        // Results that arrive after stop() are dropped.
                        if (state == PlayState.STOPPED) {
                            return;
                        }
                        if (resultCode != 200) {
                            postError(-103);
                        } else {
                            // The list and map are cleared before refilling, so qualities from an
                            // earlier fetch never linger.
                            cdnCount = videoUrls.getCdnCount();
                            if (availableVideoQualities == null) {
                                availableVideoQualities = new ArrayList<VideoQuality>();
                            }
                            availableVideoQualities.clear();
                            videoQualityStringMap.clear();
                            // Each of the four qualities is added only if the server supplied a
                            // URL, keeping Original, High, Medium, Low order; for example, only
                            // High and Low gives [High, Low].
                            VideoUrl url = videoUrls.getOriginal();
                            VideoQuality videoQuality = VideoQuality.Original;
                            if (url != null) {
                                availableVideoQualities.add(videoQuality);
                                videoQualityStringMap.put(videoQuality, url.getPlayUrl());
                            }
                            url = videoUrls.getHigh();
                            videoQuality = VideoQuality.High;
                            if (url != null) {
                                availableVideoQualities.add(videoQuality);
                                videoQualityStringMap.put(videoQuality, url.getPlayUrl());
                            }
                            url = videoUrls.getMedium();
                            videoQuality = VideoQuality.Medium;
                            if (url != null) {
                                availableVideoQualities.add(videoQuality);
                                videoQualityStringMap.put(videoQuality, url.getPlayUrl());
                            }
                            url = videoUrls.getLow();
                            videoQuality = VideoQuality.Low;
                            if (url != null) {
                                availableVideoQualities.add(videoQuality);
                                videoQualityStringMap.put(videoQuality, url.getPlayUrl());
                            }
                            // The callback receives the player's own list, which later fetches and
                            // stop() clear.
                            if (videoQualityCallback != null) {
                                videoQualityCallback.onGetVideoQualities(availableVideoQualities);
                            }

                            // The preset wins when it is offered; for example, a preset of
                            // Original with only [High, Low] available selects High.
                            if (videoQualityStringMap.containsKey(
                                    presetVideoQuality)) {
                                GLRoomPlayer.this.videoQuality = presetVideoQuality;
                            } else if (availableVideoQualities.isEmpty()) {
                                // The server returned no URLs at all.
                                postError(-103);
                                return;
                            } else {
                                // Falls back to the first available quality.
                                GLRoomPlayer.this.videoQuality = availableVideoQualities.get(0);
                            }

                            // A fetch that completes while not PLAYING only updates the quality
                            // data and does not start playback.
                            if (state == PlayState.PLAYING) {
                                playUrl =
                                        videoQualityStringMap
                                                .get(GLRoomPlayer.this.videoQuality);

                                startPlayer();
                            }
                        }
                    }
                });
    }

    public void setVideoQualityCallback(VideoQualityCallback videoQualityCallback) {
        this.videoQualityCallback = videoQualityCallback;
    }

    private void requestLiveState(LiveStateCallback callback) {
        // Live-state requests from play, refresh and interruption all go through the HTTP path.
        getLiveStateUsingHttp(callback);
    }

    private void getLiveStateUsingSocket(LiveStateCallback callback) throws
            JSONException {
        TaldelorLog.d(TAG, "getLiveStateUsingSocket");
        if (mSocket != null) {
            JSONObject json = new JSONObject();
            json.put("protocalId", 2009);
            json.put("index", index++);
            json.put("data", new JSONObject());
            String dataString = json.toString();
            // The JSON is Base64 encoded before emitting, matching LiveStateAck, which
            // Base64-decodes the reply.
            String sendData = Base64.encodeToString(StringUtil.getBytes(dataString), Base64.DEFAULT);
            mSocket.emit("msg", new Object[]{sendData},
                    new LiveStateAck(this, callback));
        }
    }

    private void getLiveStateUsingHttp(LiveStateCallback callback) {
        // Maps recordingStatus 0 to STOPPED and 1 to STARTING. Any other value, or a null context,
        // passes a null state along with the result code.
        TaldelorLog.d(TAG, "getLiveStateUsingHttp");

        final GLRoomSession session = roomSession;
        roomSession.getLiveContext(new GLRoomSession.Callback() {
            @Override
            public void onFinish(int resultCode, Object obj) {
                LiveContext liveContext = (LiveContext) obj;
                // A reply that arrives after the session is replaced is dropped.
                if (session == roomSession) {
                    if (callback != null) {
                        LiveState state = null;
                        if (liveContext != null) {
                            int recordingStatus =
                                    liveContext.getRecordingStatus();
                            if (recordingStatus == 0) {
                                state = LiveState.STOPPED;
                            } else if (recordingStatus == 1) {
                                state = LiveState.STARTING;
                            }
                        }
                        callback.onLiveStateResult(resultCode, state);
                    }
                }
            }
        });
    }

    private void onLiveStart() {
        // Stops polling because the live is now running, starts playback and notifies the listener
        // of STARTING.
        stopRefreshLiveState();
        tryToStartPlayer();
        if (getListener() != null) {
            getListener().onLiveStateChanged(this, LiveState.STARTING);
        }
    }

    private void onLiveStop(boolean fromServer) {
        // Cleared so that onTaldelorLiveInterruptDone stops treating the interruption as unexpected.
        isPlay = false;
        stopPlayer();
        stopReconnect();
        postRefreshLiveState(false);
        if (getListener() != null && fromServer) {
            getListener().onLiveStateChanged(this, LiveState.STOPPED);
        }
    }

    @Override
    public void onTaldelorLiveDataSourceLoaded(TaldelorLoadError error) {
        // Stops the timeout, then records reachability. A failed load removes the URL, so the next
        // doReconnect may switch CDN; a successful load adds it, so reconnects keep the same URL.
        super.onTaldelorLiveDataSourceLoaded(error);
        stopTimeout();
        if (error != null) {
            reachableUrls.remove(playUrl);
        } else {
            reachableUrls.add(playUrl);
        }
    }

    @Override
    public void onTaldelorLivePlay(TaldelorNotLivePlayingException error) {

    }

    @Override
    public void onTaldelorLivePause(TaldelorNotLivePlayingException error) {

    }

    @Override
    public void onTaldelorLiveStop() {

    }

    @Override
    public void onTaldelorLiveInterruptDone() {
        if (isPlay) {
            requestLiveState(new LiveStateCallback() {
                @Override
                public void onLiveStateResult(int resultCode, LiveState liveState) {
                    if (resultCode == 200) {
                        setLiveState(liveState);
                    }
                    if (resultCode != 200 ||
                            liveState == LiveState.STARTING) {
                        stopPlayer();
                        postError(-102);
                        tryReconnect(false);
                    }
                }
            });
        }
    }

    public enum LiveState {
        STARTING,
        STOPPED
    }

    interface LiveStateCallback {
        void onLiveStateResult(int resultCode, LiveState liveState);
    }

    public static interface VideoQualityCallback {
        void onGetVideoQualities(List<VideoQuality> videoQualities);
    }

    /**
     * 播放的回调接口
     */
    public interface Listener extends GLPlayer.Listener {
        /**
         * 直播状态发生变化
         */
        void onLiveStateChanged(GLRoomPlayer player, LiveState liveState);
    }

    /**
     * Handles the two timed messages on the main looper.
     */
    final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_REFRESH_LIVE_STATE:
                    // A failed refresh keeps polling, and a STOPPED reply keeps polling every 5 s.
                    // A STARTING reply that follows a STOPPED state ends polling through
                    // onLiveStart.
                    requestLiveState(new LiveStateCallback() {
                        private GLRoomSession session = roomSession;

                        @Override
                        public void onLiveStateResult(int resultCode, LiveState resultLiveState) {
                            if (state == PlayState.STOPPED) {
                                return;
                            }
                            if (resultCode != 200) {
                                postRefreshLiveState(false);
                            } else {
                                if (state == PlayState.PLAYING &&
                                        session.equals(roomSession)) {
                                    setLiveState(resultLiveState);
                                    if (resultLiveState == LiveState.STOPPED) {
                                        postRefreshLiveState(false);
                                    }
                                    TaldelorLog.d(TAG, "livestate " + resultLiveState);
                                }
                            }
                        }
                    });
                    break;
                // The started player did not load in time, so it is stopped, -102 is posted and a
                // reconnect begins.
                case MESSAGE_TIMEOUT:
                    TaldelorLog.e(TAG, "connect timeout");
                    stopPlayer();
                    postError(-102);
                    tryReconnect(true);
                    break;
            }
        }
    }
}
