/*
 * Builds a full-screen frame in which a loading ring fills the area and a fixed-width sign-in card
 * sits centered above it, hidden until login() is called. login() stores the callback, swaps which
 * of the two is visible and sets the status text. The Sign in button and the keyboard's Done or
 * Enter both go through submit(), which does nothing until login() has supplied a callback. busy()
 * disables the inputs during a check, and enablePhoneLink() reveals a second button that shares
 * the row with Sign in.
 */
package com.lorlatra.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * MainActivity's screen: a loading ring until login() shows the username and password form.
 * Sizes go through d(), the activity's dp scale; text sizes use it as pixels.
 */
final class SignInScreen extends FrameLayout {
    final MainActivity activity;
    /**
     * Used for the loading ring, the small title, the stroke of a focused field and the fill of a
     * focused button.
     */
    final int amber = 0xFFFFC247;
    final LinearLayout form;
    final TextView status;
    final EditText username;
    final EditText password;
    final Button signIn;
    final Button phoneLink;
    private final View loading;
    private final LinearLayout card;
    /**
     * Null until login(), so presses before the form is shown run nothing.
     */
    private Runnable submit;

    SignInScreen(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(0xFF141C1B);
        loading = new View(activity) {
            // Drawn in 960x540 units, as the guide draws its loading ring.
            @Override protected void onDraw(Canvas canvas) {
                canvas.save();
                // Scales both axes so 960x540 coordinates fill the view; x 480 is the horizontal
                // center and y 245 sits a little above the vertical middle.
                canvas.scale(getWidth() / 960f, getHeight() / 540f);
                LoadingIndicator.draw(canvas, this, 480f, 245f, amber, "Loading…");
                canvas.restore();
            }
        };
        addView(loading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(d(32), d(24), d(32), d(24));
        card.setBackground(background(0xFF1B2425, 0xFF45514E, 14));
        // Hidden so only the loading view shows; login() makes it visible.
        card.setVisibility(GONE);
        card.addView(text("HIT FIRE TV", 14, amber, true));
        card.addView(text("Sign in", 28, Color.WHITE, true));
        status = text("", 16, 0xFFC5CFCD, false);
        // A polite live region lets screen readers announce the messages that login() and busy()
        // put here, without moving focus.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(0, d(4), 0, d(12));
        card.addView(status);

        form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        card.addView(form);
        username = field("Username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Done (or Enter) signs in like the button.
        password.setOnEditorActionListener((v, action, event) -> {
            // A hardware Enter reaches this listener as both a down and an up event, so the
            // sign-in runs only on the down event or when the IME sends Done with no event. True
            // is returned for both, so the up event is consumed too.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (action != EditorInfo.IME_ACTION_DONE && !enter) return false;
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) submit();
            return true;
        });
        form.addView(username, rowParameters(d(48)));
        form.addView(password, rowParameters(d(48)));

        LinearLayout buttons = new LinearLayout(activity);
        form.addView(buttons, rowParameters(d(46)));
        signIn = button("Sign in");
        signIn.setOnClickListener(v -> submit());
        phoneLink = button("Sign in with your phone");
        // Stays hidden until enablePhoneLink(); while it is GONE, its weight is ignored and Sign
        // in takes the whole row.
        phoneLink.setVisibility(GONE);
        buttons.addView(signIn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        right.leftMargin = d(10);
        buttons.addView(phoneLink, right);
        // These links need the ids that button() generates; without them, left and right focus
        // moves between the two buttons would have no target.
        signIn.setNextFocusRightId(phoneLink.getId());
        phoneLink.setNextFocusLeftId(signIn.getId());
        addView(card, new LayoutParams(d(520), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Leaves the loading state and shows the form with the message. */
    void login(String message, Runnable onSubmit) {
        submit = onSubmit;
        loading.setVisibility(GONE);
        card.setVisibility(VISIBLE);
        status.setText(message);
        // Focus moves to the username only if nothing in the card already holds it, so a second
        // login() call leaves the user where they were.
        if (!card.hasFocus()) username.requestFocus();
    }

    void enablePhoneLink(Runnable open) {
        phoneLink.setOnClickListener(v -> open.run());
        phoneLink.setVisibility(VISIBLE);
    }

    /** Locks the inputs while an account is checked, and shows the message. */
    void busy(boolean on, String message) {
        // Covers the phone button even while it is hidden; busy(false, ...) re-enables all four.
        for (View view : new View[] {username, password, signIn, phoneLink}) view.setEnabled(!on);
        status.setText(message);
    }

    private void submit() { if (submit != null) submit.run(); }

    int d(int value) { return activity.dp(value); }

    TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        // The size is given in pixels from d(size), so the value passed in is read as dp rather
        // than sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, d(size));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    Drawable background(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(d(radius));
        // Keeps the border at least one pixel wide when d(1) rounds down to 0.
        drawable.setStroke(Math.max(1, d(1)), stroke);
        return drawable;
    }

    private LinearLayout.LayoutParams rowParameters(int height) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        parameters.topMargin = d(10);
        return parameters;
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(activity);
        field.setId(View.generateViewId());
        field.setHint(hint);
        field.setSingleLine();
        field.setInputType(type);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(0xFF8D9997);
        field.setTextSize(TypedValue.COMPLEX_UNIT_PX, d(17));
        field.setPadding(d(14), 0, d(14), 0);
        field.setBackground(background(0xFF273130, 0xFF45514E, 7));
        // A new drawable is made on each focus change, switching only the stroke to amber while
        // focused.
        field.setOnFocusChangeListener((v, focused) ->
                field.setBackground(background(0xFF273130, focused ? amber : 0xFF45514E, 7)));
        return field;
    }

    // Styled as PhoneLinkDialog's buttons: amber with dark text while focused.
    private Button button(String label) {
        Button button = new Button(activity);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, d(16));
        button.setSingleLine();
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(d(14), 0, d(14), 0);
        // Removes the platform's default press animation, so only the drawable set below shows the
        // button's state.
        button.setStateListAnimator(null);
        button.setTextColor(Color.WHITE);
        button.setBackground(background(0xFF273130, 0xFF45514E, 7));
        button.setOnFocusChangeListener((v, focused) -> {
            button.setTextColor(focused ? 0xFF171B19 : Color.WHITE);
            button.setBackground(background(focused ? amber : 0xFF273130,
                    focused ? Color.WHITE : 0xFF45514E, 7));
        });
        return button;
    }
}
