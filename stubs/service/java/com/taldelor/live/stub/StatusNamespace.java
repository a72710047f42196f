/*
 * Part of the stand-in live service: the status namespace. 1001 logs in with {token}: a player's
 * login is answered 200, or 401 for a token that no room holds. A room publisher's login also
 * carries force: a token that is already logged in answers 1011, unless force is 1, when the first
 * connection gets a 1005 push and the second is logged in. 2007 {status, timeout} from a logged-in
 * connection sets its room's live status, which lapses after timeout seconds.
 */
package com.taldelor.live.stub;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StatusNamespace {
    private final LiveService service;
    /** The publishers' connections, by the token that each logged in with. */
    private final Map<String, SocketIOClient> publishers = new ConcurrentHashMap<>();

    private StatusNamespace(LiveService service) {
        this.service = service;
    }

    static void attach(SocketIONamespace namespace, LiveService service) {
        StatusNamespace status = new StatusNamespace(service);
        Frames.listen(namespace, status::answer);
        namespace.addDisconnectListener(client -> status.publishers.values().remove(client));
    }

    private JSONObject answer(SocketIOClient client, long protocalId, JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject();
        if (protocalId == 1001) {
            String token = data.optString("token");
            LiveService.Room room = service.findRoomByToken(token);
            int code = room == null ? 401 : 200;
            if (room != null) {
                client.set("room", room);
            }
            if (room != null && data.has("force")) {
                SocketIOClient first = publishers.get(token);
                if (first != null && first != client && first.isChannelOpen() && data.getInt("force") != 1) {
                    code = 1011;
                } else {
                    if (first != null && first != client) {
                        first.sendEvent("msg", Frames.encode(1005, 0, new JSONObject().put("count", 1)));
                    }
                    publishers.put(token, client);
                }
            }
            answer.put("code", code);
        } else if (protocalId == 2007) {
            LiveService.Room room = client.get("room");
            if (room != null && publishers.containsValue(client)) {
                room.setLiveStatus(data.getInt("status"), data.optInt("timeout"));
                answer.put("code", 200);
            } else {
                answer.put("code", 401);
            }
        } else {
            answer.put("code", 404);
        }
        return answer;
    }
}
