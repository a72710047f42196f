/*
 * Runs one chat connection for a room session over a socket.io socket and turns its events into
 * callbacks on the Android main thread. login() first resolves the chat server URL through
 * GLConfig if none is cached, then opens a socket and sends a token login request once it
 * connects. Until the first outcome is reported, results go to the caller's Ack held in loginAck.
 * After that, reconnects, disconnects, forced logouts and incoming messages go to the registered
 * ChatObservers. Requests and replies travel on the "msg" event as Base64 text of
 * PacketCodec-encoded JSON. Requests wait in pendingAcks so a disconnect can fail them with -102.
 */
package com.taldelor.live.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.taldelor.live.chat.util.PacketCodec;
import com.taldelor.live.chat.protocol.CommandType;
import com.taldelor.live.chat.protocol.CountResponse;
import com.taldelor.live.chat.protocol.EmptyRequest;
import com.taldelor.live.chat.protocol.LoginRequest;
import com.taldelor.live.chat.protocol.LoginResponse;
import com.taldelor.live.chat.protocol.MemberCountResponse;
import com.taldelor.live.chat.protocol.Packet;
import com.taldelor.live.chat.protocol.ReceiveMessageNotify;
import com.taldelor.live.chat.protocol.RequestPacket;
import com.taldelor.live.chat.protocol.SendMessageRequest;
import com.taldelor.live.chat.protocol.SendMessageResponse;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.socketIO.SocketFactory;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.core.utils.StatisticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GLChatSession {

    private static final String TAG = GLChatSession.class.getName();

    /**
     * Shared by every session; each Ack and observer call is posted through it, so callers always
     * get results on the main looper, even when the session rejects a call at once.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private GLRoomSession roomSession;

    private String account;

    private String nickname;

    /**
     * Guarded by its own monitor in add, remove and every dispatch loop, so observers may change
     * while socket callbacks are running.
     */
    private final List<ChatObserver> observers;

    /**
     * Sequence index stamped on each outgoing request; post-incremented, so the first request gets
     * 1.
     */
    private long nextMessageId = 1L;

    /**
     * Set only after a 200 login response and cleared on connect_error, disconnect and logout;
     * getRoomMemberCount and sendMessage reject with -103 while it is false.
     */
    private boolean loggedIn = false;

    /**
     * Lets a server-URL lookup that finishes after logout() be ignored.
     */
    private boolean loginInProgress = false;
    /**
     * Caller's callback for the login in progress; null means its outcome has been delivered, so
     * later socket events are reported to observers instead.
     */
    private Ack<LoginAck> loginAck;
    private Socket socket;

    /**
     * Cached chat server address; when it is empty, login() fetches one first, and logout() clears
     * it so the next login fetches it again.
     */
    private String chatServerUrl;
    private StatisticManager statisticManager;

    /**
     * The StatisticManager is bound to the same room session and records the connect and login
     * timings.
     */
    public GLChatSession(GLRoomSession roomSession) {
        this.roomSession = roomSession;
        statisticManager = new StatisticManager(roomSession);
        observers = new ArrayList<>();
    }

    public GLRoomSession getRoomSession() {
        return roomSession;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Generation counter for URL lookups: each lookup captures the value, and only the callback of
     * the newest lookup may continue the login.
     */
    private int loginAttempt = 0;

    /**
     * Asynchronous, with no return value; the outcome reaches ack on the main thread as a LoginAck
     * code: 200 with account and nickname, 401 for a missing or invalid room session, -105 when no
     * server URL is returned, -102 after repeated connect failures, or the server's own code on a
     * rejected login.
     */
    public void login(Ack<LoginAck> ack) {
        if (roomSession == null || !roomSession.isValid()) {
            if (ack != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LoginAck loginAck = new LoginAck();
                        loginAck.setCode(401);
                        ack.ack(loginAck);
                    }
                });
            }
            return;
        }

        try {
            TaldelorLog.d(TAG, "start login");
            // Set before the URL lookup so its callback can tell whether the login is still
            // wanted.
            loginInProgress = true;

            // Reset on each entry, including the re-entry after the URL lookup, so every fresh
            // socket gets its own retry budget.
            retryCount = 0;
            loginAck = ack;
            // A no-op Ack lets the code below call loginAck without null checks while the login is
            // pending.
            if (ack == null) {
                loginAck = new Ack<LoginAck>() {
                    @Override
                    public void ack(LoginAck data) {
                    }
                };
            }

            // Two-phase path: fetch the URL, cache it, then call login again, which now skips this
            // branch and opens the socket.
            if (PacketCodec.isEmpty(chatServerUrl)) {
                loginAttempt++;
                GLConfig.getServerUrl(new GLConfig.Callback() {
                    private int attempt = loginAttempt;

                    @Override
                    public void onCallback(Object data, int errorCode) {
                        handleServerUrl((ServerUrl) data, errorCode);
                    }

                    public void handleServerUrl(ServerUrl url, int errorCode) {
                        // Drops the result if logout ran in the meantime or a newer login started
                        // another lookup; for example, a callback that captured attempt 1 after
                        // loginAttempt became 2 returns here.
                        if (!loginInProgress || attempt != loginAttempt) {
                            return;
                        }

                        if (url == null) {
                            LoginAck loginAck = new LoginAck();
                            loginAck.setCode(-105);
                            GLChatSession.this.loginAck.ack(loginAck);
                            GLChatSession.this.loginAck = null;
                            return;
                        }
                        chatServerUrl = url.getChatWebServerUrl();
                        TaldelorLog.d(TAG, "use new url : " + chatServerUrl);
                        // Passes the stored ack on so the second pass reports to the original
                        // caller.
                        login(GLChatSession.this.loginAck);
                    }
                });
                return;
            }

            // Listeners are removed before disconnecting, so the old socket's disconnect handler
            // cannot fail pending acks or report to observers for the new socket.
            if (socket != null) {
                socket.off();
                socket.disconnect();
            }

            socket = SocketFactory.createSocket(chatServerUrl);
            socket.on("connect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Counts connects toward the same limit that connect_error and disconnect
                    // check, so a login whose connection keeps dropping also ends with -102.
                    retryCount++;
                    // The request is a copy of the shared template in CommandType, so setting the
                    // token here does not change the template.
                    final LoginRequest loginReq = (LoginRequest) CommandType.REQ_LOGIN.getRequest().copy();
                    loginReq.setToken(roomSession.getAuthToken().getAccessToken());
                    TaldelorLog.d(TAG, "connect success");
                    // Timing stage 3 covers the socket connect and stage 4 covers the login
                    // request and its reply.
                    statisticManager.endLoadTimeStatistic(3, chatServerUrl, true);
                    statisticManager.beginLoadTimeStatistic(4, chatServerUrl);
                    sendRequest(loginReq, new com.github.nkzawa.socketio.client.Ack() {
                        @Override
                        public void call(Object... args) {
                            final LoginResponse loginResp = (LoginResponse) parseResponse(args);
                            final long code = loginResp.getCode();
                            TaldelorLog.d(TAG, "login resp : " + code);
                            // Any code other than 200 counts as a rejected login and is passed
                            // through to the caller unchanged.
                            if (code == 200) {
                                statisticManager.endLoadTimeStatistic(4, chatServerUrl, true);
                                loggedIn = true;
                                loginSucceeded = true;

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        nickname = loginResp.getNickname();
                                        account = loginResp.getAccount();
                                        // With no pending loginAck, the 200 came from logging in
                                        // again after a reconnect, so observers get
                                        // onReloginSuccess; a first login answers the caller and
                                        // clears loginAck instead.
                                        if (!loginSucceeded || loginAck == null) {
                                            synchronized (observers) {
                                                for (ChatObserver observer : observers) {
                                                    observer.onReloginSuccess(GLChatSession.this);
                                                }
                                            }
                                            return;
                                        }

                                        LoginAck ack = new LoginAck();
                                        ack.setCode(200);
                                        ack.setAccount(account);
                                        ack.setNickname(nickname);
                                        GLChatSession.this.loginAck.ack(ack);
                                        GLChatSession.this.loginAck = null;
                                    }
                                });
                            } else {
                                // On the first login the rejection goes to the caller and the
                                // session is logged out; after that it is reported to observers as
                                // a failed relogin.
                                statisticManager.endLoadTimeStatistic(4, chatServerUrl, false);

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loginAck != null) {
                                            LoginAck ack = new LoginAck();
                                            ack.setCode((int) code);
                                            loginAck.ack(ack);
                                            loginAck = null;
                                            logout();
                                        } else {
                                            synchronized (observers) {
                                                for (ChatObserver observer : observers) {
                                                    observer.onReloginFailed(GLChatSession.this);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });

            // Fired when a connect attempt fails; loggedIn is cleared at once so new requests are
            // rejected with -103.
            socket.on("connect_error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    loggedIn = false;

                    TaldelorLog.d(TAG, "connect error");
                    statisticManager.endLoadTimeStatistic(3, chatServerUrl, false);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loginAck != null) {
                                synchronized (this) {
                                    // While the first login has not succeeded, up to ten connect,
                                    // error and disconnect events are absorbed with loginAck left
                                    // pending; for example, with retryCount at 10 the next failure
                                    // acks -102 and logs out.
                                    if (!loginSucceeded && retryCount < 10) {
                                        retryCount++;
                                        return;
                                    }
                                }

                                LoginAck ack = new LoginAck();
                                ack.setCode(-102);
                                loginAck.ack(ack);
                                loginAck = null;
                                logout();
                            } else {
                                synchronized (observers) {
                                    for (ChatObserver observer : observers) {
                                        observer.onReloginFailed(GLChatSession.this);
                                    }
                                }
                            }
                        }
                    });
                }
            });

            // Socket errors are ignored here; failures are handled through connect_error and
            // disconnect.
            socket.on("error", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                }
            });

            // Observers hear about reconnects only after a login has succeeded, so reconnects
            // during the first login stay silent.
            socket.on("reconnecting", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    TaldelorLog.d(TAG, "reconnect");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (observers) {
                                if (loginSucceeded) {
                                    for (ChatObserver observer : observers) {
                                        observer.onRelogining(GLChatSession.this);
                                    }
                                }
                            }
                        }
                    });
                }
            });

            // Every request still waiting for a reply is failed with -102 before the login and
            // observer handling.
            socket.on("disconnect", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    TaldelorLog.d(TAG, "disconnect");
                    failPendingAcks();

                    loggedIn = false;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Same retry rule as connect_error; after a successful login the loss
                            // is reported through onDisconnected instead.
                            if (loginAck != null)
                            {
                                synchronized (this) {
                                    if (!loginSucceeded && retryCount < 10) {
                                        retryCount++;
                                        return;
                                    }
                                }

                                LoginAck ack = new LoginAck();
                                ack.setCode(-102);
                                loginAck.ack(ack);
                                loginAck = null;
                                logout();
                            } else {
                                synchronized (observers) {
                                    for (ChatObserver observer : observers) {
                                        observer.onDisconnected(GLChatSession.this);
                                    }
                                }
                            }
                        }
                    });
                }
            });

            // Messages pushed by the server are decoded and routed through handlePacket, just like
            // replies to requests sent without an ack.
            socket.on("msg", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // receive new msg
                    TaldelorLog.d(TAG, "on new msg");
                    new ReceiveAck().call(args);
                }
            });

            // Listeners are registered before connect() so the first connect event is not missed.
            statisticManager.beginLoadTimeStatistic(3, chatServerUrl);
            socket.connect();
            TaldelorLog.d(TAG, "start connect");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes listeners before disconnecting, so this socket raises no further session events, and
     * clears the cached URL and identity. It does not clear loginAck; the callers inside this
     * class clear it before calling.
     */
    public void logout() {
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }

        synchronized (this) {
            loggedIn = false;
            loginSucceeded = false;
            loginInProgress = false;
            chatServerUrl = null;
            nickname = null;
            account = null;
        }
    }

    /**
     * After release, login() acks 401 because roomSession is null, and the session cannot be used
     * again.
     */
    public void release() {
        logout();
        observers.clear();
        pendingAcks.clear();
        roomSession = null;
        loginAck = null;
        statisticManager = null;
    }

    /**
     * Maps each outstanding caller Ack to the Ack class that failPendingAcks creates to fail it;
     * accessed only under its own monitor.
     */
    private final Map<Ack, Class> pendingAcks = new HashMap<>();

    /**
     * Called when a reply arrives, so a later disconnect does not fail a request that already
     * finished.
     */
    private void removePendingAck(Ack ack) {
        synchronized (pendingAcks) {
            if (pendingAcks.containsKey(ack)) {
                pendingAcks.remove(ack);
            }
        }
    }

    /**
     * Null acks are not tracked, and registering the same Ack instance again keeps its first
     * entry.
     */
    private void addPendingAck(Ack ack, Class responseClass) {
        synchronized (pendingAcks) {
            if (ack != null && !pendingAcks.containsKey(ack)) {
                pendingAcks.put(ack, responseClass);
            }
        }
    }

    /**
     * Runs on the main thread: for each entry it creates the registered class by reflection, which
     * needs an accessible no-argument constructor, sets -102, delivers it, and then empties the
     * map.
     */
    private void failPendingAcks() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingAcks) {
                    for (Ack ack : pendingAcks.keySet()) {
                        Class clazz = pendingAcks.get(ack);
                        Data data = null;
                        try {
                            data = (Data) clazz.newInstance();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        data.setCode(-102);
                        ack.ack(data);
                    }
                    pendingAcks.clear();
                }
            }
        });
    }

    /**
     * Result arrives on the main thread as a GetMemberCountAck: -103 when not logged in, 200 with
     * the count, or the server's code.
     */
    public void getRoomMemberCount(final Ack<GetMemberCountAck> ack) {
        synchronized (this) {
            // The check holds the session monitor, the same lock logout uses when it clears
            // loggedIn.
            if (!loggedIn) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ack != null) {
                            GetMemberCountAck getMemberCountAck = new GetMemberCountAck();
                            getMemberCountAck.setCode(-103);
                            ack.ack(getMemberCountAck);
                        }
                    }
                });
                return;
            }
        }

        // get room user count
        addPendingAck(ack, GetMemberCountAck.class);
        // Registered before sending, so a disconnect that comes before the reply still answers the
        // caller.
        EmptyRequest getMemberCountReq = (EmptyRequest) CommandType.REQ_GET_MEMBER_COUNT.getRequest().copy();
        sendRequest(getMemberCountReq, new com.github.nkzawa.socketio.client.Ack() {
            @Override
            public void call(Object... args) {
                // With a null ack the reply is ignored; it is not routed through ReceiveAck
                // because a non-null socket ack is passed.
                if (ack != null) {
                    final MemberCountResponse getMemberCountResp = (MemberCountResponse) parseResponse(args);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ack != null) {
                                // Removed before acking so the request cannot be answered again by
                                // failPendingAcks.
                                removePendingAck(ack);
                                if (getMemberCountResp.getCode() == 200) {
                                    GetMemberCountAck getMemberCountAck = new GetMemberCountAck();
                                    getMemberCountAck.setCode(200);
                                    getMemberCountAck.setCount(getMemberCountResp.getCount());
                                    ack.ack(getMemberCountAck);
                                } else {
                                    GetMemberCountAck getMemberCountAck = new GetMemberCountAck();
                                    getMemberCountAck.setCode((int) getMemberCountResp.getCode());
                                    ack.ack(getMemberCountAck);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies extra, receiver id, text and type from msg into a request, then reports back the same
     * way as getRoomMemberCount: -103 when not logged in, otherwise 200 or the server's code.
     */
    public void sendMessage(Message msg, Ack<SendMsgAck> ack) {
        synchronized (this) {
            if (!loggedIn) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ack != null) {
                            SendMsgAck sendMsgAck = new SendMsgAck();
                            sendMsgAck.setCode(-103);
                            ack.ack(sendMsgAck);
                        }
                    }
                });
                return;
            }
        }

        // A disconnect before the reply fails this send with -102.
        addPendingAck(ack, SendMsgAck.class);
        SendMessageRequest sendMessageReq = (SendMessageRequest) CommandType.REQ_SEND_MSG.getRequest().copy();
        sendMessageReq.setExtra(msg.getExtra());
        sendMessageReq.setRecvId(msg.getRecvId());
        sendMessageReq.setText(msg.getText());
        sendMessageReq.setType(msg.getMessageType());
        sendRequest(sendMessageReq, new com.github.nkzawa.socketio.client.Ack() {
            @Override
            public void call(Object... args) {
                if (ack != null) {
                    final SendMessageResponse sendMessageResp = (SendMessageResponse) parseResponse(args);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removePendingAck(ack);
                            if (sendMessageResp.getCode() == 200) {
                                SendMsgAck sendMsg = new SendMsgAck();
                                sendMsg.setCode(200);
                                ack.ack(sendMsg);
                            } else {
                                SendMsgAck sendMsg = new SendMsgAck();
                                sendMsg.setCode((int) sendMessageResp.getCode());
                                ack.ack(sendMsg);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Plain wrapper: puts text in a TextMessage and sends it through sendMessage with its checks.
     */
    public void sendText(String text, Ack<SendMsgAck> ack) {
        Message msg = new TextMessage();
        msg.setText(text);
        sendMessage(msg, ack);
    }

    /**
     * Same as sendText but with a NotifyMessage, which buildMessage maps from notify type 3.
     */
    public void sendNotify(String text, Ack<SendMsgAck> ack) {
        Message msg = new NotifyMessage();
        msg.setText(text);
        sendMessage(msg, ack);
    }

    /**
     * Needs a live socket, so it is called only after connect or after the loggedIn check. With a
     * null ack, the reply goes through ReceiveAck and handlePacket.
     */
    private void sendRequest(RequestPacket request, com.github.nkzawa.socketio.client.Ack ack) {
        try {
            // 生成发送消息的顺序标识
            request.setIndex(nextMessageId++);

            // Encoding order is JSON, then PacketCodec, then Base64; parseResponse undoes it in
            // reverse.
            byte[] data = PacketCodec.encode(request.toJson().toString());
            byte[] baseData = Base64.encode(data, Base64.DEFAULT);
            // The payload is sent as a single String argument on the "msg" event, the same event
            // the server uses for pushed packets.
            socket.emit("msg", new Object[]{new String(baseData)}, ack == null ? new ReceiveAck() : ack);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses sendRequest: Base64, then PacketCodec, then JSON. The packet type is chosen by the
     * "protocalId" field, spelled as in the payload, and a copy of the response registered for it
     * is filled. Returns null for empty args or malformed JSON.
     */
    private Packet parseResponse(Object... args) {
        Packet packet = null;
        if (args == null || args.length == 0) {
            return null;
        }

        try {
            // Expects args[0] to be the Base64 String produced by the server in the same format as
            // sendRequest.
            byte[] content = Base64.decode((String) args[0], Base64.DEFAULT);
            JSONObject object = new JSONObject(PacketCodec.decode(content));
            long protocolId = object.getLong("protocalId");
            // Fills a copy, so the instance returned by the lookup is left unchanged.
            packet = CommandType.findResponse(protocolId).copy();
            packet.fromJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * Fallback ack for requests sent without a callback and handler for pushed "msg" events; it
     * decodes the packet and passes it to handlePacket.
     */
    private class ReceiveAck implements com.github.nkzawa.socketio.client.Ack {
        @Override
        public void call(Object... args) {
            Packet packet = parseResponse(args);
            handlePacket(packet);
        }
    }

    /**
     * Duplicates are ignored, so one observer is notified once per event.
     */
    public void addObserver(ChatObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    /**
     * Null and unknown observers are ignored.
     */
    public void removeObserver(ChatObserver observer) {
        synchronized (observers) {
            if (observer != null && observers.contains(observer)) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Receives only packets that come through ReceiveAck; replies to requests with their own ack
     * never reach it.
     */
    private void handlePacket(Packet packet) {
        if (packet == null) {
            return;
        }

        // Disconnects the socket without removing listeners, then tells observers through
        // onForceLogout on the main thread.
        if (packet instanceof CountResponse) {
            // force logout
            socket.disconnect();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (observers) {
                    for (ChatObserver observer : observers) {
                            observer.onForceLogout(GLChatSession.this);
                        }
                    }
                }
            });

        } else if (packet instanceof MemberCountResponse) {
        } else if (packet instanceof ReceiveMessageNotify) {
            // Member counts need no handling here; only received messages are passed on, and
            // unknown message types are dropped.
            final Message msg = buildMessage((ReceiveMessageNotify) packet);
            if (msg == null) {
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (observers) {
                        for (ChatObserver observer : observers) {
                            observer.onReceiveMessage(GLChatSession.this, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Turns a received notify into a Message, or returns null for any type other than 1 or 3; for
     * example, type 1 gives a TextMessage and type 3 a NotifyMessage.
     */
    private Message buildMessage(ReceiveMessageNotify notify) {
        Message message = null;
        switch (notify.getType()) {
            case 3:
                message = new NotifyMessage();
                break;

            case 1:
                message = new TextMessage();
                break;

            default:
                break;
        }
        if (message == null) {
            return null;
        }

        message.setText(notify.getText());
        message.setExtra(notify.getExtra());
        // The receiver is always this session's user, using the account and nickname stored on the
        // main thread at login.
        message.setRecvId(account);
        message.setRecvNickname(nickname);
        message.setSenderId(notify.getSendId());
        message.setSenderNickname(notify.getSendName());

        return message;
    }

    /**
     * Reset by each login() and increased by connects and absorbed failures; compared against 10
     * in the connect_error and disconnect handlers.
     */
    private int retryCount = 0;
    /**
     * Set on a 200 login and cleared by logout; it keeps retry absorption to the first login and
     * gates onRelogining notifications.
     */
    private boolean loginSucceeded = false;
}
