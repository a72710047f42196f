package com.taldelor.live.core.model;

import org.json.JSONObject;

public class LiveContext {
    private final int recordingStatus;

    public LiveContext(JSONObject json) {
        // A missing field reads as 0, the same as not live.
        recordingStatus = json.optInt("recordingStatus");
    }

    /**
     * 1 while someone is live in the room, 0 when not.
     */
    public int getRecordingStatus() {
        return recordingStatus;
    }
}
