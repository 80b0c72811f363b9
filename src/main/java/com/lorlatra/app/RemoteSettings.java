package com.lorlatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Remote button mapping for the guide ("guide"), live TV ("live") and VOD ("vod"): the settings
 * page that chooses an action per button, and the key filter the screens put in front of their
 * own key handling.
 */
final class RemoteSettings {
    /** Key codes in the order of RemoteBindings.KEYS. */
    private static final int[] CODES = {KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN,
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_RED, KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_PROG_YELLOW, KeyEvent.KEYCODE_PROG_BLUE};
    /**
     * The actions each screen acts on: GuideActivity.remoteAction for the guide,
     * PlayerActivity.remoteAction for live TV (no next episode) and VOD (no channels or favorites).
     */
    private static final List<String> GUIDE = Arrays.asList("favorite", "groups", "search", "now", "play",
            "options", "settings", "up", "down");
    private static final List<String> LIVE = Arrays.asList("pause", "rewind", "forward", "restart", "favorite",
            "channelPrevious", "channelNext", "guide", "controls", "tools", "settings", "stop");
    private static final List<String> VOD = Arrays.asList("pause", "rewind", "forward", "restart", "episode",
            "guide", "controls", "tools", "settings", "stop");

    /**
     * One choice row per button, offering "Default" and the scope's actions, then a row that
     * restores every button of the scope to its default.
     */
    static void render(SettingsActivity s, String scope) {
        List<String> offered = scope.equals("guide") ? GUIDE : scope.equals("vod") ? VOD : LIVE;
        List<String> labels = new ArrayList<>(), values = new ArrayList<>();
        for (int index = 0; index < RemoteBindings.VALUES.length; index++) {
            String value = RemoteBindings.VALUES[index];
            if (!value.equals("default") && !offered.contains(value)) continue;
            labels.add(RemoteBindings.LABELS[index]);
            values.add(value);
        }
        for (int index = 0; index < RemoteBindings.KEYS.length; index++)
            s.choice(RemoteBindings.NAMES[index], "remote." + scope + "." + RemoteBindings.KEYS[index],
                    labels.toArray(new String[0]), values.toArray(new String[0]), "default");
        s.button("Restore default buttons", () -> s.confirm("Restore these remote buttons?", () -> {
            RemoteBindings.reset(s.prefs, scope);
            s.show();
        }));
        s.label("Arrow keys, OK and Back retain their navigation functions. Buttons left at Default keep "
                + "their usual function on this screen.", 14);
    }

    /**
     * Put in front of a screen's key handling. A button bound to an action in this scope is
     * consumed, down, repeats and up, and its action runs once per press on the main thread.
     */
    static final class Input {
        final SharedPreferences prefs;
        final String scope;
        final Consumer<String> action;
        final Handler handler = new Handler(Looper.getMainLooper());
        /** The key whose press was taken, so its repeats and key-up are taken too; -1 for none. */
        int held = -1;

        Input(Activity activity, String scope, Consumer<String> action) {
            prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            this.scope = scope;
            this.action = action;
        }

        /**
         * Returns true when the event was consumed. "default", unlisted keys and enabled=false
         * leave the key to the screen; a key-up is consumed only after its consumed press.
         */
        boolean key(KeyEvent event, boolean enabled) {
            int code = event.getKeyCode();
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (code != held) return false;
                held = -1;
                return true;
            }
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (event.getRepeatCount() > 0) return code == held;
            // A new press; the up of an earlier one may have gone to a dialog the action opened.
            if (held == code) held = -1;
            String bound = enabled ? binding(code) : null;
            if (bound == null) return false;
            held = code;
            handler.post(() -> action.accept(bound));
            return true;
        }

        /** The action bound to the key in this scope, or null. */
        String binding(int code) {
            for (int index = 0; index < CODES.length; index++) {
                if (CODES[index] != code) continue;
                String value = prefs.getString("remote." + scope + "." + RemoteBindings.KEYS[index], "default");
                return value.equals("default") ? null : value;
            }
            return null;
        }

        void close() { handler.removeCallbacksAndMessages(null); }
    }
}
