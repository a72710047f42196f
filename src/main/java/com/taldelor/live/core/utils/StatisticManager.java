/*
 * Load timings are keyed by type and URL. A begin call records the start in elapsed realtime; the
 * end call removes it, reports and returns the milliseconds; a cancel call removes it unreported.
 * Reports go to /statistic as posts with no callback, carrying the room's roomId and token. They
 * are skipped while no session is set or the session has no token.
 */
package com.taldelor.live.core.utils;

import android.os.SystemClock;

import com.taldelor.live.core.GLRoomSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures load times and player figures and reports them to the live service for the room.
 */
public class StatisticManager {
    private static final String TAG = StatisticManager.class.getName();
    private GLRoomSession roomSession;
    private final Map<String, Long> loadStarts = new HashMap<String, Long>();

    public StatisticManager() {
    }

    public StatisticManager(GLRoomSession roomSession) {
        this.roomSession = roomSession;
    }

    public void setRoomSession(GLRoomSession roomSession) {
        this.roomSession = roomSession;
    }

    public synchronized void beginLoadTimeStatistic(int type, String url) {
        loadStarts.put(type + " " + url, SystemClock.elapsedRealtime());
    }

    /**
     * Returns the milliseconds since the matching begin, or 0 when none is pending.
     */
    public long endLoadTimeStatistic(int type, String url, boolean success) {
        Long start;
        // Only the map access is locked; the report is built and posted outside the lock.
        synchronized (this) {
            start = loadStarts.remove(type + " " + url);
        }
        if (start == null) {
            return 0;
        }
        // elapsedRealtime counts from boot and does not move when the wall clock is changed, so
        // the difference is a true duration.
        long elapsed = SystemClock.elapsedRealtime() - start;
        try {
            report(new JSONObject().put("kind", "load").put("type", type).put("url", url)
                    .put("success", success).put("elapsed", elapsed));
        } catch (JSONException e) {
            TaldelorLog.e(TAG, e.toString());
        }
        return elapsed;
    }

    public synchronized void cancelLoadTimeStatistic(int type, String url) {
        loadStarts.remove(type + " " + url);
    }

    /**
     * periodMs is sent under the key "period".
     */
    public void sendPlayerStatistic(int bps, int delay, int videoBuffers, int periodMs) {
        try {
            report(new JSONObject().put("kind", "player").put("bps", bps).put("delay", delay)
                    .put("videoBuffers", videoBuffers).put("period", periodMs));
        } catch (JSONException e) {
            TaldelorLog.e(TAG, e.toString());
        }
    }

    private void report(JSONObject statistic) throws JSONException {
        // The field is read once into a local, so the check and the request use the same session.
        GLRoomSession session = roomSession;
        if (session == null || !session.isValid()) {
            return;
        }
        HttpUtil.post("/statistic", session.newRequest().put("statistic", statistic), null);
    }
}
