package com.lorlatra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Phone-link exchange with the link host, run on its own thread:
 * POST {base}/api/codes gives {code, token, expiresIn}; then GET {base}/api/codes/{code}?token=T
 * every two seconds answers {status: "waiting"} or {status: "approved", username, password} until
 * the code expires (410, or the local clock passes expiresAt). Callbacks come on this thread.
 */
final class LinkClient implements Runnable {
    interface Listener {
        void waiting(String code, long expiresAt);
        void approved(String username, String password, long expiresAt);
        void failed(String message);
    }

    private final String base;
    private final Listener listener;
    private volatile boolean canceled;
    private volatile Thread thread;
    private volatile HttpURLConnection connection;

    LinkClient(String base, Listener listener) {
        this.base = base;
        this.listener = listener;
    }

    // The clock of every expiresAt given to the listener.
    static long now() { return System.currentTimeMillis(); }

    // Stops the exchange; no callback follows.
    void cancel() {
        canceled = true;
        Thread running = thread;
        if (running != null) running.interrupt();
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    @Override public void run() {
        thread = Thread.currentThread();
        try {
            JSONObject created = new JSONObject(request("POST", base + "/api/codes", 201));
            String code = created.getString("code");
            String token = created.getString("token");
            long expiresAt = now() + created.getLong("expiresIn") * 1000;
            if (canceled) return;
            listener.waiting(code, expiresAt);
            String poll = base + "/api/codes/" + ServiceApi.encode(code) + "?token=" + ServiceApi.encode(token);
            while (true) {
                Thread.sleep(2000);
                // Expiry itself is shown by the dialog's countdown.
                if (canceled || now() >= expiresAt) return;
                String body = request("GET", poll, 200);
                if (canceled || body == null) return;
                JSONObject state = new JSONObject(body);
                if ("approved".equals(state.optString("status"))) {
                    listener.approved(state.getString("username"), state.getString("password"), expiresAt);
                    return;
                }
            }
        } catch (InterruptedException interrupted) {
            // Cancelled while waiting between polls.
        } catch (Exception e) {
            if (!canceled) listener.failed("Could not reach the phone link service. Check your connection and try again.");
        }
    }

    /** The body of an answer with the expected status, null for 410 (the code expired). */
    private String request(String method, String url, int expected) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setUseCaches(false);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(0);
                c.getOutputStream().close();
            }
            int status = c.getResponseCode();
            if (status == 410) return null;
            if (status != expected) throw new IOException("Link host answered " + status);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
            connection = null;
        }
    }
}
