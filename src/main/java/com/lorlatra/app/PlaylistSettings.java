package com.lorlatra.app;

import android.content.Context;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The playlist settings pages, the channel-list refresh and the serial executor every guide update
 * runs on.
 */
final class PlaylistSettings {
    /**
     * One thread, so guide updates and the work queued behind them run in order.
     */
    static final ExecutorService guides = Executors.newSingleThreadExecutor();

    /** Per-activity state of the pages, kept as the tag of the settings content view. */
    static final class Pages {
        XtreamSettings account;
        Runnable observing;
    }

    /**
     * Fetches the live categories and streams again and stores the channel list as sign-in does.
     * Returns the number of channels; false from the vault means the account changed meanwhile.
     */
    static int refresh(Context c, ServiceApi api) throws Exception {
        String categories = api.request("get_live_categories"), streams = api.request("get_live_streams");
        String playlist = LiveCatalog.playlist(api.root, api.user, api.password, categories, streams);
        int count = Playlist.parse(playlist, api.root).size();
        JSONArray order = LiveCategoryOrder.capture(categories);
        // An unchanged list isn't written again: each vault write drops the live session, which the
        // guide may be loading at launch.
        if (playlist.equals(api.stored.optString("playlist"))
                && order.toString().equals(String.valueOf(api.stored.optJSONArray("liveCategoryOrder")))) return count;
        String saved = new JSONObject(api.stored.toString()).put("playlist", playlist)
                .put("liveCategoryOrder", order).toString();
        if (!new Vault(c).update(api.cacheScope, saved)) throw new Exception("Account changed");
        return count;
    }

    /**
     * Launch-time refresh of the channel list, on StartupRefresh's thread. A failure keeps the
     * saved list.
     */
    static void prepareStartup(Context context) {
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("playlistOnStart", true)) return;
        try { refresh(context, new ServiceApi(context)); } catch (Exception ignored) {}
    }

    static boolean render(SettingsActivity s) {
        if (s.page.equals("Playlists")) {
            Pages pages = pages(s);
            if (pages.account == null) {
                try { pages.account = new XtreamSettings(s, new ServiceApi(s)); }
                catch (Exception e) { s.label("Sign in to manage your playlist.", 14); return true; }
            }
            pages.account.render();
            // Favourites and viewing history sync with this account; how their last round went.
            s.label(FavoriteSync.status(s, pages.account.api), 14);
            s.label(ViewingSync.status(s, pages.account.api), 14);
            s.button("Catch-up", () -> s.openPage("Catch-up"));
            return true;
        }
        if (s.page.equals("Playlist account information")) {
            Pages pages = pages(s);
            // Redraws the page when the refreshed labels arrive; removed at the first change
            // after the activity is gone.
            if (pages.observing == null) pages.observing = AccountSummary.observe(s, () -> {
                if (s.isDestroyed()) pages.observing.run();
                else if (s.page.equals("Playlist account information")) s.show();
            });
            AccountSummary.refresh(s);
            for (String line : AccountSummary.read(s)) s.label(line, 14);
            return true;
        }
        return false;
    }

    static Pages pages(SettingsActivity s) {
        Object tag = s.content.getTag();
        if (tag instanceof Pages) return (Pages) tag;
        Pages pages = new Pages();
        s.content.setTag(pages);
        return pages;
    }

    /**
     * "Refresh channels and program guide": the channel list on the settings worker, then the
     * guide on guides; the result is told once both are done.
     */
    static void update(SettingsActivity s, ServiceApi api) {
        Toast.makeText(s, "Refreshing channels and program guide…", Toast.LENGTH_SHORT).show();
        Context app = s.getApplicationContext();
        s.worker.execute(() -> {
            int channels;
            try { channels = refresh(app, api); }
            catch (Exception e) {
                s.runOnUiThread(() -> { if (!s.isDestroyed()) Toast.makeText(s, "The channel list could not be refreshed. Your saved channels were kept.", Toast.LENGTH_LONG).show(); });
                return;
            }
            guides.execute(() -> {
                // Preparing the session again loads the stored list, which open guides pick up.
                try { EpgStore.updateAll(app, LiveSession.prepare(app).api); } catch (Exception ignored) {}
                String guide = EpgStore.prefs(app).getString("epgStatus", "");
                s.runOnUiThread(() -> {
                    if (s.isDestroyed()) return;
                    Toast.makeText(s, channels + " channels updated. " + guide, Toast.LENGTH_LONG).show();
                    s.show();
                });
            });
        });
    }
}
