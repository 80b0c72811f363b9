/*
 * Tracks the player activity through a weak reference so that picture-in-picture can be queried,
 * closed or brought back to full screen. params() builds a 16:9 setting with a single close
 * action. That action broadcasts to PipAction, which calls close(). owner must hold the player for
 * active, close and menu to act on anything.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.util.Rational;

import java.lang.ref.WeakReference;
import java.util.Collections;

final class PipControl {
    /**
     * Weak, so this static field does not keep a finished player alive; get() may return null at
     * any time.
     */
    static WeakReference<PlayerActivity> owner = new WeakReference<>(null);

    static boolean active() {
        PlayerActivity player = owner.get();
        return player != null && !player.isFinishing() && player.isInPictureInPictureMode();
    }

    static void close() {
        PlayerActivity player = owner.get();
        // Cleared before finishing, so active() turns false and a second close does nothing.
        owner.clear();
        if (player != null && !player.isFinishing()) player.finish();
    }

    static void menu(Activity activity) {
        new TvDialog(activity).setTitle("Picture-in-picture")
                .setItems(new String[]{"Close picture-in-picture", "Return to full screen"}, (dialog, which) -> {
                    PlayerActivity player = owner.get();
                    // The return choice reorders the existing player to the front and does nothing
                    // when no player is held.
                    if (which == 0) close();
                    else if (player != null) {
                        activity.startActivity(new Intent(activity, PlayerActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    static PictureInPictureParams params(PlayerActivity player) {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
        // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code.
        PendingIntent close = PendingIntent.getBroadcast(player, 91,
                new Intent(player, PipAction.class).setAction("com.lorlatra.app.CLOSE_PIP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        RemoteAction action = new RemoteAction(Icon.createWithResource(player, android.R.drawable.ic_menu_close_clear_cancel),
                "Close picture-in-picture", "Stop playback and close picture-in-picture", close);
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9))
                .setActions(Collections.singletonList(action))
                .build();
    }
}
