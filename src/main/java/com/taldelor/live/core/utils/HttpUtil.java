/*
 * post() runs each request on a shared pool of daemon threads and hands the result back through
 * one Handler on the main looper. Any failure, from building the URL to parsing the answer, leaves
 * the code at -102 and the data null. A request whose callback is null is still sent; its answer
 * is only dropped.
 */
package com.taldelor.live.core.utils;

import android.os.Handler;
import android.os.Looper;

import com.taldelor.live.core.GLConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON requests to the live service off the main thread and answers on the main looper.
 * The service answers {code, data}; a service that cannot be reached answers -102 with null data.
 */
public class HttpUtil {
    private static final String TAG = HttpUtil.class.getName();
    /**
     * A cached pool starts a new thread when all are busy, so one slow request does not hold up
     * the others. Daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "live-http");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bound to the main looper when the class loads; answers run there in the order they are
     * posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onResult(int code, JSONObject data);
    }

    public static void post(final String path, final JSONObject body, final Callback callback) {
        executor.execute(() -> {
            int code = -102;
            JSONObject data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(GLConfig.getServiceUrl() + path).openConnection();
                // A service that accepts but stays silent is answered -102 after at most about 10
                // seconds to connect and 10 to read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(StringUtil.getBytes(body == null ? "{}" : body.toString()));
                }
                // For a status of 400 or above the error stream is read, so the service's own
                // {code, data} body still decides the result.
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                JSONObject result = new JSONObject(StringUtil.getString(bytes.toByteArray()));
                // An answer with no "code" key throws here, before data is read, so it gives -102
                // with null data even though the body parsed.
                code = result.getInt("code");
                data = result.optJSONObject("data");
            } catch (Exception e) {
                TaldelorLog.e(TAG, "request " + path + " failed: " + e);
            }
            if (callback != null) {
                final int resultCode = code;
                final JSONObject resultData = data;
                mainHandler.post(() -> callback.onResult(resultCode, resultData));
            }
        });
    }
}
