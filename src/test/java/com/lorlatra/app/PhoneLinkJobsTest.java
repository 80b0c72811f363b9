package com.lorlatra.app;

import static com.lorlatra.app.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 5's jobs: sign-in by phone link from MainActivity's form against the stand-in's link host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PhoneLinkJobsTest {
    @Test
    public void aPhoneSendsTheAccountForTheShownCodeAndContinueSignsIn() throws Exception {
        start();
        MainActivity main = signInForm();
        main.signInScreen.phoneLink.performClick();
        Dialog dialog = dialog();
        String code = shownCode(dialog);
        assertTrue("the QR code is shown", qrShown(dialog));

        assertEquals(200, submitFromPhone(code, USER, PASSWORD));
        waitFor("the TV to ask", () -> findOrNull(root(dialog), "Continue with this account on this TV?") != null);
        find(root(dialog), "Your phone sent the account “demo”.");
        button(dialog, "Continue").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Checking your account…", main.status.getText().toString());
        follow(main, GuideActivity.class);
        assertEquals(USER, new JSONObject(new Vault(main).read()).getString("accountUser"));
    }

    @Test
    public void anExpiredCodeOffersANewOneAndCancelLeavesTheFormUsable() {
        start();
        standin.StandIn.linkExpiresIn(2);
        try {
            MainActivity main = signInForm();
            main.signInScreen.phoneLink.performClick();
            Dialog dialog = dialog();
            String first = shownCode(dialog);
            waitFor("the code to expire", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the countdown runs on the screen's clock
                return findOrNull(root(dialog), "This code expired.") != null;
            });
            standin.StandIn.linkExpiresIn(0);
            button(dialog, "Get new code").performClick();
            assertNotEquals(first, shownCode(dialog));

            button(dialog, "Use remote instead").performClick();
            idle();
            assertFalse(dialog.isShowing());
            assertNull(main.linkDialog);
            assertTrue(main.username.isEnabled() && main.signIn.isEnabled());
            assertTrue(main.signInScreen.phoneLink.isFocused());
        } finally {
            standin.StandIn.linkExpiresIn(0);
        }
    }

    private static View root(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Waits for the dialog to show a link code ("ABCD EF") and returns it as shown. */
    private static String shownCode(Dialog dialog) {
        String[] code = new String[1];
        waitFor("a link code", () -> {
            for (String text : texts(root(dialog))) if (text.matches("[A-Z0-9]{4} [A-Z0-9]+")) code[0] = text;
            return code[0] != null;
        });
        find(root(dialog), "https://tvlink.example/link on your phone and enter this code.");
        return code[0];
    }

    private static boolean qrShown(Dialog dialog) {
        return qr(root(dialog));
    }

    private static boolean qr(View view) {
        return first(view, v -> v instanceof ImageView && v.isShown() && ((ImageView) v).getDrawable() != null) != null;
    }

    private static Button button(Dialog dialog, String label) {
        Button found = Harness.button(root(dialog), label);
        assertNotNull("no button \"" + label + "\" in " + texts(root(dialog)), found);
        return found;
    }

    /** What a phone does on the link page: posts the code it was shown with the account. */
    private static int submitFromPhone(String code, String user, String password) throws Exception {
        HttpURLConnection phone = (HttpURLConnection) new URL("https://tvlink.example/link/submit").openConnection();
        phone.setRequestMethod("POST");
        phone.setDoOutput(true);
        phone.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] form = ("code=" + URLEncoder.encode(code, "UTF-8") + "&username=" + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = phone.getOutputStream()) { out.write(form); }
        try { return phone.getResponseCode(); } finally { phone.disconnect(); }
    }
}
