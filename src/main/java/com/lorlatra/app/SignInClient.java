/*
 * Signs a user in and builds the data to save: the account is checked first, then the category and
 * stream lists download in parallel, are combined into a playlist, checked by parsing, and
 * returned as one JSON string. Every network step runs under the same SignInRequest, whose check
 * and remaining calls stop work once the deadline passes or the request is cancelled. Failures
 * surface as Problem exceptions whose stage names the step and whose message is user-facing text.
 */
package com.lorlatra.app;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

final class SignInClient {
    /**
     * Receives status text between steps; load calls it once, after the account is verified.
     */
    interface Progress {
        void show(String message);
    }

    static final class Result {
        final String saved;
        Result(String saved) {
            this.saved = saved;
        }
    }

    /**
     * The stage drives retry decisions: verifyAccount retries only on "account-response".
     */
    static final class Problem extends Exception {
        final String stage;
        Problem(String stage, String message) {
            super(message);
            this.stage = stage;
        }
        Problem(String stage, String message, Exception cause) {
            super(message, cause);
            this.stage = stage;
        }
    }

    /**
     * Accepts only user_info.auth of "1" or "true" with status "Active" (case-insensitive). auth
     * "0"/"false" or any other status gives an "account" problem; bad JSON, missing user_info or
     * auth, other auth values, or an empty or "null" status give the incomplete-response problem.
     */
    static void validateAccount(String response) throws Problem {
        JSONObject data;
        try {
            data = new JSONObject(response);
        } catch (JSONException exception) {
            throw responseProblem();
        }
        JSONObject info = data.optJSONObject("user_info");
        if (info == null || !info.has("auth") || info.isNull("auth")) {
            throw responseProblem();
        }
        // String.valueOf turns a numeric 1 or a boolean true into "1" or "true", so both encodings
        // pass the checks below.
        String auth = String.valueOf(info.opt("auth"));
        if ("0".equals(auth) || "false".equalsIgnoreCase(auth)) {
            throw new Problem("account",
                    "The service did not accept your username or password. Check both and try again.");
        }
        if (!"1".equals(auth) && !"true".equalsIgnoreCase(auth)) {
            throw responseProblem();
        }
        String status = info.optString("status", "");
        if (status.isEmpty() || "null".equals(status)) {
            throw responseProblem();
        }
        if (!"Active".equalsIgnoreCase(status)) {
            throw new Problem("account",
                    "Your service account is not active. Contact your service provider.");
        }
    }

    static Problem responseProblem() {
        return new Problem("account-response",
                "The service returned an incomplete account response. Please try again or contact your provider.");
    }

    /**
     * TLS failures are never retried, transport failures only when their retryable flag is set,
     * and any other IOException always.
     */
    static boolean retryable(IOException exception) {
        return !(exception instanceof SSLException)
                && (!(exception instanceof HttpTransport.Failure)
                || ((HttpTransport.Failure) exception).retryable);
    }

    /**
     * Waits up to 400 ms but never past the deadline; remaining throws first if it has passed, and
     * an interrupt becomes InterruptedIOException with the flag restored.
     */
    static void pause(SignInRequest request) throws IOException {
        try {
            Thread.sleep(Math.min(400, request.remaining()));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * At most two calls with a 1 MiB body limit; a deadline or cancellation escapes as
     * InterruptedIOException from check or pause, which load reports separately.
     */
    static void verifyAccount(String url, SignInRequest request) throws Exception {
        for (int attempt = 0; ; attempt++) {
            request.check();
            try {
                validateAccount(HttpTransport.fetch(url, 1 << 20, request).body);
                return;
            } catch (Problem problem) {
                // A definite account error is reported at once; only an incomplete
                // response is retried once.
                if (attempt < 1 && "account-response".equals(problem.stage)) {
                    pause(request);
                    continue;
                }
                throw problem;
            } catch (IOException exception) {
                // Checking again first lets a failure caused by cancellation surface as a timeout,
                // not as a network error.
                request.check();
                if (attempt < 1 && retryable(exception)) {
                    // Retry the account call once after a short pause.
                    pause(request);
                } else {
                    throw new Problem("account-connection", networkMessage(exception), exception);
                }
            }
        }
    }

    /**
     * Same two-attempt pattern, but the raw IOException is rethrown for load to wrap.
     */
    static String fetch(String url, int limit, SignInRequest request) throws IOException {
        // Retries a retryable failure once.
        for (int attempt = 0; ; attempt++) {
            request.check();
            try {
                return HttpTransport.fetch(url, limit, request).body;
            } catch (IOException exception) {
                request.check();
                if (attempt >= 1 || !retryable(exception)) {
                    throw exception;
                }
                pause(request);
            }
        }
    }

    /**
     * Transport failures already carry a user-facing message; anything else gets the generic text.
     */
    static String networkMessage(Exception error) {
        if (error instanceof HttpTransport.Failure) {
            return error.getMessage();
        }
        return "Could not reach the service. Please try again. If other apps work, contact your service provider.";
    }

    static Result load(String server, String username, String password,
                       SignInRequest request, Progress progress) throws Exception {
        // Trailing slashes are removed so appended paths get one slash, e.g. a server ending in
        // two slashes loses both; credentials go into the query through ServiceApi.encode.
        String base = Playlist.validateUrl(server).replaceAll("/+$", "");
        String authenticated = base + "/player_api.php?username="
                + ServiceApi.encode(username)
                + "&password=" + ServiceApi.encode(password);
        try {
            verifyAccount(authenticated, request);
        } catch (IOException exception) {
            throw new Problem("account-connection", request.expired()
                    ? "Signing in took too long. Please try again."
                    : networkMessage(exception), exception);
        }

        progress.show("Account verified. Loading your channels…");
        // Two threads so both lists download at once, limited to 2 MiB for categories and 16 MiB
        // for streams.
        ExecutorService downloads = Executors.newFixedThreadPool(2);
        String categories;
        String channels;
        try {
            Future<String> categoriesRequest = downloads.submit(() -> fetch(
                    authenticated + "&action=get_live_categories",
                    2 << 20, request));
            Future<String> channelsRequest = downloads.submit(() -> fetch(
                    authenticated + "&action=get_live_streams",
                    1 << 24, request));
            // Each wait is bounded by the time left; an expired request throws from remaining or
            // times out, and both become a channel-download problem.
            categories = categoriesRequest.get(request.remaining(), TimeUnit.MILLISECONDS);
            channels = channelsRequest.get(request.remaining(), TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Unwraps a task failure so networkMessage sees the underlying transport failure.
            if (exception instanceof ExecutionException
                    && exception.getCause() instanceof Exception) {
                exception = (Exception) exception.getCause();
            }
            throw new Problem("channel-download", request.expired()
                    ? "Your account was verified, but loading channels took too long. Please try again."
                    : "Your account was verified, but the channel list could not be downloaded. "
                    + networkMessage(exception), exception);
        } finally {
            // shutdownNow interrupts a download still running, e.g. the streams fetch after the
            // categories fetch failed.
            downloads.shutdownNow();
        }

        request.check();
        String playlist;
        try {
            // The parse result is discarded; parsing only proves the playlist is usable before it
            // is saved.
            playlist = LiveCatalog.playlist(base, username, password, categories, channels);
            Playlist.parse(playlist, base);
        } catch (Exception exception) {
            throw new Problem("channel-response",
                    "Your account was verified, but the service did not return a usable channel list. Please try again or contact your provider.");
        }
        // A request that expired during parsing returns no result.
        request.check();
        String saved = new JSONObject()
                .put("source", base)
                .put("playlist", playlist)
                .put("liveCategoryOrder", LiveCategoryOrder.capture(categories))
                .put("playlistBase", base)
                .put("accountUser", username)
                .put("accountPassword", password)
                .toString();
        return new Result(saved);
    }
}
