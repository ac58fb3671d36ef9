// Stand-in for the Ayla Android SDK's HTTP layer: the one helper all SDK stand-ins use to call the
// server at the server_address setting, off the main thread, answering on the main thread.
package com.aylanetworks.aylasdk;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.error.AuthError;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

public class AylaHttp {

    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static String q(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends method path (relative to server_address) with an optional auth token and JSON body,
     * reads the JSON answer (its member key if key is not null) as type. 401/403/422 become an
     * AuthError, 400 an Internal error, other failures ServerError, Timeout, NetworkError or
     * JsonError (an answer that could not be read).
     */
    public static <T> void send(final String method, final String path, final String token, final JsonElement body,
                                final int timeoutSec, final String key, final Class<T> type,
                                final Response.Listener<T> ok, final ErrorListener err) {
        final String base = AylaNetworks.sharedInstance().getServiceUrl(null, null);
        new Thread(() -> {
            Object result;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
                c.setRequestMethod(method);
                c.setConnectTimeout((timeoutSec > 0 ? timeoutSec : 30) * 1000);
                c.setReadTimeout((timeoutSec > 0 ? timeoutSec : 30) * 1000);
                if (token != null) {
                    c.setRequestProperty("Authorization", "auth_token " + token);
                }
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                }
                int code = c.getResponseCode();
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
                c.disconnect();
                JsonElement json = GSON.fromJson(text.size() == 0 ? "{}" : text.toString("UTF-8"), JsonElement.class);
                if (code >= 400) {
                    JsonElement msg = json.isJsonObject() ? ((JsonObject) json).get("error") : null;
                    String message = msg != null ? msg.getAsString() : "HTTP " + code;
                    result = (code == 401 || code == 403 || code == 422) ? new AuthError(message)
                            : new AylaError(code == 400 ? AylaError.ErrorType.Internal : AylaError.ErrorType.ServerError, message);
                } else {
                    result = GSON.fromJson(key != null ? ((JsonObject) json).get(key) : json, type);
                }
            } catch (SocketTimeoutException e) {
                result = new AylaError(AylaError.ErrorType.Timeout, e.toString());
            } catch (IOException e) {
                result = new AylaError(AylaError.ErrorType.NetworkError, e.toString());
            } catch (RuntimeException e) {
                result = new AylaError(AylaError.ErrorType.JsonError, e.toString());
            }
            final Object r = result;
            onMain(() -> {
                if (r instanceof AylaError) {
                    err.onErrorResponse((AylaError) r);
                } else {
                    ok.onResponse(type.cast(r));
                }
            });
        }).start();
    }
}
