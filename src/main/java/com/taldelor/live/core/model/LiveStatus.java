package com.taldelor.live.core.model;

public enum LiveStatus {
    Stopped(0),
    Live(1);

    private final int value;

    LiveStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The status for its value, or null for an unknown one.
     */
    public static LiveStatus getLiveStatus(int value) {
        // values() returns a new array on each call.
        for (LiveStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        // Callers must handle null, for example for the value 2.
        return null;
    }
}
