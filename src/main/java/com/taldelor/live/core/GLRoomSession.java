/*
 * Each call builds its body from newRequest(), adds at most one key, posts it through HttpUtil and
 * reshapes the answer. The two reads, getLiveContext and getVideoUrl, wrap the data in a model
 * object only on code 200 with data present, and otherwise pass null with the code. The two
 * writes, setLiveStatus and setRecordingTime, pass on only the code and accept a null callback.
 * Room id and token are fixed at construction.
 */
package com.taldelor.live.core;

import android.text.TextUtils;

import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.LiveContext;
import com.taldelor.live.core.model.LiveStatus;
import com.taldelor.live.core.model.VideoQualityUrl;
import com.taldelor.live.core.utils.HttpUtil;
import com.taldelor.live.core.utils.TaldelorLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One room and the access token that enters it. Each call asks the live service off the main
 * thread and answers on the main looper: 200 is success, the service's own code is passed
 * through, and -102 means the service could not be reached.
 */
public class GLRoomSession {
    private static final String TAG = GLRoomSession.class.getName();
    private final String roomId;
    private final AuthToken authToken;

    public interface Callback {
        void onFinish(int errorCode, Object data);
    }

    public GLRoomSession(String roomId, String accessToken) {
        this.roomId = roomId;
        // A null or empty token leaves authToken null: isValid() is then false, and requests still
        // go out, without a token value.
        this.authToken = TextUtils.isEmpty(accessToken) ? null : new AuthToken(accessToken, 1);
    }

    public String getRoomId() {
        return roomId;
    }

    public boolean isValid() {
        return authToken != null;
    }

    public AuthToken getAuthToken() {
        return authToken;
    }

    public void getLiveContext(final Callback callback) {
        request("/room/liveContext", null, null, new HttpUtil.Callback() {
            @Override
            public void onResult(int code, JSONObject data) {
                callback.onFinish(code, code == 200 && data != null ? new LiveContext(data) : null);
            }
        });
    }

    public void getVideoUrl(boolean trySwitchUrl, final Callback callback) {
        request("/room/videoUrl", "trySwitchUrl", trySwitchUrl, new HttpUtil.Callback() {
            @Override
            public void onResult(int code, JSONObject data) {
                callback.onFinish(code, code == 200 && data != null ? new VideoQualityUrl(data) : null);
            }
        });
    }

    public void setLiveStatus(LiveStatus status, Callback callback) {
        // status must be non-null; getValue() sends 0 for Stopped and 1 for Live.
        request("/room/liveStatus", "status", status.getValue(), answer(callback));
    }

    public void setRecordingTime(long start, long end, Callback callback) {
        JSONObject recording = new JSONObject();
        try {
            // If this put fails, the request still goes out with whatever the recording object
            // holds.
            recording.put("start", start).put("end", end);
        } catch (JSONException e) {
            TaldelorLog.e(TAG, e.toString());
        }
        request("/room/recordingTime", "recording", recording, answer(callback));
    }

    /**
     * The room id and token that every request of this room carries.
     */
    public JSONObject newRequest() throws JSONException {
        return new JSONObject().put("roomId", roomId)
                .put("token", authToken == null ? null : authToken.getAccessToken());
    }

    /**
     * With a null key the body carries only roomId and token. A JSONException while building the
     * body is logged and nothing is posted, so the callback is then never called.
     */
    private void request(String path, String key, Object value, HttpUtil.Callback callback) {
        try {
            JSONObject body = newRequest();
            if (key != null) {
                body.put(key, value);
            }
            HttpUtil.post(path, body, callback);
        } catch (JSONException e) {
            TaldelorLog.e(TAG, e.toString());
        }
    }

    /**
     * Drops the answer's data and lets callers pass a null callback, which the two write calls
     * rely on.
     */
    private static HttpUtil.Callback answer(final Callback callback) {
        return new HttpUtil.Callback() {
            @Override
            public void onResult(int code, JSONObject data) {
                if (callback != null) {
                    callback.onFinish(code, null);
                }
            }
        };
    }
}
