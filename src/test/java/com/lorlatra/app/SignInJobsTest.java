/*
 * Robolectric tests on the TV screen that drive sign-in from MainActivity after the harness's
 * start, using its signInForm, signIn, follow, launch and key helpers. They cover a typed sign-in
 * that saves the account in the Vault and opens GuideActivity with the channels LiveSession holds,
 * and refusals shown on the form with nothing saved. They also cover a relaunch that skips the
 * form, the remote config that is fetched but refused for its signature, and the side rail's
 * account summary.
 */
package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 4's jobs, each from MainActivity against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SignInJobsTest {
    /**
     * The typed username has spaces around it, yet the vault must hold USER itself. While the
     * check runs, the form shows its status and disables input.
     */
    @Test
    public void typedSignInStoresTheAccountAndOpensTheGuideWithTheServiceChannels() throws Exception {
        start();
        MainActivity main = signInForm();
        main.username.setText("  " + USER + " ");
        main.password.setText(PASSWORD);
        main.signIn.performClick();
        assertEquals("Checking your account…", main.status.getText().toString());
        assertFalse(main.username.isEnabled());
        GuideActivity guide = follow(main, GuideActivity.class);
        // The guide can open before its channels arrive, so the test waits for LiveSession to hold
        // a non-empty list before reading the ten names in order.
        waitFor("the guide's channels", () -> LiveSession.peek() != null && !LiveSession.peek().channels.isEmpty());
        assertTrue(main.isFinishing());
        // Vault.read returns the saved account as JSON text.
        JSONObject saved = new JSONObject(new Vault(guide).read());
        assertEquals(USER, saved.getString("accountUser"));
        assertEquals(PASSWORD, saved.getString("accountPassword"));
        List<String> names = new ArrayList<>();
        for (Playlist.Channel channel : LiveSession.peek().channels) names.add(channel.name);
        assertEquals(List.of("Metro News 24", "World Report", "KDFW FOX 4 Dallas", "Sports One HD", "Sports Two HD",
                "Sports Classics", "Cinema Plus", "Comedy Line HLS", "Unstable Channel", "Cartoon Time"), names);
    }

    @Test
    public void theFormShowsWhyAnAccountIsRefused() throws Exception {
        start();
        MainActivity main = signInForm();
        // With a password but no username, the form refuses locally with an error on the username
        // field.
        main.password.setText("x");
        main.signIn.performClick();
        assertEquals("Enter your username", String.valueOf(main.username.getError()));

        // A wrong password and an inactive account each bring their own message from the service's
        // answer.
        assertEquals("The service did not accept your username or password. Check both and try again.",
                refusal(main, USER, "wrong"));
        assertEquals("Your service account is not active. Contact your service provider.",
                refusal(main, "lapsed", "lapsed123"));
        // A null read means neither refusal stored an account.
        assertNull(new Vault(main).read());
    }

    @Test
    public void aSecondLaunchWithTheSavedAccountGoesStraightToTheGuide() {
        start();
        // The first activity is finished and LiveSession cleared, so the relaunch has only the
        // vault to go on.
        signIn().finish();
        LiveSession.clear();
        MainActivity again = launch(MainActivity.class);
        follow(again, GuideActivity.class);
        // username stays null because the form's views were never set up.
        assertNull("the form was never shown", again.username);
        assertTrue(again.isFinishing());
    }

    @Test
    public void eachLaunchFetchesTheRemoteConfigAndRefusesItsSignature() {
        List<String> fetched = new CopyOnWriteArrayList<>();
        // The JVM's response cache hears of every answered HTTP(S) request: here it only records the address.
        ResponseCache.setDefault(new ResponseCache() {
            @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) { return null; }
            @Override public CacheRequest put(URI uri, URLConnection connection) { fetched.add(uri.toString()); return null; }
        });
        try {
            start();
            MainActivity main = signInForm();
            assertTrue(fetched.toString(), fetched.contains("https://config.example/app-config.json"));
            // The stand-in's document is schema 1, revision 2, valid: only its signature keeps it out.
            assertFalse(main.getSharedPreferences("remote-config", 0).contains("revision"));
            assertEquals(AppConfig.DEFAULT_URL, AppConfig.serviceUrl(main));
        } finally {
            // The default cache is JVM-wide, so it is reset in finally to keep it out of later
            // tests.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void theSideRailShowsTheAccountSummaryFromTheService() {
        start();
        GuideActivity guide = signIn();
        waitFor("the guide to load", () -> guide.loaded);
        // Two back presses from the loaded guide expand the side rail.
        key(guide, KeyEvent.KEYCODE_BACK);
        key(guide, KeyEvent.KEYCODE_BACK);
        assertTrue(guide.rail.expanded);
        waitFor("the account summary", () -> guide.rail.account[0].equals("Status: Active"));
        // The expected expiry is 365 days from now, formatted as "MMM d, yyyy" in the default
        // locale.
        String expires = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 365 * 86_400_000L));
        assertEquals("Expires: " + expires, guide.rail.account[1]);
        // Any number of connections is accepted; the limit must be 2.
        assertTrue(guide.rail.account[2], guide.rail.account[2].matches("Connections: \\d+ / 2"));
    }

    /** Signs in with the account and returns the message the form shows once the service has answered. */
    private static String refusal(MainActivity main, String user, String password) {
        main.username.setText(user);
        main.password.setText(password);
        main.signIn.performClick();
        // busy turns false once the service has answered, and the form's fields must then be
        // enabled again.
        waitFor("the service's answer", () -> !main.busy);
        assertTrue(main.username.isEnabled());
        return main.status.getText().toString();
    }
}
