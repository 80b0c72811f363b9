package com.lorlatra.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as its users would under Robolectric: the stand-ins up, the app's own screens driven by keys. */
final class Harness {
    /** Accounts of the stand-in service (stubs/data/accounts.json). */
    static final String USER = "demo", PASSWORD = "demo123";

    private Harness() {}

    /** Starts the stand-ins (their controls and stored sync data cleared) and the device key store; call first in each test. */
    static void start() {
        standin.DeviceKeyStore.install();
        standin.StandIn.start();
        standin.StandIn.reset();
        LiveSession.clear();
        AccountSummary.clear();
        PinLock.session.clear();
    }

    /** Runs what is due on the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and main looper run until the condition holds (20 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the app run for a while in real time, with the main looper idled. */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start the given screen, then creates it from that intent as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        return launch(type, started(from, type));
    }

    /** Waits for the activity to start the given screen and returns the intent it used. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the app from MainActivity with no saved account and waits for the sign-in form. */
    static MainActivity signInForm() {
        MainActivity main = launch(MainActivity.class);
        waitFor("the sign-in form", () -> main.username != null && main.username.isShown());
        return main;
    }

    /** Signs in from the app's own form and returns the guide it opens, with its channels loaded. */
    static GuideActivity signIn() { return signInAs(USER, PASSWORD); }

    static GuideActivity signInAs(String user, String password) {
        MainActivity main = signInForm();
        main.username.setText(user);
        main.password.setText(password);
        main.signIn.performClick();
        GuideActivity guide = follow(main, GuideActivity.class);
        waitFor("the guide's channels", () -> LiveSession.peek() != null && !LiveSession.peek().channels.isEmpty());
        return guide;
    }

    /** Presses and releases a key on the activity, as a remote does. */
    static void key(Activity activity, int keyCode) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    /** The dialog in front, if any. */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown text view under the view whose text is exactly this. */
    static View exact(View view, String text) {
        return first(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
    }

    /** The first view under the view, itself included and depth first, that passes the test, or null. */
    static View first(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = first(((ViewGroup) view).getChildAt(i), test);
                if (hit != null) return hit;
            }
        return null;
    }

    /** The shown button under the view with this label. */
    static Button button(View view, String label) {
        return (Button) first(view, v -> v instanceof Button && v.isShown() && ((Button) v).getText().toString().equals(label));
    }

    /** The first text field under the view. */
    static EditText edit(View view) {
        return (EditText) first(view, v -> v instanceof EditText);
    }

    /** Every text shown under the view, depth first. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first shown view whose text contains the given words. */
    static TextView find(View root, String words) {
        TextView hit = findOrNull(root, words);
        assertNotNull("no view shows \"" + words + "\" in " + texts(root), hit);
        return hit;
    }

    static TextView findOrNull(View view, String words) {
        return (TextView) first(view, v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(words));
    }

    /** Draws the activity's window into target/screens/NAME.png and returns the picture. */
    static Bitmap shot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        idle();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return picture;
    }

    /** Opens Settings from the guide as a user does: Back opens the groups drawer, Back again the side rail, then Down to Settings and OK. */
    static SettingsActivity settings(GuideActivity guide) {
        waitFor("the guide to load", () -> guide.loaded);
        if (!guide.drawer) key(guide, KeyEvent.KEYCODE_BACK);
        key(guide, KeyEvent.KEYCODE_BACK);
        for (int i = 0; i < SideRail.rowCount(); i++) key(guide, KeyEvent.KEYCODE_DPAD_DOWN);
        key(guide, KeyEvent.KEYCODE_DPAD_CENTER);
        return follow(guide, SettingsActivity.class);
    }

    /** Clicks the settings row (or any clickable view) showing the given words, as OK on it does. */
    static void tap(View root, String words) {
        View view = find(root, words);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Types the digits on the PIN pad in front and presses Continue. */
    static void pin(String digits) {
        idle();
        android.app.AlertDialog pad = (android.app.AlertDialog) dialog();
        for (char digit : digits.toCharArray()) {
            TextView key = null;
            for (View v : views(pad.getWindow().getDecorView()))
                if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(String.valueOf(digit))) key = (TextView) v;
            assertNotNull("no PIN key " + digit, key);
            key.performClick();
        }
        pad.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Every view under the root, depth first. */
    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }
}
