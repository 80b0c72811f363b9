/*
 * Moves between the app's sections, each identified by its index in NAMES. go applies the
 * kids-profile limit, handles Exit, skips restarting the current section, and otherwise starts the
 * target screen. When go is given preview=true, it tags the intent, and the new screen must call
 * restorePreview to reopen its rail once. open shows the current screen's own rail, or hosts a
 * NavigationDrawer in a dialog whose selection feeds back into go. backExit keeps its double-press
 * timing in the static exitPress, which is shared by every screen.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

// Shared entry point for moving between the app's sections.
final class AppNavigation {
    /**
     * Zero means no press is pending; the value comes from elapsedRealtime, so changes to the wall
     * clock do not affect it.
     */
    static long exitPress; // Time of the last Back press for the double-back exit.
    /**
     * Intent extra key that go sets for previews and restorePreview removes after reading it.
     */
    static final String PREVIEW = "navigationPreview";
    /**
     * Also returned by section() for HomeActivity; it is the last NAMES entry.
     */
    static final int HOME = 8;
    static final String[] NAMES = {"Search", "TV", "Movies", "Shows", "Recordings", "My list", "Settings", "Exit", "Home"}; // Section indices: 0 search, 1 tv, 2 movies, 3 shows, 4 recordings, 5 list, 6 settings, 7 exit, 8 home.

    // Opens a section as a preview; the new screen reopens its navigation rail.
    static void preview(Activity activity, int destination) {
        go(activity, destination, true);
    }

    // Reopens the navigation rail on a screen that was started as a preview.
    static void restorePreview(Activity activity) {
        // Screens started without the preview extra are left unchanged.
        if (!activity.getIntent().getBooleanExtra(PREVIEW, false))
            return;
        // Removing the extra means a second call on the same intent returns early, so the rail is
        // restored only once.
        activity.getIntent().removeExtra(PREVIEW);
        // A screen that is already closing gets no rail.
        if (activity.isFinishing() || activity.isDestroyed())
            return;
        // Home and Recordings receive true here, where open() passes false for the normal case.
        if (activity instanceof HomeActivity)
            ((HomeActivity)activity).openNavigation(true);
        else if (activity instanceof BrowseActivity) {
            BrowseActivity browse = (BrowseActivity)activity;
            // Browse and Guide are restored by setting their state fields directly and calling
            // openInstant instead of open.
            browse.focus = 1;
            browse.rail.openInstant();
        } else if (activity instanceof GuideActivity) {
            GuideActivity guide = (GuideActivity)activity;
            // The drawer flag together with progress 1 puts the Guide drawer in its fully open
            // state.
            guide.drawer = true;
            guide.drawerProgress = 1;
            guide.rail.openInstant();
        } else if (activity instanceof RecordingsActivity)
            ((RecordingsActivity)activity).openNavigation(true);
        else
            open(activity);
    }

    // Exiting also closes the picture-in-picture window.
    static void backExit(Activity activity) {
        // When doubleBackExit is off (it defaults to on), a single Back press exits at once.
        if (!activity.getSharedPreferences("settings", Activity.MODE_PRIVATE).getBoolean("doubleBackExit", true)) {
            PipControl.close();
            activity.finishAffinity();
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Presses at 10000 and 11800 ms are 1800 ms apart, under 2500, so the app exits; resetting
        // to 0 means the next exit needs two presses again.
        if (exitPress > 0 && now - exitPress < 2500) {
            exitPress = 0;
            PipControl.close();
            activity.finishAffinity();
        } else {
            // A press that is too late only restarts the window: after 10000, a press at 13000
            // (3000 ms later) stores 13000 and shows the hint.
            exitPress = now;
            Toast.makeText(activity, "Press Back again to exit Hit Fire TV", Toast.LENGTH_SHORT).show();
        }
    }

    // Opens the screen's own navigation rail, or a full-screen drawer dialog for screens without one.
    static void open(Activity activity) {
        // Screens with their own rail are checked first; only the remaining screens reach the
        // dialog path below.
        if (activity instanceof HomeActivity) {
            ((HomeActivity)activity).openNavigation(false);
            return;
        }
        if (activity instanceof RecordingsActivity) {
            ((RecordingsActivity)activity).openNavigation(false);
            return;
        }
        if (activity instanceof GuideActivity) {
            ((GuideActivity)activity).openNavigation();
            return;
        }
        if (activity instanceof BrowseActivity) {
            ((BrowseActivity)activity).rail.open();
            return;
        }
        Dialog dialog = new Dialog(activity);
        NavigationDrawer drawer = new NavigationDrawer(activity, dialog);
        dialog.setContentView(drawer);
        Window window = dialog.getWindow();
        // A transparent window with a 0.22 dim lets the current screen show through behind the
        // rail.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setDimAmount(0.22f);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Every way of dismissing the dialog (Right, touch, SELECT) also closes the rail through
        // this listener.
        dialog.setOnDismissListener(d -> drawer.rail.close());
        // The drawer's return value decides whether the dialog still handles the key itself.
        dialog.setOnKeyListener((d, keyCode, event) -> drawer.key(keyCode, event));
        dialog.show();
        // MATCH_PARENT in both directions. It is set after show(), so the drawer's 960x540
        // scaling spans the whole screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Taking focus lets the drawer's key handling start right away.
        drawer.requestFocus();
        drawer.rail.open();
    }

    /**
     * The result is truncated: 12 at density 1.5 gives 18 px, and at density 1.33 gives 15
     * (15.96).
     */
    static int dp(Context context, int value) {
        return (int)(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a flat, left-aligned button with a 100 ms fade between its two states. When focused
     * it has dark text on a light fill passed through Appearance.color, so it follows the
     * selection colour; otherwise it has light text on a dark fill.
     */
    static Button button(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setPadding(dp(context, 12), 0, dp(context, 12), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // A state list is matched in order, so the focused entry must come before the empty
        // catch-all.
        button.setTextColor(new ColorStateList(new int[][] {new int[] {android.R.attr.state_focused}, new int[0]}, new int[] {0xFF111518, 0xFFF5F6F7}));
        StateListDrawable states = new StateListDrawable();
        states.setEnterFadeDuration(100);
        states.setExitFadeDuration(100);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Appearance.color(context, 0xFFD9DCDF));
        focused.setCornerRadius(8);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(0xFF232729);
        idle.setCornerRadius(8);
        states.addState(new int[0], idle);
        button.setBackground(states);
        return button;
    }

    // Section index of a screen: Home 8, Guide 1, Settings 6, Recordings 4, Browse 0/2/3/5 by mode, otherwise -1.
    static int section(Activity activity) {
        // Any Browse mode other than search, movie or series counts as My list (5). A result of -1
        // never equals a destination, so go always starts an activity from such a screen.
        return activity instanceof HomeActivity ? HOME
                : activity instanceof GuideActivity ? 1
                : activity instanceof SettingsActivity ? 6
                : activity instanceof RecordingsActivity ? 4
                : activity instanceof BrowseActivity ? (((BrowseActivity)activity).mode.equals("search") ? 0
                    : ((BrowseActivity)activity).mode.equals("movie") ? 2
                    : ((BrowseActivity)activity).mode.equals("series") ? 3 : 5)
                : -1;
    }

    static void go(Activity activity, int destination) {
        // Non-preview navigation.
        go(activity, destination, false);
    }

    // Opens a section; kids profiles may only reach Home, TV, Settings and Exit.
    static void go(Activity activity, int destination, boolean preview) {
        // This check runs before the Exit case, so Exit stays reachable for kids; a blocked
        // section only shows a toast.
        if (Profiles.kids() && destination != HOME && destination != 1 && destination != 6 && destination != 7) {
            Toast.makeText(activity, "Switch profiles to open this section", Toast.LENGTH_SHORT).show();
            return;
        }
        if (destination == 7) {
            // Confirmation is off unless enabled. "Stay" just closes the dialog. As with Back, the
            // picture-in-picture window is closed first.
            if (activity.getSharedPreferences("settings", Activity.MODE_PRIVATE).getBoolean("confirmExit", false)) {
                new TvDialog(activity).setTitle("Exit Hit Fire TV?").setPositiveButton("Exit", (d, w) -> { PipControl.close(); activity.finishAffinity(); }).setNegativeButton("Stay", null).show();
            } else { PipControl.close(); activity.finishAffinity(); }
            return;
        }
        // For a Browse screen the rail is shut with set(false) and the screen redrawn; any other
        // screen simply stays as it is.
        if (destination == section(activity)) {
            // Already on this section: close the rail instead of restarting it.
            if (activity instanceof BrowseActivity) {
                ((BrowseActivity)activity).focus = 1;
                ((BrowseActivity)activity).rail.set(false);
                ((BrowseActivity)activity).screen.invalidate();
            }
            return;
        }
        // Home and Guide use CLEAR_TOP|SINGLE_TOP, so an existing instance in the task is reused
        // and the screens above it are removed. Destinations 0, 2, 3 and 5 become Browse mode
        // strings that match section().
        Intent intent = (destination == HOME ? new Intent(activity, HomeActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                : destination == 1 ? new Intent(activity, GuideActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                : destination == 4 ? new Intent(activity, RecordingsActivity.class)
                : destination == 6 ? new Intent(activity, SettingsActivity.class)
                : new Intent(activity, BrowseActivity.class).putExtra("mode", destination == 0 ? "search"
                    : destination == 2 ? "movie" : destination == 3 ? "series" : "list"));
        if (preview)
            intent.putExtra(PREVIEW, true);
        // A Guide screen, or a screen section() does not recognise, is never finished here, so it
        // stays beneath the new section.
        activity.startActivity(intent);
        // No transition animation for previews and the Home, TV, Movies and Shows sections.
        if (preview || destination == HOME || destination == 1 || destination == 2 || destination == 3)
            activity.overridePendingTransition(0, 0);
        // Catalog pages are replaced rather than stacked, except when opening Settings.
        if (destination != 6 && (activity instanceof HomeActivity || activity instanceof BrowseActivity
                || activity instanceof SettingsActivity || activity instanceof RecordingsActivity))
            activity.finish();
    }

    // Navigation rail shown in a full-screen dialog for screens without their own rail. Touching or pressing right
    // of the rail closes it; SELECT opens the selected section.
    static final class NavigationDrawer extends View {
        final Activity owner;
        final Dialog dialog;
        final SideRail rail;

        NavigationDrawer(Activity activity, Dialog dialog) {
            super(activity);
            owner = activity;
            this.dialog = dialog;
            setFocusableInTouchMode(true);
            // The rail asks this view to redraw through invalidate.
            rail = new SideRail(activity, this::invalidate);
        }

        @Override protected void onDraw(Canvas c) {
            c.save();
            // The rail draws in a fixed 960x540 space; on a 1920x1080 view both scale factors are
            // 2.
            c.scale(getWidth() / 960.0f, getHeight() / 540.0f);
            rail.draw(c);
            c.restore();
        }

        boolean key(int code, KeyEvent event) {
            // Key-up events for the handled keys are consumed so the dialog's own handling doesn't
            // also react; all other keys pass through.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT
                        || code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                        || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_CENTER
                        || code == KeyEvent.KEYCODE_ENTER;
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                dialog.dismiss();
                return true;
            }
            // Back and the remaining D-pad keys go to the rail, whose return value decides whether
            // the dialog sees them.
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER)
                return rail.key(code, event);
            // Ignore key repeats so a held SELECT navigates only once.
            if (event.getRepeatCount() == 0) {
                // The selection is read before dismissing, and go then runs against the owning
                // activity.
                int selected = rail.selected;
                dialog.dismiss();
                go(owner, selected);
            }
            return true;
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Only ACTION_UP acts, but every event is consumed so the gesture stays with the
            // drawer.
            if (e.getAction() != MotionEvent.ACTION_UP)
                return true;
            // On a 1920-wide view a touch at x=600 maps to 300, which is past 220, so the drawer
            // closes.
            float x = e.getX() * 960.0f / getWidth();
            float y = e.getY() * 540.0f / getHeight();
            if (x > 220.0f) {
                dialog.dismiss();
                return true;
            }
            // A negative index means the row holds no section, and the drawer stays open.
            int section = SideRail.sectionAtY(y);
            if (section >= 0) {
                dialog.dismiss();
                go(owner, section);
            }
            return true;
        }
    }
}
