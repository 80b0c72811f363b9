/*
 * Runs the TV-side half of phone linking in a modal dialog: start() builds a LinkClient on a
 * daemon worker thread, and its listener callbacks are funnelled through update() onto the main
 * thread. The dialog then shows a code with a QR image and a countdown, an account confirmation,
 * or an error with a retry button. stop() is the single teardown point: show(), every retry,
 * error() and every dismissal call it, and the attempt token it returns from consent.reset() tags
 * each callback so that only the current attempt can change the UI. A confirmed account is handed
 * to signIn only after the dialog is dismissed.
 */
package com.lorlatra.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Locale;

/**
 * Owns its views, handler and countdown for one dialog instance; screen supplies the activity, the
 * sizing via d() and the styled views.
 */
final class PhoneLinkDialog {
    interface SignIn { void start(String username, String password); }

    private final SignInScreen screen;
    private final SignIn signIn;
    private final Dialog dialog;
    private final ImageView qr;
    private final TextView detail;
    private final TextView codeText;
    private final TextView timer;
    private final Button action;
    private final Button cancel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkConsent consent = new LinkConsent();
    private final String base = "https://tvlink.example/link";
    private LinkClient client;
    private long deadline;
    /**
     * Posts itself on the main handler until deadline passes. deadline is set from the waiting
     * callback and zeroed by stop().
     */
    private final Runnable countdown = new Runnable() { public void run() {
        long remaining = deadline - LinkClient.now();
        if (remaining <= 0) { expired(); return; }
        // Rounds up to whole seconds. For example, 61500 ms remaining gives (61500 + 999) / 1000 =
        // 62, shown as "Expires in 1:02".
        long seconds = (remaining + 999) / 1000;
        timer.setText(String.format(Locale.US, "Expires in %d:%02d", seconds / 60, seconds % 60));
        // Ticks at most once a second, but never past the deadline. With 400 ms left the next run
        // comes at 400 ms, sees remaining <= 0 and shows the expiry error.
        handler.postDelayed(this, Math.min(1000, remaining));
    }};

    PhoneLinkDialog(SignInScreen sourceScreen, SignIn signIn, Runnable onDismiss) {
        this.screen = sourceScreen;
        this.signIn = signIn;
        dialog = new Dialog(sourceScreen.activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside are ignored, so the dialog only closes through the cancel button,
        // Continue, or Back.
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout root = new LinearLayout(sourceScreen.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(d(26), d(20), d(26), d(20));
        root.setBackground(sourceScreen.background(0xFF1B2425, 0xFF45514E, 14));
        root.addView(sourceScreen.text("HIT FIRE TV", 14, sourceScreen.amber, true));
        root.addView(sourceScreen.text("Link this TV", 28, Color.WHITE, true));
        LinearLayout body = new LinearLayout(sourceScreen.activity);
        body.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, d(218)));
        qr = new ImageView(sourceScreen.activity);
        qr.setContentDescription("Scan this QR code with your phone");
        body.addView(qr, new LinearLayout.LayoutParams(d(200), d(200)));
        LinearLayout details = new LinearLayout(sourceScreen.activity);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(d(22), 0, 0, 0);
        body.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        detail = sourceScreen.text("", 17, Color.WHITE, false);
        detail.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        details.addView(detail);
        codeText = sourceScreen.text("", 32, sourceScreen.amber, true);
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        details.addView(codeText);
        timer = sourceScreen.text("", 14, 0xFFC5CFCD, false);
        details.addView(timer);
        LinearLayout buttons = new LinearLayout(sourceScreen.activity);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);
        action = button("Get new code");
        cancel = button("Use remote instead");
        // Both buttons get the same height and left margin, and they sit right-aligned in the
        // buttons row.
        for (Button button : new Button[] {action, cancel}) {
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, d(46));
            parameters.leftMargin = d(8);
            buttons.addView(button, parameters);
        }
        // These focus links rely on the ids that button() assigns with generateViewId.
        action.setNextFocusRightId(cancel.getId());
        cancel.setNextFocusLeftId(action.getId());
        cancel.setOnClickListener(v -> dismiss());
        dialog.setContentView(root);
        // Every way of closing the dialog passes through here, so the worker's client is cancelled
        // and the countdown stopped before the caller's callback runs.
        dialog.setOnDismissListener(d -> { stop(); onDismiss.run(); });
    }

    void show() {
        // The window only exists once the dialog is shown, so it is sized after show(): the
        // smaller of d(730) and the screen width minus d(24).
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(Math.min(d(730), screen.getWidth() - d(24)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        start();
    }

    /**
     * Guarded so that repeated calls, such as cancel after Continue, dismiss only once.
     */
    void dismiss() { if (dialog.isShowing()) dialog.dismiss(); }

    /**
     * Delegates to screen.d, so all sizes here follow the sign-in screen's scaling.
     */
    private int d(int value) { return screen.d(value); }

    private Button button(String label) {
        Button button = new Button(screen.activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setId(View.generateViewId());
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, d(15));
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(d(14), 0, d(14), 0);
        button.setTextColor(Color.WHITE);
        button.setBackground(screen.background(0xFF273130, 0xFF45514E, 7));
        // Swaps the text and background colours on focus, so the focused button stands out when
        // using a remote.
        button.setOnFocusChangeListener((v, focused) -> {
            button.setTextColor(focused ? 0xFF171B19 : Color.WHITE);
            button.setBackground(screen.background(focused ? screen.amber : 0xFF273130,
                    focused ? Color.WHITE : 0xFF45514E, 7));
        });
        return button;
    }

    private void start() {
        // Tears down any previous attempt first; the returned token identifies this attempt in
        // every update() call below.
        long attempt = stop();
        qr.setImageDrawable(null);
        qr.setVisibility(View.GONE);
        codeText.setText("");
        timer.setText("");
        detail.setText("Getting your code…");
        action.setVisibility(View.GONE);
        cancel.setText("Use remote instead");
        cancel.requestFocus();
        client = new LinkClient(base, new LinkClient.Listener() {
            public void waiting(String code, long expiresAt) {
                Bitmap drawing = null;
                // Drawing failures are swallowed. A null image hides the QR view, and the
                // instructions switch to text only.
                try { drawing = qrBitmap(base + "/#" + code); } catch (Exception qrError) { }
                final Bitmap image = drawing;
                update(attempt, () -> {
                    // The code may already have expired by the time this runs on the main thread.
                    if (LinkClient.now() >= expiresAt) { expired(); return; }
                    qr.setImageBitmap(image);
                    qr.setVisibility(image == null ? View.GONE : View.VISIBLE);
                    detail.setText((image == null ? "On your phone, visit " : "Scan the QR code, or visit ")
                            + base + " on your phone and enter this code.");
                    // Needs a code of at least four characters, or substring throws. For example,
                    // "ABCD1234" is shown as "ABCD 1234".
                    codeText.setText(code.substring(0, 4) + " " + code.substring(4));
                    deadline = expiresAt;
                    countdown.run();
                });
            }

            public void approved(String username, String password, long expiresAt) {
                update(attempt, () -> {
                    // A rejected offer is treated like an expired code.
                    if (!consent.offer(attempt, new LinkConsent.Account(username, password),
                            expiresAt, LinkClient.now())) { expired(); return; }
                    qr.setImageDrawable(null);
                    qr.setVisibility(View.GONE);
                    codeText.setText("");
                    detail.setText("Your phone sent the account “" + username
                            + "”. Continue with this account on this TV?");
                    cancel.setText("Cancel");
                    action.setText("Continue");
                    action.setVisibility(View.VISIBLE);
                    action.setOnClickListener(v -> {
                        // Re-checked at click time, so a confirmation left waiting past its expiry
                        // shows the expiry error instead of signing in.
                        LinkConsent.Account confirmed = consent.accept(LinkClient.now());
                        if (confirmed == null) { expired(); return; }
                        // The confirmed account is captured before dismissal, whose listener then
                        // runs stop() and the caller's onDismiss, and only then does sign-in
                        // begin.
                        dismiss();
                        signIn.start(confirmed.username, confirmed.password);
                    });
                    action.requestFocus();
                });
            }

            public void failed(String message) { update(attempt, () -> error(message)); }
        });
        // A daemon thread, so it never keeps the process alive on its own; it is stopped through
        // client.cancel() in stop().
        Thread worker = new Thread(client, "hitfire-phone-link");
        worker.setDaemon(true);
        worker.start();
    }

    // Stops the countdown and any running link client.
    private long stop() {
        handler.removeCallbacks(countdown);
        deadline = 0;
        if (client != null) { client.cancel(); client = null; }
        // Returns the next attempt token from consent, and start() uses it to tag its callbacks.
        return consent.reset();
    }

    private void update(long attempt, Runnable state) {
        // Callbacks may come from the worker thread, so they are posted to the main looper. They
        // run only while the dialog is showing and consent still accepts this attempt.
        handler.post(() -> { if (dialog.isShowing() && consent.current(attempt)) state.run(); });
    }

    private void expired() { error("This code expired. Create a new code to try again."); }

    private void error(String message) {
        // Stops the client and countdown before showing the message, so no late tick or callback
        // overwrites it.
        stop();
        timer.setText("");
        detail.setText(message);
        codeText.setText("");
        qr.setImageDrawable(null);
        qr.setVisibility(View.GONE);
        action.setText("Get new code");
        action.setVisibility(View.VISIBLE);
        // Retrying runs start() again, which builds a fresh client and token.
        action.setOnClickListener(v -> start());
        action.requestFocus();
    }

    private Bitmap qrBitmap(String text) throws Exception {
        int pixels = d(200);
        // Encodes at the full display size, so each bitmap pixel maps to one matrix cell.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, pixels, pixels);
        int[] data = new int[pixels * pixels];
        for (int y = 0; y < pixels; y++) for (int x = 0; x < pixels; x++)
            data[y * pixels + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(data, pixels, pixels, Bitmap.Config.ARGB_8888);
    }
}
