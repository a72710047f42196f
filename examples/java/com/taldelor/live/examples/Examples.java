/*
 * Runs one room against the service from LiveService.start(): module() drives it through the
 * script module, and sdk() drives it through the SDK classes. startHost gives room1 a host token
 * and a viewer token, points GLConfig at the service, registers a back and a front camera and
 * builds an Activity, and stopHost stops the service. SDK answers are posted to the main looper
 * from worker threads, so the tests wait with await and idle, which run that looper while real
 * time passes. Nothing is asserted; each step prints what it gets, and a step that never answers
 * shows up only as a missing line.
 */
package com.taldelor.live.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import apicloud.live.gotye.com.gotyelivepublisher.TaldelorLivePublisher;

import com.taldelor.live.chat.Ack;
import com.taldelor.live.chat.ChatObserver;
import com.taldelor.live.chat.GLChatSession;
import com.taldelor.live.chat.LoginAck;
import com.taldelor.live.chat.Message;
import com.taldelor.live.chat.SendMsgAck;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.player.GLPlayer;
import com.taldelor.live.player.GLRoomPlayer;
import com.taldelor.live.publisher.GLPublisher;
import com.taldelor.live.publisher.GLRoomPublisher;
import com.taldelor.live.publisher.GLVideoView;
import com.taldelor.live.stub.LiveService;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The examples, run under Robolectric against the stand-in live service: module() does the script
 * host's part for TaldelorLivePublisher, sdk() uses the SDK as apps do. Each prints what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {
    private LiveService service;
    private Activity activity;

    @Before
    public void startHost() throws Exception {
        service = LiveService.start();
        // The host token is the one that publishes and logs in to chat as the host; the viewer
        // token plays and chats as the viewer.
        service.addRoom("room1").addToken("tok-host", "host", "Host").addToken("tok-viewer", "viewer", "Viewer");
        // HttpUtil builds every request URL from this value, so it has to be set before the first
        // SDK call below.
        GLConfig.setServiceUrl(service.getUrl());
        // The device's cameras: the back one first, then the front one.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // setup() takes the activity through create, start and resume, so the views set on it
        // later are attached to a live window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopHost() {
        service.stop();
    }

    @Test
    public void module() throws Exception {
        FrameLayout window = new FrameLayout(activity);
        UZWebView webView = new UZWebView(activity);
        window.addView(webView);
        activity.setContentView(window);
        TaldelorLivePublisher module = new TaldelorLivePublisher(webView);

        call(module, "init", "{session: {roomId: 'room1', accessToken: 'tok-host'}}");
        for (String event : new String[] {"connected", "disconnected", "reconnecting", "error", "statusUpdate", "forceLogout"}) {
            // Each event name is registered by its own call, so each gets its own printing
            // context.
            call(module, "addEventListener", "{name: '" + event + "'}");
        }
        call(module, "startPreview", "{position: 'front', rect: {x: 0, y: 0, w: 320, h: 480}}");
        UZModuleContext login = call(module, "login", "{force: false}");
        // As a script does in login's callback: publish once the login is answered.
        await(() -> !login.getAnswers().isEmpty());
        call(module, "publish", "{}");
        // Gives the publish three seconds to connect before the getters and setters below run
        // against it.
        idle(3000);
        call(module, "getInfo", "{}");
        call(module, "setVideoPreset", "{width: 1280, height: 720, bps: 1200000, fps: 25}");
        call(module, "getVideoPreset", "{}");
        call(module, "setMute", "{mute: true}");
        call(module, "getMuteStatus", "{}");
        call(module, "setFilter", "{filter: 'smoothSkin'}");
        call(module, "setSmoothSkinFactor", "{factor: 0.7}");
        call(module, "getFilter", "{}");
        call(module, "getSmoothSkinFactor", "{}");
        call(module, "setTorchOn", "{on: true}");
        call(module, "getTorchStatus", "{}");
        call(module, "switchCamera", "{}");
        call(module, "beginRecording", "{}");
        call(module, "endRecording", "{}");
        call(module, "unpublish", "{}");
        call(module, "logout", "{}");
        System.out.println("host: onClean");
        // getDeclaredMethod with setAccessible reaches onClean even when it is not public, so the
        // module's cleanup runs as the script host would run it.
        Method onClean = UZModule.class.getDeclaredMethod("onClean");
        onClean.setAccessible(true);
        onClean.invoke(module);
    }

    /** Calls a module method as a script does, and prints its answers as they come. */
    private UZModuleContext call(TaldelorLivePublisher module, final String method, final String args) throws Exception {
        System.out.println("script: " + method + " " + args);
        // The overridden answer lets super record the answer first, so getAnswers() already holds
        // it when the line is printed.
        UZModuleContext context = new UZModuleContext(new JSONObject(args), activity) {
            @Override
            protected void answer(Answer answer) {
                super.answer(answer);
                // A successful answer prints its ret object; a failed one prints its err object.
                System.out.println("  " + method + " " + args + (answer.success ? " success " + answer.ret : " error " + answer.err));
            }
        };
        // A script name such as "getInfo" maps to the public method
        // jsmethod_getInfo(UZModuleContext); a name with no such method throws
        // NoSuchMethodException and ends the test.
        module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        // Half a second of looper time lets answers that come back quickly print before the next
        // call's line.
        idle(500);
        return context;
    }

    @Test
    public void sdk() throws Exception {
        GLRoomPublisher publisher = new GLRoomPublisher(new GLRoomSession("room1", "tok-host"));
        // Single-element arrays act as flags that the listener methods can set, because captured
        // locals must be effectively final.
        final boolean[] live = {false};
        publisher.setListener(new GLRoomPublisher.Listener() {
            public void onPublisherConnected(GLPublisher p) { live[0] = true; System.out.println("publisher: connected"); }
            public void onPublisherDisconnected(GLPublisher p) { System.out.println("publisher: disconnected"); }
            public void onPublisherReconnecting(GLPublisher p) { System.out.println("publisher: reconnecting"); }
            public void onPublisherError(GLPublisher p, int code) { System.out.println("publisher: error " + code); }
            public void onPublisherStatusUpdate(GLPublisher p) {}
            public void onPublisherForcelogout(GLPublisher p) { System.out.println("publisher: forced out"); }
        });
        GLVideoView preview = new GLVideoView(activity);
        activity.setContentView(preview);
        publisher.startPreview(preview, true, (suc, isFront) -> System.out.println("publisher: camera open " + suc));
        // publish() runs inside login's callback, so it starts only after the login was answered;
        // the code is printed but not checked, so publish is tried even after a refused login.
        publisher.login(false, code -> {
            System.out.println("publisher: login " + code);
            publisher.publish();
        });
        // await gives up after 20 seconds without throwing, so a publisher that never connects
        // lets the test go on and prints no "connected" line.
        await(() -> live[0]);
        GLChatSession hostChat = chat("tok-host");

        // The viewer reaches the service by another name, so that its status socket is its own
        // and not the publisher's, which the socket.io client would share within one process.
        GLConfig.setServiceUrl(service.getUrl().replace("127.0.0.1", "localhost"));
        GLRoomPlayer player = new GLRoomPlayer(new GLRoomSession("room1", "tok-viewer"));
        final boolean[] playing = {false};
        player.setListener(new GLRoomPlayer.Listener() {
            public void onLiveStateChanged(GLRoomPlayer p, GLRoomPlayer.LiveState state) { System.out.println("player: " + state); }
            public void onPlayerConnected(GLPlayer p) { playing[0] = true; System.out.println("player: connected"); }
            public void onPlayerDisconnected(GLPlayer p) { System.out.println("player: disconnected"); }
            public void onPlayerReconnecting(GLPlayer p) { System.out.println("player: reconnecting"); }
            public void onPlayerError(GLPlayer p, int code) { System.out.println("player: error " + code); }
            public void onPlayerStatusUpdate(GLPlayer p) {}
        });
        player.play();
        await(() -> playing[0]);
        // Lets two seconds of streaming pass before the bitrates and the quality list are read.
        idle(2000);
        System.out.println("player: " + player.getBps() + " kbps, qualities " + player.getAvailableVideoQualities()
                + "; publisher: " + publisher.getBps() + " kbps");

        GLChatSession viewerChat = chat("tok-viewer");
        final boolean[] sent = {false};
        // hostChat's observer prints what it receives, so the idle after the ack leaves time for
        // the host's line about this text to appear.
        viewerChat.sendText("hello from the viewer", new Ack<SendMsgAck>() {
            public void ack(SendMsgAck data) { sent[0] = true; System.out.println("viewer chat: sent " + data.getCode()); }
        });
        await(() -> sent[0]);
        idle(500);

        publisher.unpublish();
        // The player is released only after it has seen the stream stop, so its stop handling has
        // run before release.
        await(() -> player.getLiveState() == GLRoomPlayer.LiveState.STOPPED);
        player.release();
        publisher.release();
        hostChat.release();
        viewerChat.release();
        // Runs the main looper briefly so work that the releases posted to it can run before the
        // service is stopped in stopHost.
        idle(500);
    }

    /** A chat session that logs in and prints what it receives. */
    private GLChatSession chat(String token) throws Exception {
        final GLChatSession chat = new GLChatSession(new GLRoomSession("room1", token));
        chat.addObserver(new ChatObserver() {
            public void onReceiveMessage(GLChatSession s, Message m) {
                System.out.println(s.getNickname() + "'s chat: " + m.getSenderNickname() + " says " + m.getText());
            }
            public void onForceLogout(GLChatSession s) { System.out.println("chat: forced out"); }
            public void onReloginSuccess(GLChatSession s) {}
            public void onReloginFailed(GLChatSession s) {}
            public void onRelogining(GLChatSession s) {}
            public void onDisconnected(GLChatSession s) {}
        });
        final boolean[] in = {false};
        chat.login(new Ack<LoginAck>() {
            public void ack(LoginAck data) { in[0] = true; System.out.println(data.getNickname() + "'s chat: login " + data.getCode()); }
        });
        // The session is returned only once its login was answered, so the caller can send at
        // once; a login that never answers returns it after 20 seconds anyway.
        await(() -> in[0]);
        return chat;
    }

    /**
     * Polls the condition about every 10 ms while running the main looper, and returns when it
     * holds or after 20000 ms, whichever comes first. A condition that already holds returns at
     * once without idling.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
        }
    }

    /** Lets the main looper run for the given time, as the device's would. */
    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
