/*
 * Checks GLRoomSession's room calls against the running service: the live context, the live
 * status, the video URLs and the recording time. The callback stores the code and result and
 * raises answered; answer() waits for that flag and lowers it, so each call's reply can be awaited
 * in turn.
 */
package com.taldelor.live.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.LiveServiceTest;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.VideoQualityUrl;

import org.junit.Test;

public class GLRoomSessionTest extends LiveServiceTest {
    private int code;
    private Object data;
    private boolean answered;

    private final GLRoomSession.Callback callback = (errorCode, result) -> {
        code = errorCode;
        data = result;
        answered = true;
    };

    private void answer() throws InterruptedException {
        await(() -> answered);
        answered = false;
    }

    @Test
    public void callsAnswerFromTheRoom() throws Exception {
        GLRoomSession session = new GLRoomSession("room1", "tok-a");
        assertTrue(session.isValid());
        session.getLiveContext(callback);
        answer();
        assertEquals(200, code);
        // A fresh room reports recording status 0; after going Live the same call reports 1.
        assertEquals(0, ((LiveContext) data).getRecordingStatus());

        session.setLiveStatus(LiveStatus.Live, callback);
        answer();
        assertEquals(200, code);
        assertTrue(room.isLive());
        session.getLiveContext(callback);
        answer();
        assertEquals(1, ((LiveContext) data).getRecordingStatus());

        session.getVideoUrl(false, callback);
        answer();
        VideoQualityUrl urls = (VideoQualityUrl) data;
        // With a single CDN, the original quality's upload and play URLs are both the relay's
        // room1 path, and the low quality adds a quality query to that path.
        assertEquals(1, urls.getCdnCount());
        String upload = "rtmp://127.0.0.1:" + service.getRelay().getPort() + "/live/room1";
        assertEquals(upload, urls.getOriginal().getUploadUrl());
        assertEquals(upload, urls.getOriginal().getPlayUrl());
        assertEquals(upload + "?quality=low", urls.getLow().getPlayUrl());

        session.setRecordingTime(1000, 200000, callback);
        answer();
        assertEquals(200, code);
        // The room stores the span as start and end, so the difference is 200000 - 1000 = 199000.
        assertEquals(199000, room.recordings.get(0)[1] - room.recordings.get(0)[0]);
    }

    @Test
    public void unknownTokenGets401AndLostServiceMinus102() throws Exception {
        new GLRoomSession("room1", "tok-x").getLiveContext(callback);
        answer();
        assertEquals(401, code);
        assertNull(data);
        // A null token alone makes isValid false.
        assertFalse(new GLRoomSession("room1", null).isValid());

        // With the service stopped, the call can't reach it, and the callback gets -102 with no
        // data.
        service.stop();
        new GLRoomSession("room1", "tok-a").getVideoUrl(false, callback);
        answer();
        assertEquals(-102, code);
        assertNull(data);
    }
}
