/*
 * Drives the publisher module through its script entry points the way a host page does, against
 * the live service and relay that the base class starts. Each test builds an activity whose window
 * holds a web view, creates the module on that view, calls methods by name with JSON arguments,
 * and waits on the main looper for the answers the module writes back into each call's context.
 * The tests cover init with a session or a raw URL, where the preview lands in the window, error
 * codes from login and publish, event listeners, and setters read back through getters.
 */
package apicloud.live.gotye.com.gotyelivepublisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.taldelor.live.LiveServiceTest;
import com.taldelor.live.publisher.GLVideoView;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

public class TaldelorLivePublisherTest extends LiveServiceTest {
    /**
     * Token tok-a is the one the base class registers on room1, so logins made with this session
     * are accepted.
     */
    private static final String SESSION = "{session: {roomId: 'room1', accessToken: 'tok-a'}}";
    private Activity activity;
    private FrameLayout window;
    private TaldelorLivePublisher module;

    @Before
    public void startHost() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // views added to its window get laid out when the looper runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = new FrameLayout(activity);
        UZWebView webView = new UZWebView(activity);
        // The web view is the window's first child; a preview view added later becomes the second,
        // which the child counts below rely on.
        window.addView(webView);
        activity.setContentView(window);
        module = new TaldelorLivePublisher(webView);
    }

    /** Calls a module method as the script host does. */
    private UZModuleContext call(String method, String args) throws Exception {
        UZModuleContext context = new UZModuleContext(new JSONObject(args), activity);
        // Looks up the public method named jsmethod_ plus the script name and invokes it
        // reflectively, so a misspelled name fails with NoSuchMethodException instead of doing
        // nothing.
        TaldelorLivePublisher.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return context;
    }

    /**
     * Waits until the context holds more than n answers and returns the one at index n, so
     * answer(c, 0) is the first reply and a listener's later events can be read at later indexes.
     */
    private static UZModuleContext.Answer answer(UZModuleContext context, int n) throws InterruptedException {
        await(() -> context.getAnswers().size() > n);
        return context.getAnswers().get(n);
    }

    /**
     * Used to show that nothing arrives: sleeps 300 ms so background work can post, then drains
     * the main looper once; an unchanged answer list afterwards counts as silence.
     */
    private static void idleAWhile() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean relayed() {
        // True once the relay has a stream published on the room's path.
        return service.getRelay().isPublishing("/live/room1");
    }

    @Test
    public void initTakesASessionOrAnUrl() throws Exception {
        call("init", SESSION);
        assertTrue(answer(call("login", "{}"), 0).success);

        // A raw URL points straight at the relay's room1 path, so publish reaches the relay
        // without a room login being answered.
        call("init", "{url: 'rtmp://127.0.0.1:" + service.getRelay().getPort() + "/live/room1'}");
        UZModuleContext login = call("login", "{}");
        call("publish", "{}");
        await(this::relayed);

        // Initialising again with no arguments ends the running publish, which the relay sees as
        // the stream going away.
        call("init", "{}");
        await(() -> !relayed());
        call("login", "{}");
        idleAWhile();
        // The login made on the URL-initialised module is still unanswered, even after re-init and
        // idling.
        assertTrue(login.getAnswers().isEmpty());
    }

    @Test
    public void startPreviewPutsThePreviewInTheWindow() throws Exception {
        // A default CameraInfo faces back, so the shadow offers only a back camera at index 0 and
        // a front request has nothing to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        call("init", SESSION);
        UZModuleContext.Answer back = answer(call("startPreview", "{position: 'back', rect: {x: 10, y: 20, w: 200, h: 300}}"), 0);
        assertTrue(back.success);
        assertEquals(2, window.getChildCount());
        View preview = window.getChildAt(1);
        assertTrue(preview instanceof GLVideoView);
        // The preview stands exactly in the script's rect.
        await(() -> preview.getWidth() > 0);
        assertEquals(List.of(10, 20, 200, 300), List.of(preview.getLeft(), preview.getTop(), preview.getWidth(), preview.getHeight()));

        UZModuleContext.Answer front = answer(call("startPreview", "{position: 'front'}"), 0);
        // The failed front open answers with an error code, and the window still holds only the
        // web view and the one preview.
        assertEquals(-999, front.err.getInt("code"));
        assertEquals(2, window.getChildCount());
    }

    @Test
    public void loginAnswersTheServiceCode() throws Exception {
        call("init", "{session: {roomId: 'room1', accessToken: 'tok-x'}}");
        // tok-x is not registered in room1, so the service refuses the login and its code and
        // description come back in the answer's err object.
        UZModuleContext.Answer refused = answer(call("login", "{}"), 0);
        assertFalse(refused.success);
        assertEquals(401, refused.err.getInt("code"));
        assertEquals("无效token", refused.err.getString("description"));
    }

    @Test
    public void eventsReachTheirListenersUntilRemoved() throws Exception {
        call("init", SESSION);
        UZModuleContext connected = call("addEventListener", "{name: 'connected'}");
        UZModuleContext error = call("addEventListener", "{name: 'error'}");
        answer(call("login", "{}"), 0);
        call("publish", "{}");
        assertFalse(answer(connected, 0).keep);
        await(this::relayed);

        // A second publish while the first is live fails the publisher's idle check, which posts
        // -106 to the error listener.
        call("publish", "{}");
        JSONObject event = answer(error, 0).ret;
        assertEquals(-106, event.getInt("code"));
        assertEquals("当前状态不可直播", event.getString("description"));

        call("removeEventListener", "{name: 'error'}");
        call("publish", "{}");
        idleAWhile();
        // After removal, the third publish fails the same way but the removed listener's answer
        // count stays at one.
        assertEquals(1, error.getAnswers().size());
    }

    @Test
    public void gettersAnswerWhatSettersSet() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        call("init", SESSION);
        answer(call("startPreview", "{position: 'back'}"), 0);
        call("setVideoPreset", "{width: 1280, height: 720, bps: 1200000, fps: 25}");
        call("setMute", "{mute: true}");
        call("setFilter", "{filter: 'smoothSkin'}");
        call("setSmoothSkinFactor", "{factor: 0.7}");
        // The back preview opened above gives setTorchOn a camera to set.
        call("setTorchOn", "{on: true}");
        // The string comparison depends on the JSON keys coming back in width, height, bps, fps
        // order.
        assertEquals("{\"width\":1280,\"height\":720,\"bps\":1200000,\"fps\":25}", answer(call("getVideoPreset", "{}"), 0).ret.toString());
        assertTrue(answer(call("getMuteStatus", "{}"), 0).ret.getBoolean("mute"));
        assertEquals("smoothSkin", answer(call("getFilter", "{}"), 0).ret.getString("filter"));
        // A delta of 0 requires the factor to come back exactly as set.
        assertEquals(0.7, answer(call("getSmoothSkinFactor", "{}"), 0).ret.getDouble("factor"), 0);
        assertTrue(answer(call("getTorchStatus", "{}"), 0).ret.getBoolean("on"));
    }
}
