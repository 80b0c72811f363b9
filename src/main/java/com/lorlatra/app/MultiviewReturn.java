/*
 * Turns a picker activity's result into a channel: only RESULT_OK with a non-empty multiviewStream
 * extra matching a streamId in the current LiveSession snapshot, whose api passes
 * Profiles.current, yields one; everything else returns null.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Intent;

final class MultiviewReturn {
    static final int REQUEST = 4059;

    static Playlist.Channel selected(int result, Intent data) {
        if (result != Activity.RESULT_OK || data == null) return null;
        String streamId = data.getStringExtra("multiviewStream");
        LiveSession.Snapshot snapshot = LiveSession.peek();
        if (streamId == null || streamId.isEmpty() || snapshot == null || !Profiles.current(snapshot.api)) return null;
        for (Playlist.Channel channel : snapshot.channels)
            if (streamId.equals(channel.streamId)) return channel;
        return null;
    }

    private MultiviewReturn() {}
}
