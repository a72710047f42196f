/*
 * The status and chat server addresses from GLConfig.getServerUrl's answer; a key missing from the
 * JSON leaves its field null.
 */
package com.taldelor.live.core.model;

import org.json.JSONObject;

public class ServerUrl {
    private final String statusWebServer;
    private final String chatWebServerUrl;

    public ServerUrl(JSONObject json) {
        statusWebServer = json.optString("statusWebServer", null);
        chatWebServerUrl = json.optString("chatWebServerUrl", null);
    }

    public String getStatusWebServer() {
        return statusWebServer;
    }

    public String getChatWebServerUrl() {
        return chatWebServerUrl;
    }
}
