/*
 * Shows a dialog of a channel's past programmes and starts PlayerActivity on the provider's
 * archive stream for the one chosen. The settings and the channel's archiveDays are checked first.
 * A background thread then fetches the server timezone and the channel's programme table, and
 * filters them to the archive window. The list and the playback URL are built on the UI thread.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Lists past programmes from the provider's archive and plays the chosen one. */
final class Catchup {
	static void open(Activity activity, Playlist.Channel channel) {
		SharedPreferences p = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The setting defaults to "service", so only an explicit "none" blocks catch-up here.
		if (p.getString("catchupType", "service").equals("none")) { Toast.makeText(activity, "Catch-up is turned off in playlist settings.", Toast.LENGTH_SHORT).show(); return; }
		if (channel.archiveDays <= 0) { Toast.makeText(activity, "Your provider has not enabled catch-up for this channel.", Toast.LENGTH_LONG).show(); return; }
		Toast.makeText(activity, "Loading past programs…", Toast.LENGTH_SHORT).show();
		new Thread(() -> {
			try {
				ServiceApi api = new ServiceApi(activity);
				// The request with an empty action is used only for server_info.timezone, which is
				// passed on when building the archive URL.
				String zone = new JSONObject(api.request("")).getJSONObject("server_info").getString("timezone");
				List<GuideData.Program> programs = GuideData.parse(api.request("get_simple_data_table&stream_id=" + ServiceApi.encode(channel.streamId)));
				long now = System.currentTimeMillis();
				int limit = Integer.parseInt(p.getString("catchupDays", "0"));
				// Example: with catchupDays "3" and archiveDays 7 the window is 3 days, or
				// 259,200,000 ms. A setting of "0" uses the channel's full archive. A programme is
				// kept only if it has ended and began inside the window.
				int window = limit == 0 ? channel.archiveDays : Math.min(limit, channel.archiveDays);
				List<GuideData.Program> past = new ArrayList<>();
				for (GuideData.Program program : programs) if (program.end <= now && program.start >= now - window * 86_400_000L) past.add(program);
				// The dialog index `which` addresses this same reversed list.
				Collections.reverse(past);
				activity.runOnUiThread(() -> {
					if (activity.isDestroyed()) return;
					if (past.isEmpty()) { Toast.makeText(activity, "No past programs are available from the provider.", Toast.LENGTH_LONG).show(); return; }
					String[] labels = new String[past.size()]; SimpleDateFormat format = new SimpleDateFormat("EEE h:mm a", Locale.getDefault());
					for (int i = 0; i < labels.length; i++) labels[i] = format.format(new Date(past.get(i).start)) + " · " + past.get(i).title;
					new TvDialog(activity).setTitle(channel.name + " · Catch-up").setItems(labels, (dialog, which) -> {
						GuideData.Program program = past.get(which);
						try {
							// catchupOffset is in minutes, and it shifts both ends of the request:
							// 5 adds 300,000 ms. mediaKey still uses the unshifted start.
							long offset = Long.parseLong(activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("catchupOffset", "0")) * 60_000L;
							String url = CatchupPath.build(api.root, api.user, api.password, channel.streamId, program.start + offset, program.end + offset, zone);
							activity.startActivity(new Intent(activity, PlayerActivity.class).putExtra("url", url).putExtra("name", program.title).putExtra("vod", true).putExtra("scope", api.scope).putExtra("mediaKey", "archive:" + channel.streamId + ":" + program.start));
						} catch (Exception ignored) { Toast.makeText(activity, "The provider's archive address is unavailable.", Toast.LENGTH_LONG).show(); }
					}).show();
				});
			} catch (Exception ignored) {
				// Any failure on the thread ends here, including network and JSON errors and an
				// unparsable catchupDays.
				activity.runOnUiThread(() -> { if (!activity.isDestroyed()) Toast.makeText(activity, "Catch-up information could not be loaded.", Toast.LENGTH_LONG).show(); });
			}
		}, "HitFire archives").start();
	}
}
