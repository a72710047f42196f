/*
 * Decodes a socket.io acknowledgement for a live-state request and delivers the outcome to the
 * stored callback through the player's handler. Empty, undecodable or malformed replies each
 * become result code 300 with no state. A reply whose data.code is 200 maps status 0 or 1 to
 * STOPPED or STARTING. Any other code is passed on unchanged.
 */
package com.taldelor.live.player;

import android.util.Base64;

import com.github.nkzawa.socketio.client.Ack;
import com.taldelor.live.core.utils.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

final class LiveStateAck implements Ack {
    final GLRoomPlayer.LiveStateCallback callback;
    private GLRoomPlayer player;

    LiveStateAck(GLRoomPlayer player, GLRoomPlayer.LiveStateCallback callback) {
        this.player = player;
        this.callback = callback;
    }

    @Override
    public final void call(Object... args) {
        // Every outcome is posted through player.handler so the callback runs on the main looper,
        // and nothing is posted when there is no callback.
        if (args == null || args.length == 0) {
            if (callback != null) {
                player.handler.post(new NoDataRunnable(this));
                return;
            }
            return;
        }
        // The first argument is expected to be a Base64 string holding JSON text.
        String data = (String) args[0];
        JSONObject json;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            json = new JSONObject(StringUtil.getString(bytes));
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                player.handler.post(new ParseErrorRunnable(this));
            }
            return;
        }

        try {
            // Expects the shape {data:{code, status}}; a missing field lands in the second catch
            // and becomes code 300.
            json = json.getJSONObject("data");
            int code = json.getInt("code");
            if (code == 200) {
                GLRoomPlayer.LiveState liveState = null;
                int recordingStatus = json.getInt("status");
                if (recordingStatus == 0) {
                    liveState = GLRoomPlayer.LiveState.STOPPED;
                } else if (recordingStatus == 1) {
                    liveState = GLRoomPlayer.LiveState.STARTING;
                }
                if (callback != null) {
                    player.handler.post(new LiveStateRunnable(this, liveState));
                }
            } else {
                if (callback != null) {
                    player.handler.post(new ErrorCodeRunnable(this, code));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                player.handler.post(new DataErrorRunnable(this));
            }
        }
    }
}
