/*
 * Plain JUnit checks of four sign-in rules, each calling the class under test directly with fixed
 * inputs. The rules are RSA config signature checking, a live catalog written as an M3U playlist
 * and parsed back, live category ordering from a captured provider order, and a one-time consent
 * offer tied to the latest attempt and a lapse time. The tests share no state.
 */
package com.lorlatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** The rules issue 4's and issue 5's jobs rest on: config signature, stored playlist, category order, link consent. */
public class SignInRulesTest {
    @Test
    public void configSignatureAcceptsOnlyThePayloadSignedByTheGivenKey() throws Exception {
        // Two RSA pairs at 1024 bits: the second supplies a well-formed public key that did not
        // make the signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair(), other = generator.generateKeyPair();
        byte[] payload = "{\"schema\":1,\"revision\":3}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(payload);
        byte[] signature = signer.sign();
        // For an RSA public key, getEncoded gives the standard X.509 encoding, and verify is
        // handed that byte form rather than a key object.
        byte[] key = pair.getPublic().getEncoded();

        assertTrue(ConfigSignature.verify(key, payload, signature));
        // The second-to-last byte of the payload is the digit 3 before the closing brace, so the
        // increment turns it into 4 ("revision":4). A one-byte change must fail verification.
        byte[] changed = payload.clone();
        changed[changed.length - 2]++;
        assertFalse(ConfigSignature.verify(key, changed, signature));
        assertFalse(ConfigSignature.verify(other.getPublic().getEncoded(), payload, signature));
    }

    @Test
    public void liveCatalogWritesTheM3uPlaylistReadsBack() throws Exception {
        // The category ids mix a string ("1") and a number (2), and the second name carries
        // escaped double quotes; both ids must still match their streams.
        String categories = "[{\"category_id\":\"1\",\"category_name\":\"News\"},{\"category_id\":2,\"category_name\":\"Say \\\"Hi\\\"\"}]";
        // Of three streams, the one with stream_id "x9" is expected to be dropped (two channels
        // result). The first has a newline in its name, and the third has tv_archive 0 with a
        // nonzero archive duration.
        String streams = "[{\"stream_id\":101,\"name\":\"Metro\\nNews\",\"category_id\":\"1\",\"stream_icon\":\"http://i.example/a.png\","
                + "\"added\":\"1700000000\",\"tv_archive\":1,\"tv_archive_duration\":7},"
                + "{\"stream_id\":\"x9\",\"name\":\"No id\",\"category_id\":\"1\"},"
                + "{\"stream_id\":\"202\",\"name\":\"Talk\",\"category_id\":\"2\",\"tv_archive\":0,\"tv_archive_duration\":5}]";
        // The username "a b" and password "p&w" go into the stream path URL-encoded: the space
        // becomes + and & becomes %26.
        List<Playlist.Channel> channels = Playlist.parse(
                LiveCatalog.playlist("http://service.example:25461", "a b", "p&w", categories, streams), "http://service.example:25461");

        assertEquals(2, channels.size());
        Playlist.Channel first = channels.get(0), second = channels.get(1);
        // The newline inside the stream name comes back as a single space.
        assertEquals("Metro News", first.name);
        assertEquals("News", first.group);
        assertEquals("101", first.streamId);
        assertEquals("http://i.example/a.png", first.logo);
        assertEquals(1700000000L, first.added);
        assertEquals(7, first.archiveDays);
        assertEquals("http://service.example:25461/live/a+b/p%26w/101.ts", first.url);
        // The double quotes in the category name come back as single quotes once written and
        // parsed.
        assertEquals("Say 'Hi'", second.group);
        // The archive flag is 0, so the duration of 5 is not used and archiveDays stays 0.
        assertEquals(0, second.archiveDays);
    }

    @Test
    public void liveCategoryOrderFollowsTheProviderAndAppendsUnknownGroups() throws Exception {
        // capture reduces the provider's category JSON to its stored order, kept under the
        // liveCategoryOrder key that from later reads.
        JSONObject stored = new JSONObject().put("liveCategoryOrder",
                LiveCategoryOrder.capture("[{\"category_name\":\"Sports \"},{\"category_name\":\"news\"},{\"category_name\":\"Kids\"}]"));
        List<String> playlist = List.of("Movies", "Kids", "news", "Local", "Sports");

        // Captured order first: "Sports " matches the playlist's "Sports" with its trailing space
        // ignored, then news, then Kids. Movies and Local are unknown to the provider and follow
        // in playlist order.
        assertEquals(List.of("Sports", "news", "Kids", "Movies", "Local"), LiveCategoryOrder.from(stored, playlist, false));
        // With true, the order is alphabetical and ignores case: lowercase news sorts between
        // Movies and Sports.
        assertEquals(List.of("Kids", "Local", "Movies", "news", "Sports"), LiveCategoryOrder.from(stored, playlist, true));
        // Without stored state, the playlist's own group order is returned unchanged.
        assertEquals(playlist, LiveCategoryOrder.from(null, playlist, false));
        // Captured names missing from the playlist are not added.
        assertEquals(List.of("Kids"), LiveCategoryOrder.from(stored, List.of("Kids"), false));
    }

    @Test
    public void linkConsentHoldsTheCurrentAttemptsOfferUntilItLapsesAndHandsItOutOnce() {
        LinkConsent consent = new LinkConsent();
        // Each reset starts a new attempt and returns its id, so stale is outdated as soon as
        // attempt exists.
        long stale = consent.reset(), attempt = consent.reset();
        LinkConsent.Account account = new LinkConsent.Account("demo", "demo123");

        assertFalse("stale attempt", consent.current(stale));
        // An offer for an outdated attempt is refused and leaves nothing to accept. The arguments
        // after the account are the lapse time, then the current time.
        assertFalse(consent.offer(stale, account, 5000, 1000));
        assertNull(consent.accept(1000));

        // An offer made at its own lapse time (5000 at 5000) counts as lapsed.
        assertFalse("already lapsed", consent.offer(attempt, account, 5000, 5000));
        assertTrue(consent.offer(attempt, account, 5000, 1000));
        // Accepting at exactly the lapse time fails, while 4999 below succeeds, so the lapse bound
        // is exclusive.
        assertNull("lapsed before Continue", consent.accept(5000));
        // A lapsed accept discards the offer: accepting later with an earlier time still finds
        // nothing.
        assertNull(consent.accept(1000));

        assertTrue(consent.offer(attempt, account, 5000, 1000));
        assertSame(account, consent.accept(4999));
        // An accepted offer is handed out once and then cleared.
        assertNull("accepted once", consent.accept(4999));

        assertTrue(consent.offer(attempt, account, 5000, 1000));
        // A new attempt drops the pending offer without any time passing.
        consent.reset();
        assertNull("a new attempt drops the offer", consent.accept(1000));
    }
}
