/*
 * Part of the stand-in live service: the sockets' frames, the Base64 of the UTF-8 JSON
 * {protocalId, index, data}.
 */
package com.taldelor.live.stub;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Frames {
    /** Answers one request frame's data. */
    interface Handler {
        JSONObject answer(SocketIOClient client, long protocalId, JSONObject data) throws JSONException;
    }

    private Frames() {
    }

    /** Answers each "msg" frame that comes to the namespace through its ack. */
    static void listen(SocketIONamespace namespace, Handler handler) {
        namespace.addEventListener("msg", String.class, (client, frame, ack) -> {
            JSONObject request = decode(frame);
            JSONObject answer = handler.answer(client, request.getLong("protocalId"), request.getJSONObject("data"));
            if (ack.isAckRequested()) {
                ack.sendAckData(reply(request, answer));
            }
        });
    }

    static JSONObject decode(String frame) throws JSONException {
        return new JSONObject(new String(Base64.getMimeDecoder().decode(frame), StandardCharsets.UTF_8));
    }

    static String encode(long protocalId, long index, JSONObject data) throws JSONException {
        JSONObject frame = new JSONObject().put("protocalId", protocalId).put("index", index).put("data", data);
        return Base64.getEncoder().encodeToString(frame.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The answer to a request frame: the same protocalId and index. */
    static String reply(JSONObject request, JSONObject data) throws JSONException {
        return encode(request.getLong("protocalId"), request.optLong("index"), data);
    }
}
