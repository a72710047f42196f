/*
 * Publishes a live-room stream on top of GLPublisher, but only after a socket.io login to a status
 * server. login fetches the status server address through GLConfig when none is cached, then opens
 * a socket. On connect it sends a Base64-encoded JSON login request and reports the server's code
 * once to the pending Callback on the main thread. publish needs an idle client, a valid session
 * and a successful login; it then fetches the live context and the video URL before setting the
 * upload URL and starting the push. While publishing, a self-rescheduling handler message reports
 * status every ten seconds, and a server force-logout notice logs out, unpublishes and tells the
 * listener.
 */
package com.taldelor.live.publisher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.taldelor.live.chat.protocol.CommandType;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.socketIO.SocketFactory;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GLRoomPublisher extends GLPublisher {

    private static final String TAG = "GLRoomPublisher";

    /**
     * Sent as the "timeout" field of every status report built by sendLiveStatus.
     */
    private static final int TIMEOUT_SECONDS = 30;
    /**
     * Message codes handled by MessageHandler; status reports are removed by code in
     * cancelScheduledReport, so they must stay distinct from the other two.
     */
    private static final int MSG_SCHEDULED_STATUS = 32;
    private static final int MSG_FORCE_LOGOUT = 33;
    private static final int MSG_CALLBACK = 34;

    /**
     * 回调
     */
    public interface Callback {

        void onCallback(int code);

    }

    /**
     * 直播监听接口
     */
    public interface Listener extends GLPublisher.Listener {

        /**
         * 被踢下线回调
         * @param publisher publisher
         */
        void onPublisherForcelogout(GLPublisher publisher);
    }

    /**
     * 消息处理器
     */
    private class MessageHandler extends Handler {

        /**
         * The constructor binds this handler to the main looper, so status reports, force-logout
         * notices and login callbacks posted through it all run on the main thread.
         */
        public MessageHandler(Looper looper) {
            super(looper);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Each report posts the next one 10000 ms later with the same status, so the loop
                // runs until cancelScheduledReport removes it or release clears the handler.
                case MSG_SCHEDULED_STATUS:
                    reportStatus(msg.arg1);
                    scheduleStatusReport(msg.arg1, false);
                    break;
                case MSG_FORCE_LOGOUT:
                    if (listener != null) {
                        listener.onPublisherForcelogout(GLRoomPublisher.this);
                    }
                    break;

                // postCallback stores the callback in obj and the result code in arg1.
                case MSG_CALLBACK:

                    if (msg.obj != null) {
                        ((GLRoomPublisher.Callback) msg.obj).onCallback(msg.arg1);
                    }
                    break;
            }
        }
    }

    private Handler handler;
    private GLRoomSession session;
    /**
     * Null before the first publish; isClientIdle treats null the same as Stopped.
     */
    private PublishState state;
    private GLRoomPublisher.Listener listener;
    private boolean recording;
    private long recordingStartTime;

    private String serverUrl;

    /**
     * Becomes true only when the server answers a login with code 200; each new login and logout
     * clear it.
     */
    private boolean loggedIn;

    /**
     * Set and cleared by socket events; while false, reportStatus only updates the session's local
     * status instead of sending to the server.
     */
    private boolean connected;
    private boolean forceLogin;

    /**
     * Reset to 0 for each new socket and incremented by every outgoing message as its "index"
     * field.
     */
    private int messageIndex;
    private Socket socket;

    /**
     * Only one login callback waits at a time: a new login replaces it, and notifyLoginResult
     * delivers it once and clears it, so later socket events such as a disconnect after a
     * successful login report to nobody.
     */
    private Callback pendingCallback;

    /**
     * No URL is passed up here; publish sets the upload URL later through super.setUrl, because
     * this class's setUrl throws.
     */
    public GLRoomPublisher(GLRoomSession session) {
        super(null);
        this.session = session;
        handler = new MessageHandler(Looper.getMainLooper());
    }

    /**
     * 定时上报直播间状态
     * @param status status
     */
    private void scheduleStatusReport(int status, boolean immediate) {

        // Removing any queued report first keeps at most one report loop alive, however often this
        // is called.
        cancelScheduledReport();

        Message message = new Message();
        message.what = MSG_SCHEDULED_STATUS;
        message.arg1 = status;
        // An immediate report runs at once; otherwise the delay is 10 * 1000 = 10000 ms.
        handler.sendMessageDelayed(message, immediate ? 0 : 10 * 1000);
    }

    private void cancelScheduledReport() {
        handler.removeMessages(MSG_SCHEDULED_STATUS);
    }

    /**
     * 设置监听器
     * @param listener 监听器
     */
    @Override
    public void setListener(GLPublisher.Listener listener) {
        // The cast requires a GLRoomPublisher.Listener; any other listener type throws
        // ClassCastException here, while null is accepted.
        this.listener = (Listener) listener;
    }

    @Override
    protected Listener getListener() {
        return this.listener;
    }

    /**
     * 不能使用该方法
     * @param url
     */
    @Override
    public void setUrl(String url) {
        throw new UnsupportedOperationException("不能设置url");
    }

    /**
     * 登录直播间
     * @param force 是否强行登录
     * @param callback 回调
     */
    public void login(final boolean force, final Callback callback) {

        // The connect handler reads this field rather than the parameter when the socket connects.
        forceLogin = force;

        // Guarded by the same lock that notifyLoginResult uses to take and clear the callback.
        synchronized (this) {
            this.pendingCallback = callback;
        }

        // 当前session无效，直接提示登录无效
        if (session == null || !session.isValid()) {
            // An invalid or missing session reports 401, and publish() refuses it with 401 too.
            notifyLoginResult(401);
            return;
        }

        // loggedIn is set only once the server accepts this login, so until then publish() refuses
        // with -107.
        loggedIn = false;

        // With no cached address, the first pass fetches it and calls login again with the same
        // arguments; that second pass takes the else branch. The address stays cached for later
        // logins.
        if (TextUtils.isEmpty(serverUrl)) {

            // 获取服务器地址
            GLConfig.getServerUrl(new GLConfig.Callback() {
                @Override
                public void onCallback(Object data, int errorCode) {

                    handleServerUrl((ServerUrl) data, errorCode);
                }

                public void handleServerUrl(ServerUrl serverUrl, int errorCode) {

                    // A missing answer and an empty status web server address both end the login
                    // with -108.
                    if (serverUrl == null) {
                        notifyLoginResult(-108);
                        return;
                    }

                    GLRoomPublisher.this.serverUrl = serverUrl.getStatusWebServer();
                    if (TextUtils.isEmpty(GLRoomPublisher.this.serverUrl)) {
                        notifyLoginResult(-108);
                        return;
                    }

                    login(force, callback);
                }

            });

        } else {

            try {

                // 断开之前的连接
                if (socket != null) {
                    // Removing listeners before disconnecting keeps the old socket's disconnect
                    // handler from reporting -102 to the new attempt's callback.
                    socket.off();
                    socket.disconnect();
                }

                messageIndex = 0;

                // The listeners capture finalSocket, so they keep acting on this socket even if a
                // later login replaces the socket field.
                final Socket finalSocket = socket = SocketFactory.createSocket(serverUrl);

                if (socket == null) {
                    TaldelorLog.e(TAG, "create socket failed");
                    notifyLoginResult(-999);
                    return;
                }

                finalSocket.on("connect", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {

                        try {

                            JSONObject jsonObject = new JSONObject();
                            // The request is {protocalId, index, data:{token, force as 1 or 0}},
                            // sent as the Base64 of its JSON text on the "msg" event with an ack.
                            jsonObject.put("protocalId", CommandType.REQ_LOGIN.getId());
                            jsonObject.put("index", messageIndex++);//此值需要累加

                            //组装data数据
                            JSONObject dataObj = new JSONObject();
                            jsonObject.put("data", dataObj);
                            dataObj.put("token", session.getAuthToken().getAccessToken());
                            dataObj.put("force", forceLogin ? 1 : 0);

                            String encodedInput = Base64.encodeToString(StringUtil.getBytes(jsonObject.toString()), Base64.DEFAULT);

                            finalSocket.emit("msg", new Object[]{encodedInput}, new Ack() {

                                @Override
                                public void call(Object... args) {

                                    try {

                                        //关键 content 解析
                                        JSONObject jsonOutput = new JSONObject(StringUtil.getString(Base64.decode((String) args[0], Base64.DEFAULT)));
                                        JSONObject dataObj = jsonOutput.getJSONObject("data");

                                        int resultCode = dataObj.getInt("code");

                                        // Only 200 counts as success; any other code closes this
                                        // socket and is passed to the callback unchanged.
                                        if (resultCode == 200) {
                                            //登录成功
                                            connected = true;
                                            loggedIn = true;
                                            notifyLoginResult(200);
                                        } else {
                                            finalSocket.off();
                                            finalSocket.disconnect();
                                            connected = false;
                                            //登录失败
                                            notifyLoginResult(resultCode);
                                        }
                                    } catch (Exception e) {

                                        finalSocket.off();
                                        finalSocket.disconnect();
                                        connected = false;
                                        //json转换异常
                                        notifyLoginResult(-999);
                                    }
                                }

                            });

                        } catch (Exception e) {

                            finalSocket.off();
                            finalSocket.disconnect();
                            connected = false;
                            //其他业务异常
                            notifyLoginResult(-999);
                        }

                    }

                });

                // Before the login answer this ends the attempt with -102; after a successful
                // login the callback is already cleared, so only connected changes.
                finalSocket.on("disconnect", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        connected = false;
                        notifyLoginResult(-102);
                    }

                });

                finalSocket.on("connect_error", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        connected = false;
                        //连接异常
                        notifyLoginResult(-102);
                    }

                });


                //pass messages here
                finalSocket.on("msg", new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        onServerMessage(args);
                    }

                });


                //start connection
                finalSocket.connect();


            } catch (Exception e) {
                // Any failure while creating or wiring the socket closes whatever socket was made
                // and reports -999.
                e.printStackTrace();

                //notify error
                if (socket != null) {
                    socket.off();
                    socket.disconnect();
                }

                connected = false;
                notifyLoginResult(-999);
            }
        }
    }

    private void onServerMessage(Object... args) {

        // An event with no payload is ignored.
        if (args == null || args.length == 0) {
            // nothing
            return;
        }

        try {

            //服务器消息处理
            JSONObject jsonOutput = new JSONObject(StringUtil.getString(Base64.decode((String) args[0], Base64.DEFAULT)));
            long protocalId = jsonOutput.getLong("protocalId");

            // Only the force-logout notice is acted on; other protocalIds are parsed and dropped.
            // Because logout runs first and clears connected, the status 0 sent by unpublish only
            // updates the local session, and the listener is told later on the main thread.
            if (protocalId == CommandType.NOTIFY_FORCE_LOGOUT.getId()) {
                //收到protocalId=1005时候注销已登录用户，需要重新登录
                logout();

                //断开推流
                unpublish();

                //通知上层app  logout 掉
                sendForceLogout();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登出直播间
     */
    public void logout() {

        // Clearing both flags makes publish refuse with -107 and makes status reports local-only
        // until the next successful login.
        loggedIn = false;
        connected = false;

        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    /**
     * Taking and clearing the callback under the lock means each login result is delivered at most
     * once; postCallback hands it to the main-thread handler.
     */
    private void notifyLoginResult(int code) {

        synchronized (this) {

            if (pendingCallback != null) {
                postCallback(pendingCallback, code);
                pendingCallback = null;
            }
        }
    }

    /**
     * 设置直播间状态
     * @param status status
     * @throws JSONException e
     */
    private void sendLiveStatus(int status) throws JSONException {

        // With no socket nothing is sent, and the local status is not updated either.
        if (socket == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("protocalId", 2007);
        jsonObject.put("index", messageIndex++);//此值需要累加

        //组装data数据
        final JSONObject dataObj = new JSONObject();
        jsonObject.put("data", dataObj);

        dataObj.put("status", status);
        dataObj.put("timeout", TIMEOUT_SECONDS);

        String encodedInput = Base64.encodeToString(StringUtil.getBytes(jsonObject.toString()), Base64.DEFAULT);

        socket.emit("msg", encodedInput);
    }

    /**
     * After release the session is null and the local status is left unchanged.
     */
    private void updateLocalStatus(int status) {
        if (session != null) {
            // 上报本地状态
            session.setLiveStatus(LiveStatus.getLiveStatus(status), null);
        }
    }

    /**
     * 上报直播间状态
     * @param status status
     */
    private void reportStatus(int status) {

        // While connected, the status goes only to the server; the local session status is updated
        // only when building the message fails or no connection exists.
        if (connected) {
            // 上报服务器状态
            try {
                sendLiveStatus(status);
            } catch (JSONException e) {
                e.printStackTrace();
                updateLocalStatus(status);
            }
        } else {
            updateLocalStatus(status);
        }
    }

    private void sendForceLogout() {
        handler.sendEmptyMessage(MSG_FORCE_LOGOUT);
    }

    /**
     * Message.obtain takes a message from the pool instead of allocating a new one.
     */
    private void postCallback(Callback callback, int code) {
        Message message = Message.obtain();
        message.what = MSG_CALLBACK;
        message.obj = callback;
        message.arg1 = code;
        handler.sendMessage(message);
    }

    @Override
    protected void postError(int error) {
        // Recording Error makes isClientIdle false, so later publish calls are refused with -106
        // until unpublish sets Stopped.
        state = PublishState.Error;
        super.postError(error);
    }

    @Override
    protected boolean isClientIdle() {
        // Both this class's state and the base class must report idle.
        return (state == null || state == PublishState.Stopped) && super.isClientIdle();
    }

    /**
     * 开启推流
     */
    @Override
    public void publish() {

        // 推流器内部错误
        if (!isClientIdle()) {
            // Unlike the session and login refusals below, this one goes through the overriding
            // postError and so moves the state to Error.
            postError(-106);
            return;
        }

        // 当前session无效，直接提示登录无效
        // A refused precondition leaves the state as it was, so publish() can be retried.
        if (session == null || !session.isValid()) {
            super.postError(401);
            return;
        }

        if (!loggedIn) {
            super.postError(-107);
            return;
        }

        // Checking makes isClientIdle false, so a second publish is refused with -106 while the
        // lookups below are running.
        state = PublishState.Checking;

        // Ends any report loop from an earlier session before scheduling a new one on success.
        cancelScheduledReport();

        stopReconnect();

        session.getLiveContext(new GLRoomSession.Callback() {
            @Override
            public void onFinish(int errorCode, Object data) {

                handleLiveContext(errorCode, (LiveContext) data);
            }

            public void handleLiveContext(int errorCode, LiveContext liveContext) {

                // A failed or empty live-context lookup ends the publish with -103.
                if (liveContext == null || errorCode != 200) {
                    postError(-103);
                    return;
                }

                // A room whose recording status is 1 cannot be published and reports -101.
                if (liveContext.getRecordingStatus() == 1) {
                    // 录制状态
                    postError(-101);
                    return;
                }

                session.getVideoUrl(false, new GLRoomSession.Callback() {
                    @Override
                    public void onFinish(int errorCode, Object data) {

                        handleVideoUrl(errorCode, (VideoQualityUrl) data);
                    }

                    public void handleVideoUrl(int errorCode, VideoQualityUrl videoQualityUrl) {

                        // If the publisher became idle while the URL was fetched, for example
                        // because unpublish set Stopped, the result is dropped without an error.
                        if (isClientIdle()) {
                            // 已经被关闭
                            return;
                        }

                        // An answer without the original quality has no upload URL.
                        if (errorCode != 200 || videoQualityUrl.getOriginal() == null) {
                            // A non-200 answer, or one without the original quality, reports -105.
                            postError(-105);
                            return;
                        }

                        // Checked keeps the client non-idle for the rest of the publish.
                        state = PublishState.Checked;

                        // 获得url
                        GLRoomPublisher.super.setUrl(videoQualityUrl.getOriginal().getUploadUrl());

                        // 调度上报消息
                        scheduleStatusReport(1, true);

                        // The upload URL and the first status report (status 1, sent at once) are
                        // in place before the base class starts pushing.
                        initPublisher();
                        doPublish(false);
                    }
                });

            }
        });
    }

    /**
     * 关闭推流
     */
    @Override
    public void unpublish() {
        // The base class stops first; then status 0 is reported, to the server when connected and
        // otherwise locally.
        super.unpublish();

        state = PublishState.Stopped;

        cancelScheduledReport();
        reportStatus(0);

        // A null callback ends any recording without reporting its result.
        endRecording(null);
    }

    /**
     * 开始录制
     * @return 开启是否成功
     */
    public boolean beginRecording() {

        // Recording can only start while the client is not idle, i.e. during a publish.
        if (isClientIdle()) {
            return false;
        }

        recording = true;
        recordingStartTime = System.currentTimeMillis();

        return true;
    }

    /**
     * 结束录制
     * @param callback 回调
     */
    public void endRecording(final Callback callback) {

        // With no recording in progress, 200 is posted to the callback on the main thread.
        if (!recording) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallback(200);
                    }
                });
            }

            return;
        }

        recording = false;

        long current = System.currentTimeMillis();

        // 时长不到2分钟，不保存
        if (current - recordingStartTime < 120000L) {

            // The flag is already cleared, so a short recording is dropped: started 90 s ago gives
            // 90000 < 120000 and the callback gets -109 with nothing saved.
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCallback(-109);
                    }
                });
            }

        }else{

            // The start and end times go to the session, and its error code reaches the callback
            // directly rather than through the handler.
            session.setRecordingTime(recordingStartTime, current, new GLRoomSession.Callback() {
                @Override
                public void onFinish(int errorCode, Object data) {

                    handleRecordingSet(errorCode, (Void) data);
                }

                public void handleRecordingSet(int errorCode, Void unused) {

                    if (callback != null) {
                        callback.onCallback(errorCode);
                    }
                }
            });
        }
    }

    /**
     * 停止推流，释放资源
     */
    @Override
    public void stop() {
        // Beyond the base stop, this closes the socket and clears loggedIn, so publish needs a
        // fresh login afterwards.
        super.stop();

        logout();
    }

    /**
     * 销毁该对象
     */
    @Override
    public void release() {
        // Removing every queued message keeps status reports, force-logout notices and login
        // callbacks from firing after release.
        super.release();

        session = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        pendingCallback = null;
    }

    /**
     * Checking and Checked mark a publish in progress, Stopped is set by unpublish, and Error by
     * postError; only Stopped and a null state count as idle.
     */
    enum PublishState {

        Checking,

        Checked,

        Stopped,

        Error,
    }
}
