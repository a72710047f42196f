package com.taldelor.live.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.taldelor.live.LiveServiceTest;
import com.taldelor.live.core.GLConfig;
import com.taldelor.live.core.GLRoomSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GLPublisherTest extends LiveServiceTest {
    private final List<String> events = new ArrayList<>();

    private final GLRoomPublisher.Listener listener = new GLRoomPublisher.Listener() {
        public void onPublisherForcelogout(GLPublisher publisher) { events.add("forcelogout"); }
        public void onPublisherConnected(GLPublisher publisher) { events.add("connected"); }
        public void onPublisherDisconnected(GLPublisher publisher) { events.add("disconnected"); }
        public void onPublisherReconnecting(GLPublisher publisher) { events.add("reconnecting"); }
        public void onPublisherError(GLPublisher publisher, int code) { events.add("error " + code); }
        public void onPublisherStatusUpdate(GLPublisher publisher) { events.add("status"); }
    };

    private GLRoomPublisher publisher(String token) {
        GLRoomPublisher publisher = new GLRoomPublisher(new GLRoomSession("room1", token));
        publisher.setListener(listener);
        return publisher;
    }

    /**
     * Polls until the callback has set a code, so a login must answer with a nonzero code.
     */
    private static int login(GLRoomPublisher publisher, boolean force) throws InterruptedException {
        int[] code = {0};
        publisher.login(force, c -> code[0] = c);
        await(() -> code[0] != 0);
        return code[0];
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    private boolean relayed() {
        return service.getRelay().isPublishing("/live/room1");
    }

    @Test
    public void loginAndPublishMakeTheRoomLive() throws Exception {
        GLRoomPublisher publisher = publisher("tok-a");
        assertEquals(200, login(publisher, false));
        publisher.publish();
        awaitEvent("connected");
        await(() -> room.isLive() && relayed());

        publisher.unpublish();
        await(() -> !room.isLive() && !relayed());
        awaitEvent("disconnected");
        publisher.release();
    }

    @Test
    public void refusedLoginsAndPublishes() throws Exception {
        // A session without a token and one whose token the room doesn't hold both get 401 at
        // login.
        assertEquals(401, login(new GLRoomPublisher(new GLRoomSession("room1", null)), false));
        GLRoomPublisher refused = publisher("tok-x");
        assertEquals(401, login(refused, false));
        refused.publish();
        // Publishing without a successful login reports -107.
        awaitEvent("error -107");

        // A publish before login is tried again once logged in.
        events.clear();
        GLRoomPublisher publisher = publisher("tok-a");
        // A publish before login fails with -107, but the same publisher can log in and publish
        // afterwards.
        publisher.publish();
        awaitEvent("error -107");
        assertEquals(200, login(publisher, false));
        room.setLiveStatus(1, 0);
        publisher.publish();
        // With the room already live, the publish reports -101; the same publish again then
        // reports -106.
        awaitEvent("error -101");
        publisher.publish();
        awaitEvent("error -106");

        // A room that no CDN serves has no upload URL.
        publisher.unpublish();
        await(() -> !room.isLive());
        room.cdnPorts.clear();
        publisher.publish();
        // With no CDN ports the room has no upload URL: -105, and nothing reaches the relay.
        awaitEvent("error -105");
        assertFalse(relayed());
    }

    @Test
    public void forcedSecondLoginLogsTheFirstOut() throws Exception {
        GLRoomPublisher first = publisher("tok-a");
        assertEquals(200, login(first, false));
        first.publish();
        awaitEvent("connected");

        // The second publisher reaches the same service under another host name.
        GLConfig.setServiceUrl(service.getUrl().replace("127.0.0.1", "localhost"));
        GLRoomPublisher second = publisher("tok-a");
        // Without force, a login with a token that is already logged in gets 1011; with force it
        // gets 200, and the first publisher is logged out and leaves the relay.
        assertEquals(1011, login(second, false));
        assertEquals(200, login(second, true));
        awaitEvent("forcelogout");
        await(() -> !relayed());
    }

    @Test
    public void onlyRecordingsOfTwoMinutesAreStored() throws Exception {
        GLRoomPublisher publisher = publisher("tok-a");
        // Recording can't begin before the publisher has logged in and published.
        assertFalse(publisher.beginRecording());
        login(publisher, false);
        publisher.publish();
        awaitEvent("connected");

        int[] code = {0};
        assertTrue(publisher.beginRecording());
        publisher.endRecording(c -> code[0] = c);
        // A recording ended at once is shorter than two minutes: -109, and nothing is stored.
        await(() -> code[0] == -109);
        assertTrue(room.recordings.isEmpty());

        assertTrue(publisher.beginRecording());
        // Setting the private start time 121 s back makes the recording 121000 ms long without
        // waiting, just over the two-minute limit.
        Field start = GLRoomPublisher.class.getDeclaredField("recordingStartTime");
        start.setAccessible(true);
        start.setLong(publisher, System.currentTimeMillis() - 121000);
        publisher.endRecording(c -> code[0] = c);
        await(() -> code[0] == 200);
        long[] recording = room.recordings.get(0);
        assertTrue(recording[1] - recording[0] >= 121000);
    }

    @Test
    public void plainPublisherReconnectsWhenTheRelayDropsIt() throws Exception {
        // A plain GLPublisher pushes straight to the relay URL, with no room login.
        GLPublisher publisher = new GLPublisher("rtmp://127.0.0.1:" + service.getRelay().getPort() + "/live/room1");
        publisher.setListener(listener);
        publisher.publish();
        awaitEvent("connected");
        assertTrue(relayed());
        awaitEvent("status");
        await(() -> publisher.getBps() > 0);
        assertTrue(publisher.getBps() > 400 && publisher.getBps() < 1200);

        events.clear();
        service.getRelay().dropPublisher("/live/room1");
        awaitEvent("connected");
        // Status updates come at any time, so they are removed before the sequence is compared.
        events.removeIf("status"::equals);
        assertEquals(List.of("disconnected", "error -102", "reconnecting", "connected"), events);
        await(this::relayed);

        publisher.stop();
        await(() -> !relayed());
    }

    @Test
    public void previewOpensAndSwitchesTheCamera() {
        // Only camera 0 exists at first, with default info, so it is not a front camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        GLPublisher publisher = new GLPublisher(null);
        GLVideoView view = new GLVideoView(RuntimeEnvironment.getApplication());
        List<String> opens = new ArrayList<>();
        GLPublisher.PreviewCallback callback = (suc, isFront) -> opens.add(suc + " " + isFront);
        publisher.startPreview(view, true, callback);
        publisher.startPreview(view, false, callback);
        publisher.enableTorch(true);
        assertTrue(publisher.isTorchOn());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        publisher.switchCamera();
        // The front request fails with no front camera, the back one opens, and the switch opens
        // the newly added front camera 1.
        assertEquals(List.of("false true", "true false", "true true"), opens);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Switching camera leaves the torch off.
        assertFalse(publisher.isTorchOn());

        publisher.stop();
    }
}
