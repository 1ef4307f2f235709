package com.sunmi.eidlibrary;

import com.sunmi.eidlibrary.util.DeviceInfo;
import com.sunmi.eidlibrary.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Has the authorization server check the app key; the cid and token it returns let reads start.
 */
final class EidAuthorizer {

    /** The code at the callback when the authorization server can't be reached. */
    static final int AUTH_SERVER_UNREACHABLE = 4009;

    /**
     * Both fields are set only by a successful authorize and cleared together by clearAuth. They
     * are volatile because isAuthorized reads them without the lock.
     */
    volatile String cid;
    volatile String token;

    private EidAuthorizer() {
    }

    /**
     * Builds the single instance the first time Holder is used, and the JVM makes that first use
     * thread-safe.
     */
    static final class Holder {
        static final EidAuthorizer INSTANCE = new EidAuthorizer();
    }

    boolean isAuthorized() {
        return cid != null && token != null;
    }

    /**
     * After this, the next authorize asks the server again even without force.
     */
    void clearAuth() {
        cid = null;
        token = null;
    }

    /**
     * Runs synchronously, so off the main thread. The server's answer {@code code} 0 accepts the key
     * with its {@code cid} and {@code token}; any other code and its {@code msg} reach the callback.
     */
    synchronized boolean authorize(boolean force, EidCall callback) {
        // The method is synchronized, so a caller that waited on a running authorize gets its
        // cached answer here instead of asking again.
        if (isAuthorized() && !force) {
            return true;
        }
        JSONObject answer;
        try {
            JSONObject request = new JSONObject()
                    .put("appKey", EidCore.initKey)
                    .put("packageName", EidSDK.myContext.getPackageName())
                    .put("sn", DeviceInfo.getSerial());
            // The body looks like {"appKey":…,"packageName":…,"sn":…}, and sn is "unknown" when
            // the serial can't be read.
            answer = new JSONObject(post(request.toString()));
        } catch (IOException | JSONException e) {
            Logger.warn("EidAuthorizer", "authorize failed: " + e);
            EidCore.callbackOnMainThread(AUTH_SERVER_UNREACHABLE,
                    "authorization server unreachable", callback);
            return false;
        }
        // A missing or non-numeric code counts as -1, so the key is refused.
        int code = answer.optInt("code", -1);
        if (code != 0) {
            EidCore.callbackOnMainThread(code, answer.optString("msg"), callback);
            return false;
        }
        // optString gives "" for a missing field, so isAuthorized holds afterwards even then.
        token = answer.optString("token");
        cid = answer.optString("cid");
        return true;
    }

    private static String post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(EidConfig.getAuthUrl()).openConnection();
        try {
            // Connecting and reading each get their own 10 s limit.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw IOException, which reaches the
            // callback as 4009.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    answer.write(buffer, 0, n);
                }
                return answer.toString("UTF-8");
            }
        } finally {
            // Runs on success and on failure, so no connection is left open.
            connection.disconnect();
        }
    }
}
