/*
 * Runs a TV program guide that is drawn on one custom view, with a sliding category drawer, eight
 * channel rows over a half-hour timeline, and a small live preview player in the top-left corner.
 * onCreate loads the live session on a two-thread pool and then, on the UI thread, stores the
 * channels, builds the drawer menu and filters them into the visible list. ensureVisibleData asks
 * the pool for schedules and logos of the rows on screen, and the results come back through
 * runOnUiThread into maps that onDraw reads. Key handling moves the selection and the timeline
 * focus, previews a channel in place, or hands the running ExoPlayer to PlayerActivity through
 * GuidePlayback. The main-thread Handler drives the periodic refresh, the EPG notice, delayed
 * autopreview, OK-hold detection and the idle switch to full screen.
 */
package com.lorlatra.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * All layout is worked out in a virtual 960 by 540 space; the canvas, the preview view and every
 * translation scale it by the real frame size divided by 960 and 540.
 */
public final class GuideActivity extends Activity {
    /**
     * Two minutes in milliseconds, the same span as the "120" seconds default that
     * resetPreviewIdle reads from settings.
     */
    static final long PREVIEW_IDLE_MS = 120_000L;
    /**
     * Drawer width in virtual units. Guide content and the preview shift right by drawerProgress
     * times this width, so a fully open drawer moves them 308 units.
     */
    private static final int GUIDE_DRAWER_WIDTH = 308;
    /**
     * Translucent white for the one-unit line at the drawer's right edge; the surface tint below
     * is fainter and fills the whole drawer.
     */
    private static final int CATEGORY_EDGE_TINT = 0x18ffffff;
    private static final int CATEGORY_SURFACE_TINT = 0x06ffffff;
    /**
     * Posted on timer by resetPreviewIdle. When it fires, a preview that is still playing is
     * promoted to full screen.
     */
    final Runnable idleFullscreen = this::expandIdlePreview;

    /**
     * Nulls the field after closing it, so repeat calls do nothing. Every path that gives away,
     * replaces or releases the player calls this first, so recovery never acts on a player the
     * guide no longer owns.
     */
    void closeRecovery() {
        if (recovery != null) {
            recovery.close();
            recovery = null;
        }
    }

    /**
     * Cancels any pending countdown before scheduling a new one, so only one is ever queued. The
     * setting is in seconds: "120" gives 120000 ms and "0" gives 0, which schedules nothing.
     * Without window focus nothing is scheduled, and onWindowFocusChanged starts the countdown
     * again on return.
     */
    void resetPreviewIdle() {
        timer.removeCallbacks(idleFullscreen);
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        long delay = Long.parseLong(prefs.getString("previewSeconds", "120")) * 1000L;
        if (hasWindowFocus() && delay > 0L) timer.postDelayed(idleFullscreen, delay);
    }

    /**
     * Idle countdown target. If the preview is paused or buffering it checks again every 5 s
     * rather than giving up. Otherwise it finds the playing channel in the full list, detaches
     * recovery, the listener, watch-time tracking and the view, and offers the live player to
     * GuidePlayback with fullscreen set, so acceptPlayback does not take it back while
     * PlayerActivity runs.
     */
    void expandIdlePreview() {
        if (!hasWindowFocus() || isFinishing() || player == null) return;
        if (!player.isPlaying()) {
            timer.postDelayed(idleFullscreen, 5_000L);
            return;
        }
        Playlist.Channel active = null;
        for (Playlist.Channel channel : all) if (channel.url.equals(playing)) { active = channel; break; }
        // The playing URL can be missing from the current list after a playlist refresh; then the
        // preview just keeps running.
        if (active == null) return;
        String url = playing;
        String name = rules.name(active);
        closeRecovery();
        player.removeListener(previewListener);
        if (watchTime != null) {
            watchTime.close();
            watchTime = null;
        }
        preview.setPlayer(null);
        GuidePlayback.offer(player, url);
        GuidePlayback.fullscreen = true;
        // Must be cleared before stopPreview, which releases any player it still holds; the
        // handed-off player has to survive for PlayerActivity.
        player = null;
        stopPreview();
        // Request code 41 brings the played stream back through onActivityResult. Unlike
        // previewChannel, a normal group sends the channel's own group, while My Local TV keeps
        // its name and On Now widens to All channels with the Quick Find filter attached.
        startActivityForResult(new Intent(this, PlayerActivity.class)
                .putExtra("previewHandoff", true).putExtra("quietEntry", true)
                .putExtra("url", url).putExtra("name", name)
                .putExtra("liveGroup", category.equals("On Now")
                        ? "All channels" : category.equals("My Local TV") ? category : active.group)
                .putExtra("onNowFilter", category.equals("On Now") ? QuickFind.saved(this) : "")
                .putExtra("localTvCity", LocalTv.city(this)), 41);
        // A zero transition keeps the switch from the corner preview to full screen free of an
        // animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Focus loss, for example to a dialog, stops the idle countdown and any OK-hold detection.
     * okPending is cleared so a key-up that arrives after focus returns cannot start a preview.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) resetPreviewIdle(); else {
            timer.removeCallbacks(idleFullscreen);
            timer.removeCallbacks(holdChannel);
            okPending = false;
        }
    }

    /**
     * Shared throttle for up and down repeats in normal navigation and in favorite reordering; it
     * decides whether each repeat event moves the selection.
     */
    final NavigationRepeat navigationRepeat = new NavigationRepeat();

    FrameLayout frame;
    GuideCanvas canvas;
    SideRail rail;
    ChannelFrame channelFrame;
    PlayerView preview;
    ExoPlayer player;
    WatchTime watchTime;
    LiveRecovery recovery;
    Player.Listener previewListener;
    boolean previewActive;
    ChannelRules rules;
    /**
     * Two workers for the session load, schedule requests and logo downloads. Results are handed
     * back with runOnUiThread, and shutdownNow in onDestroy stops them.
     */
    final ExecutorService network = Executors.newFixedThreadPool(2);
    /**
     * Keyed by stream id. An id in checked is never fetched again until checked is cleared on a
     * new EPG epoch, and a failed load is stored as an empty list.
     */
    final Map<String, List<GuideData.Program>> schedules = new HashMap<>();
    final Map<String, Long> checked = new HashMap<>();
    /**
     * pending holds stream ids with a schedule request in flight; iconPending and iconFailed hold
     * logo URLs. Together they stop duplicate or repeated requests as rows scroll.
     */
    final Set<String> pending = new HashSet<>(), iconPending = new HashSet<>(), iconFailed = new HashSet<>();
    /**
     * LruCache counts entries here, so it keeps the 100 most recently used logo bitmaps, keyed by
     * logo URL.
     */
    final LruCache<String, Bitmap> icons = new LruCache<>(100);
    List<Playlist.Channel> all = new ArrayList<>(), visible = new ArrayList<>();
    LiveSession.Snapshot menuSnapshot;
    Set<String> favorites = new HashSet<>();
    final Set<String> unlockedChannels = new HashSet<>();
    RemoteSettings.Input remote;
    /**
     * Account values come from the session's stored API JSON; schedules are not fetched while user
     * is empty.
     */
    String root = "", user = "", password = "", category = "All channels", search = "", playing = "";
    Dialog channelMenu;
    /**
     * drawer is the target state of the category drawer, and drawerProgress is its animated
     * position. followNow keeps the timeline pinned to the current time until the user moves
     * right.
     */
    boolean favoritesOnly = false, drawer = false, loaded = false, followNow = true, reorderingFavorites, localHeld, localPending;
    /**
     * selection indexes visible and first is the top row shown. menuSelection indexes menu and
     * starts at 1, the My Local TV entry, before the menu exists.
     */
    int selection = 0, first = 0, menuSelection = 1, menuFirst = 0;
    List<String> menu = new ArrayList<>();
    /**
     * 1800000 ms is half an hour, so windowStart is floored to a half-hour boundary. For example,
     * 10:47 gives a window starting at 10:30.
     */
    long windowStart = System.currentTimeMillis() / 1800000L * 1800000L, focusTime = System.currentTimeMillis();
    float drawerProgress;
    TextView epgNotice;
    boolean epgWasLoading;
    /**
     * An uptime deadline in milliseconds after which guideLoading hides the finished notice.
     */
    long epgNoticeUntil;
    /**
     * The last EPG epoch and logo reset stamps this activity acted on; when a stored value
     * differs, the matching cache is cleared.
     */
    long epgReset, logoCacheReset;
    static final long EPG_NOTICE_MS = 3_000L;
    static final long EPG_ERROR_MS = 6_000L;
    ValueAnimator drawerAnimation;
    /**
     * The pre-draw listener that startPreviewWhenReady is waiting on, kept so it can be removed
     * before another start is armed.
     */
    ViewTreeObserver.OnPreDrawListener pendingPreviewStart;
    String pickedFavorite;
    Artwork catalogArtwork;

    /**
     * Warms the movie and series catalogs while the guide is open; nothing happens when
     * Profiles.kids() is true. When a snapshot arrives and is still current, up to seven item
     * images and the first item's backdrop at width 960 are requested through catalogArtwork. The
     * ready work runs on the UI thread and is dropped once the activity is destroyed, and failures
     * are ignored.
     */
    void warmCatalogs() {
        if (Profiles.kids()) return;
        catalogArtwork = new Artwork(this, () -> {});
        String[] types = {"movie", "series"};
        for (String type : types) CatalogStore.ensure(this, type, new CatalogStore.Callback() {
            @Override public void ready(CatalogStore.Snapshot snapshot) {
                runOnUiThread(() -> {
                    if (isDestroyed() || !CatalogStore.isCurrent(snapshot)) return;
                    for (int index = 0; index < Math.min(7, snapshot.items.size()); index++)
                        catalogArtwork.get(snapshot.items.get(index).image);
                    if (!snapshot.items.isEmpty()) catalogArtwork.get(snapshot.items.get(0).backdrop, 960);
                });
            }
            @Override public void failed(Exception failure) {}
        });
    }

    /**
     * Polls every 500 ms while started and moves through three states. While a guide load or
     * startup refresh runs, the loading notice shows. On the first poll after loading stops, a
     * ready or failure message shows for 3 or 6 s and the schedule cache is dropped if the epoch
     * moved. Later polls hide the notice once that deadline passes.
     */
    final Runnable guideLoading = new Runnable() { @Override public void run() {
        boolean active = EpgStore.prefs(GuideActivity.this).getBoolean("epgSourceEnabled", true)
                && (EpgStore.loading.get() > 0 || StartupRefresh.running.get());
        long now = SystemClock.uptimeMillis();
        if (active) {
            epgWasLoading = true;
            epgNotice.setText("Loading program guide (EPG)... Please wait!");
            epgNotice.setVisibility(View.VISIBLE);
        } else if (epgWasLoading) {
            epgWasLoading = false;
            boolean failed = EpgStore.prefs(GuideActivity.this).getString("epgStatus", "")
                    .startsWith("Update failed");
            epgNotice.setText(failed ? "Program guide update unavailable. Saved listings kept."
                    : "Program guide ready");
            // With now at 10000 ms of uptime, a successful refresh hides the notice at 13000 and a
            // failed one at 16000.
            epgNoticeUntil = now + (failed ? EPG_ERROR_MS : EPG_NOTICE_MS);
            // New listings may be available once a background refresh finishes.
            long latest = EpgStore.epoch(GuideActivity.this);
            // Clearing checked together with schedules is what lets ensureVisibleData request the
            // visible rows again; clearing schedules alone would leave the rows empty.
            if (latest != epgReset) {
                epgReset = latest;
                schedules.clear();
                checked.clear();
                ensureVisibleData();
                canvas.invalidate();
            }
        } else if (now >= epgNoticeUntil) {
            epgNotice.setVisibility(View.GONE);
        }
        // Reposts itself for as long as the activity is started; onStop removes it.
        timer.postDelayed(this, 500L);
    } };
    final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Runs every 30 s while started. It ends the whole task when the sleep timer has expired;
     * otherwise it adopts a replaced playlist, drops stale schedules, advances the timeline if
     * following now, redraws, and fetches any rows whose cache was cleared.
     */
    final Runnable tick = new Runnable() { @Override public void run() {
        if (SleepTimer.expired()) { finishAffinity(); return; }
        if (canvas != null) {
            // Pick up a playlist the session replaced while the guide was open.
            if (loaded && LiveSession.peek() != menuSnapshot) acceptPlaylistRefresh();
            // Drop cached schedules once the EPG store has new data.
            long epoch = EpgStore.epoch(GuideActivity.this);
            if (epoch != epgReset) { epgReset = epoch; schedules.clear(); checked.clear(); }
            // Keep the timeline on the current time while following now.
            if (followNow) { focusTime = System.currentTimeMillis(); windowStart = focusTime / 1800000L * 1800000L; }
            canvas.invalidate();
            ensureVisibleData();
        }
        timer.postDelayed(this, 30_000L);
    } };

    // Cache each channel URL's hash so filtering does not rehash every channel.
    final Map<String, String> channelKeys = new HashMap<>();

    // Previews the selection automatically once it has settled.
    final Runnable autoPreview = () -> {
        // Checked again when it fires, because the drawer, focus or playing channel may have
        // changed during the 600 ms delay. A selection that is already previewing is skipped, and
        // the guidePreview setting can turn autopreview off.
        if (hasWindowFocus() && !drawer && !rail.expanded && !visible.isEmpty()
                && !visible.get(selection).url.equals(playing)
                && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("guidePreview", true)) previewChannel();
    };
    /**
     * okPending is set on the first OK down in the channel list. okHeld is set when the 500 ms
     * hold fires, and it makes the following key-up skip the preview.
     */
    boolean okPending, okHeld;
    /**
     * Fires 500 ms after OK goes down; if the key is still down it marks the press as a hold and
     * opens channel options.
     */
    final Runnable holdChannel = () -> {
        if (okPending) { okHeld = true; channelOptions(); }
    };

    /**
     * Replaces the stored intent so applyHomeCategory reads the new launch's extras instead of the
     * first one's.
     */
    @Override protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyHomeCategory();
    }

    /**
     * Applies a home-screen jump to Favorites, My Local TV or All channels, and returns true only
     * when it did so. The extra is removed as soon as it is read, so a launch is applied once even
     * when its value is rejected. Before loading it returns false and leaves the extra, and
     * onCreate calls it again once the channels are ready.
     */
    boolean applyHomeCategory() {
        if (!loaded || !getIntent().hasExtra("homeCategory")) return false;
        String home = getIntent().getStringExtra("homeCategory");
        getIntent().removeExtra("homeCategory");
        if (!"Favorites".equals(home) && !"My Local TV".equals(home)
                && !"All channels".equals(home)) return false;
        search = "";
        favoritesOnly = "Favorites".equals(home);
        // Favorites is not a group of its own: it is favoritesOnly over All channels, the same
        // mapping chooseMenu uses.
        category = favoritesOnly ? "All channels" : home;
        favorites = FavoriteSync.read(this, Profiles.currentApi(), Profiles.active);
        rail.set(false);
        buildMenu();
        int entry = menu.indexOf(home);
        // Favorites and All channels can be hidden from the menu by settings. Then indexOf returns
        // -1, the drawer stays closed and the menu highlight falls back to entry 0.
        setDrawer(entry >= 0);
        menuSelection = Math.max(0, entry);
        filter();
        // The city prompt is posted so it opens after the current key or launch handling, and it
        // is skipped if the activity is closing by then.
        if ("My Local TV".equals(home) && LocalTv.city(this).isEmpty()) {
            canvas.post(() -> { if (!isFinishing() && !isDestroyed()) LocalTv.choose(this); });
        }
        return true;
    }

    /**
     * Builds the view tree in code: the guide canvas fills the frame, the preview player sits
     * above it and the EPG notice sits at the bottom right. The canvas takes focus to receive
     * keys. The session is then loaded on the network pool, since LiveSession.prepare and hashing
     * every channel URL are done off the main thread.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        warmCatalogs();
        remote = new RemoteSettings.Input(this, "guide", this::remoteAction);
        // Read now; favorites are read again with the session's API once it loads.
        favorites = FavoriteSync.read(this, Profiles.currentApi(), Profiles.active);
        frame = new FrameLayout(this);
        canvas = new GuideCanvas();
        // Called as the side rail slides. It moves the preview by the same amount the canvas
        // shifts its content; with the drawer fully open, no rail offset and a 1920 px wide frame,
        // that is 308 times 2, or 616 px.
        rail = new SideRail(this, () -> {
            preview.setTranslationX((drawerProgress*GUIDE_DRAWER_WIDTH+rail.offset()) * frame.getWidth() / 960f);
            canvas.postInvalidateOnAnimation();
        });
        frame.addView(canvas, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        preview = new PlayerView(this);
        preview.setUseController(false);
        // Keeps the last frame on screen while the player is reset between channels, instead of
        // going black.
        preview.setKeepContentOnPlayerReset(true);
        channelFrame = new ChannelFrame(preview);
        preview.setKeepScreenOn(true);
        preview.setFocusable(false);
        preview.setVisibility(View.GONE);
        frame.addView(preview);
        // Repositions the preview only when the frame's size actually changes, not on every layout
        // pass.
        frame.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right-left!=oldRight-oldLeft||bottom-top!=oldBottom-oldTop) positionPreview();
        });
        epgNotice = new TextView(this);
        epgNotice.setTextColor(0xffffc247);
        epgNotice.setTextSize(14f);
        epgNotice.setPadding(18, 10, 18, 10);
        epgNotice.setBackgroundColor(0xee1b2425);
        epgNotice.setFocusable(false);
        // A polite live region lets accessibility services announce the loading and ready messages
        // as the text changes.
        epgNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        epgNotice.setVisibility(View.GONE);
        FrameLayout.LayoutParams notice = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT);
        notice.setMargins(12, 12, 20, 12);
        frame.addView(epgNotice, notice);
        setContentView(frame);
        canvas.requestFocus();
        network.execute(() -> {
            try {
                LiveSession.Snapshot snapshot = LiveSession.prepare(this);
                JSONObject api = snapshot.api.stored;
                List<Playlist.Channel> channels = snapshot.channels;
                Map<String, String> keys = new HashMap<>();
                for (Playlist.Channel channel : channels) keys.put(channel.url, ServiceApi.hash(channel.url));
                runOnUiThread(() -> {
                    // The result is dropped if the activity is gone or the session has been
                    // replaced by a newer snapshot during the load.
                    if (isDestroyed() || LiveSession.peek() != snapshot) return;
                    root = api.optString("source");
                    user = api.optString("accountUser");
                    password = api.optString("accountPassword");
                    favorites = FavoriteSync.read(this, snapshot.api, Profiles.active);
                    all = channels;
                    channelKeys.putAll(keys);
                    rules = new ChannelRules(this, ServiceApi.hash(
                            root.replaceAll("/+$", "") + "\n" + user));
                    // loaded must be true before filter runs, because ensureVisibleData and
                    // applyHomeCategory both return early while it is false.
                    loaded = true;
                    buildMenu();
                    filter();
                    // A home-screen category wins over restoring the last channel, so the
                    // last-channel autoplay is skipped on that launch.
                    if (applyHomeCategory()) return;
                    restoreLastChannelOnOpen();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) { Toast.makeText(this, "Sign in to load your TV guide.", Toast.LENGTH_LONG).show(); finish(); }
                });
            }
        });
    }

    /**
     * Finds the stream id that previewChannel saved in "lastChannel" among the visible rows and
     * selects it without starting autopreview. A player waiting in GuidePlayback is adopted first;
     * otherwise the last channel is previewed only when it was found and autoplayLast is on.
     */
    void restoreLastChannelOnOpen() {
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        String lastId = prefs.getString("lastChannel", "");
        boolean lastFound = false;
        if (!lastId.isEmpty()) for (int i = 0; i < visible.size(); i++) {
            if (lastId.equals(streamId(visible.get(i)))) {
                selection = i; lastFound = true;
                // Fit the selected row's guide without starting autoplay.
                updateSelectedGuide(); break;
            }
        }
        if (GuidePlayback.pending != null) acceptPlayback();
        else if (lastFound && prefs.getBoolean("autoplayLast", false)) previewChannel();
    }

    /**
     * Ignores calls that do not change the target state. A running animation is cancelled and the
     * new one starts from the current progress, so reversing halfway slides back from where it is.
     * A duration of 0 when guide animations are off makes the drawer jump straight to its end
     * state.
     */
    void setDrawer(boolean open) {
        if (drawer == open) return;
        drawer = open;
        if (drawerAnimation != null) drawerAnimation.cancel();
        drawerAnimation = ValueAnimator.ofFloat(drawerProgress, open ? 1f : 0f);
        drawerAnimation.setDuration(getSharedPreferences("settings", MODE_PRIVATE)
                .getBoolean("guideAnimation", true) ? 180L : 0L);
        drawerAnimation.setInterpolator(new DecelerateInterpolator());
        // Each frame moves the preview view with the same formula the canvas uses, so the video
        // and the drawn box stay aligned during the slide.
        drawerAnimation.addUpdateListener(animation -> {
            drawerProgress = (float) animation.getAnimatedValue();
            preview.setTranslationX((drawerProgress*GUIDE_DRAWER_WIDTH+rail.offset()) * frame.getWidth() / 960f);
            canvas.postInvalidateOnAnimation();
        });
        drawerAnimation.start();
    }

    /**
     * Maps named actions from RemoteSettings.Input onto the same guide operations the keys use;
     * unknown names do nothing. For up and down on an empty list, size minus one is -1, and the
     * max with 0 keeps selection at 0.
     */
    void remoteAction(String action) {
        switch (action) {
            case "favorite" -> favorite();
            case "groups" -> setDrawer(true);
            case "search" -> showSearch();
            case "now" -> { followNow = true; fitTimeline(); canvas.invalidate(); }
            case "play" -> previewChannel();
            case "options" -> channelOptions();
            case "settings" -> startActivity(new Intent(this, SettingsActivity.class));
            case "up", "down" -> { selection = Math.max(0, Math.min(visible.size()-1, selection + (action.equals("up") ? -1 : 1))); selectedChanged(); }
        }
    }

    /**
     * Back while the drawer is already open expands the side rail beyond it.
     */
    void openNavigation() {
        setDrawer(true);
        rail.open();
    }

    /**
     * Adopts a newer session playlist, detected by comparing the session's snapshot object with
     * the one buildMenu stored. The selected channel is found again by URL and its scroll and
     * timeline are restored; first is capped at the selection so the list never starts below it.
     * If the channel is gone, the top-of-list, follow-now state that filter sets remains.
     */
    void acceptPlaylistRefresh() {
        LiveSession.Snapshot snapshot = LiveSession.peek();
        if (!loaded || snapshot == null || snapshot == menuSnapshot) return;
        String selected = visible.isEmpty() ? "" : visible.get(selection).url;
        int scroll = first;
        long focus = focusTime, start = windowStart;
        boolean follow = followNow;
        all = snapshot.channels;
        buildMenu();
        filter();
        for (int i = 0; i < visible.size(); i++) if (visible.get(i).url.equals(selected)) {
            selection = i;
            first = Math.max(0, Math.min(scroll, i));
            focusTime = focus;
            windowStart = start;
            followNow = follow;
            break;
        }
        ensureVisibleData();
        canvas.invalidate();
    }

    /**
     * Rebuilds the drawer from the fixed entries, those that are on in settings, followed by
     * playlist groups. Groups are collected in first-seen order without duplicates, and a group is
     * left out only when every one of its channels is hidden by rules. Ordering comes from
     * LiveCategoryOrder, which receives true when groupSort is "name".
     */
    void buildMenu() {
        String preserve = menuSelection >= 0 && menuSelection < menu.size() ? menu.get(menuSelection) : null;
        menuSnapshot = LiveSession.peek();
        menu.clear();
        menu.add("Search channels");
        menu.add("My Local TV");
        menu.add("On Now");
        if (!Profiles.kids()) menu.add("Sports Center");
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("showFavorites", true)) menu.add("Favorites");
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("showAllChannels", true)) menu.add("All channels");
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        for (Playlist.Channel channel : all) if (rules == null || !rules.hidden(channel)) groups.add(channel.group);
        List<String> playlistOrder = LiveCategoryOrder.from(menuSnapshot != null
                ? menuSnapshot.api.stored : null, groups,
                getSharedPreferences("settings", MODE_PRIVATE).getString("groupSort", "playlist").equals("name"));
        // The previously highlighted label keeps its place when it survives the rebuild. Otherwise
        // the entry for the current view is used, and 0 when that entry is missing too.
        menu.addAll(playlistOrder);
        // Keep the selected menu entry when it still exists after the rebuild.
        menuSelection = preserve != null && menu.contains(preserve)
                ? menu.indexOf(preserve) : Math.max(0, menu.indexOf(favoritesOnly ? "Favorites" : category));
    }

    /**
     * Rebuilds visible from all. Each channel must pass hiding, favorites, On Now Quick Find,
     * Local TV, group and search tests in turn. Filtering always resets the selection to the top
     * and the timeline to now, so callers that want to keep their place save the position before
     * the call and restore it after.
     */
    void filter() {
        String quick = QuickFind.saved(this);
        String localCity = LocalTv.city(this);
        visible = new ArrayList<>();
        for (Playlist.Channel channel : all) {
            if (rules != null && rules.hidden(channel)) continue;
            // Favorites hold hashed channel URLs, so membership is tested through the cached key,
            // not the URL.
            if (favoritesOnly && !favorites.contains(key(channel))) continue;
            if (category.equals("On Now") && !QuickFind.matches(quick, channel.name, channel.group,
                    favorites.contains(key(channel)), localCity)) continue;
            if (!favoritesOnly && category.equals("My Local TV") && !LocalTv.matches(this, channel)) continue;
            // Only a real playlist group restricts by channel.group; the four special views are
            // excluded from this test, and favorites-only ignores groups entirely.
            if (!favoritesOnly && !category.equals("My Local TV") && !category.equals("All channels") && !category.equals("On Now") && !channel.group.equals(category)) continue;
            // A case-insensitive substring match on the displayed name after channel rules; for
            // example, "news" matches "World NEWS HD".
            if (!search.isEmpty() && !rules.name(channel).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) continue;
            visible.add(channel);
        }
        if (rules != null) ChannelSorting.sort(this, visible, rules, favorites);
        // The favorites view is sorted again by the saved favorite order, which decides the final
        // row order there.
        if (favoritesOnly && rules != null) FavoriteOrder.sort(visible, rules);
        selection = 0; first = 0; followNow = true; focusTime = System.currentTimeMillis(); windowStart = focusTime / 1800000L * 1800000L; canvas.invalidate(); ensureVisibleData();
    }

    /**
     * Memoizes ServiceApi.hash per URL. onCreate fills the map in the background, so this usually
     * only hashes channels first seen after that.
     */
    String key(Playlist.Channel channel) {
        String cached = channelKeys.get(channel.url);
        if (cached != null) return cached;
        String created = ServiceApi.hash(channel.url);
        channelKeys.put(channel.url, created);
        return created;
    }

    // Prefer an explicit stream_id, else a numeric file name in the URL path
    // like /123.ts; otherwise empty.
    String streamId(Playlist.Channel channel) {
        if (!channel.streamId.isEmpty()) return channel.streamId;
        try {
            String path = new URI(channel.url).getPath();
            String last = path.substring(path.lastIndexOf('/') + 1).split("\\.")[0];
            return last.matches("[0-9]+") ? last : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Requests data for the same eight rows starting at first that onDraw shows. Nothing happens
     * before loading, so scrolling while loading starts no work.
     */
    void ensureVisibleData() {
        if (!loaded || isDestroyed()) return;
        for (int index = first; index < Math.min(visible.size(), first + 8); index++) {
            Playlist.Channel channel = visible.get(index);
            fetchSchedule(channel);
            fetchIcon(channel);
        }
    }

    /**
     * Skips channels without a stream id, accounts without a user, and ids already in flight or
     * already checked. The settings epgReset stamp is captured at request time; if it changed by
     * the time the response arrives, the response is dropped and the visible rows are asked for
     * again.
     */
    void fetchSchedule(Playlist.Channel channel) {
        String id = streamId(channel);
        if (id.isEmpty() || user.isEmpty() || pending.contains(id) || checked.containsKey(id)) return;
        pending.add(id);
        long resetAt = getSharedPreferences("settings", MODE_PRIVATE).getLong("epgReset", 0L);
        network.execute(() -> {
            List<GuideData.Program> programs = Collections.emptyList();
            // Any failure leaves an empty list, which is stored and marked checked like a real
            // answer, so the row shows no program information until the caches are next cleared.
            try { programs = EpgStore.load(this, LiveSession.prepare(this).api, id); } catch (Exception ignored) {}
            List<GuideData.Program> result = programs;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                pending.remove(id);
                if (resetAt != getSharedPreferences("settings", MODE_PRIVATE).getLong("epgReset", 0L)) {
                    // This in-flight response is stale; request the visible rows again.
                    ensureVisibleData();
                    return;
                }
                checked.put(id, System.currentTimeMillis());
                schedules.put(id, result);
                canvas.invalidate();
            });
        });
    }

    // Loads a channel logo from a content URI or over HTTP, downscaled to about 128 px.
    void fetchIcon(Playlist.Channel channel) {
        // Skips logos that are empty, cached, in flight or known to fail. HTTP downloads have 5 s
        // connect and read timeouts and stop past 1 MiB. The bytes are decoded once for bounds
        // only, then again with a sample size of the larger side divided by 128; a 1000 by 500
        // logo is decoded with inSampleSize 7.
        String url = StorageFolders.logo(this, channel);
        if (url.isEmpty() || icons.get(url) != null || iconPending.contains(url) || iconFailed.contains(url)) return;
        iconPending.add(url);
        network.execute(() -> {
            Bitmap image = null;
            try {
                if (url.startsWith("content:")) {
                    try (InputStream input = getContentResolver().openInputStream(Uri.parse(url))) {
                        image = Artwork.read(input, 128);
                    }
                } else {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Playlist.validateUrl(url)).openConnection();
                    try {
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[4096];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                // Going over 1048576 bytes throws, which lands in the catch below,
                                // so the logo is recorded as failed.
                                if (bytes.size() + count > 1_048_576) throw new IOException();
                                bytes.write(buffer, 0, count);
                            }
                            byte[] data = bytes.toByteArray();
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 128);
                            image = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        }
                    } finally { connection.disconnect(); }
                }
            } catch (Exception ignored) { image = null; }
            Bitmap icon = image;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                iconPending.remove(url);
                // Remember failures so later passes skip them.
                if (icon != null) icons.put(url, icon);
                else { iconFailed.add(url); StorageFolders.failedLogo(url);
                    // After StorageFolders.failedLogo records a content: failure, fetchIcon runs
                    // once more for the channel and looks the logo up again. The failed URL is
                    // already in iconFailed, so it is not requested a second time.
                    if (url.startsWith("content:")) fetchIcon(channel); }
                canvas.invalidate();
            });
        });
    }

    /**
     * Rows without a loaded schedule get an empty list, which onDraw shows as having no program
     * information.
     */
    List<GuideData.Program> programs(Playlist.Channel channel) { return schedules.getOrDefault(streamId(channel), Collections.emptyList()); }
    /**
     * Gives the program the header describes. On Now asks OnNow.current at the real time; the grid
     * uses the program whose start is at or before focusTime and whose end is after it, so a
     * program ending at exactly focusTime is not chosen.
     */
    GuideData.Program focused(Playlist.Channel channel) {
        // On Now always describes the program airing now.
        boolean nowOnly = category.equals("On Now");
        List<GuideData.Program> programs = programs(channel);
        if (nowOnly) return OnNow.current(programs, System.currentTimeMillis());
        // Otherwise describe the program at the focused time in the grid.
        for (GuideData.Program program : programs) {
            if (program.start <= focusTime && program.end > focusTime) return program;
        }
        return null;
    }

    void fitTimeline() {
        // While following now, or once focus has moved back to or before now, focus snaps to the
        // current time with a half-hour aligned window. GuideTimeline.liveWindow then fits the
        // window to the timeline width left over: 690 units, from x 270 to 960, minus drawer and
        // rail. A fully open drawer with no rail leaves 382.
        long now = System.currentTimeMillis();
        // Snap back to now while following it or once focus reaches the present.
        if (followNow || focusTime <= now) {
            followNow = true;
            focusTime = now;
            windowStart = now / 1800000L * 1800000L;
        }
        windowStart = GuideTimeline.liveWindow(windowStart, focusTime, now,
                690f - drawerProgress*GUIDE_DRAWER_WIDTH - rail.offset());
    }

    /**
     * Every move cancels the pending autopreview and, when guideAutoplay is on, schedules it 600
     * ms later. Holding a direction key therefore previews only the row the user stops on.
     */
    void selectedChanged() {
        timer.removeCallbacks(autoPreview);
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("guideAutoplay", false)) {
            timer.postDelayed(autoPreview, 600L);
        }
        updateSelectedGuide();
    }

    // Refits the timeline and scrolls the list around the selection.
    void updateSelectedGuide() {
        // Keeps the selection on the fourth visible row where possible. With 30 channels,
        // selection 10 gives first 7, selection 2 gives 0, and selection 28 gives 22, because the
        // list never scrolls past its last eight rows.
        fitTimeline();
        first = Math.max(0, Math.min(selection - 3, Math.max(0, visible.size()-8)));
        ensureVisibleData();
        canvas.invalidate();
    }

    /**
     * Runs for OK, play/pause, remote play, autopreview and autoplayLast. A locked channel asks
     * for the PIN once and then calls this again; the unlock entry is removed as soon as it is
     * used, so the next preview asks again. The chosen stream id is saved for the next launch, and
     * the call either opens full screen or starts or switches the corner preview.
     */
    void previewChannel() {
        resetPreviewIdle();
        if (visible.isEmpty()) return;
        Playlist.Channel channel = visible.get(selection);
        if (rules.locked(channel) && !unlockedChannels.contains(key(channel))) {
            PinLock.content(this, true, () -> {
                unlockedChannels.add(key(channel));
                previewChannel();
            });
            return;
        }
        unlockedChannels.remove(key(channel));
        if (!rules.locked(channel)) PinLock.resetOnUnblocked(this);
        getSharedPreferences("settings", MODE_PRIVATE).edit().putString("lastChannel", streamId(channel)).apply();
        // Open full screen when previews are off, direct full screen is on,
        // or the channel is already previewing.
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("directFullscreen", false)
                || !getSharedPreferences("settings", MODE_PRIVATE).getBoolean("guidePreview", true)
                || (channel.url.equals(playing) && player != null)) {
            // Hand the running preview over to the full-screen player.
            boolean seamless = channel.url.equals(playing) && player != null;
            // Handing over means full screen continues the same live player without reconnecting;
            // the same detach steps as expandIdlePreview apply.
            if (seamless) {
                closeRecovery();
                player.removeListener(previewListener);
                if (watchTime != null) { watchTime.close(); watchTime = null; }
                preview.setPlayer(null);
                GuidePlayback.offer(player, playing);
                GuidePlayback.fullscreen = true;
                player = null;
            }
            // player is already null when handing over, so this only clears the preview state;
            // without a handover it releases the preview before full screen opens its own player.
            stopPreview();
            startActivityForResult(new Intent(this, PlayerActivity.class)
                    .putExtra("previewHandoff", seamless)
                    .putExtra("quietEntry", true)
                    .putExtra("url", channel.url).putExtra("name", rules.name(channel))
                    .putExtra("liveGroup", category.equals("On Now")
                            ? "All channels" : category)
                    .putExtra("onNowFilter", category.equals("On Now") ? QuickFind.saved(this) : "")
                    .putExtra("localTvCity", LocalTv.city(this))
                    .putExtra("liveFavorites", favoritesOnly), 41);
            overridePendingTransition(0, 0);
            return;
        }
        // Only a new channel, or no player at all, does work here; previewing the channel already
        // playing has already gone to full screen above.
        if (player == null || !channel.url.equals(playing)) {
            // A new player is created only from idle, with watch-time tracking, live recovery,
            // media audio attributes and the preview listener attached. Any picture-in-picture
            // session is closed before it is created.
            boolean wasIdle = player == null;
            playing = channel.url;
            if (player == null) {
                PipControl.close();
                player = PlayerFactory.create(this);
                watchTime = new WatchTime(this, player);
                watchPreview(null);
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
                // Pause when the audio output becomes noisy.
                player.setHandleAudioBecomingNoisy(true);
                preview.setPlayer(player);
                player.addListener(previewListener = previewEvents());
            }
            preview.setVisibility(View.VISIBLE);
            positionPreview();
            // bind checks that the channel is still the playing one, so a start that was delayed
            // until the surface was ready does nothing if the user has since moved on. A fresh
            // player waits for a valid surface; an existing one switches through
            // channelFrame.change.
            Runnable bind = () -> {
                if (player != null && channel.url.equals(playing)) {
                    player.setMediaItem(MediaItem.fromUri(channel.url));
                    player.prepare();
                    player.play();
                    canvas.invalidate();
                }
            };
            // A fresh player starts only once its surface is ready.
            if (wasIdle) { channelFrame.clear(); startPreviewWhenReady(bind); }
            else channelFrame.change(bind);
        }
    }

    /**
     * Takes back a player that full screen left in GuidePlayback, but only once the guide is
     * loaded and full screen has given it up. The current preview is released first, then the
     * returned player is wired up like a new one and its channel becomes the selection.
     */
    void acceptPlayback() {
        if (!loaded || GuidePlayback.pending == null || GuidePlayback.fullscreen) return;
        stopPreview();
        playing = GuidePlayback.url;
        player = GuidePlayback.take();
        watchTime = new WatchTime(this, player);
        watchPreview(null);
        resetPreviewIdle();
        preview.setPlayer(player);
        preview.setVisibility(View.VISIBLE);
        // Posted because the view may not have been laid out yet when returning from another
        // activity.
        preview.post(this::positionPreview);
        player.addListener(previewListener = previewEvents());
        for (int i = 0; i < visible.size(); i++) if (visible.get(i).url.equals(playing)) { selection = i; selectedChanged(); break; }
        canvas.invalidate();
    }

    /**
     * Errors only show a toast; reconnecting is left to LiveRecovery. onRenderedFirstFrame tells
     * channelFrame when video appears after a start or a channel switch.
     */
    Player.Listener previewEvents() {
        return new Player.Listener() {
            @Override public void onPlayerError(PlaybackException error) {
                Toast.makeText(GuideActivity.this, "Connection interrupted. Reconnecting…", Toast.LENGTH_LONG).show();
            }
            @Override public void onRenderedFirstFrame() { channelFrame.rendered(); }
        };
    }

    /**
     * Binds a new LiveRecovery to the current player with rebuildPreview as its callback. A null
     * policy uses LiveRecovery's default constructor. Activity starts at previewActive, which
     * follows onResume and onPause.
     */
    void watchPreview(LiveRecoveryPolicy policy) {
        recovery = policy == null ? new LiveRecovery(player, this::rebuildPreview)
                : new LiveRecovery(player, policy, this::rebuildPreview);
        recovery.setActive(previewActive);
    }

    /**
     * Recovery callback that swaps in a freshly prepared player for the same stream. It does
     * nothing when old is no longer the preview player, the guide is inactive or closing, nothing
     * is playing, playback is paused or suppressed, or the current item's URI is not the playing
     * URL. This keeps it from resuming a stream the user stopped or left.
     */
    void rebuildPreview(ExoPlayer old, LiveRecoveryPolicy policy) {
        if (player != old || !previewActive || isFinishing() || isDestroyed()
                || playing.isEmpty() || !old.getPlayWhenReady()
                || old.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE) return;
        MediaItem item = old.getCurrentMediaItem();
        String target = playing;
        if (item == null || item.localConfiguration == null
                || !target.equals(item.localConfiguration.uri.toString())) return;
        // The replacement is prepared before anything is torn down, so a failure to build it
        // leaves the old preview running.
        ExoPlayer replacement = RecoverySwap.prepare(this, old, item);
        closeRecovery();
        cancelPreviewStart();
        if (watchTime != null) { watchTime.close(); watchTime = null; }
        // The listener comes off the old player so its late callbacks do not touch channelFrame
        // after the swap.
        if (previewListener != null) old.removeListener(previewListener);
        channelFrame.clear();
        player = replacement;
        watchPreview(policy);
        // If binding the replacement throws, the old player is released and the failure is passed
        // back through the new recovery object.
        try {
            preview.setPlayer(null);
            RecoverySwap.release(old);
            preview.setPlayer(replacement);
            preview.setVisibility(View.VISIBLE);
            positionPreview();
            replacement.addListener(previewListener = previewEvents());
            watchTime = new WatchTime(this, replacement);
            resetPreviewIdle();
            // prepare is delayed until the surface is valid and only happens if this replacement
            // is still the current, active player for the same stream.
            startPreviewWhenReady(() -> {
                if (player == replacement && previewActive && target.equals(playing)) {
                    try { replacement.prepare(); canvas.invalidate(); }
                    catch (RuntimeException cause) {
                        RecoverySwap.failed(recovery, "preview-prepare", cause);
                    }
                }
            });
        } catch (RuntimeException cause) {
            RecoverySwap.release(old);
            RecoverySwap.failed(recovery, "preview-bind", cause);
        }
    }

    /**
     * Removes the waiting pre-draw listener only while the view tree observer is alive; the field
     * is cleared either way so a stale start cannot run.
     */
    void cancelPreviewStart() {
        if (pendingPreviewStart != null) {
            if (preview.getViewTreeObserver().isAlive())
                preview.getViewTreeObserver().removeOnPreDrawListener(pendingPreviewStart);
            pendingPreviewStart = null;
        }
    }

    // Runs start on the first pre-draw after the preview is laid out and its
    // video surface is valid.
    void startPreviewWhenReady(Runnable start) {
        // Returning true every time lets each frame draw. The listener stays attached until the
        // view is shown with a non-zero size and, for a SurfaceView, its surface is valid; then it
        // removes itself before running start. requestLayout and invalidate force a pre-draw pass
        // to happen soon.
        cancelPreviewStart();
        pendingPreviewStart = () -> {
            if (!preview.isShown() || preview.getWidth() == 0 || preview.getHeight() == 0) return true;
            View surface = preview.getVideoSurfaceView();
            if (surface instanceof SurfaceView
                    && !((SurfaceView) surface).getHolder().getSurface().isValid()) return true;
            cancelPreviewStart();
            start.run();
            return true;
        };
        preview.getViewTreeObserver().addOnPreDrawListener(pendingPreviewStart);
        preview.requestLayout();
        preview.invalidate();
    }

    /**
     * Releases only a player still held here; handover paths null the field first so their player
     * lives on. playing is always cleared and the view hidden, which also removes the playing-row
     * highlight in onDraw.
     */
    void stopPreview() {
        closeRecovery();
        cancelPreviewStart();
        timer.removeCallbacks(idleFullscreen);
        channelFrame.clear();
        if (player != null) {
            if (watchTime != null) { watchTime.close(); watchTime = null; }
            preview.setPlayer(null);
            player.release();
            player = null;
        }
        playing = "";
        preview.setVisibility(View.GONE);
    }

    /**
     * Places the view over the 320 by 180 box that onDraw paints at 16, 12 in virtual units. On a
     * 1920 by 1080 frame both scales are 2, giving 640 by 360 px at 32, 24, then shifted right
     * with the drawer and rail.
     */
    void positionPreview() {
        float scaleX = frame.getWidth() / 960f, scaleY = frame.getHeight() / 540f;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                (int)(320f * scaleX), (int)(180f * scaleY));
        layout.leftMargin = (int)(16f * scaleX);
        layout.topMargin = (int)(12f * scaleY);
        preview.setLayoutParams(layout);
        preview.setTranslationX((drawerProgress*GUIDE_DRAWER_WIDTH+(rail == null ? 0f : rail.offset())) * scaleX);
    }

    /**
     * Toggles the selected channel against the API of the snapshot the menu was built from, then
     * hands the reread set to favoritesChanged.
     */
    void favorite() {
        if (visible.isEmpty() || !loaded || menuSnapshot == null) return;
        FavoriteSync.toggle(this, menuSnapshot.api, visible.get(selection));
        favoritesChanged(FavoriteSync.read(this, menuSnapshot.api, Profiles.active));
    }

    /**
     * Does nothing for an unchanged set. Only views whose rows depend on favorites are filtered
     * again: favorites-only, the favoritesFirst ordering, and On Now, whose Quick Find match
     * receives the favorite flag. Elsewhere a redraw updates the star.
     */
    void favoritesChanged(Set<String> updated) {
        if (!loaded || favorites.equals(updated)) return;
        favorites = new HashSet<>(updated);
        boolean regroup = getSharedPreferences("settings", MODE_PRIVATE)
                .getBoolean("favoritesFirst", false);
        if (favoritesOnly || regroup || category.equals("On Now")) {
            int selected = selection;
            int scroll = first;
            String activeUrl = visible.isEmpty() ? "" : visible.get(selection).url;
            long focus = focusTime, start = windowStart;
            boolean follow = followNow;
            filter();
            if (!visible.isEmpty()) {
                // The selection follows the same URL when it is still listed; otherwise it keeps
                // its index, capped at the new last row.
                selection = Math.min(selected, visible.size() - 1);
                for (int i = 0; i < visible.size(); i++) {
                    if (visible.get(i).url.equals(activeUrl)) { selection = i; break; }
                }
                // Keeps the old scroll while the selection stays within the eight rows. For
                // example, scroll 3 and selection 12 give first 5, so rows 5 to 12 are shown.
                first = Math.max(0, Math.min(selection, Math.max(scroll, selection - 7)));
            }
            focusTime = focus;
            windowStart = start;
            followNow = follow;
            ensureVisibleData();
            canvas.invalidate();
        } else canvas.invalidate();
    }

    /**
     * A confirmed search always searches every channel: it clears favorites-only, switches to All
     * channels and closes the drawer.
     */
    void showSearch() {
        com.lorlatra.app.SearchInput.show(this, search, value -> {
            search = value;
            category = "All channels"; favoritesOnly = false; setDrawer(false); filter();
        });
    }

    /**
     * Moving through the drawer updates the list behind it at once, without closing the drawer.
     * filter runs only when the view really changes, since each call resets the selection and
     * timeline.
     */
    void previewMenu() {
        if (menu.isEmpty()) return;
        String value = menu.get(menuSelection);
        // Search and Sports Center only act when chosen.
        if (value.equals("Search channels") || value.equals("Sports Center")) return;
        boolean nextFavorites = value.equals("Favorites");
        String nextCategory = nextFavorites || value.equals("All channels") ? "All channels" : value;
        if (!search.isEmpty() || favoritesOnly != nextFavorites || !category.equals(nextCategory)) {
            search = "";
            favoritesOnly = nextFavorites;
            category = nextCategory;
            filter();
        }
    }

    /**
     * Acts on the highlighted drawer entry. Sports Center opens its own screen; On Now opens Quick
     * Find; My Local TV without a city asks for one; Search opens input. Anything else becomes the
     * current view and closes the drawer.
     */
    void chooseMenu() {
        String value = menu.get(menuSelection);
        if (value.equals("Sports Center")) {
            startActivity(new Intent(this, SportsActivity.class));
            return;
        }
        if (value.equals("On Now")) { QuickFind.show(this); return; }
        if (value.equals("My Local TV") && LocalTv.city(this).isEmpty()) {
            LocalTv.choose(this); return;
        }
        if (value.equals("Search channels")) { showSearch(); return; }
        search = "";
        favoritesOnly = value.equals("Favorites");
        category = favoritesOnly || value.equals("All channels") ? "All channels" : value;
        setDrawer(false); filter();
    }

    /**
     * True while the drawer is open, the rail is collapsed and My Local TV is highlighted, which
     * is when OK is split into a tap and a hold.
     */
    boolean localFocused() {
        return loaded && drawer&&!rail.expanded && menuSelection >= 0
                && menuSelection < menu.size() && menu.get(menuSelection).equals("My Local TV");
    }

    /**
     * Resets both hold flags and cancels the pending timer, so an abandoned press never counts as
     * a hold later.
     */
    void cancelLocalPress() {
        timer.removeCallbacks(holdLocal);
        localPending = false;
        localHeld = false;
    }

    /**
     * Marks a hold only if the press is still pending and My Local TV is still highlighted after
     * 500 ms.
     */
    final Runnable holdLocal = () -> {
        if (localPending && localFocused()) localHeld = true;
    };

    /**
     * Opening is skipped while a channel menu is already showing, so a hold plus the Menu key
     * cannot stack dialogs. With pinChannelOptions on, the menu opens only after the PIN is
     * verified.
     */
    void channelOptions() {
        if (channelMenu != null && channelMenu.isShowing()) return;
        if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("pinChannelOptions", false)) {
            PinLock.verify(this, () -> channelMenu = ChannelMenu.show(this));
        } else channelMenu = ChannelMenu.show(this);
    }

    /**
     * Results come from three places: search input, which SearchInput.result handles when it
     * returns true; a channel picked in multiview; and PlayerActivity under request code 41.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (com.lorlatra.app.SearchInput.result(this, requestCode, resultCode, data)) return;
        if (requestCode == MultiviewReturn.REQUEST) {
            Playlist.Channel selected = MultiviewReturn.selected(resultCode, data);
            // Picks are dropped when they are empty, hidden by rules, or arrive before the guide
            // has loaded.
            if (selected == null || !loaded || rules.hidden(selected)) return;
            Runnable open = () -> {
                // A channel outside the current view switches the guide to its group first, so the
                // full-screen player gets a group that contains it.
                if (!visible.contains(selected)) {
                    search = ""; favoritesOnly = false; category = selected.group;
                    menuSelection = Math.max(0, menu.indexOf(selected.group));
                    filter();
                }
                int index = visible.indexOf(selected);
                if (index < 0) return;
                selection = index;
                selectedChanged();
                // The corner preview is released rather than handed over, since full screen starts
                // the picked channel on its own.
                stopPreview();
                startActivityForResult(new Intent(this, PlayerActivity.class)
                        .putExtra("url", selected.url).putExtra("name", rules.name(selected))
                        .putExtra("liveGroup", favoritesOnly || category.equals("On Now") ? "All channels" : category)
                        .putExtra("onNowFilter", category.equals("On Now") ? QuickFind.saved(this) : "")
                        .putExtra("quietEntry", true), 41);
            };
            if (rules.locked(selected)) PinLock.content(this, true, open);
            else open.run();
            return;
        }
        // Only a successful player result with data is used; the player reports the last stream it
        // played.
        if (requestCode != 41 || resultCode != RESULT_OK || data == null) return;
        String playedStream = data.getStringExtra("playedStream");
        // Select the channel the player last played.
        for (int i = 0; i < visible.size(); i++) {
            // Compares stream ids, so a channel the player zapped to becomes the selection. When
            // none of the rows match, the selection stays put.
            if (streamId(visible.get(i)).equals(playedStream)) {
                selection = i;
                selectedChanged();
                return;
            }
        }
    }

    /**
     * Reactivates recovery and restores any preview the app navigation kept, then picks up
     * playlist, EPG and logo changes, favorites from the active profile and a player returned by
     * full screen. Finally the menu and list are rebuilt, with the selected channel found again by
     * key and its scroll and timeline restored.
     */
    @Override protected void onResume() {
        super.onResume();
        previewActive = true;
        if (recovery != null) recovery.setActive(true);
        AppNavigation.restorePreview(this);
        acceptPlaylistRefresh();
        // Drop cached schedules and logos that were reset elsewhere.
        long epoch = getSharedPreferences("settings", MODE_PRIVATE).getLong("epgReset", 0L);
        if (epoch != epgReset) { epgReset = epoch; schedules.clear(); checked.clear(); }
        long logos = getSharedPreferences("settings", MODE_PRIVATE).getLong("logoCacheReset", 0L);
        // The logo reset clears the failure set as well as the cache, so logos that failed before
        // are tried again.
        if (logos != logoCacheReset) { icons.evictAll(); iconFailed.clear(); logoCacheReset = logos; }
        // Re-read favorites for the active profile.
        favorites = FavoriteSync.read(this, Profiles.currentApi(), Profiles.active);
        acceptPlayback();
        if (loaded) {
            int scroll = first;
            long focus = focusTime, start = windowStart;
            boolean follow = followNow;
            // The selection is recorded after acceptPlayback, so a channel returned from full
            // screen is the one restored after filtering.
            Playlist.Channel activeChannel = visible.isEmpty() ? null : visible.get(selection);
            String activeKey = activeChannel == null ? null : key(activeChannel);
            buildMenu();
            filter();
            if (activeKey != null) for (int i = 0; i < visible.size(); i++) {
                if (key(visible.get(i)).equals(activeKey)) {
                    selection = i;
                    first = Math.max(0, Math.min(scroll, i));
                    focusTime = focus;
                    windowStart = start;
                    followNow = follow;
                    ensureVisibleData();
                    canvas.invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Cancels any pending autopreview so reordering does not start playback; reorderKey then takes
     * all keys.
     */
    void beginFavoriteReorder() {
        reorderingFavorites = true;
        pickedFavorite = null;
        timer.removeCallbacks(autoPreview);
        canvas.invalidate();
    }

    // Handles keys while favorites are being reordered; any other key ends reordering.
    boolean reorderKey(KeyEvent event) {
        // Consumes every key while reordering, and key-ups do nothing. Outside a non-empty
        // favorites view, or on Back, any key ends reordering.
        if (!reorderingFavorites) return false;
        int keyCode = event.getKeyCode();
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        if (favoritesOnly && !visible.isEmpty() && keyCode != KeyEvent.KEYCODE_BACK) {
            Playlist.Channel channel = visible.get(selection);
            // A pick only belongs to the channel it was made on; moving the selection by other
            // means drops it.
            if (pickedFavorite != null && !pickedFavorite.equals(key(channel))) pickedFavorite = null;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                // Only the first press toggles, so holding OK does not pick up and drop the
                // channel on alternate repeats.
                if (event.getRepeatCount() == 0) pickedFavorite = pickedFavorite == null ? key(channel) : null;
                canvas.invalidate();
                return true;
            }
            int target;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: target = selection - 1; break;
                case KeyEvent.KEYCODE_DPAD_DOWN: target = selection + 1; break;
                case KeyEvent.KEYCODE_DPAD_LEFT: target = 0; break;
                case KeyEvent.KEYCODE_DPAD_RIGHT: target = visible.size() - 1; break;
                default: return true;
            }
            if (!navigationRepeat.accept(keyCode, event.getRepeatCount(), event.getEventTime(),
                    event.getDownTime())) return true;
            // Left and right jump to the first and last rows; every target is clamped into the
            // list. A picked channel is moved there through FavoriteOrder.moveTo, and this method
            // does not change the selection in that case.
            int clamped = Math.max(0, Math.min(visible.size() - 1, target));
            if (selection != clamped) {
                if (pickedFavorite != null) FavoriteOrder.moveTo(this, channel, clamped);
                else { selection = clamped; updateSelectedGuide(); }
            }
            return true;
        }
        reorderingFavorites = false;
        pickedFavorite = null;
        canvas.invalidate();
        return true;
    }

    /**
     * Draws the whole guide in 960 by 540 virtual units: drawer, header, timeline labels, eight
     * channel rows and help overlays. All colours go through Appearance and all text sizes through
     * its text scale.
     */
    final class GuideCanvas extends View {
        final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL), bold = Typeface.create("sans-serif", Typeface.BOLD);
        final SimpleDateFormat time12 = new SimpleDateFormat("h:mm a", Locale.getDefault()), time24 = new SimpleDateFormat("HH:mm", Locale.getDefault()), dateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault());
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Bitmap brand = AppConfig.logo(GuideActivity.this);
        final int background = 0xff111518, muted = 0xffa7a9ac, blue = 0xff8ccafb, white = 0xfff5f6f7;
        private final PlayingChannelMarker playingMarker = new PlayingChannelMarker();

        GuideCanvas() { super(GuideActivity.this); setFocusable(true); setFocusableInTouchMode(true); }

        /**
         * Draws at most two lines: as much text as fits on the first, then the rest trimmed and
         * ellipsized 14 units lower. Widths of 4 units or less draw nothing.
         */
        void lines(Canvas target, String text, float x, float y, float maxWidth, float size, int color, boolean boldText) {
            if (maxWidth <= 4f) return;
            paint.setTextSize(size * Appearance.textScale(GuideActivity.this));
            int split = paint.breakText(text, true, maxWidth, null);
            label(target, text.substring(0, split), x, y, size, color, boldText);
            if (split < text.length()) label(target, ellipsis(text.substring(split).trim(), maxWidth, size), x, y+14f, size, color, boldText);
        }
        void box(Canvas target, float x, float y, float w, float h, int color, float radius) { paint.setColor(Appearance.color(GuideActivity.this, color)); target.drawRoundRect(x, y, x+w, y+h, radius, radius, paint); }
        void label(Canvas target, String text, float x, float y, float size, int color, boolean boldText) { paint.setColor(Appearance.color(GuideActivity.this, color)); paint.setTextSize(size * Appearance.textScale(GuideActivity.this)); paint.setTypeface(boldText ? bold : regular); target.drawText(text, x, y, paint); }
        /**
         * Text that fits is returned unchanged; otherwise 14 units are kept free for the appended
         * "…".
         */
        String ellipsis(String text, float maxWidth, float size) {
            paint.setTextSize(size * Appearance.textScale(GuideActivity.this));
            if (paint.measureText(text) <= maxWidth) return text;
            return text.substring(0, Math.max(0, paint.breakText(text, true, Math.max(0f, maxWidth - 14f), null))) + "…";
        }
        String time(long value) { return (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("clock24", false) ? time24 : time12).format(new Date(value)); }
        /**
         * Wraps at the last space before the width limit, line by line, with size plus 6 units
         * between baselines. The final allowed line ellipsizes whatever remains, so long
         * descriptions end in "…" instead of being cut silently.
         */
        void wrapped(Canvas target, String text, float x, float y, float maxWidth, int maxLines, float size, int color) {
            String remaining = text.replace('\n', ' ');
            for (int line = 0; line < maxLines && !remaining.isEmpty(); line++) {
                paint.setTextSize(size * Appearance.textScale(GuideActivity.this));
                int split = paint.breakText(remaining, true, maxWidth, null);
                if (split < remaining.length() && line < maxLines - 1) {
                    // Breaks at a space only when one exists after the first character; otherwise
                    // the break is mid-word, and trim removes the space at the start of the next
                    // line.
                    int boundary = remaining.lastIndexOf(' ', split);
                    if (boundary > 0) split = boundary;
                }
                label(target, line == maxLines - 1 ? ellipsis(remaining, maxWidth, size) : remaining.substring(0, split), x, y + line * (size + 6f), size, color, false);
                remaining = remaining.substring(Math.min(split, remaining.length())).trim();
            }
        }
        /**
         * Keeps the preview view matched to the drawn box whenever the canvas size changes.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { positionPreview(); }
        /**
         * Layering is ordered: background, the drawer panel at its slide position, then the
         * shifted guide content, and finally the rail on top. Every save is paired with a restore
         * before the next layer uses its own translation or clip.
         */
        @Override protected void onDraw(Canvas raw) {
            super.onDraw(raw);
            raw.drawColor(Appearance.background(GuideActivity.this, background));
            raw.save(); raw.scale(getWidth() / 960f, getHeight() / 540f);
            // Before loading, only the spinner and an expanded rail are drawn, and the early
            // return still restores the scale.
            if (!loaded) {
                LoadingIndicator.draw(raw, this, 480f, 245f, Appearance.color(GuideActivity.this, 0xffffc247), "Loading TV guide…");
                if (rail.expanded) rail.draw(raw);
                raw.restore(); return;
            }
            // The panel slides from x -308 when closed to 0 when open; only the slice of menu
            // entries chosen by CategoryLayout around the highlight is drawn.
            if (drawerProgress > 0f) {
                raw.save(); raw.translate((1f-drawerProgress)*-GUIDE_DRAWER_WIDTH + rail.offset(), 0f);
                paint.setColor(CATEGORY_SURFACE_TINT); raw.drawRect(0, 0, GUIDE_DRAWER_WIDTH, 540, paint);
                paint.setColor(CATEGORY_EDGE_TINT); raw.drawRect(GUIDE_DRAWER_WIDTH-1, 0, GUIDE_DRAWER_WIDTH, 540, paint);
                for (int index = CategoryLayout.first(menuSelection, menu.size()); index < CategoryLayout.end(menuSelection, menu.size()); index++) {
                    float y = CategoryLayout.y(index, menuSelection); boolean active = index == menuSelection;
                    if (active) box(raw, 72, y, 220, 38, rail.expanded ? 0xff282c2f : 0xffdbdddf, 6);
                    label(raw, ellipsis(menu.get(index), 204, 16), 84, y+26, 16, active && !rail.expanded ? 0xff101416 : white, false);
                }
                raw.restore();
            }
            raw.save(); raw.translate(drawerProgress*GUIDE_DRAWER_WIDTH + rail.offset(), 0f);
            // Refitting on every draw keeps the window in step with drawer and rail animation,
            // which change the timeline width.
            fitTimeline();
            box(raw, 16, 12, 320, 180, 0xff000000, 9);
            if (player == null) {
                raw.drawBitmap(brand, null, new RectF(119, 30, 233, 155), paint);
                label(raw, "Select a channel to preview", 79, 177, 12, muted, false);
            }
            Playlist.Channel selected = visible.isEmpty() ? null : visible.get(selection);
            GuideData.Program chosen = selected == null ? null : focused(selected);
            // The header shows the focused program's title, else the channel name, else a
            // no-channels notice.
            label(raw, ellipsis(chosen == null ? (selected == null ? "No matching channels" : rules.name(selected)) : chosen.title, 560, 21), 358, 40, 21, white, true);
            if (chosen != null) {
                label(raw, time(chosen.start) + " – " + time(chosen.end), 358, 67, 14, muted, false);
                // On Now uses OnNow's count; the grid uses whole minutes to the program end, never
                // below 0. The count is shown only for a program airing now.
                long minutes = category.equals("On Now") ? OnNow.minutesLeft(chosen, System.currentTimeMillis())
                        : Math.max(0, (chosen.end - System.currentTimeMillis()) / 60_000L);
                if (chosen.start <= System.currentTimeMillis() && chosen.end > System.currentTimeMillis()) {
                    label(raw, minutes + " min left", 565, 67, 14, muted, false);
                }
                wrapped(raw, chosen.description, 358, 94, 550, 3, 14, muted);
            } else label(raw, selected == null ? "Choose another group or search" : "Program information unavailable", 358, 67, 14, muted, false);
            if (selected != null) {
                label(raw, ellipsis(selected.group, 440, 13), 358, 165, 13, blue, false);
                label(raw, favorites.contains(key(selected)) ? "★" : "☆", 919, 39, 22, muted, false);
            }
            if (category.equals("My Local TV")) label(raw,
                    LocalTv.city(GuideActivity.this).isEmpty() ? "Press OK on My Local TV to choose your city"
                            : "My Local TV: " + LocalTv.city(GuideActivity.this)
                            + " · Hold OK on My Local TV to change city",
                    16, 210, 12, 0xffffc247, false);
            label(raw, category.equals("On Now") ? "OK: preview / full screen   •   Menu: Quick Find"
                    : PipControl.active() ? "Menu: Close picture-in-picture / full screen"
                    : "OK: preview / full screen   •   Back: groups   •   Menu: options", 358, 188, 11, muted, false);
            label(raw, dateFormat.format(new Date()), 16, 225, 15, blue, true);
            // Clips the time labels to the timeline width left by the drawer and rail, so labels
            // do not run under the screen edge.
            raw.save(); raw.clipRect(270, 200, 960 - drawerProgress*GUIDE_DRAWER_WIDTH - rail.offset(), 232);
            if (category.equals("On Now")) {
                label(raw, "On Now · " + QuickFind.saved(GuideActivity.this), 280, 225, 14, blue, true);
            } else for (int index = 0; index < 5; index++) {
                label(raw, time(windowStart+index*1800000L), 270+index*160, 225, 14, muted, false);
            }
            raw.restore();
            paint.setColor(0xff303336); raw.drawLine(0, 232, 960, 232, paint);
            raw.save(); raw.clipRect(0, 236, 960, 540);
            boolean highlightPlaying = player != null && !playing.isEmpty()
                    && getSharedPreferences("settings", MODE_PRIVATE).getBoolean("highlightPlaying", true);
            int playingAccent = Appearance.color(GuideActivity.this, 0xff2196f3);
            // Rows are 39 units apart starting at y 236, the same eight rows ensureVisibleData
            // fetches; the last row reaches 545 and is cut by the 540 clip.
            for (int index = first; index < Math.min(visible.size(), first+8); index++) {
                Playlist.Channel channel = visible.get(index); float y = 236+(index-first)*39;
                // Rows only show focus while the drawer is closed, since keys move the menu then.
                boolean focused = index == selection && !drawer;
                if (reorderingFavorites && focused) box(raw, 3, y, 264, 36,
                        pickedFavorite == null ? 0xff35403f : 0xff896523, 4);
                boolean playingRow = highlightPlaying && playing.equals(channel.url);
                if (playingRow) playingMarker.draw(raw, 4, y + 1, 266, y + 35, playingAccent);
                // The number is the row's 1-based position in the current list, so it changes with
                // filtering and sorting.
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("channelNumbers", true)) label(raw, Integer.toString(index+1), 26, y+25, 14, focused ? 0xff2196f3 : white, false);
                Bitmap icon = icons.get(StorageFolders.logo(GuideActivity.this, channel));
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("channelLogos", true)) {
                 // The logo keeps its aspect ratio inside a 46 by 30 cell and is centred. A 128 by
                 // 64 logo uses scale min(0.36, 0.47) and becomes 46 by 23.
                 if (icon != null) { float scale = Math.min(46f / icon.getWidth(), 30f / icon.getHeight()), w = icon.getWidth() * scale, h = icon.getHeight() * scale; raw.drawBitmap(icon, null, new RectF(52+(46-w)/2f, y+3+(30-h)/2f, 52+(46+w)/2f, y+3+(30+h)/2f), paint); }
                 else label(raw, "TV", 58, y+23, 13, muted, true);
               }
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("channelNames", true)) {
                 String name = (rules.locked(channel) ? "▣ " : "") + rules.name(channel);
                 if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("twoLineChannels", false))
                  lines(raw, name, 106, y+14, 158, 12, focused||playingRow ? 0xff2196f3 : white, true);
                 else label(raw, ellipsis(name, 158, 14), 106, y+24, 14, focused||playingRow ? 0xff2196f3 : white, true);
                }
                if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("catchupIcon", false) && channel.archiveDays > 0)
                    label(raw, "↶", 250, y + 34, 10, blue, false);
                if (category.equals("On Now")) {
                    // On Now shows only the current program with its progress.
                    long now = System.currentTimeMillis();
                    GuideData.Program program = OnNow.current(programs(channel), now);
                    // The bar ends at 952 minus the drawer and rail shift, and is never narrower
                    // than 40 units.
                    float right = 952 - drawerProgress*GUIDE_DRAWER_WIDTH - rail.offset(), width = Math.max(40f, right-272f);
                    box(raw, 272, y, width, 36, focused ? 0xffd9dcdf : 0xff1d2124, 4);
                    // The title leaves 112 units for the minutes-left text on the right when a
                    // program exists.
                    int text = focused ? 0xff101416 : muted; String remaining = program == null ? "" : OnNow.minutesLeft(program, now) + " min left";
                    float leftInset = program != null ? 112f : 12f;
                    float labelWidth = Math.max(20f, width - leftInset - 20f);
                    label(raw, ellipsis(program == null ? "Program information unavailable" : program.title, labelWidth, 14), 282, y+23, 14, text, focused);
                    if (program != null) {
                        label(raw, remaining, right-100, y+23, 12, text, false);
                        box(raw, 282, y+31, Math.max(0f, OnNow.progress(program, now)*(width-20f)), 2, focused ? 0xff101416 : 0xffffc247, 1);
                    }
                } else {
                // Each grid row is clipped to its own strip so program boxes that start before or
                // end after the window are cut cleanly.
                raw.save(); raw.clipRect(270, y, 960, y+36); boolean found = false;
                for (GuideData.Program program : programs(channel)) {
                    // Thirty minutes map to 160 units. With the window at 10:00, a 10:15 to 11:00
                    // program starts at x 350 and is 240 wide.
                    float start = 270+(program.start-windowStart)/1800000f*160f, width = (program.end-program.start)/1800000f*160f;
                    // Boxes wholly outside the visible 270 to 960 span are skipped; found records
                    // whether any box was drawn.
                    float end = start+width; if (end < 270 || start > 960) continue; found = true;
                    boolean current = focused && program.start <= focusTime && program.end > focusTime;
                    // The box at the focus time on the selected row is drawn light; with
                    // highlightPrograms on, programs airing now get a tint.
                    int cell = current ? 0xffd9dcdf
                            : getSharedPreferences("settings", MODE_PRIVATE).getBoolean("highlightPrograms", false)
                            && program.start <= System.currentTimeMillis() && program.end > System.currentTimeMillis()
                            ? 0xff303d40 : 0xff1d2124;
                    box(raw, start+1, y, width-3, 36, cell, 4);
                    // Text starts at least at x 280, so a program that began before the window
                    // still shows its title at the left edge.
                    float textX = Math.max(start + 11f, 280f); raw.save(); raw.clipRect(Math.max(start, 270f), y, Math.min(end-3f, 960f), y+36);
                    if (getSharedPreferences("settings", MODE_PRIVATE).getBoolean("twoLinePrograms", false))
                        lines(raw, program.title, textX, y+14, Math.min(end-12f, 958f)-textX, 12, current ? 0xff101416 : muted, false);
                    else label(raw, ellipsis(program.title, Math.min(end-12f, 958f)-textX, 14), textX, y+24, 14, current ? 0xff101416 : muted, false);
                    raw.restore();
                }
                // A row with no box in view gets one full-width placeholder instead.
                if (!found) { box(raw, 271, y, 686, 36, focused ? 0xffd9dcdf : 0xff1d2124, 4); label(raw, "No program information", 282, y+24, 14, focused ? 0xff101416 : muted, false); }
                raw.restore();
                }
            }
            // The current-time line uses the same mapping as the boxes and is drawn only inside
            // the timeline, never in On Now.
            float line = 270 + (System.currentTimeMillis()-windowStart)/1800000f*160f;
            if (!category.equals("On Now") && line >= 270 && line <= 960) {
                paint.setColor(Appearance.timelineColor(GuideActivity.this));
                paint.setStrokeWidth(1);
                raw.drawLine(line, 236, line, getSharedPreferences("settings", MODE_PRIVATE).getBoolean("fullTimeLine", true) ? 540 : 240, paint);
                paint.setStrokeWidth(0);
            }
            raw.restore();
            // The empty-list hint points to Quick Find in On Now and to the drawer elsewhere.
            if (visible.isEmpty()) label(raw, category.equals("On Now")
                    ? "No matching channels available. Press Menu to change Quick Find."
                    : "No channels in this view. Press Back to choose a group.", 32, 280, 17, muted, false);
            if (reorderingFavorites) {
                box(raw, 542, 451, 408, 83, 0xff252c2f, 7);
                label(raw, pickedFavorite == null ? "OK: pick up channel" : "OK: drop channel",
                        557, 473, 15, 0xffffc247, true);
                label(raw, "Up / Down: move    •    Left / Right: top / bottom", 557, 497,
                        14, white, false);
                label(raw, "Back: finish", 557, 520, 14, white, false);
            }
            raw.restore();
            // The rail is drawn after the content translation is undone, so it stays anchored
            // while the guide slides.
            if (drawerProgress > 0f) rail.draw(raw);
            raw.restore();
        }
    }

    /**
     * The EPG notice poll starts at once; the 30 s refresh first runs after one full period.
     */
    @Override protected void onStart() { super.onStart(); timer.post(guideLoading); timer.postDelayed(tick, 30000L); }
    /**
     * Leaving the screen ends any reordering and half-finished OK hold on My Local TV, and pauses
     * recovery without stopping playback.
     */
    @Override protected void onPause() {
        reorderingFavorites = false; pickedFavorite = null; previewActive = false;
        if (recovery != null) recovery.setActive(false); cancelLocalPress(); super.onPause();
    }
    /**
     * Stopping ends both periodic jobs and releases the preview. Unlocked channels are forgotten,
     * so the PIN is asked again on return.
     */
    @Override protected void onStop() { previewActive = false; timer.removeCallbacks(tick); timer.removeCallbacks(guideLoading); stopPreview(); unlockedChannels.clear(); super.onStop(); }
    /**
     * The pool is interrupted, and pending UI callbacks check isDestroyed; removing every message
     * also clears idle, hold and autopreview runnables.
     */
    @Override protected void onDestroy() { network.shutdownNow(); if (catalogArtwork != null) catalogArtwork.close(); rail.close(); if (drawerAnimation != null) drawerAnimation.cancel(); timer.removeCallbacksAndMessages(null); if (remote != null) remote.close(); super.onDestroy(); }
    /**
     * Key routing runs in a fixed order: favorite reordering, the OK tap or hold on My Local TV,
     * remote shortcuts, the OK tap or hold on a channel, then other keys.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (reorderKey(event)) return true;
        // On My Local TV, an OK hold is recognised after 500 ms or on a system long press, and
        // everything happens on key-up. The up only counts while the entry is still highlighted
        // and the press was not cancelled.
        int keyCode = event.getKeyCode();
        // OK on My Local TV: a tap opens it, a hold changes the city.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && (localPending || localFocused())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) {
                    localPending = true; localHeld = false;
                    timer.postDelayed(holdLocal, 500L);
                } else if (event.isLongPress()) localHeld = true;
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean held = localHeld, active = localPending && localFocused()
                        && !event.isCanceled();
                cancelLocalPress();
                if (active) { if (held) LocalTv.choose(this); else chooseMenu(); }
                return true;
            }
        }
        // Any other key pressed during an OK press on My Local TV drops that press.
        if (event.getAction()==KeyEvent.ACTION_DOWN&&keyCode!=KeyEvent.KEYCODE_DPAD_CENTER
                && keyCode!=KeyEvent.KEYCODE_ENTER) cancelLocalPress();
        // RemoteSettings.Input sees the key first; the flag tells it whether the channel list has
        // focus. Every key-down that gets past it restarts the idle full-screen countdown.
        if (remote != null && remote.key(event, loaded && !drawer&&!rail.expanded)) return true;
        // Any key press restarts the idle full-screen countdown.
        if (event.getAction()==KeyEvent.ACTION_DOWN) resetPreviewIdle();
        // OK on a channel: a tap previews it, a hold opens channel options.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                && loaded && !drawer&&!rail.expanded) {
            // In the channel list, OK preview waits for key-up so a press lasting 500 ms can open
            // channel options instead. A cancelled key-up does nothing.
            if (event.getAction()==KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount()==0) {
                    okPending=true; okHeld=false;
                    timer.postDelayed(holdChannel,500L);
                }
                return true;
            }
            if (event.getAction()==KeyEvent.ACTION_UP) {
                timer.removeCallbacks(holdChannel);
                boolean consumed=okPending&&!okHeld
                        &&!event.isCanceled();
                okPending=false;
                if (consumed) previewChannel();
                return true;
            }
        }
        // Remaining OK and play/pause events go to onKeyDown only on the first down; repeats and
        // key-ups are consumed so a held key does not preview or choose over and over.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) return onKeyDown(keyCode, event);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Every key but Back resets AppNavigation.exitPress. Up and down repeats that the throttle
     * rejects are swallowed before anything else, and an active picture-in-picture or the rail can
     * take a key ahead of the guide.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode!=KeyEvent.KEYCODE_BACK) AppNavigation.exitPress=0L;
        if ((keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
                && !navigationRepeat.accept(keyCode, event.getRepeatCount(), event.getEventTime(),
                        event.getDownTime())) return true;
        if (keyCode==KeyEvent.KEYCODE_MENU&&PipControl.active()) {
            if (event.getRepeatCount()==0) PipControl.menu(this); return true; }
        if (rail.key(keyCode,event)) return true;
        // Until the guide has loaded, keys the rail did not take go to the default handling.
        if (!loaded) return super.onKeyDown(keyCode,event);
        // Back first returns the timeline to now when backToNow is on, then opens the drawer, then
        // the rail. Repeats are swallowed.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount()==0) {
                if (!drawer&&!followNow&&getSharedPreferences("settings", MODE_PRIVATE).getBoolean("backToNow", false)) { followNow=true; fitTimeline(); canvas.invalidate(); }
                else if (drawer) openNavigation( ); else setDrawer(true);
            } return true;
        }
        // Menu opens Quick Find in On Now and the guide tools in the drawer. In the list it either
        // toggles the favorite or opens channel options, depending on menuAction.
        if (keyCode==KeyEvent.KEYCODE_MENU) {
            if (category.equals("On Now")) { QuickFind.show(this); return true; }
            if (drawer) new TvDialog(this).setTitle("TV guide").setItems(new String[]{"Refresh guide now", "Manage channels", "Change My Local TV city"}, (dialog, item) -> {
                if (item == 0) Toast.makeText(this, EpgStore.refreshManual(this)
                        ? "Refreshing guide in the background…" : "Guide update already running or source disabled", Toast.LENGTH_SHORT).show();
                else if (item == 1) startActivity(new Intent(this, ChannelManagerActivity.class));
                else LocalTv.choose(this);
            }).show(); else if (getSharedPreferences("settings", MODE_PRIVATE).getString("menuAction", "options").equals("favorite")) favorite();
            else channelOptions( );
            return true;
        }
        // Left in the drawer leaves for app navigation. In the grid it steps focus back 30 minutes
        // while it is more than 15 minutes ahead, then snaps back to following now. With now at
        // 10:07, focus 11:00 goes to 10:30, then to 10:00, which snaps to now. Otherwise Left
        // opens the drawer.
        if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) { if (drawer) { AppNavigation.open(this); return true; } if (!drawer&&focusTime>System.currentTimeMillis()+900000L) { focusTime-=1800000L; if (focusTime<=System.currentTimeMillis()+900000L) { followNow=true; focusTime=System.currentTimeMillis(); } if (focusTime<windowStart) windowStart-=1800000L; canvas.invalidate(); } else setDrawer(true); return true; }
        // Right closes the drawer or moves focus 30 minutes later, at most 24 hours ahead, and
        // stops following now; On Now has no timeline, so only the redraw happens there.
        if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) { if (drawer) setDrawer(false); else if (!category.equals("On Now")) { followNow=false; focusTime=Math.min(System.currentTimeMillis()+1000L*60*60*24,focusTime+1800000L); fitTimeline(); } canvas.invalidate(); return true; }
        // Up and down move the drawer highlight, which previews that view through previewMenu, or
        // move the channel selection; both are clamped to their list.
        if (keyCode==KeyEvent.KEYCODE_DPAD_UP||keyCode==KeyEvent.KEYCODE_DPAD_DOWN) { int step=keyCode==KeyEvent.KEYCODE_DPAD_UP?-1:1; if (drawer) { menuSelection=Math.max(0,Math.min(menu.size()-1,menuSelection+step)); menuFirst=CategoryLayout.first(menuSelection, menu.size()); previewMenu(); canvas.invalidate(); } else if (!visible.isEmpty()) { selection=Math.max(0,Math.min(visible.size()-1,selection+step)); selectedChanged(); } return true; }
        if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER||keyCode==KeyEvent.KEYCODE_ENTER) { if (drawer) chooseMenu(); else previewChannel(); return true; }
        // Play/pause previews the selection, which goes to full screen when that channel is
        // already previewing.
        if (keyCode==KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { previewChannel(); return true; }
        return super.onKeyDown(keyCode,event);
    }
}
