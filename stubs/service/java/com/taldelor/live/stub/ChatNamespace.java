/*
 * Part of the stand-in live service: the chat namespace, which GLChatSession speaks to. 1001 logs
 * in with {token}: 200 with the account and nickname of the token's holder, or 401 for a token that
 * no room holds; a second login with a token that is logged in pushes 1005 {count} to the first
 * connection. From a logged-in connection, 2001 {type, text, extra, recvId} pushes 2002 {sendId,
 * sendName, type, text, extra} to the room's other logged-in members, or only to the one whose
 * account is recvId, and 2003 answers the count of the room's logged-in members; from any other
 * connection both answer 401.
 */
package com.taldelor.live.stub;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ChatNamespace {
    private final LiveService service;
    /** The logged-in connections, by the token that each logged in with. */
    private final Map<String, SocketIOClient> members = new ConcurrentHashMap<>();

    private ChatNamespace(LiveService service) {
        this.service = service;
    }

    static void attach(SocketIONamespace namespace, LiveService service) {
        ChatNamespace chat = new ChatNamespace(service);
        Frames.listen(namespace, chat::answer);
        namespace.addDisconnectListener(client -> chat.members.values().remove(client));
    }

    private JSONObject answer(SocketIOClient client, long protocalId, JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject();
        String token = protocalId == 1001 ? data.optString("token") : client.get("token");
        LiveService.Room room = service.findRoomByToken(token);
        if (room == null || protocalId != 1001 && members.get(token) != client) {
            answer.put("code", 401);
        } else if (protocalId == 1001) {
            String previous = client.get("token");
            if (previous != null) {
                members.remove(previous, client);
            }
            client.set("token", token);
            SocketIOClient first = members.put(token, client);
            if (first != null && first != client) {
                first.sendEvent("msg", Frames.encode(1005, 0, new JSONObject().put("count", 1)));
            }
            LiveService.Member member = room.tokens.get(token);
            answer.put("code", 200).put("account", member.account).put("nickname", member.nickname);
        } else if (protocalId == 2001) {
            LiveService.Member sender = room.tokens.get(token);
            String push = Frames.encode(2002, 0, new JSONObject().put("sendId", sender.account)
                    .put("sendName", sender.nickname).put("type", data.getInt("type"))
                    .put("text", data.opt("text")).put("extra", data.opt("extra")));
            String recvId = data.optString("recvId", null);
            for (Map.Entry<String, SocketIOClient> entry : members.entrySet()) {
                LiveService.Member member = room.tokens.get(entry.getKey());
                if (member != null && entry.getValue() != client && (recvId == null || recvId.equals(member.account))) {
                    entry.getValue().sendEvent("msg", push);
                }
            }
            answer.put("code", 200);
        } else if (protocalId == 2003) {
            answer.put("code", 200).put("count", members.keySet().stream().filter(room.tokens::containsKey).count());
        } else {
            answer.put("code", 404);
        }
        return answer;
    }
}
