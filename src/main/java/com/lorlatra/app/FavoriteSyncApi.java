/*
 * Sends JSON POST requests to the favorites sync service with a bearer session token that it
 * obtains, caches and renews when needed. request takes the class lock and hands off to
 * requestLocked. requestLocked logs in through post when no token is cached, when the cached token
 * belongs to another cacheScope, or when it has expired, and then posts the real route with that
 * token. The token, its scope and its deadline are static, so every instance shares one session,
 * and all reads and writes of them happen under the same class lock. Non-2xx replies surface as
 * Failure, which carries the status and a clamped Retry-After value.
 */
package com.lorlatra.app;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class FavoriteSyncApi {
    /**
     * Session token shared by all instances; null means a login must happen before the next
     * request.
     */
    private static String token;

    private static String credentialScope;

    /**
     * Deadline in milliseconds on the SystemClock.elapsedRealtime clock, so changes to the wall
     * clock do not affect it; 0 forces a login.
     */
    private static long expires;

    void forget() {
        synchronized (FavoriteSyncApi.class) {
            token = null;
            credentialScope = null;
            expires = 0L;
        }
    }

    JSONObject request(ServiceApi service, String route, JSONObject body) throws Exception {
        synchronized (FavoriteSyncApi.class) {
            return requestLocked(service, route, body);
        }
    }

    private JSONObject requestLocked(ServiceApi service, String route, JSONObject body) throws Exception {
        // The second attempt exists so that a 401 on a token the server has already dropped leads
        // to one fresh login and one retry.
        for (int attempt = 0; attempt < 2; ++attempt) {
            if (token == null || !service.cacheScope.equals(credentialScope) || SystemClock.elapsedRealtime() >= expires) {
                forget();
                JSONObject auth = post("session", new JSONObject().put("username", service.user).put("password", service.password), null);
                String nextToken = auth.getString("token");
                long lifetime = auth.getLong("expiresIn");
                if (!nextToken.matches("[A-Za-z0-9_-]{32,256}") || lifetime < 1) {
                    throw new IOException("Invalid favorites session");
                }
                credentialScope = service.cacheScope;
                // Lifetime is capped at one hour, and 10 seconds are taken off with a floor of 1
                // second: expiresIn 120 gives 110000 ms, 7200 gives 3590000 ms, and 5 gives max(1,
                // -5) = 1 second.
                expires = SystemClock.elapsedRealtime()
                        + Math.max(1L, Math.min(3600, lifetime) - 10L) * 1000L;
                token = nextToken;
            }
            try {
                return post(route, body, token);
            } catch (Failure e) {
                if (e.status != 401) {
                    throw e;
                }
                // Drops the rejected token so that the retry, or the next call after a second 401,
                // logs in again.
                forget();
                if (attempt == 1) {
                    throw e;
                }
            }
        }
        throw new IOException("Favorites session expired");
    }

    private JSONObject post(String route, JSONObject body, String bearer) throws Exception {
        URL url = new URL("https://sync.example/profile/api/" + route);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new IOException("HTTPS required");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // With redirects off, a 3xx reply falls outside 200..299 and is raised as Failure
            // rather than being followed.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-HitFire-Sync", "tv");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            connection.setDoOutput(true);
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(encoded.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encoded);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new Failure(status, connection.getHeaderField("Retry-After"));
            }
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) >= 0;) {
                    // Checks the size before copying so that a body over 256 KiB (262144 bytes)
                    // fails instead of growing the buffer further.
                    if (output.size() + read > (256 << 10)) {
                        throw new IOException("Oversized favorites response");
                    }
                    output.write(buffer, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    static final class Failure extends IOException {
        final int status;

        final int retrySeconds;

        Failure(int status, String retryAfter) {
            super("Favorites service HTTP " + status);
            this.status = status;
            int seconds;
            try {
                // A missing header (null) or a non-numeric value such as an HTTP date throws
                // NumberFormatException and becomes 0; the clamp then turns "7200" into 3600 and
                // "-5" into 0.
                seconds = Integer.parseInt(retryAfter);
            } catch (NumberFormatException ignored) {
                seconds = 0;
            }
            retrySeconds = Math.max(0, Math.min(seconds, 3600));
        }
    }
}
