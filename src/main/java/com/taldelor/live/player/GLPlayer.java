/*
 * Wraps a native live-stream player and drives its life cycle from the Android main thread. play()
 * checks the app token asynchronously while _play() opens the data source at once; the SDK's load
 * callback then either starts playback, the one-second status timer and the connected callback, or
 * posts an error and queues a reconnect through the main-looper handler. state records what the
 * caller asked for and isPlay whether playback has actually started, and reconnects are queued
 * only when the two disagree. Beside playback, a Socket.IO connection logs in with the session's
 * access token for statistics reporting.
 */
package com.taldelor.live.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Surface;

import com.taldelor.live.chat.protocol.CommandType;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.socketIO.SocketFactory;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StatisticManager;
import com.taldelor.live.core.utils.StringUtil;
import com.taldelor.live.player.nativelib.TaldelorLivePlayerSDK;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.listener.TaldelorLoadError;
import com.taldelor.live.player.nativelib.listener.TaldelorLivePlayerListener;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the SDK listener in startPlayer, so the load, interrupt and video-size
 * callbacks below feed the error, reconnect and surface paths.
 */
public class GLPlayer implements TaldelorLivePlayerListener {

    static final String TAG = GLPlayer.class.getName();
    /**
     * The caller's intended state; it stays PLAYING through reconnect attempts and becomes STOPPED
     * only in stop().
     */
    static final class PlayState {

        public static final int PLAYING = 1;
        public static final int STOPPED = 2;

        private static final int[] values = {PLAYING, STOPPED};
    }

    /**
     * Message codes handled by MessageHandler on the main looper.
     */
    private final static int MESSAGE_RECONNECT_PLAYER = 16;

    private final static boolean DISABLE_URL_MODE = true;
    private final static int MESSAGE_ERROR = 17;
    /**
     * Remembered so it can be reapplied to the SDK after every successful load, since
     * onDataSourceLoaded calls setMute(isMute).
     */
    private boolean isMute = false;
    private Listener playerListener;
    /**
     * Set to null by release(), so tryReconnect, stopReconnect and postError must not run after
     * release.
     */
    private Handler handler = new MessageHandler(Looper.getMainLooper());
    private TaldelorLivePlayerSDK player;
    protected GLRoomSession roomSession;
    protected String playUrl;
    private GLSurfaceView surfaceView;
    /**
     * True only after the statistics login is answered with code 200; cleared on disconnect,
     * connect error, reconnect and logout.
     */
    protected boolean socketAvailable;
    protected int state = PlayState.STOPPED;
    /**
     * True from a successful load while PLAYING until stop(), onStop() or stopPlayer().
     */
    protected boolean isPlay = false;

    private int videoWidth;
    private int videoHeight;
    protected Socket mSocket;
    /**
     * Request sequence number for the statistics socket; reset to 0 for each new socket and
     * incremented per login request.
     */
    int index;
    protected String mAccessToken;
    protected StatisticManager mStatisticManager;
    /**
     * Load time returned by the statistics manager on each load callback, whether the load
     * succeeded or failed.
     */
    private long connectionTime;


    public interface Listener {
        void onPlayerConnected(GLPlayer player);
        void onPlayerDisconnected(GLPlayer player);
        void onPlayerReconnecting(GLPlayer player);
        void onPlayerError(GLPlayer player, int errorCode);
        void onPlayerStatusUpdate(GLPlayer player);
    }

    final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            // Both cases run on the main thread, so listener callbacks here never arrive on SDK or
            // Timer threads.
            switch (message.what) {
                case MESSAGE_RECONNECT_PLAYER:
                    doReconnect();
                    break;

                case MESSAGE_ERROR:
                    if (getListener() != null) {
                        getListener().onPlayerError(GLPlayer.this, message.arg1);
                    }
                    break;
            }
        }
    }

    /**
     * Runs on the Timer's own thread once per second while isPlay is true. The check comes before
     * the increment, so the report fires on the 61st tick: with ticks 1 to 60 summing to 30000, it
     * sends an average of 500 and a period of 60 * 1000 = 60000 ms, then restarts the window with
     * the current tick. The counters are not reset when the timer stops, so a partial window
     * carries into the next session.
     */
    final class StatusTimerTask extends TimerTask {

        @Override
        public final void run() {
            if (isPlay) {
                if (mCounter == 60) {
                    int bps = mSumOfBps / mCounter;
                    mStatisticManager.sendPlayerStatistic(bps, getDelay(), getNumOfVideoBuffer(), mCounter * 1000);
                    mCounter = 0;
                    mSumOfBps = 0;
                }
                ++mCounter;
                mSumOfBps += getBps();

                // Hands the status callback to the main thread instead of calling it from the
                // Timer thread.
                handler.post(new Runnable() {
                    public final void run() {
                        if (getListener() != null) {
                            getListener().onPlayerStatusUpdate(GLPlayer.this);
                        }
                    }
                });
            }
        }
    }

    private Timer mStatusTimer;
    private int mCounter;
    private int mSumOfBps;

    /**
     * Does nothing if a timer already runs; the first tick runs with zero delay.
     */
    private void startStatusTimer() {
        if (mStatusTimer==null) {
            mStatusTimer = new Timer();
            mStatusTimer.schedule(new StatusTimerTask(),0,1000);
        }
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so the field is nulled to let
     * startStatusTimer create a fresh one.
     */
    private void stopStatusTimer() {
        if (mStatusTimer!=null) {
            mStatusTimer.cancel();
            mStatusTimer.purge();
            mStatusTimer=null;
        }
    }

    /**
     * Creates the statistics manager and initialises the native player; only a GLRoomPlayer
     * instance gets past this check, anything else throws.
     */
    public GLPlayer(String urlStr) {
        if (this instanceof GLRoomPlayer) {
            mStatisticManager = new StatisticManager();
            player = new TaldelorLivePlayerSDK(null);
            player.TaldelorLiveInit();
            playUrl = urlStr;
        } else {
            throw new UnsupportedOperationException("请联系示例公司人员");
        }
    }

    /**
     * Refreshes the DNS cache entry for the new URL but does not reopen the stream; the URL takes
     * effect at the next startPlayer.
     */
    public void setUrl(String urlStr){
        if (this instanceof GLRoomPlayer) {
            playUrl = urlStr;
            DNSCache.getInstance().refreshIP(playUrl);
        } else {
            throw new UnsupportedOperationException("请联系示例公司人员");
        }
    }
    public String getUrl(){
        return playUrl;
    }

    public void setRoomSession(GLRoomSession roomSession) {
        this.roomSession = roomSession;
    }

    public GLRoomSession getRoomSession() {
        return roomSession;
    }

    /**
     * Detaches the previous view first so only one view points at this player, then pushes the
     * last known video size, which is 0 by 0 until onGetVideoSize has run.
     */
    public void setSurfaceView(GLSurfaceView player) {
        if(surfaceView!=null){
            surfaceView.setLivePlayer(null);
        }
        surfaceView = player;
        if (surfaceView != null){
            surfaceView.setLivePlayer(this);
            surfaceView.setVideoSize(videoWidth,videoHeight);
        }
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void setMute(boolean isMute) {
        this.isMute = isMute;
        if(player!=null) {
            if (isMute)
                player.mute();
            else
                player.unmute();
        }
    }

    public boolean isMute(){
        return this.isMute;
    }

    /**
     * Returns false if already PLAYING. The token check does not block: _play runs at once, and if
     * the callback later brings a null token or user status 0, playback is stopped and error 401
     * posted, unless the callback code is -102.
     */
    public boolean play() {
        if(this.state == PlayState.PLAYING) {
            return false;
        } else {
            GLConfig.getAppToken(new GLConfig.Callback() {
                @Override
                public void onCallback(Object object, int code) {
                    AuthToken token = (AuthToken) object;
                    if (token == null || token.getUserStatus() == 0) {
                        if (code != -102) {
                            stop();
                            postError(401);
                        }
                    }
                }
            });
            this._play();
            return true;
        }
    }

    /**
     * The access token is captured here because the statistics login sends mAccessToken; with no
     * session or token the previous value is kept.
     */
    protected void _play() {
        if (roomSession!=null && roomSession.getAuthToken()!=null) {
            mAccessToken = roomSession.getAuthToken().getAccessToken();
        }
        this.state = PlayState.PLAYING;
        this.startPlayer();
        this.trySendStatistic();
    }

    /**
     * Clears isPlay and state before stopping the SDK so no queued reconnect or late load callback
     * restarts playback.
     */
    public void stop() {
        this.isPlay = false;
        this.state = PlayState.STOPPED;
        this.stopPlayer();
        this.stopReconnect();
        this.logoutStatisticServer();
    }

    /**
     * After this the object cannot be reused: the player and handler are nulled.
     */
    public void release() {
        this.stop();
        this.setListener(null);
        if (player!=null){
            player.destroy();
            player = null;
        }
        surfaceView = null;
        handler = null;
    }

    /**
     * Acts only if state is not STOPPED and isPlay is false; after onStop() during playback that
     * holds, so a reconnect is queued with zero delay.
     */
    public void onResume() {
        tryReconnect(true);
    }

    /**
     * Unlike stop(), leaves state PLAYING so onResume can reconnect, and keeps the statistics
     * socket and any queued reconnect.
     */
    public void onStop() {
        this.stopPlayer();
        this.isPlay = false;
    }

    public void onDestroy() {
        this.stop();
    }

    public void setListener(Listener listener) {
        this.playerListener = listener;
    }

    /**
     * Divides the SDK bitrate by 1000, so 1500000 gives 1500; 0 once the player is released.
     */
    public int getBps() {
        return (int)(player==null?0:player.GetStreamBitrate()/1000);
    }

    public int getConnectionTime() {
        return (int)this.connectionTime;
    }

    public int getNumOfVideoBuffer() {
        return (int)(player==null?0:player.GetVideoBufferCount());
    }

    public int getNumOfAudioBuffer() {
        return (int)(player==null?0:player.GetAudioBufferCount());
    }

    public int getDelay() {
        return (int)(player==null?0:player.GetStreamDelayTime());
    }

    protected Listener getListener() {
        return this.playerListener;
    }

    /*internal methods*/

    protected void startPlayer() {
        // On an empty URL nothing is opened and no error is posted, though state may already be
        // PLAYING.
        if (TextUtils.isEmpty(playUrl)) {
            TaldelorLog.e(TAG, "playUrl is empty!");
            return;
        }
        // Timing started here is ended in onTaldelorLiveDataSourceLoaded or cancelled in
        // stopPlayer.
        mStatisticManager.beginLoadTimeStatistic(0, playUrl);
        TaldelorLog.d(TAG, "opening " + playUrl);
        connectionTime = 0;
        player.stop();
        // The local copy holds the CDN address actually opened, while the field keeps the original
        // URL used as the key for statistics and DNS refresh.
        String playUrl = DNSCache.getInstance().getCdnUrl(this.playUrl);
        player.setListener(this);
        player.setDataSource(playUrl);
    }

    /**
     * Leaves state untouched, so a later tryReconnect can still restart playback.
     */
    protected void stopPlayer() {
        this.isPlay = false;
        player.stop();
        DNSCache.getInstance().refreshIP(playUrl);
        stopStatusTimer();
        mStatisticManager.cancelLoadTimeStatistic(0, playUrl);
    }

    /**
     * Runs from the handler; the listener learns of the attempt before the stream is reopened.
     */
    protected void doReconnect() {
        if (this.getListener() != null) {
            this.getListener().onPlayerReconnecting( this);
        }
        this.startPlayer();
    }

    /**
     * At most one reconnect is queued at a time. The delay is 0 ms when immediate, otherwise 5000
     * ms.
     */
    protected void tryReconnect(boolean immediately) {
        if (!this.handler.hasMessages(MESSAGE_RECONNECT_PLAYER)) {
            if (this.state != PlayState.STOPPED && !this.isPlay) {
                this.state = PlayState.PLAYING;
                Message message = new Message();
                message.what = MESSAGE_RECONNECT_PLAYER;
                this.handler.sendMessageDelayed(message, immediately ? 0L : 5000L);
            }
        }
    }

    protected void stopReconnect() {
        this.handler.removeMessages(MESSAGE_RECONNECT_PLAYER);
    }

    /**
     * The error reaches the listener on the main thread through MessageHandler.
     */
    protected void postError(int errorCode) {
        Message message = Message.obtain();
        message.what = MESSAGE_ERROR;
        message.arg1 = errorCode;
        this.handler.sendMessage(message);
    }

    /**
     * Any queued reconnect is dropped first, as the stream is already loaded. If stop() ran while
     * loading, state is STOPPED and the load is torn down instead of played.
     */
    protected void onDataSourceLoaded() {

        this.stopReconnect();
        if (this.state == PlayState.PLAYING) {
            this.isPlay = true;
            player.play();
            this.setMute(this.isMute);
            this.startStatusTimer();
            this.handler.post(new Runnable() {
                public final void run() {
                    if (getListener() != null) {
                        getListener().onPlayerConnected(GLPlayer.this);
                    }
                }
            });
        } else {
            this.isPlay = false;
            this.stop();
        }

    }

    /**
     * Skipped while a logged-in statistics socket exists. The callback object is the ServerUrl,
     * whose status web server takes the statistics login.
     */
    protected void trySendStatistic() {
        // Skipped while a logged-in statistics socket exists. The callback object is the ServerUrl,
        // whose status web server takes the statistics login.
        if (!this.socketAvailable) {
            GLConfig.getServerUrl(new GLConfig.Callback() {
                @Override
                public void onCallback(final Object object, int code) {
                    if (object == null) {
                        TaldelorLog.e(TAG, "get server url error！");
                        return;
                    }
                    connectToStatisticServer(((ServerUrl) object).getStatusWebServer());
                }
            });
        }
    }

    /**
     * Any previous socket loses its listeners and is disconnected before a new one is created, so
     * old events cannot change socketAvailable.
     */
    final void connectToStatisticServer(String serverUrl) {
        socketAvailable = false;
        if (mSocket!=null) {
            mSocket.off();
            mSocket.disconnect();
        }
        mSocket = SocketFactory.createSocket(serverUrl);
        if (mSocket==null) {
            TaldelorLog.e(TAG, "create socket failed");
            return;
        }
        index = 0;
        // The listeners use this local copy, so they keep acting on this socket even after the
        // field is replaced or nulled.
        final Socket mSocket = this.mSocket;
        this.mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    TaldelorLog.d(TAG, "socket connected! start login");
                    JSONObject object = new JSONObject();
                    // The login request is a JSON object with protocalId, index and data.token,
                    // sent as Base64 text on the msg event.
                    object.put("protocalId", CommandType.REQ_LOGIN.getId());
                    object.put("index", index++);
                    JSONObject data = new JSONObject();
                    object.put("data", data);
                    data.put("token", mAccessToken);
                    String content = Base64.encodeToString(StringUtil.getBytes(object.toString()), Base64.DEFAULT);
                    mSocket.emit("msg", new Object[]{content}, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                // The ack is decoded the same way; a parse failure disconnects,
                                // while a code other than 200 leaves the socket connected but
                                // socketAvailable false.
                                JSONObject data = new JSONObject(StringUtil.getString(Base64.decode((String) args[0], Base64.DEFAULT))).getJSONObject("data");
                                TaldelorLog.d(TAG, "login resp: " + data);
                                if (data.getInt("code") == 200) {
                                    socketAvailable = true;
                                }
                            } catch (Exception e) {
                                mSocket.disconnect();
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        this.mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketAvailable = false;
                TaldelorLog.d(TAG, "disconnect");
            }
        });
        this.mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                socketAvailable = false;
            }
        });
        this.mSocket.on("msg", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                TaldelorLog.d(TAG, "on new msg");
            }
        });
        this.mSocket.connect();
        TaldelorLog.d(TAG, "connecting to socket: " + serverUrl);
    }

    /**
     * Called from stop(), so every stop ends the statistics session; the next _play logs in again
     * through trySendStatistic.
     */
    protected void logoutStatisticServer() {
        if (mSocket!=null) {
            mSocket.off();
            mSocket.disconnect();
            mSocket = null;
        }
        socketAvailable = false;
    }

    /**
     * Both surface methods check for null because release() nulls the player.
     */
    protected void attachSurface(Surface surface) {
        if (player!=null) {
            player.attachTaldelorLiveSurface(surface);
        }
    }

    protected void detachSurface() {
        if (player!=null) {
            player.stopTaldelorLiveRenderFrame();
        }
    }

    @Override
    public void onTaldelorLiveDataSourceLoaded(TaldelorLoadError e) {
        // The success flag passed to the statistics manager is whether the SDK reported no error.
        connectionTime = mStatisticManager.endLoadTimeStatistic(0, playUrl, (e==null));
        if (e!=null){
            // A failed load posts -102 and queues a reconnect after 5000 ms, as long as state is
            // not STOPPED.
            this.postError(-102);
            this.tryReconnect(false);
        }else{
            onDataSourceLoaded();
        }
    }

    @Override
    public void onTaldelorLivePlay(TaldelorNotLivePlayingException e) {

    }

    public void onTaldelorLivePause(TaldelorNotLivePlayingException e) {

    }

    @Override
    public void onTaldelorLiveStop() {

    }

    /**
     * stopPlayer clears isPlay first, so the immediate reconnect is queued whenever state is not
     * STOPPED.
     */
    @Override
    public void onTaldelorLiveInterruptDone() {
        stopPlayer();
        this.postError(-102);
        this.tryReconnect(true);
    }

    /**
     * The size is stored so a view attached later through setSurfaceView receives it too.
     */
    @Override
    public void onGetVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        if (surfaceView!=null) {
            surfaceView.setVideoSize(width, height);
        }
    }
}
