/*
 * One quality's upload URL and play URL; a key missing from the JSON gives null rather than an
 * empty string.
 */
package com.taldelor.live.core.model;

import org.json.JSONObject;

public class VideoUrl {
    private final String uploadUrl;
    private final String playUrl;

    public VideoUrl(JSONObject json) {
        uploadUrl = json.optString("uploadUrl", null);
        playUrl = json.optString("playUrl", null);
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
