/*
 * Runs app start-up and the sign-in screen, and moves to the guide once an account is stored.
 * onCreate starts a PIN check and, on a single worker thread, refreshes config and any saved
 * account. Both of those completions call enter(), which proceeds only once the activity is in the
 * foreground, ready, unlocked and not yet opened. Without a saved account, enter() shows the form.
 * The form's submit and the phone-link dialog both go through submitAccount, which runs
 * authenticate on the worker and calls enter() again on success, while lifecycle callbacks cancel
 * any request still in flight.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * One thread, so the start-up refresh and any later sign-in run one after another, never at
     * the same time.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    Vault vault;
    LinearLayout form;
    EditText username;
    EditText password;
    TextView status;
    Button signIn;
    boolean saved;
    boolean busy;
    boolean freshPlaylist;
    boolean foreground;
    boolean unlocked;
    /**
     * Guards against starting GuideActivity twice when several callbacks reach enter().
     */
    boolean opened;
    PhoneLinkDialog linkDialog;
    /**
     * Written on the worker inside authenticate and read on the main thread in onDestroy to
     * cancel; volatile makes the worker's write visible there.
     */
    volatile SignInRequest activeSignIn;
    /**
     * Set only for phone-link attempts; onPause cancels and clears it, which is how the failure
     * handler tells a cancel from a real error.
     */
    SignInRequest linkedSignIn;
    SignInScreen signInScreen;
    /**
     * Stays false until the start-up worker finishes, so enter(), openPhoneLink and submitAccount
     * wait for the saved-account check.
     */
    boolean ready;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        PinLock.session.clear();
        Appearance.applyDefaults(this);
        StartupService.sync(this);
        vault = new Vault(this);
        screen();
        // Either this callback or the worker's completion may run second; each calls enter(), and
        // only the later one passes all its checks.
        PinLock.startup(this, () -> {
            unlocked = true;
            enter();
        });
        worker.execute(() -> {
            try {
                AppConfig.sync(this);
                String json = vault.read();
                if (json != null) {
                    JSONObject account = new JSONObject(json);
                    // A saved account is signed in again only when it has a username and its
                    // stored source, with trailing slashes removed, no longer matches the
                    // configured service URL; a source that differs only by a trailing "/" is kept
                    // as is.
                    if (!account.optString("accountUser").isEmpty()
                            && !account.getString("source").replaceAll("/+$", "").equals(AppConfig.serviceUrl(this))) {
                        authenticate(account.getString("accountUser"), account.getString("accountPassword"));
                    }
                    LiveSession.prepare(this);
                    saved = true;
                }
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    ready = true;
                    enter();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    ready = true;
                    login("Your saved account could not be refreshed. Sign in to try again.");
                });
            }
        });
    }

    void screen() {
        signInScreen = new SignInScreen(this);
        form = signInScreen.form;
        status = signInScreen.status;
        setContentView(signInScreen);
    }

    void enter() {
        // Reached from the PIN callback, start-up completion, onResume and sign-in success; it
        // acts only once every condition holds and opened is still false.
        if (!foreground || !ready || !unlocked || opened || isDestroyed()) return;
        if (saved) {
            StartupRefresh.start(this, freshPlaylist);
            CatalogStore.warm(this);
            opened = true;
            startActivity(new Intent(this, GuideActivity.class));
            overridePendingTransition(0, 0);
            // finish() removes this activity, so Back from the guide does not return to sign-in.
            finish();
            return;
        }
        login("Sign in with your service username and password.");
    }

    void login(String message) {
        if (!unlocked) return;
        signInScreen.login(message, this::submit);
        username = signInScreen.username;
        password = signInScreen.password;
        signIn = signInScreen.signIn;
        signInScreen.enablePhoneLink(this::openPhoneLink);
    }

    void openPhoneLink() {
        // At most one dialog at a time; its close callback clears linkDialog and returns focus to
        // the phone-link button unless a sign-in is running.
        if (!ready || !unlocked || !foreground || saved || busy || linkDialog != null) return;
        linkDialog = new PhoneLinkDialog(signInScreen, (user, pass) -> submitAccount(user, pass, true),
                () -> {
                    linkDialog = null;
                    if (!busy && foreground) signInScreen.phoneLink.requestFocus();
                });
        linkDialog.show();
    }

    void submit() {
        if (busy) return;
        String user = username.getText().toString().trim();
        String pass = password.getText().toString();
        if (user.isEmpty()) { username.setError("Enter your username"); return; }
        if (pass.isEmpty()) { password.setError("Enter your password"); return; }
        submitAccount(user, pass, false);
    }

    private void submitAccount(String user, String pass, boolean linked) {
        // Re-checks every gate because the dialog callback can fire after the activity paused or
        // an account was saved.
        if (busy || !foreground || !ready || !unlocked || saved || opened || isFinishing() || isDestroyed()) return;
        busy = true;
        SignInRequest request = new SignInRequest(90000L);
        activeSignIn = request;
        if (linked) linkedSignIn = request;
        signInScreen.busy(true, "Checking your account…");
        worker.execute(() -> {
            try {
                authenticate(user, pass, request);
                stage("Preparing your channels…");
                LiveSession.prepare(this);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (linked) linkedSignIn = null;
                    password.setText("");
                    busy = false;
                    saved = true;
                    ready = true;
                    enter();
                });
            } catch (Exception e) {
                Log.w("HitFireSignIn", "open failed type=" + e.getClass().getSimpleName());
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // onPause cancels the linked request and nulls linkedSignIn, so a null here
                    // for a linked attempt means the user left rather than the service failing.
                    boolean canceled = linked && linkedSignIn == null;
                    if (linked) linkedSignIn = null;
                    busy = false;
                    signInScreen.busy(false, canceled ? "Phone sign-in canceled. Try a new code." : friendlyError(e));
                    (linked ? signInScreen.phoneLink : signIn).requestFocus();
                });
            }
        });
    }

    void stage(String message) {
        runOnUiThread(() -> {
            // Stage messages that arrive after the attempt ended are dropped so they cannot
            // overwrite the result text.
            if (!isDestroyed() && busy) status.setText(message);
        });
    }

    void authenticate(String user, String pass) throws Exception {
        authenticate(user, pass, new SignInRequest(90000L));
    }

    void authenticate(String user, String pass, SignInRequest signIn) throws Exception {
        long started = SystemClock.elapsedRealtime();
        // try-with-resources closes the request on every exit, success or failure.
        try (SignInRequest request = signIn) {
            request.check();
            // Published so onDestroy can also cancel the start-up re-sign-in, which does not pass
            // through submitAccount.
            activeSignIn = request;
            SignInClient.Result result = SignInClient.load(AppConfig.serviceUrl(this), user, pass, request, this::stage);
            request.check();
            stage("Saving your account…");
            try {
                // commit runs the vault write through the request; an interruption is rethrown
                // unchanged so friendlyError reports it as a timeout, while any other error
                // becomes an account-storage Problem.
                request.commit(() -> vault.write(result.saved));
            } catch (InterruptedIOException e) {
                throw e;
            } catch (Exception e) {
                throw new SignInClient.Problem("account-storage",
                        "Your account was verified, but it could not be saved on this device. "
                                + "Check available device storage and try again.", e);
            }
            // Passed to StartupRefresh.start by enter() after a sign-in made in this activity.
            freshPlaylist = true;
            Log.i("HitFireSignIn", "complete elapsedMs=" + (SystemClock.elapsedRealtime() - started));
        } catch (Exception e) {
            // Logs only the stage and the root exception type with elapsed time, then rethrows the
            // original exception.
            String stage = e instanceof SignInClient.Problem ? ((SignInClient.Problem) e).stage : "prepare";
            Throwable cause = e.getCause() == null ? e : e.getCause();
            Log.w("HitFireSignIn", "failed stage=" + stage + " type=" + cause.getClass().getSimpleName()
                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - started));
            throw e;
        } finally {
            // Cleared on every exit so onDestroy does not cancel a request that already ended.
            activeSignIn = null;
        }
    }

    /**
     * Problem and transport failures already carry user-facing text; other types map to fixed
     * messages, checked in this order.
     */
    static String friendlyError(Exception e) {
        if (e instanceof SignInClient.Problem) return e.getMessage();
        if (e instanceof InterruptedIOException) return "Sign-in took too long. Please try again.";
        if (e instanceof HttpTransport.Failure) return e.getMessage();
        if (e instanceof IllegalArgumentException) return "The service did not return a supported channel list. Contact your provider.";
        return "The account could not be opened on this device. Please try again or contact support.";
    }

    int dp(int value) { return AppNavigation.dp(this, value); }

    /**
     * While busy, the sign-in result calls enter() itself.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; if (!busy) enter(); }

    @Override protected void onPause() {
        foreground = false;
        if (linkDialog != null) linkDialog.dismiss();
        // Leaving the screen cancels a phone-link attempt; a form sign-in keeps running.
        if (linkedSignIn != null) { linkedSignIn.cancel(); linkedSignIn = null; }
        super.onPause();
    }

    @Override protected void onDestroy() {
        SignInRequest signIn = activeSignIn;
        // Cancel first, then shutdownNow interrupts the worker so a blocked request can end.
        if (signIn != null) signIn.cancel();
        worker.shutdownNow();
        super.onDestroy();
    }
}
