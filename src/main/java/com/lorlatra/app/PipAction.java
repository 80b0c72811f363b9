/*
 * Closes the picture-in-picture player when it receives the close action; any other action is
 * ignored.
 */
package com.lorlatra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PipAction extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("com.lorlatra.app.CLOSE_PIP".equals(intent.getAction())) PipControl.close();
    }
}
