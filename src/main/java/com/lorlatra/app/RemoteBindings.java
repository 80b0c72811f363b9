package com.lorlatra.app;

import android.content.SharedPreferences;

/**
 * The remote buttons that can be given an action and the actions on offer. A binding is stored in
 * the "settings" preferences as "remote.&lt;scope&gt;.&lt;KEY&gt;" = one of VALUES; "default" (or no value)
 * leaves the button to the screen. Arrow keys, OK and Back are never listed.
 */
final class RemoteBindings {
    /** KeyEvent names without "KEYCODE_"; NAMES are their row captions, in the same order. */
    static final String[] KEYS = {"MENU", "MEDIA_PLAY_PAUSE", "MEDIA_REWIND", "MEDIA_FAST_FORWARD",
            "MEDIA_PREVIOUS", "MEDIA_NEXT", "CHANNEL_UP", "CHANNEL_DOWN", "GUIDE", "INFO",
            "PROG_RED", "PROG_GREEN", "PROG_YELLOW", "PROG_BLUE"};
    static final String[] NAMES = {"Menu button", "Play / pause button", "Rewind button", "Fast forward button",
            "Previous button", "Next button", "Channel up", "Channel down", "Guide button", "Info button",
            "Red button", "Green button", "Yellow button", "Blue button"};
    /**
     * The action names GuideActivity.remoteAction and PlayerActivity.remoteAction understand;
     * LABELS are their captions, in the same order.
     */
    static final String[] VALUES = {"default", "pause", "rewind", "forward", "restart", "favorite", "episode",
            "channelPrevious", "channelNext", "guide", "controls", "tools", "settings", "stop",
            "groups", "search", "now", "play", "options", "up", "down"};
    static final String[] LABELS = {"Default", "Play / pause", "Rewind", "Fast forward", "Restart", "Add / remove favorite",
            "Next episode", "Previous channel", "Next channel", "TV guide", "Show controls", "Playback tools",
            "Settings", "Stop playback", "Open groups", "Search channels", "Go to now", "Watch channel",
            "Channel options", "Move up", "Move down"};

    static void reset(SharedPreferences prefs, String scope) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : KEYS) editor.remove("remote." + scope + "." + key);
        editor.apply();
    }
}
