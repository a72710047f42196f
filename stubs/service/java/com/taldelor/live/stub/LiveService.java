/*
 * Stand-in for the live service, which can't be had here: a small in-process server for tests and
 * examples. Its HTTP API answers GLConfig, GLRoomSession and StatisticManager from the rooms that
 * it holds in memory; its socket.io server carries the status and chat namespaces; its media relay
 * passes a publisher's stream to the players of the same path. Everything listens on loopback.
 */
package com.taldelor.live.stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LiveService {
    public static final String HOST = "127.0.0.1";

    public static class Member {
        public final String account;
        public final String nickname;

        Member(String account, String nickname) {
            this.account = account;
            this.nickname = nickname;
        }
    }

    public static class Room {
        public final String id;
        public final Map<String, Member> tokens = new ConcurrentHashMap<>();
        public final List<long[]> recordings = Collections.synchronizedList(new ArrayList<>());
        public final List<JSONObject> statistics = Collections.synchronizedList(new ArrayList<>());
        /** The relay ports that stand for the room's CDNs; the first one is the service's relay. */
        public final List<Integer> cdnPorts = Collections.synchronizedList(new ArrayList<>());
        volatile int cdnIndex;
        private volatile int liveStatus;
        private volatile long liveUntil;

        Room(String id) {
            this.id = id;
        }

        public Room addToken(String token, String account, String nickname) {
            tokens.put(token, new Member(account, nickname));
            return this;
        }

        /** Sets the live status; a timeout above 0 lets it lapse after that many seconds. */
        public void setLiveStatus(int status, int timeoutSeconds) {
            liveStatus = status;
            liveUntil = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0;
        }

        public boolean isLive() {
            return liveStatus == 1 && (liveUntil == 0 || System.currentTimeMillis() < liveUntil);
        }
    }

    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final SocketIOServer socketIO;
    private final MediaRelay relay;

    private LiveService() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        http.createContext("/", this::handle);
        Configuration configuration = new Configuration();
        configuration.setHostname(HOST);
        configuration.setPort(freePort());
        socketIO = new SocketIOServer(configuration);
        StatusNamespace.attach(socketIO.addNamespace("/status"), this);
        ChatNamespace.attach(socketIO.addNamespace("/chat"), this);
        relay = new MediaRelay();
    }

    /** Starts the service on free loopback ports. */
    public static LiveService start() throws IOException {
        LiveService service = new LiveService();
        service.http.start();
        service.socketIO.start();
        service.relay.start();
        return service;
    }

    public void stop() {
        http.stop(0);
        socketIO.stop();
        relay.stop();
    }

    /** The address that GLConfig.setServiceUrl takes. */
    public String getUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort();
    }

    public MediaRelay getRelay() {
        return relay;
    }

    public Room addRoom(String id) {
        Room room = new Room(id);
        room.cdnPorts.add(relay.getPort());
        rooms.put(id, room);
        return room;
    }

    public Room getRoom(String id) {
        return rooms.get(id);
    }

    /** The room whose tokens hold this one, or null. */
    public Room findRoomByToken(String token) {
        for (Room room : rooms.values()) {
            if (token != null && room.tokens.containsKey(token)) {
                return room;
            }
        }
        return null;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName(HOST))) {
            return socket.getLocalPort();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject data = new JSONObject();
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = new JSONObject(text.isEmpty() ? "{}" : text);
            // URLs that the service gives point at the host by which the client reached it.
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/config/serverUrl")) {
                String base = "http://" + host + ":" + socketIO.getConfiguration().getPort();
                data.put("statusWebServer", base + "/status").put("chatWebServerUrl", base + "/chat");
            } else if (path.equals("/config/appToken")) {
                // As a refusing account server answers.
                data.put("accessToken", "").put("userStatus", 0);
            } else {
                Room room = rooms.get(request.optString("roomId"));
                if (room == null || !room.tokens.containsKey(request.optString("token"))) {
                    code = room == null ? 404 : 401;
                } else {
                    code = handleRoom(path, room, request, host, data);
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] body;
        try {
            body = new JSONObject().put("code", code).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int handleRoom(String path, Room room, JSONObject request, String host, JSONObject data) throws JSONException {
        switch (path) {
            case "/room/liveContext":
                data.put("recordingStatus", room.isLive() ? 1 : 0);
                return 200;
            case "/room/videoUrl":
                synchronized (room.cdnPorts) {
                    // A room that no CDN serves has no URLs.
                    if (room.cdnPorts.isEmpty()) {
                        return 200;
                    }
                    if (request.optBoolean("trySwitchUrl")) {
                        room.cdnIndex = (room.cdnIndex + 1) % room.cdnPorts.size();
                    }
                    String stream = "/live/" + room.id;
                    String cdn = "rtmp://" + host + ":" + room.cdnPorts.get(room.cdnIndex) + stream;
                    data.put("original", new JSONObject().put("uploadUrl", "rtmp://" + host + ":" + relay.getPort() + stream)
                            .put("playUrl", cdn));
                    for (String quality : new String[] {"high", "medium", "low"}) {
                        data.put(quality, new JSONObject().put("playUrl", cdn + "?quality=" + quality));
                    }
                    data.put("cdnCount", room.cdnPorts.size());
                }
                return 200;
            case "/room/liveStatus":
                room.setLiveStatus(request.getInt("status"), 0);
                return 200;
            case "/room/recordingTime":
                JSONObject recording = request.getJSONObject("recording");
                room.recordings.add(new long[] {recording.getLong("start"), recording.getLong("end")});
                return 200;
            case "/statistic":
                room.statistics.add(request.getJSONObject("statistic"));
                return 200;
            default:
                return 404;
        }
    }
}
