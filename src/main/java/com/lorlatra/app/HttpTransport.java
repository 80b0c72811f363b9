/*
 * Downloads a text resource over HTTP(S), following redirects by hand, with a byte cap, optional
 * cancellation and user-facing error messages. fetch validates the start address, then for at most
 * six hops opens a connection and maps the status code to a Failure. A 3xx response instead goes
 * through redirect, which resolves the Location, revalidates it and refuses to leave HTTPS. A 200
 * body is read into memory, decoded as UTF-8 and returned with the address it finally came from.
 * Failures marked retryable cover 5xx responses, timeouts and unresolved hosts.
 */
package com.lorlatra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

final class HttpTransport {
    /**
     * Incremented once per fetch call, before validation, so a chain of redirect hops counts as
     * one request and a rejected start address still counts.
     */
    static final AtomicInteger requests = new AtomicInteger();
    /**
     * finalUrl is the address after all redirects, which can differ from the one passed to fetch.
     */
    static final class Result { final String body, finalUrl; Result(String body, String finalUrl) { this.body = body; this.finalUrl = finalUrl; } }
    /**
     * Carries a message meant for the user; retryable marks failures that may succeed if the same
     * fetch is repeated.
     */
    static final class Failure extends IOException {
        final boolean retryable;
        Failure(String message) { this(message, false); }
        Failure(String message, boolean retryable) { super(message); this.retryable = retryable; }
    }

    static String redirect(String current, String location) throws Failure {
        if (location == null) throw new Failure("The service returned an incomplete redirect. Contact your service provider.");
        try {
            String next = Playlist.validateUrl(new URI(current).resolve(location).toString());
            if ("https".equalsIgnoreCase(new URI(current).getScheme()) && !"https".equalsIgnoreCase(new URI(next).getScheme()))
                throw new Failure("The service tried to switch to an unencrypted connection. Contact your service provider.");
            return next;
        } catch (IllegalArgumentException | URISyntaxException e) { throw new Failure("The service returned an invalid address."); }
    }

    static Result fetch(String initialUrl, int limit) throws IOException {
        return fetch(initialUrl, limit, null);
    }

    static Result fetch(String initialUrl, int limit, SignInRequest cancellation) throws IOException {
        requests.incrementAndGet();
        String url;
        // Any exception from validation is reported as an invalid address, and its cause is not
        // kept.
        try { url = Playlist.validateUrl(initialUrl); }
        catch (Exception e) { throw new Failure("The service address is invalid. Contact your service provider."); }
        // Redirects are followed manually so each hop can be validated.
        for (int redirects = 0; redirects < 6; redirects++) {
            // Checked before each hop, so a cancelled request stops without opening another
            // connection.
            if (cancellation != null) cancellation.check();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // With a cancellation, both timeouts shrink to the time it reports as remaining,
            // capped at 15 s to connect and 20 s to read.
            connection.setConnectTimeout(cancellation == null ? 15000 : Math.min(15000, cancellation.remaining()));
            connection.setReadTimeout(cancellation == null ? 20000 : Math.min(20000, cancellation.remaining()));
            // Automatic following is off, so every 3xx comes back here and goes through redirect's
            // checks.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", "LorlaTra/0.3");
            try {
                if (cancellation != null) cancellation.attach(connection);
                int status = connection.getResponseCode();
                // continue passes through finally first, so this connection is detached and closed
                // before the next hop.
                if (status >= 300 && status < 400) { url = redirect(url, connection.getHeaderField("Location")); continue; }
                if (status == 404) throw new Failure("The requested service could not be found. Contact your service provider.");
                if (status == 401 || status == 403) throw new Failure("The service refused access. Check your account details or contact your service provider.");
                if (status == 429) throw new Failure("Too many requests. Wait a moment and try again.");
                // Only server errors are retryable; 429 and the other 4xx codes are not.
                if (status >= 500) throw new Failure("The service is temporarily unavailable. Try again later.", true);
                // Any remaining status is rejected, including 2xx codes other than 200 and codes
                // below 200.
                if (status != 200) throw new Failure("The service returned an unexpected response. Try again later.");
                try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancellation != null) cancellation.check();
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // The cap counts raw bytes before decoding. With a limit of 10000, a first
                        // 8192-byte chunk passes, but a second full chunk would bring the total to
                        // 16384 and fails. A body of exactly limit bytes is accepted.
                        if (out.size() + n > limit) throw new Failure("The service response is too large to load. Contact your service provider.");
                        out.write(buffer, 0, n);
                    }
                    // This last check means a cancellation during the final read still discards
                    // the body.
                    if (cancellation != null) cancellation.check();
                    return new Result(new String(out.toByteArray(), StandardCharsets.UTF_8), url);
                }
            } catch (SocketTimeoutException e) { throw new Failure("The service took too long to respond. Please try again.", true); }
            catch (UnknownHostException e) { throw new Failure("The service address could not be reached. Please try again or contact your provider.", true); }
            catch (SSLException e) { throw new Failure("A secure connection to the service could not be established. Contact your provider."); }
            finally {
                // Runs on return, continue and every exception, so each connection is released on
                // every exit path.
                if (cancellation != null) cancellation.detach(connection);
                connection.disconnect();
            }
        }
        // Reached only after six responses that were all redirects.
        throw new Failure("The service redirected too many times. Contact your service provider.");
    }
}
