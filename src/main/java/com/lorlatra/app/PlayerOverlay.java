/*
 * Draws the on-screen player controls over the video and turns remote keys into player, channel
 * and menu actions. Three modes share one set of fields: 0 is hidden (an optional clock only), 1
 * is the control bar (transport buttons for on-demand items, or programme info and channel tiles
 * for live), and 2 is the row of tool icons. key() changes mode, focus, tool, timeline and
 * seekPosition, then calls invalidate(); onDraw() paints the result on a 960×540 virtual canvas. A
 * main-looper Handler runs two runnables: tick repaints every 500 ms, and dismiss hides the
 * controls after a timeout that arm() schedules from settings. close() removes all handler
 * callbacks, dismisses any open panel and closes the artwork loader.
 */
package com.lorlatra.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/**
 * Bound to one PlayerActivity, whose settings, player and live-channel state it reads on every key
 * and frame; the dialog callbacks and clock runnables run on the main looper.
 */
final class PlayerOverlay extends View {
    final PlayerActivity activity;
    /**
     * The single Paint is shared by every drawing helper, and each helper sets the colour, shader,
     * style or size it needs first. text() and rect() clear any gradient shader, and icon() leaves
     * the style at FILL when it returns.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Carries both tick and dismiss, so close() can cancel everything with one
     * removeCallbacksAndMessages(null).
     */
    final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Given this::invalidate so the image loader can request a redraw of this view.
     */
    final Artwork art;
    /**
     * focus in the on-demand bar indexes Rewind, Play/Pause, Forward, Restart, Next (0–4). In the
     * live bar it indexes TV guide, History, then recent() channels from 2. tool indexes tools().
     */
    int mode = 0, focus = 1, tool = 0;
    /**
     * While timeline is set, Left/Right seek through the progress bar instead of moving focus.
     * While panelOpen is set, onDraw draws nothing and arm() schedules no auto-hide.
     */
    boolean timeline = false, panelOpen = false;
    /**
     * -1 means no pending position. When non-negative it is drawn in place of the player position,
     * OK seeks to it, Back discards it, and arm() keeps the controls up.
     */
    long seekPosition = -1;
    Dialog dialog;
    /**
     * Kept as one instance so removeCallbacks(dismiss) matches the Runnable that was posted.
     */
    final Runnable dismiss = this::hide;
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while controls are showing or the permanent clock is enabled.
            // Otherwise the chain ends on its own, with no separate stop needed.
            if (mode != 0 || activity.settings.getBoolean("alwaysClock", false)) {
                invalidate();
                clock.postDelayed(this, 500);
            }
        }
    };

    /**
     * Focusable even in touch mode, so it can hold focus and receive keys.
     */
    PlayerOverlay(PlayerActivity activity) {
        super(activity);
        this.activity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
        art = new Artwork(activity, this::invalidate);
    }

    /**
     * Resets scrub state. Focus defaults to Play/Pause (1) for on-demand and to the TV guide tile
     * (0) for live. The tick is removed before posting so two 500 ms chains never run at once. Any
     * running fade is cancelled and alpha forced to 1 so the controls appear fully opaque.
     */
    void show(int mode) {
        this.mode = mode;
        timeline = false;
        seekPosition = -1;
        focus = activity.vod ? 1 : 0;
        clock.removeCallbacks(tick);
        clock.post(tick);
        arm();
        animate().cancel();
        setAlpha(1);
        invalidate();
    }

    /**
     * Clears any pending hide first, then schedules a new one. No hide is scheduled while a panel
     * is open, a seek is pending, or the player is paused, so paused controls stay visible. With
     * the default "6" on-demand, hide runs after 6000 ms; a value of 0 keeps the controls until
     * dismissed.
     */
    void arm() {
        clock.removeCallbacks(dismiss);
        if (panelOpen || seekPosition >= 0 || activity.player != null && !activity.player.getPlayWhenReady())
            return;
        int seconds = Integer.parseInt(activity.settings.getString(
                activity.vod ? "controlsSeconds" : "liveControlsSeconds",
                activity.vod ? "6" : "10"));
        if (seconds > 0) clock.postDelayed(dismiss, seconds * 1000L);
    }

    /**
     * Cancels the hide timer and the repaint chain. The tick restarts only when the always-on
     * clock setting is set, so the clock keeps updating while the controls are hidden.
     */
    void hide() {
        mode = 0;
        timeline = false;
        seekPosition = -1;
        clock.removeCallbacks(dismiss);
        clock.removeCallbacks(tick);
        if (activity.settings.getBoolean("alwaysClock", false)) clock.post(tick);
        invalidate();
    }

    /**
     * Tears down everything this view started: all queued handler messages, the panel dialog if
     * one was created, and the artwork loader.
     */
    void close() {
        clock.removeCallbacksAndMessages(null);
        if (dialog != null) dialog.dismiss();
        art.close();
    }

    /**
     * Returns false for keys outside the handled set so the caller can process them. Handled keys
     * are consumed on both down and up, but only act on ACTION_DOWN. Media keys act in every mode;
     * Back and Menu come next, then D-pad keys depending on the mode.
     */
    boolean key(KeyEvent event) {
        int code = event.getKeyCode();
        // KEYCODE_DPAD_UP through KEYCODE_DPAD_CENTER are consecutive, so this range covers Up,
        // Down, Left, Right and Center.
        if (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU &&
                (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_CENTER) &&
                code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE &&
                code != KeyEvent.KEYCODE_MEDIA_PLAY && code != KeyEvent.KEYCODE_MEDIA_PAUSE &&
                code != KeyEvent.KEYCODE_MEDIA_REWIND && code != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD &&
                code != KeyEvent.KEYCODE_CHANNEL_UP && code != KeyEvent.KEYCODE_CHANNEL_DOWN &&
                code != KeyEvent.KEYCODE_MEDIA_NEXT && code != KeyEvent.KEYCODE_MEDIA_PREVIOUS) return false;
        // Up events of handled keys are swallowed so they do not reach other handlers after the
        // down event acted.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;

        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY ||
                code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Auto-repeat is ignored so holding the key does not flip playback back and forth.
            if (event.getRepeatCount() == 0) {
                if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) activity.toggle();
                else if (activity.player != null) {
                    // Play sets playWhenReady to true and Pause sets it to false. Both then show
                    // the bar, which also re-runs arm() for the new paused state.
                    activity.player.setPlayWhenReady(code == KeyEvent.KEYCODE_MEDIA_PLAY);
                    show(1);
                }
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_REWIND || code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Holding the key triples the step after a few repeats
            long step = buttonStep(code == KeyEvent.KEYCODE_MEDIA_REWIND);
            // Example: with seekRw "10" the step is 10000 ms. From repeat count 5, which is the
            // sixth down event, each press rewinds 30000 ms.
            activity.seek((code == KeyEvent.KEYCODE_MEDIA_REWIND ? -1 : 1) *
                    (event.getRepeatCount() > 4 ? step * 3 : step));
            return true;
        }
        if (code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            // Channel Up maps to a step of -1 and Channel Down to +1.
            if (activity.live != null) activity.live.step(code == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1);
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT) {
            // Acts only on the first press, for on-demand items, while another queue entry
            // remains. save() runs before switching so it acts on the item still playing.
            if (event.getRepeatCount() == 0 && activity.vod && activity.next < activity.queue.length()) {
                activity.save();
                activity.nextEpisode();
                show(1);
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            activity.restart();
            return true;
        }

        if (code == KeyEvent.KEYCODE_BACK) {
            // Back unwinds in order: a pending seek is cancelled first, then visible controls are
            // hidden, and only then does the activity return to the guide.
            if (seekPosition >= 0) {
                seekPosition = -1;
                timeline = false;
                arm();
                invalidate();
                return true;
            }
            if (mode != 0) hide();
            else activity.returnToGuide();
            return true;
        }
        if (code == KeyEvent.KEYCODE_MENU) {
            // Menu always opens the tool row at its first entry.
            tool = 0;
            show(2);
            return true;
        }

        // While hidden on live, Up/Down zap channels directly, but only when the "channelKeys"
        // setting is "channels"; any other value falls through and Up/Down just reveal the bar.
        if (mode == 0 && !panelOpen && !activity.vod &&
                (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) && activity.live != null &&
                activity.settings.getString("channelKeys", "channels").equals("channels")) {
            activity.live.step(code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1, false);
            return true;
        }
        // Any other handled key while hidden only reveals the bar. With directSeek on for
        // on-demand, Left/Right also enter the timeline and seek one step immediately.
        if (mode == 0) {
            show(1);
            if (activity.vod && activity.settings.getBoolean("directSeek", true) &&
                    (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                timeline = true;
                scrub(code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            }
            return true;
        }
        // From here the controls are visible, so every key restarts the auto-hide countdown.
        arm();
        if (mode == 2) {
            if (code == KeyEvent.KEYCODE_DPAD_UP) show(1);
            else if (code != KeyEvent.KEYCODE_DPAD_DOWN) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Clamped to the ends of tools(), with no wrap-around.
                    tool = Math.max(0, Math.min(tools().length - 1,
                            tool + (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                    invalidate();
                } else if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                    if (event.getRepeatCount() == 0) activateTool();
                }
            }
            return true;
        }
        // Down from the timeline returns focus to Play/Pause; from the button row it opens the
        // tool row.
        if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (timeline) {
                timeline = false;
                seekPosition = -1;
                focus = 1;
            } else {
                tool = 0;
                show(2);
            }
            invalidate();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_UP) {
            if (activity.vod) {
                timeline = true;
                invalidate();
            } else hide();
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (timeline) scrub(code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
            else {
                // focus is clamped to 0..count. On-demand stops at 4 (Next) or 3 (Restart). Live
                // stops at recent().size()+1: with 3 recent channels focus runs 0..4, and tile 4
                // is recent channel index 2.
                int count = activity.vod ? (activity.next < activity.queue.length() ? 4 : 3)
                        : 1 + recent().size();
                focus = Math.max(0, Math.min(count, focus +
                        (code == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
                invalidate();
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            // Holding OK triggers its action once.
            if (event.getRepeatCount() != 0) return true;
            if (timeline) {
                // Applies a pending position and leaves the timeline. Without a pending position
                // the playback position is left as it is.
                if (seekPosition >= 0 && activity.player != null) activity.player.seekTo(seekPosition);
                seekPosition = -1;
                timeline = false;
                arm();
                invalidate();
            } else if (activity.vod) {
                switch (focus) {
                    // Cases follow the button order drawn in onDraw; the default case is the Next
                    // button.
                    case 0 -> activity.seek(-seekStep());
                    case 1 -> activity.toggle();
                    case 2 -> activity.seek(seekStep());
                    case 3 -> activity.restart();
                    default -> {
                        activity.save();
                        activity.nextEpisode();
                        show(1);
                    }
                }
            } else {
                if (focus == 0) activity.returnToGuide();
                else if (focus == 1 && activity.live != null) activity.live.list(true, "");
                else {
                    if (activity.live != null) {
                        List<Playlist.Channel> recent = recent();
                        // Rechecked against a fresh recent() because that list can change after
                        // the tiles were drawn.
                        if (focus - 2 < recent.size()) activity.live.quickChange(recent.get(focus - 2));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Per-direction step from "seekRw" or "seekFf", falling back to "seekSeconds" (default "10").
     * The value is in seconds, so "15" gives 15000 ms.
     */
    long buttonStep(boolean rewind) {
        return Long.parseLong(activity.settings.getString(rewind ? "seekRw" : "seekFf",
                activity.settings.getString("seekSeconds", "10"))) * 1000;
    }

    long seekStep() {
        return Long.parseLong(activity.settings.getString("seekSeconds", "10")) * 1000;
    }

    /**
     * Seeks the player at once rather than storing a pending position. Does nothing for unseekable
     * media or when the duration is unknown; C.TIME_UNSET is negative, so the duration check
     * catches it.
     */
    void scrub(int direction) {
        if (activity.player == null || !activity.player.isCurrentMediaItemSeekable()) return;

        long duration = activity.player.getDuration();
        if (duration <= 0) return;

        long step = Long.parseLong(activity.settings.getString(direction < 0 ? "seekBack" : "seekForward",
                activity.settings.getString("seekSeconds", "10"))) * 1000;
        // Clamped to [0, duration-1]. Example: at 5000 ms with a 10000 ms back step, -5000 becomes
        // 0.
        long target = Math.max(0, Math.min(duration - 1, activity.player.getCurrentPosition() + direction * step));
        activity.player.seekTo(target);
        seekPosition = -1;
        arm();
        invalidate();
    }

    List<Playlist.Channel> recent() {
        if (activity.live == null) return Collections.emptyList();

        // Recent channels first, then quick favorites other than the one playing, without duplicates
        LinkedHashMap<String, Playlist.Channel> merged = new LinkedHashMap<>();
        // LinkedHashMap keyed by URL keeps first-insertion order. A favourite that is already
        // among the recents keeps its recent position, and the channel now playing is left out of
        // the favourites only.
        for (Playlist.Channel channel : activity.live.recent()) merged.put(channel.url, channel);
        for (Playlist.Channel channel : activity.live.quickFavorites)
            if (!channel.url.equals(activity.url)) merged.put(channel.url, channel);
        return new ArrayList<>(merged.values());
    }

    /**
     * activateTool() and icon() both match on these exact label strings.
     */
    String[] tools() {
        return PlayerMenu.visible(activity.settings, activity.vod, isFavorite());
    }

    boolean isFavorite() {
        // Favourite status is only known when the live source has a service api; it is looked up
        // by the hash of the playing URL.
        return activity.live != null && activity.live.api != null &&
                activity.live.favoriteHashes.contains(ServiceApi.hash(activity.url));
    }

    String favoriteLabel() {
        return isFavorite() ? "Remove favorite" : "Add to Favorites";
    }

    /**
     * Returns early without a live channel or api. refreshQuick() runs afterwards so recent() and
     * the tiles reflect the change.
     */
    void toggleFavorite() {
        if (activity.live == null || activity.live.api == null || activity.live.channel() == null) return;

        FavoriteSync.toggle(activity, activity.live.api, activity.live.channel());
        activity.live.refreshQuick();
        invalidate();
        arm();
    }

    void activateTool() {
        String[] tools = tools();
        // tools() is rebuilt on each call and its length can change, for example when the
        // favourite entry switches, so the stored index is clamped again first.
        tool = Math.max(0, Math.min(tool, tools.length - 1));
        String name = tools[tool];
        if (name.equals("Quick switch")) show(1);
        else if (name.equals("Add to Favorites") || name.equals("Remove favorite")) {
            if (activity.live == null || activity.live.api == null || activity.live.channel() == null) return;

            FavoriteSync.set(activity, activity.live.api, activity.live.channel(), name.equals("Add to Favorites"));
            activity.live.refreshQuick();
            invalidate();
            arm();
        } else if (name.equals("TV")) {
            // CLEAR_TOP returns to an existing guide activity in the task, closing activities
            // above it, and this player then finishes.
            activity.startActivity(new Intent(activity, GuideActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        } else if (name.equals("Picture-in-picture")) activity.pip();
        else if (name.equals("Video tracks")) activity.tracks(2);
        else if (name.equals("Audio tracks")) activity.tracks(1);
        else if (name.equals("Subtitles")) activity.tracks(3);
        else if (name.equals("Video size")) {
            panel("Video size", Arrays.asList("Normal", "Stretch", "Zoom"), index -> {
                // Index maps to the stored aspect value by position: 0 is fit, 1 is fill, 2 is
                // zoom. The label list and this array must stay aligned.
                activity.settings.edit().putString("aspect", (new String[]{"fit", "fill", "zoom"})[index]).apply();
                activity.resize();
            });
        } else if (name.equals("Playback speed")) {
            panel("Playback speed", Arrays.asList("0.75×", "Normal", "1.25×", "1.5×", "2×"), index -> {
                if (activity.player != null)
                    activity.player.setPlaybackSpeed((new float[]{0.75f, 1, 1.25f, 1.5f, 2})[index]);
            });
        } else if (name.equals("Sleep timer")) SleepTimer.choose(activity);
        else if (name.equals("Settings")) activity.startActivity(new Intent(activity, SettingsActivity.class));
        else if (name.equals("Channels list") && activity.live != null) activity.live.list(false, "");
        else if (name.equals("Search")) {
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint("Channel name");
            new TvDialog(activity).setTitle("Search channels").setView(input)
                    .setPositiveButton("Search", (dialog, which) -> {
                        if (activity.live != null) activity.live.list(false, input.getText().toString().trim());
                    }).setNegativeButton("Cancel", null).show();
        } else if (name.equals("Recordings")) {
            Playlist.Channel channel = activity.live == null ? null : activity.live.channel();
            // With a current channel, the recordings chooser opens for that stream. Otherwise the
            // recordings screen opens unfiltered.
            if (channel != null) RecordingsActivity.choose(activity, activity.name, channel.streamId);
            else activity.startActivity(new Intent(activity, RecordingsActivity.class));
        } else if (name.equals("Multiview")) {
            Playlist.Channel channel = activity.live == null ? null : activity.live.channel();
            // An empty stream extra is sent when no live channel is playing; the result is
            // returned under MultiviewReturn.REQUEST.
            activity.startActivityForResult(new Intent(activity, MultiViewActivity.class)
                    .putExtra("stream", channel == null ? "" : channel.streamId), MultiviewReturn.REQUEST);
        }
    }

    /**
     * Setting panelOpen blanks the overlay and blocks auto-hide until the dismiss listener clears
     * it and re-arms the timer. The dialog is replaced on each call, so close() only dismisses the
     * latest one.
     */
    void panel(String title, List<String> labels, IntConsumer click) {
        panelOpen = true;
        invalidate();
        clock.removeCallbacks(dismiss);
        dialog = new Dialog(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xf222272b);
        background.setCornerRadius(16);
        layout.setBackground(background);

        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextSize(24);
        header.setTextColor(0xffffffff);
        header.setPadding(16, 8, 8, 28);
        layout.addView(header);

        ListView list = new ListView(activity);
        list.setDivider(null);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return labels.size();
            }

            @Override
            public Object getItem(int position) {
                return labels.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convert, ViewGroup parent) {
                // Recycles the convert view when it is already a TextView.
                TextView view = convert instanceof TextView ? (TextView) convert : new TextView(activity);
                view.setText(labels.get(position));
                view.setTextSize(18);
                // Selected rows get dark text, and all others white, to contrast with the light
                // selector drawn behind them.
                view.setTextColor(new ColorStateList(new int[][]
                        {{android.R.attr.state_selected}, new int[0]}, new int[]{0xff111518, 0xffffffff}));
                view.setPadding(20, 18, 16, 18);
                return view;
            }
        });
        list.setSelector(new ColorDrawable(Appearance.color(activity, 0xffe0e2e4)));
        list.setDrawSelectorOnTop(false);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        dialog.setContentView(layout);
        // A transparent window lets the rounded GradientDrawable corners show, and clearing the
        // dim flag keeps the video undimmed behind the panel.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // The panel takes 34% of the screen width and 91% of its height, centred vertically
        // against the right edge.
        dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * .34),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * .91));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Dismissed before the callback runs, so panelOpen is cleared and the timer re-armed
            // even if the action opens something else.
            dialog.dismiss();
            click.accept(position);
            invalidate();
        });
        dialog.setOnDismissListener(dismissed -> {
            panelOpen = false;
            invalidate();
            arm();
        });
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Applied after show(). With RIGHT gravity, x is an offset from the right edge, here 2.5%
        // of the screen width.
        params.x = (int) (activity.getResources().getDisplayMetrics().widthPixels * .025);
        dialog.getWindow().setAttributes(params);
        list.requestFocus();
    }

    /**
     * Clears the shader so a leftover gradient does not tint the text. Sizes are in virtual units
     * scaled by the user text scale, and null is drawn as an empty string.
     */
    void text(Canvas canvas, String value, float x, float baseline, float size, int color, boolean bold) {
        paint.setShader(null);
        paint.setColor(Appearance.color(activity, color));
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size * Appearance.textScale(activity));
        canvas.drawText(value == null ? "" : value, x, baseline, paint);
    }

    /**
     * Measures at the same scaled size text() will use, with whatever typeface the paint currently
     * holds. The break width is reduced by 14 to leave room for the ellipsis.
     */
    String clip(String value, float width, float size) {
        if (value == null) return "";

        paint.setTextSize(size * Appearance.textScale(activity));
        if (paint.measureText(value) <= width) return value;

        return value.substring(0, paint.breakText(value, true, width - 14, null)) + "…";
    }

    void rect(Canvas canvas, float x, float y, float width, float height, int color, float radius) {
        paint.setShader(null);
        paint.setColor(Appearance.color(activity, color));
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    /**
     * Draws nothing until the loader has the image.
     */
    void bitmap(Canvas canvas, String path, float x, float y, float width, float height) {
        Bitmap image = art.get(path);
        if (image == null) return;

        // Fit inside the box, keeping the aspect ratio, centred
        float scale = Math.min(width / image.getWidth(), height / image.getHeight());
        float drawWidth = image.getWidth() * scale;
        float drawHeight = image.getHeight() * scale;
        paint.setColor(0xffffffff);
        canvas.drawBitmap(image, null, new RectF(x + (width - drawWidth) / 2, y + (height - drawHeight) / 2,
                x + (width + drawWidth) / 2, y + (height + drawHeight) / 2), paint);
    }

    /**
     * Examples: 3725000 ms gives "1:02:05", and 65000 ms gives "01:05". Negative values and
     * C.TIME_UNSET give "00:00".
     */
    String duration(long milliseconds) {
        if (milliseconds < 0 || milliseconds == C.TIME_UNSET) return "00:00";

        long seconds = milliseconds / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);

        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    String time(long milliseconds) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * An 880-unit track starting at x=40, with the fraction clamped to 0..1. For 0.25 the fill is
     * 220 wide and the knob sits at x=260, with a radius of 6 while scrubbing and 4 otherwise.
     */
    void bar(Canvas canvas, float y, float fraction) {
        rect(canvas, 40, y, 880, 3, 0xff66686a, 1);
        rect(canvas, 40, y, 880 * Math.max(0, Math.min(1, fraction)), 3, 0xff2196ed, 1);
        paint.setColor(Appearance.color(activity, 0xff91cdfa));
        canvas.drawCircle(40 + 880 * Math.max(0, Math.min(1, fraction)), y + 1.5f, timeline ? 6 : 4, paint);
    }

    void drawClock(Canvas canvas) {
        String pattern = activity.settings.getBoolean("clock24", false) ? "HH:mm" : "h:mm a";
        if (activity.settings.getBoolean("clockDate", true)) pattern = "EEE, MMM d, " + pattern;
        String value = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
        // The text size is set before measureText so a right-aligned clock ends at x=944.
        float size = Float.parseFloat(activity.settings.getString("clockSize", "18"));

        paint.setTextSize(size * Appearance.textScale(activity));
        String position = activity.settings.getString("clockPosition", "tr");
        // A position ending in "l" left-aligns at x=16; a position starting with "b" sits at the
        // bottom, 522 when hidden or 536 when the bar shows, otherwise at the top (28). Alpha
        // 0–255 goes into the top byte, so "128" gives 0x80ffffff.
        text(canvas, value, position.endsWith("l") ? 16 : 944 - paint.measureText(value),
                position.startsWith("b") ? (mode == 0 ? 522 : 536) : 28, size,
                (Integer.parseInt(activity.settings.getString("clockAlpha", "255")) << 24) | 0xffffff, false);
    }

    void infoCard(Canvas canvas, GuideData.Program now) {
        // The card sits at y=232 near the bottom, or at y=80 when the setting is off; without a
        // programme it shows the channel name and "Live".
        float y = activity.settings.getBoolean("infoCardBottom", true) ? 232 : 80;
        rect(canvas, 28, y, 904, 145, Appearance.panel(activity, 0xff191d20), 8);
        text(canvas, clip(now == null ? activity.name : now.title, 860, 22), 46, y + 31, 22, 0xffffffff, true);
        text(canvas, now == null ? "Live" : time(now.start) + " – " + time(now.end), 46, y + 57, 14, 0xffb7b9bb, false);
        text(canvas, clip(activity.name, 850, 14), 46, y + 80, 14, 0xff2196f3, true);

        if (now == null || !activity.settings.getBoolean("infoDescription", false)) return;

        // Up to two wrapped lines of the description
        String remaining = now.description;
        paint.setTextSize(13 * Appearance.textScale(activity));
        for (int line = 0; line < 2 && !remaining.isEmpty(); line++) {
            int count = paint.breakText(remaining, true, 856, null);
            // Stops if breakText fits no character, so the loop cannot spin on the same text.
            if (count == 0) break;

            text(canvas, remaining.substring(0, count), 46, y + 104 + line * 18, 13, 0xffc5c7c9, false);
            remaining = remaining.substring(count).trim();
        }
    }

    void badge(Canvas canvas) {
        if (activity.player == null || !activity.settings.getBoolean("playerInfo", true)) return;

        Format video = activity.player.getVideoFormat();
        Format audio = activity.player.getAudioFormat();
        // Builds text like "1920×1080   25 FPS   STEREO". Six audio channels read "6 CH", and the
        // string stays empty when no format is known.
        String value = video != null && video.width > 0 ? video.width + "×" + video.height : "";
        if (video != null && video.frameRate > 0) value += "   " + Math.round(video.frameRate) + " FPS";
        if (audio != null && audio.channelCount > 0)
            value += "   " + (audio.channelCount == 2 ? "STEREO" : audio.channelCount + " CH");
        text(canvas, value, 690, 414, 12, 0xffc5c7c9, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn while a panel covers the screen or in picture-in-picture (API 26+).
        if (panelOpen || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode()) return;

        canvas.save();
        // Everything is laid out on a 960×540 virtual canvas
        canvas.scale(getWidth() / 960f, getHeight() / 540f);
        if (mode == 0) {
            if (activity.settings.getBoolean("alwaysClock", false)) drawClock(canvas);
            // Each early return restores the canvas so save() and restore() stay balanced.
            canvas.restore();
            return;
        }

        // The bottom gradient fades from transparent at y=270 to 0xd9 black at 540; CLAMP keeps
        // the 230–270 strip transparent. The top band darkens the clock area.
        paint.setShader(new LinearGradient(0, 270, 0, 540, new int[]{0, 0xd9000000}, null,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 230, 960, 540, paint);
        paint.setShader(new LinearGradient(0, 0, 0, 85, 0x99000000, 0, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 960, 85, paint);
        paint.setShader(null);

        if (activity.settings.getBoolean("playerClock", true)) drawClock(canvas);
        Playlist.Channel current = activity.live == null ? null : activity.live.channel();
        if (current != null && activity.settings.getBoolean("playerGroup", true))
            text(canvas, current.group, 16, activity.settings.getBoolean("playerClock", true) &&
                    activity.settings.getString("clockPosition", "tr").equals("tl") ? 56 : 28, 16, 0xffffffff, false);

        if (mode == 2) {
            String[] tools = tools();
            tool = Math.max(0, Math.min(tool, tools.length - 1));
            // Shows a window of up to 9 tools, 106 units apart, with the selection at most in the
            // eighth slot. Example with 12 tools: tool 10 gives start min(3, 3) = 3, showing
            // 3..11, and tool 2 gives start 0.
            int start = Math.max(0, Math.min(tool - 7, tools.length - 9));
            for (int index = start; index < Math.min(tools.length, start + 9); index++) {
                float x = 68 + (index - start) * 106;
                boolean selected = index == tool;
                if (selected) {
                    paint.setColor(Appearance.color(activity, 0xffe0e2e4));
                    canvas.drawCircle(x, 472, 20, paint);
                }
                icon(canvas, tools[index], x, 472, selected ? 0xff101416 : 0xffa6a8aa);
                String label = clip(tools[index], 102, 12);
                // Sets typeface and scaled size so the label can be measured and centred under its icon.
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                paint.setTextSize(12 * Appearance.textScale(activity));
                text(canvas, label, x - paint.measureText(label) / 2, 509, 12,
                        selected ? 0xffffffff : 0xffa6a8aa, false);
            }
            canvas.restore();
            return;
        }

        if (activity.vod) {
            text(canvas, clip(activity.name, 620, 23), 40, 414, 23, 0xffffffff, true);
            badge(canvas);
            long duration = activity.player == null ? 0 : activity.player.getDuration();
            long position = seekPosition >= 0 ? seekPosition :
                    (activity.player == null ? 0 : activity.player.getCurrentPosition());
            bar(canvas, 437, duration > 0 ? (float) position / duration : 0);
            text(canvas, duration(position) + " / " + duration(duration), 40, 475, 16, 0xffffffff, false);

            // Icon x positions by focus index. Next (840) is drawn left of Restart (904) though it
            // comes after it in focus order.
            float[] icons = {428, 480, 532, 904, 840};
            String[] labels = {"Rewind", activity.player != null && activity.player.getPlayWhenReady()
                    ? "Pause" : "Play", "Forward", "Restart", "Next"};
            // The Next button exists only while another queue entry remains, matching the focus
            // limit in key().
            for (int index = 0; index < (activity.next < activity.queue.length() ? 5 : 4); index++) {
                if (!timeline && focus == index) {
                    paint.setColor(Appearance.color(activity, 0xffe0e2e4));
                    canvas.drawCircle(icons[index], 470, 20, paint);
                }
                icon(canvas, labels[index], icons[index], 470,
                        !timeline && focus == index ? 0xff101416 : 0xffaaaaaa);
            }
            if (timeline)
                text(canvas, seekPosition >= 0 ? "OK to seek · Back to cancel"
                        : "Left / Right to seek", 370, 508, 13, 0xffffffff, false);
        } else {
            GuideData.Program now = activity.live == null ? null : activity.live.now();
            GuideData.Program next = activity.live == null ? null : activity.live.next();
            if (activity.settings.getBoolean("infoCard", false)) infoCard(canvas, now);
            else {
                if (now != null && activity.settings.getBoolean("infoDescription", false))
                    text(canvas, clip(now.description, 880, 13), 40, 281, 13, 0xffc5c7c9, false);
                if (current != null && activity.settings.getBoolean("channelLogos", true))
                    bitmap(canvas, StorageFolders.logo(activity, current), 40, 304, 122, 66);
                text(canvas, clip(now == null ? activity.name : now.title, 735, 23), 180, 321, 23, 0xffffffff, true);
                // Minutes left until the programme ends, using integer division and floored at 0.
                text(canvas, now == null ? "Live" : time(now.start) + " – " + time(now.end) + "   " +
                        Math.max(0, (now.end - System.currentTimeMillis()) / 60000) + " min",
                        180, 349, 15, 0xffb7b9bb, false);
                // Prefixes a 1-based channel number when the live list has a current index.
                text(canvas, clip((activity.live != null && activity.live.current >= 0 ?
                        activity.live.current + 1 + "  " : "") + activity.name, 380, 15), 470, 349, 15,
                        0xffffffff, true);
                if (next != null) text(canvas, clip(time(next.start) + "   " + next.title, 700, 15),
                        180, 374, 15, 0xffb7b9bb, false);
            }
            bar(canvas, 387, now == null ? 0 :
                    (float) (System.currentTimeMillis() - now.start) / (now.end - now.start));

            // Tiles: TV guide, History, then the recent and favorite channels
            List<Playlist.Channel> recent = recent();
            // Shows a window of up to 7 tiles, 126 apart, scrolled so the focused tile is the last
            // visible one once focus passes 6. Focus 9 shows tiles 3..9.
            int start = Math.max(0, focus - 6);
            for (int index = start; index < Math.min(recent.size() + 2, start + 7); index++) {
                float x = 32 + (index - start) * 126;
                rect(canvas, x, 406, 118, 90, index == focus ? 0xee34383b : 0xd922272b, 7);
                if (index < 2) {
                    icon(canvas, index == 0 ? "TV" : "History", x + 59, 439, 0xffffffff);
                    text(canvas, index == 0 ? "TV guide" : "History", x + 22, 482, 17, 0xffffffff, false);
                } else {
                    Playlist.Channel channel = recent.get(index - 2);
                    bitmap(canvas, StorageFolders.logo(activity, channel), x + 16, 412, 86, 48);
                    if (activity.settings.getBoolean("recentNames", true))
                        text(canvas, clip(activity.live.rules.name(channel), 108, 13),
                                x + 5, 486, 13, 0xff8ccafb, false);
                }
            }
        }
        // A down chevron hint: Down opens the tool row.
        text(canvas, "⌄", 472, 526, 24, 0xffa0a0a0, false);
        canvas.restore();
    }

    /**
     * Draws centred on (x,y). Transport shapes are filled; the other icons are outlined in a
     * translated local space. Unmatched names, including "Playback speed", fall back to a "1×"
     * glyph.
     */
    void icon(Canvas canvas, String name, float x, float y, int color) {
        paint.setColor(Appearance.color(activity, color));
        paint.setStyle(Paint.Style.FILL);

        if (name.equals("Play") || name.equals("Pause")) {
            if (name.equals("Pause")) {
                canvas.drawRect(x - 6, y - 7, x - 2, y + 7, paint);
                canvas.drawRect(x + 2, y - 7, x + 6, y + 7, paint);
            } else triangle(canvas, x - 5, y - 8, x + 8, y, x - 5, y + 8);
            return;
        }

        if (name.equals("Forward") || name.equals("Rewind") || name.equals("Next")) {
            int direction = name.equals("Rewind") ? -1 : 1;
            // Two chevron triangles; direction -1 mirrors them for Rewind, and Next reuses the
            // Forward shape.
            triangle(canvas, x - 8 * direction, y - 6, x, y, x - 8 * direction, y + 6);
            triangle(canvas, x, y - 6, x + 8 * direction, y, x, y + 6);
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.save();
        canvas.translate(x, y);
        if (name.equals("TV")) {
            canvas.drawRoundRect(-10, -7, 10, 6, 1, 1, paint);
            canvas.drawLine(-4, 9, 4, 9, paint);
            canvas.drawLine(0, 6, 0, 9, paint);
        } else if (name.equals("Add to Favorites") || name.equals("Remove favorite")) {
            // Five-pointed star, filled when already a favorite
            Path star = new Path();
            // Ten vertices 36° apart, starting straight up, alternating outer radius 10 and inner
            // radius 4.5.
            for (int index = 0; index < 10; index++) {
                double angle = -Math.PI / 2 + index * Math.PI / 5;
                float radius = index % 2 == 0 ? 10 : 4.5f;
                float pointX = (float) Math.cos(angle) * radius;
                float pointY = (float) Math.sin(angle) * radius;
                if (index == 0) star.moveTo(pointX, pointY);
                else star.lineTo(pointX, pointY);
            }
            star.close();
            if (name.equals("Remove favorite")) paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(star, paint);
        } else if (name.equals("Search")) {
            canvas.drawCircle(-2, -2, 5, paint);
            canvas.drawLine(2, 2, 8, 8, paint);
        } else if (name.equals("Channels list")) {
            for (int index = -1; index <= 1; index++) {
                canvas.drawCircle(-8, index * 6, 1, paint);
                canvas.drawLine(-3, index * 6, 9, index * 6, paint);
            }
        } else if (name.equals("History") || name.equals("Restart")) {
            // A 290° arc starting at 210°, with an arrowhead at its open end.
            canvas.drawArc(-9, -9, 9, 9, 210, 290, false, paint);
            canvas.drawLine(-8, -8, -8, -1, paint);
            canvas.drawLine(-8, -1, -1, -1, paint);
            if (name.equals("History")) {
                canvas.drawLine(0, -5, 0, 0, paint);
                canvas.drawLine(0, 0, 4, 3, paint);
            }
        } else if (name.equals("Picture-in-picture") || name.equals("Video tracks") ||
                name.equals("Video size") || name.equals("Subtitles") || name.equals("Recordings")) {
            canvas.drawRoundRect(-10, -7, 10, 7, 1, 1, paint);
            if (name.equals("Picture-in-picture")) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, -4, 7, 2, paint);
            } else if (name.equals("Video tracks")) {
                Path path = new Path();
                path.moveTo(10, -2);
                path.lineTo(15, -6);
                path.lineTo(15, 6);
                path.lineTo(10, 2);
                canvas.drawPath(path, paint);
            } else if (name.equals("Video size")) {
                canvas.drawLine(-7, -4, -3, -4, paint);
                canvas.drawLine(-7, -4, -7, 0, paint);
                canvas.drawLine(7, 4, 3, 4, paint);
                canvas.drawLine(7, 4, 7, 0, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                // These text sizes are not scaled by the text-scale setting, unlike text().
                paint.setTextSize(name.equals("Subtitles") ? 10 : 8);
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                String label = name.equals("Subtitles") ? "CC" : "DVR";
                canvas.drawText(label, -paint.measureText(label) / 2, 3, paint);
            }
        } else if (name.equals("Audio tracks")) {
            Path speaker = new Path();
            speaker.moveTo(-9, -3);
            speaker.lineTo(-5, -3);
            speaker.lineTo(0, -8);
            speaker.lineTo(0, 8);
            speaker.lineTo(-5, 3);
            speaker.lineTo(-9, 3);
            speaker.close();
            canvas.drawPath(speaker, paint);
            canvas.drawArc(-1, -6, 9, 6, -70, 140, false, paint);
            canvas.drawArc(-3, -10, 15, 10, -65, 130, false, paint);
        } else if (name.equals("Multiview")) {
            for (int row = 0; row < 2; row++)
                for (int column = 0; column < 2; column++)
                    canvas.drawRect(-8 + column * 10, -8 + row * 10, -2 + column * 10, -2 + row * 10, paint);
        } else if (name.equals("Sleep timer")) {
            canvas.drawCircle(0, 1, 8, paint);
            canvas.drawLine(-3, -10, 3, -10, paint);
            canvas.drawLine(0, -4, 0, 1, paint);
            canvas.drawLine(0, 1, 4, 4, paint);
        } else if (name.equals("Settings")) {
            canvas.drawCircle(0, 0, 6, paint);
            canvas.drawCircle(0, 0, 2, paint);
            for (int index = 0; index < 8; index++) {
                double angle = index * Math.PI / 4;
                canvas.drawLine((float) Math.cos(angle) * 7, (float) Math.sin(angle) * 7,
                        (float) Math.cos(angle) * 10, (float) Math.sin(angle) * 10, paint);
            }
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(17);
            canvas.drawText("1×", -9, 6, paint);
        }
        canvas.restore();
        // Resets to FILL because the transport icons and other helpers assume a filled paint.
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Filled or outlined according to the paint's current style.
     */
    void triangle(Canvas canvas, float x1, float y1, float x2, float y2, float x3, float y3) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, paint);
    }
}
