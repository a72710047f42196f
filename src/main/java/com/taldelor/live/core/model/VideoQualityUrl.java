/*
 * Built by GLRoomSession.getVideoUrl only for a code-200 answer with data. Each quality key holds
 * an object carrying an upload URL and a play URL.
 */
package com.taldelor.live.core.model;

import org.json.JSONObject;

/**
 * The room's URLs for each quality on its current CDN; a quality the room lacks is null.
 */
public class VideoQualityUrl {
    private final VideoUrl original;
    private final VideoUrl high;
    private final VideoUrl medium;
    private final VideoUrl low;
    private final int cdnCount;

    public VideoQualityUrl(JSONObject json) {
        original = videoUrl(json, "original");
        high = videoUrl(json, "high");
        medium = videoUrl(json, "medium");
        low = videoUrl(json, "low");
        // A missing cdnCount reads as 0.
        cdnCount = json.optInt("cdnCount");
    }

    /**
     * A key that is missing or does not hold a JSON object gives null instead of throwing.
     */
    private static VideoUrl videoUrl(JSONObject json, String key) {
        JSONObject url = json.optJSONObject(key);
        return url == null ? null : new VideoUrl(url);
    }

    public VideoUrl getOriginal() {
        return original;
    }

    public VideoUrl getHigh() {
        return high;
    }

    public VideoUrl getMedium() {
        return medium;
    }

    public VideoUrl getLow() {
        return low;
    }

    public int getCdnCount() {
        return cdnCount;
    }
}
