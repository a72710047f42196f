package com.taldelor.live.core;

import com.taldelor.live.core.model.AuthToken;
import com.taldelor.live.core.model.ServerUrl;
import com.taldelor.live.core.utils.HttpUtil;

import org.json.JSONObject;

/**
 * Holds the live service's address and asks it for the server URLs and the app token. Callbacks
 * run on the main looper; a failed request gives null data and its error code.
 */
public class GLConfig {
    /**
     * This is static and shared by every session in the process. Changing it affects only the
     * requests posted afterwards.
     */
    private static String serviceUrl;

    public interface Callback {
        void onCallback(Object data, int errorCode);
    }

    /**
     * Sets the live service's address, such as http://127.0.0.1:8080, once before any call.
     */
    public static void setServiceUrl(String url) {
        // The URL is not checked. A null one makes request URLs like "null/config/serverUrl",
        // which fail with -102.
        serviceUrl = url;
    }

    public static String getServiceUrl() {
        return serviceUrl;
    }

    public static void getServerUrl(final Callback callback) {
        HttpUtil.post("/config/serverUrl", null, new HttpUtil.Callback() {
            @Override
            public void onResult(int code, JSONObject data) {
                // A 200 without data still gives null data along with code 200.
                callback.onCallback(code == 200 && data != null ? new ServerUrl(data) : null, code);
            }
        });
    }

    public static void getAppToken(final Callback callback) {
        HttpUtil.post("/config/appToken", null, new HttpUtil.Callback() {
            @Override
            public void onResult(int code, JSONObject data) {
                callback.onCallback(code == 200 && data != null ? new AuthToken(data) : null, code);
            }
        });
    }
}
