/*
 * Holds an access token and its user status; the JSON constructor gives null for a missing
 * accessToken and 0 for a missing userStatus.
 */
package com.taldelor.live.core.model;

import org.json.JSONObject;

public class AuthToken {
    private final String accessToken;
    private final int userStatus;

    public AuthToken(String accessToken, int userStatus) {
        this.accessToken = accessToken;
        this.userStatus = userStatus;
    }

    public AuthToken(JSONObject json) {
        this(json.optString("accessToken", null), json.optInt("userStatus"));
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getUserStatus() {
        return userStatus;
    }
}
