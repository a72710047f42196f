package com.taldelor.live.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.taldelor.live.LiveServiceTest;
import com.taldelor.live.core.GLRoomSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GLRoomPlayerTest extends LiveServiceTest {
    /**
     * The await lambdas read this list on the test thread while events can be added from another
     * thread, so it is a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private GLRoomPlayer player;
    private Socket publisher;

    private final GLRoomPlayer.Listener listener = new GLRoomPlayer.Listener() {
        public void onLiveStateChanged(GLRoomPlayer p, GLRoomPlayer.LiveState state) { events.add("" + state); }
        public void onPlayerConnected(GLPlayer p) { events.add("connected"); }
        public void onPlayerDisconnected(GLPlayer p) { events.add("disconnected"); }
        public void onPlayerReconnecting(GLPlayer p) { events.add("reconnecting"); }
        public void onPlayerError(GLPlayer p, int code) { events.add("error " + code); }
        public void onPlayerStatusUpdate(GLPlayer p) {}
    };

    /**
     * The player is kept in the field so that release() can free it after the test; only the last
     * player made this way is kept.
     */
    private GLRoomPlayer newPlayer(String token) {
        player = new GLRoomPlayer(new GLRoomSession("room1", token));
        player.setListener(listener);
        return player;
    }

    /** Publishes to the relay as a publisher would: the size line, then 1000 bytes every 10 ms. */
    private void publish() throws IOException {
        publisher = new Socket("127.0.0.1", service.getRelay().getPort());
        final OutputStream out = publisher.getOutputStream();
        out.write("PUBLISH /live/room1\n640x360\n".getBytes(StandardCharsets.UTF_8));
        // The writer is a daemon so it cannot keep the JVM running; its loop ends when a write
        // throws after publisher.close(). 1000 bytes every 10 ms is about 100000 bytes, or 800000
        // bits, per second.
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    out.write(new byte[1000]);
                    Thread.sleep(10);
                }
            } catch (Exception e) {
                // closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @After
    public void release() throws IOException {
        if (player != null) {
            player.release();
        }
        if (publisher != null) {
            publisher.close();
        }
    }

    @Test
    public void liveRoomPlaysAndMeasuresTheRelay() throws Exception {
        room.setLiveStatus(1, 0);
        publish();
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        newPlayer("tok-a").setSurfaceView(view);
        assertTrue(player.play());
        // A second play() while the first is running returns false.
        assertFalse(player.play());
        await(() -> events.contains("connected"));
        await(() -> player.getBps() > 0);
        // The statistics socket logged in with the room's token.
        await(() -> player.socketAvailable);
        // Both specs are exactly 1280, yet the height must come out as 720: the view sizes itself
        // to the stream's 640x360 aspect, 1280 × 360 / 640 = 720, once that size has reached it.
        int spec = View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY);
        await(() -> {
            view.measure(spec, spec);
            return view.getMeasuredHeight() == 720 && view.getMeasuredWidth() == 1280;
        });
        // The state is still STARTING after the player connects.
        assertEquals(GLRoomPlayer.LiveState.STARTING, player.getLiveState());
    }

    @Test
    public void roomThatIsNotLiveIsPolledUntilItStartsAndSeenToStop() throws Exception {
        newPlayer("tok-a").play();
        // With the room not live, play() reports -104.
        await(() -> events.contains("error -104"));
        room.setLiveStatus(1, 0);
        publish();
        // Five seconds of looper time let the player see the room go live without real waiting;
        // the exact list shows no other event came between.
        idleFor(5);
        await(() -> events.contains("connected"));
        assertEquals(Arrays.asList("error -104", "STARTING", "connected"), events);

        // As GLRoomPublisher.unpublish does: the stream ends, then the room's status goes to 0.
        publisher.close();
        // The pause lets the end of the stream reach the relay and player before the status
        // changes, keeping the order the comment above describes.
        Thread.sleep(500);
        room.setLiveStatus(0, 0);
        await(() -> events.contains("STOPPED"));
        assertEquals(GLRoomPlayer.LiveState.STOPPED, player.getLiveState());
    }

    @Test
    public void qualitiesComeInOrderAndEachPlaysItsUrl() throws Exception {
        room.setLiveStatus(1, 0);
        publish();
        List<List<VideoQuality>> lists = new CopyOnWriteArrayList<>();
        newPlayer("tok-a").setVideoQualityCallback(qualities -> lists.add(qualities));
        player.play(VideoQuality.High);
        await(() -> events.contains("connected"));
        // The first list the callback gets holds every quality in declaration order.
        assertEquals(Arrays.asList(VideoQuality.values()), lists.get(0));
        assertEquals(VideoQuality.High, player.getVideoQuality());
        assertTrue(player.getUrl().endsWith("/live/room1?quality=high"));

        player.setVideoQuality(VideoQuality.Low);
        assertEquals(VideoQuality.Low, player.getVideoQuality());
        assertTrue(player.getUrl().endsWith("/live/room1?quality=low"));
        // A connected event at an index above 0 means the player connected again after the quality
        // changed.
        await(() -> events.lastIndexOf("connected") > 0);
    }

    @Test
    public void unreachableOrSilentCdnMovesOnToTheNext() throws Exception {
        // The port is bound and then closed, so nothing listens there and a connect to it fails at
        // once.
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        // A CDN that takes the connection and sends nothing.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The two CDN ports are tried in this order before the relay; each failure gives error
        // -102 and then reconnecting.
        room.cdnPorts.addAll(Arrays.asList(dead, silent.getLocalPort()));
        room.setLiveStatus(1, 0);
        publish();
        newPlayer("tok-a").play();
        await(() -> events.contains("error -102"));
        assertTrue(player.getUrl().contains(":" + dead + "/"));
        idleFor(5);
        await(() -> player.getUrl().contains(":" + silent.getLocalPort() + "/"));
        // Nothing answers, so the connect timeout (10 s) moves on at once.
        idleFor(10);
        await(() -> events.contains("connected"));
        assertEquals(Arrays.asList("error -102", "reconnecting", "error -102", "reconnecting", "connected"), events);
        // After both CDNs fail, the player ends on the relay's own URL.
        assertEquals("rtmp://127.0.0.1:" + service.getRelay().getPort() + "/live/room1", player.getUrl());
        silent.close();
    }

    @Test
    public void sessionWithoutValidTokenOrRoomWithoutUrlsIsRefused() throws Exception {
        // A session with no token is refused by play() itself and reported as 401.
        assertFalse(newPlayer(null).play());
        await(() -> events.contains("error 401"));
        // A token that the room doesn't hold can't learn the live state.
        events.clear();
        newPlayer("tok-x").play();
        // A token that the room doesn't hold gets -101.
        await(() -> events.contains("error -101"));

        // With no CDN ports the live room has no URLs to play, reported as -103.
        room.cdnPorts.clear();
        room.setLiveStatus(1, 0);
        newPlayer("tok-a").play();
        await(() -> events.contains("error -103"));
    }
}
