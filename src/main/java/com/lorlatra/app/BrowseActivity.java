/*
 * Runs a TV browsing screen for one of four modes taken from the "mode" extra: movie, series, the
 * saved list, or search. For movie and series it loads a catalog through CatalogStore, and for the
 * other modes it loads one on the worker pool. It builds a category column, then filters and sorts
 * the chosen category into `visible`, and draws everything on one canvas view that works in
 * 960×540 units. D-pad keys move between the category column, the poster grid, a detail page and
 * an episode list. Playback always goes play → checkSavedProgress → playReady, and the counters
 * `generation`, `detailRequest`, `searchRequest` and `playbackRequest` let late background results
 * be dropped.
 */
package com.lorlatra.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * `focus` 1 means the category column and 2 means the poster grid. `group` indexes both `groups`
 * (labels) and `groupIds` (ids), so the two lists must always be changed together.
 */
public final class BrowseActivity extends Activity {
    ServiceApi api; Library library; ChannelRules channelRules;
    /**
     * `all` holds every loaded item for the mode, and `visible` is the filtered, sorted slice the
     * grid draws and `selected` indexes.
     */
    String mode = "movie", query = ""; List<ServiceApi.Item> all = new ArrayList<>(), visible = new ArrayList<>();
    final List<String> groups = new ArrayList<>(), groupIds = new ArrayList<>();
    /**
     * Three background threads run catalog loads, detail fetches and searches. `generation` is
     * bumped on each load and on destroy so that older load callbacks discard themselves.
     */
    final ExecutorService worker = Executors.newFixedThreadPool(3); Artwork art; int generation;
    /**
     * `first` is the index of the first poster drawn. `action` picks one of the four detail
     * buttons: 0 play or episodes, 1 external player, 2 My list, 3 trailer.
     */
    boolean loaded, detail; int group = 2, groupFirst = 0, selected = 0, first = 0, focus = 1, action = 0, detailRequest;
    /**
     * `detailData` is only trusted for the item whose key matches `detailKey`. `launchingEpisode`
     * blocks a second episode launch for one second.
     */
    JSONObject detailData; String detailKey = ""; boolean detailLoading, episodeScreen = false, episodeExternal = false, launchingEpisode;
    /**
     * `episodeFocus` 0 is the season column and 1 is the episode list. `episodeFirst` is the top
     * row of the five episode rows shown.
     */
    int seasonSelection = 0, episodeSelection = 0, episodeFirst = 0, episodeFocus = 0;
    List<String> seasonKeys = new ArrayList<>(); List<JSONObject> episodeRows = new ArrayList<>();
    boolean resumedOnce; String message = "Loading your library…";
    SideRail rail; Screen screen; SearchPage searchPage;
    /**
     * Incrementing `playbackRequest` cancels any pending saved-progress check, because its
     * callback compares the number it captured with the current value.
     */
    int playbackRequest, searchRequest; AlertDialog progressCheck;
    /**
     * Holds the `detailRequest` number of a series detail page that should resume playback once
     * its details arrive, or 0 when there is none.
     */
    int homeResumeRequest;

    /**
     * The Screen view is created in every mode, because loading, filtering and the detail page all
     * draw on it even when search mode shows SearchPage first.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        mode = getIntent().getStringExtra("mode"); if (mode == null) mode = "movie";
        // The list mode starts on its first group, because its groups replace the usual My
        // list/History/All layout.
        if (mode.equals("list")) { group = 0; focus = 1; }
        screen = new Screen();
        // Both callbacks only repaint. Artwork also repaints the search page so that arriving
        // poster images appear there.
        rail = new SideRail(this, () -> screen.postInvalidateOnAnimation());
        art = new Artwork(this, () -> { screen.invalidate(); if (searchPage != null) searchPage.repaint(); });
        if (mode.equals("search")) {
            searchPage = new SearchPage(this);
            setContentView(searchPage);
        } else {
            setContentView(screen);
            screen.requestFocus();
        }
        AppNavigation.restorePreview(this);
        load();
    }

    /**
     * Each call takes a new generation number, so a result from an earlier load that finishes
     * later is ignored.
     */
    void load() {
        message = "Loading your library…";
        screen.invalidate();
        int requestGeneration = ++generation;
        if (mode.equals("movie") || mode.equals("series")) {
            CatalogStore.Snapshot cached = CatalogStore.peek(mode);
            // A cached snapshot is shown at once with the same generation. CatalogStore.ensure may
            // then deliver a newer one, and applyCatalog skips it when the item list is the same
            // object.
            if (cached != null) applyCatalog(cached.api, new Library(BrowseActivity.this, cached.api.scope), cached.items, cached.categories, requestGeneration);
            CatalogStore.ensure(BrowseActivity.this, mode, new CatalogStore.Callback() {
                @Override public void ready(CatalogStore.Snapshot snapshot) { runOnUiThread(() -> {
                    // A fresh catalog is not applied while a detail page is open, which would
                    // otherwise move the selection under the user.
                    if (isDestroyed() || requestGeneration != generation || detail || !CatalogStore.isCurrent(snapshot)) return;
                    applyCatalog(snapshot.api, new Library(BrowseActivity.this, snapshot.api.scope), snapshot.items, snapshot.categories, requestGeneration);
                }); }
                @Override public void failed(Exception error) { loadFailed(requestGeneration); }
            });
            return;
        }
        worker.execute(() -> {
            try {
                // The list mode reuses the live session's ServiceApi when one exists, rather than
                // building a new one.
                LiveSession.Snapshot liveSnapshot = mode.equals("list") ? LiveSession.peek() : null;
                ServiceApi local = liveSnapshot != null ? liveSnapshot.api : new ServiceApi(BrowseActivity.this);
                Library localLibrary = new Library(BrowseActivity.this, local.scope);
                List<ServiceApi.Item> items = new ArrayList<>();
                if (mode.equals("list")) items.addAll(localLibrary.items("saved"));
                else {
                    // Search reuses warmed catalog snapshots when they belong to the same service.
                    CatalogStore.Snapshot movies = CatalogStore.forSearch(BrowseActivity.this, "movie");
                    CatalogStore.Snapshot series = CatalogStore.forSearch(BrowseActivity.this, "series");
                    // A warmed snapshot is used only when its cacheScope matches the current
                    // service; otherwise that type is fetched again with catalog().
                    items.addAll(movies != null && movies.api.cacheScope.equals(local.cacheScope) ? movies.items : local.catalog("movie"));
                    items.addAll(series != null && series.api.cacheScope.equals(local.cacheScope) ? series.items : local.catalog("series"));
                    for (Playlist.Channel channel : LiveSession.prepare(BrowseActivity.this).channels) {
                        ServiceApi.Item item = new ServiceApi.Item();
                        item.type = "live"; item.id = channel.streamId; item.name = channel.name;
                        item.image = channel.logo; item.category = channel.group; item.extension = "ts";
                        // Only channels whose stream id is all digits become searchable live
                        // items.
                        if (item.id.matches("[0-9]+")) items.add(item);
                    }
                }
                // An empty category map leaves search with just the three fixed groups.
                runOnUiThread(() -> applyCatalog(local, localLibrary, items, java.util.Collections.emptyMap(), requestGeneration));
            } catch (Exception e) { loadFailed(requestGeneration); }
        });
    }

    /**
     * The error message only replaces the screen when nothing has been loaded yet, so a failed
     * refresh after a cached catalog keeps the catalog. Pressing OK while unloaded calls load()
     * again.
     */
    void loadFailed(int requestGeneration) {
        runOnUiThread(() -> { if (isDestroyed() || requestGeneration != generation || loaded) return; message = "The library could not be loaded. Press OK to try again."; screen.invalidate(); });
    }

    /**
     * Installs a loaded catalog and rebuilds the category lists. On the first load it restores the
     * place saved in onPause; on later loads it keeps the current category, selection and focus.
     * It then runs filter, enrichment and any request to open a title from the home screen.
     */
    void applyCatalog(ServiceApi local, Library localLibrary, List<ServiceApi.Item> items, Map<String, String> categories, int requestGeneration) {
        if (isDestroyed() || requestGeneration != generation) return;
        ViewingSync.project(BrowseActivity.this, local);
        // The saved place is restored only on the first load; reloads keep the current selection.
        boolean wasLoaded = loaded;
        // The same list instance means the same snapshot is being applied a second time, so there
        // is nothing to change.
        if (wasLoaded && all == items) return;
        // Category, item key and focus are read before the lists are rebuilt, so they can be found
        // again afterwards.
        String selectedGroup = wasLoaded ? groupIds.get(group) : "";
        String selectedKey = current() == null ? "" : current().key();
        int selectedFocus = focus;
        api = local; library = localLibrary; channelRules = new ChannelRules(BrowseActivity.this, local.scope);
        // The fixed groups sit at indices 0 (saved), 1 (history) and 2 (all). Service categories
        // start at index 3, which the category lock menu relies on.
        all = items; groups.clear(); groupIds.clear(); groups.add("My list"); groupIds.add("saved");
        groups.add("History"); groupIds.add("history");
        groups.add(mode.equals("series") ? "All shows" : mode.equals("movie") ? "All movies" : mode.equals("search") ? "Search results" : "Saved titles");
        groupIds.add("all");
        for (Map.Entry<String, String> entry : categories.entrySet()) { groups.add(entry.getValue()); groupIds.add(entry.getKey()); }
        // The list mode swaps in its own four groups, so index 1 there is the reminders group.
        if (mode.equals("list")) {
            groups.clear(); groupIds.clear();
            Collections.addAll(groups,"My TV programs","My reminders","My movies","My shows");
            Collections.addAll(groupIds,"programs","reminders","movies","shows");
        }
        loaded = true; message = "";
        // The request to open the All category is honoured only on the first load, and it
        // overrides any saved place.
        boolean explicitAllCategory = !wasLoaded && getIntent().getBooleanExtra("openAllCategory", false);
        // The saved place is kept per service scope, and every key is prefixed with the mode, so
        // movie and series places do not overwrite each other.
        SharedPreferences placeState = getSharedPreferences("browse-place-" + local.scope, MODE_PRIVATE);
        boolean restorePlace = !explicitAllCategory && placeState.contains(mode + ".category");
        String restoredCategory = placeState.getString(mode + ".category", "");
        String restoredItem = placeState.getString(mode + ".item", "");
        int restoredFirst = placeState.getInt(mode + ".first", 0);
        if (explicitAllCategory) {
            group = 2; query = ""; focus = 1;
            getIntent().removeExtra("openAllCategory");
        }
        // A category that disappeared falls back to index 2, or to the last index when there are
        // fewer groups; for example, three groups give index 2. The enriched set is cleared so the
        // new items fetch details again.
        if (wasLoaded) { int index = groupIds.indexOf(selectedGroup); group = index < 0 ? Math.min(2, groups.size() - 1) : index; enriched.clear(); }
        else if (restorePlace) {
            int index = groupIds.indexOf(restoredCategory); group = index < 0 ? Math.min(2, groups.size() - 1) : index;
            query = placeState.getString(mode + ".query", "");
        }
        groupFirst = CategoryLayout.first(group, groups.size());
        filter();
        // filter has just reset `selected` to 0, so a key that is no longer found leaves the first
        // item selected. In search mode filter fills `visible` later on the worker, so it is still
        // empty at this point.
        if (wasLoaded) { for (int i = 0; i < visible.size(); i++) if (visible.get(i).key().equals(selectedKey)) { selected = i; break; } focus = selectedFocus; }
        else if (restorePlace) { for (int i = 0; i < visible.size(); i++) if (visible.get(i).key().equals(restoredItem)) { selected = i; break; } focus = 1; }
        int columns = mode.equals("list") ? MyListPage.columns(BrowseActivity.this) : 7;
        // When the place is restored, the list mode's two program groups keep the selection at
        // most three rows below the top. For example, selected 10 with saved first 4 gives min(10,
        // max(4, 7)) = 7. Otherwise the scroll snaps to the selection's row; for example, selected
        // 9 with 7 columns gives first 7.
        first = restorePlace && !wasLoaded ? mode.equals("list") && group < 2
                ? Math.min(selected, Math.max(restoredFirst, selected - 3))
                : BrowsePosition.first(selected, restoredFirst, columns)
                : columns * (selected / columns);
        // Each poster column is 131 units wide (123 for the poster plus an 8 unit gap), starting
        // at x 334.
        screen.posterX = 334 + (selected - first) * 131;
        // A "reminderKey" extra opens the reminders group and places focus on that reminder, with
        // up to three rows above it.
        if (mode.equals("list") && getIntent().hasExtra("reminderKey")) {
            group = 1;
            filter();
            String key = getIntent().getStringExtra("reminderKey");
            for (int i = 0; i < visible.size(); i++) if (visible.get(i).key().equals(key)) { selected = i; first = Math.max(0, i - 3); focus = 2; break; }
        }
        // An expanded side rail forces category focus, so grid movement cannot happen behind it.
        if (rail.expanded) focus = 1; scene(); enrich(); openHomeItem();
    }

    /**
     * Opens a title requested from the home screen, either from its history row or from an item
     * row. All three extras are removed before any checks, so the request runs at most once even
     * if it is rejected. A kids profile or an invalid key ends it silently.
     */
    void openHomeItem() {
        if (!loaded) return;
        boolean homeRequest = getIntent().hasExtra("homeItemKey") || getIntent().hasExtra("homeHistoryKey");
        if (!homeRequest) return;
        boolean fromHistory = !getIntent().hasExtra("homeItemKey");
        String requestedKey = getIntent().getStringExtra(fromHistory ? "homeHistoryKey" : "homeItemKey");
        boolean homeResume = !fromHistory && getIntent().getBooleanExtra("homeResume", false);
        getIntent().removeExtra("homeItemKey");
        getIntent().removeExtra("homeHistoryKey");
        getIntent().removeExtra("homeResume");
        if (Profiles.kids() || !Library.validItemKey(mode, requestedKey)) return;
        ServiceApi.Item requested = library.homeItem(mode, requestedKey, all);
        if (requested == null) { Toast.makeText(this, "This title is no longer available in your library", Toast.LENGTH_SHORT).show(); return; }
        // Open the history or "All" category and put the requested title in it.
        group = fromHistory ? 1 : 2; query = ""; groupFirst = 0; filter();
        int requestedIndex = -1;
        for (int i = 0; i < visible.size(); i++) if (visible.get(i).key().equals(requestedKey)) { requestedIndex = i; break; }
        List<ServiceApi.Item> updated = new ArrayList<>(visible);
        // If the filtered category does not contain the title, it is put at the front; otherwise
        // the library's copy replaces the entry.
        if (requestedIndex < 0) { updated.add(0, requested); requestedIndex = 0; }
        else updated.set(requestedIndex, requested);
        // Snaps the scroll to the selection's row; for example, index 16 gives first 14.
        visible = updated; selected = requestedIndex; first = selected / 7 * 7;
        focus = 2; rail.set(false); screen.posterX = 334 + (selected - first) * 131;
        // Posting delays the detail open until after this frame. It then only opens if the same
        // title is still selected and the activity is alive.
        screen.post(() -> {
            if (!isFinishing() && !isDestroyed() && current() != null && requestedKey.equals(current().key()))
                openDetail(homeResume);
        });
    }

    /**
     * Jumps to the All category with category focus. Before the catalog is loaded, the extra is
     * left on the intent so that applyCatalog applies it on the first load.
     */
    void openAllCategory() { getIntent().putExtra("openAllCategory", true); detail = false; episodeScreen = false; detailRequest++; query = ""; group = 2; groupFirst = 0; first = 0; selected = 0; focus = 1; rail.set(false); if (loaded) { getIntent().removeExtra("openAllCategory"); groupFirst = CategoryLayout.first(group, groups.size()); filter(); } scene(); }

    /**
     * Rebuilds `visible` for the current group and query, then resets the selection to the first
     * item and schedules detail and artwork fetches. Search and list modes hand off to their own
     * filters.
     */
    void filter() {
        if (mode.equals("search")) { filterSearch(); return; }
        if (mode.equals("list")) { MyListPage.filter(BrowseActivity.this); return; }
        String selectedGroup = groupIds.get(group);
        // BrowseReuse returns an earlier result for the same scope, mode, category, query, source
        // list and settings signature, which skips the filter and sort entirely.
        List<ServiceApi.Item> cached = BrowseReuse.get(api.cacheScope, mode, selectedGroup,
                query, all, reuseSignature());
        if (cached != null) {
            // Reuse a previously filtered and sorted view of this category.
            visible = cached;
            first = 0; selected = 0; screen.posterX = 334; screen.invalidate(); enrich();
            return;
        }
        visible = new ArrayList<>();
        // History and My list read the profile's library rather than the catalog, so they can hold
        // titles of other types. The type check below removes those.
        List<ServiceApi.Item> source = selectedGroup.equals("history") ? library.items("history")
                : selectedGroup.equals("saved") ? library.items("saved") : all;
        for (ServiceApi.Item item : source) {
            // Live channels hidden one by one, or through their group, are skipped using the flags
            // stored in ChannelRules.
            if (item.type.equals("live") && (channelRules.prefs.getBoolean("hidden:" + item.id, false)
                    || channelRules.prefs.getBoolean("hideGroup:" + item.category, false))) continue;
            if ((mode.equals("movie") || mode.equals("series")) && !item.type.equals(mode)) continue;
            // Service category ids are matched exactly against item.category; the three fixed ids
            // skip this test.
            if (!selectedGroup.equals("all") && !selectedGroup.equals("saved") && !selectedGroup.equals("history") && !item.category.equals(selectedGroup)) continue;
            // The query match is a case-insensitive substring test. Locale.ROOT keeps lowercasing
            // independent of the device language.
            if (!query.isEmpty() && !item.name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            visible.add(item);
        }
        if (!mode.equals("movie") && !mode.equals("series")) {
            // Outside movie and series, "name" sorts alphabetically, "rating" sorts highest first,
            // and "recent" leaves the source order unchanged.
            String sort = getSharedPreferences("settings", MODE_PRIVATE).getString("sort", "recent");
            if (sort.equals("name")) visible.sort(Comparator.comparing(item -> item.name.toLowerCase(Locale.ROOT)));
            else if (sort.equals("rating")) visible.sort((a, b) -> Double.compare(rating(b.rating), rating(a.rating)));
        } else {
            // VOD sorting reads its order from settings, and may group the All category by
            // category when "groupAll.<mode>" is set.
            VodSorting.apply(visible, VodSorting.order(getSharedPreferences("settings", MODE_PRIVATE), mode),
                    selectedGroup.equals("all") && getSharedPreferences("settings", MODE_PRIVATE)
                    .getBoolean("groupAll." + mode, false), groupIds);
        }
        BrowseReuse.put(api.cacheScope, mode, selectedGroup, query, all, visible, reuseSignature());
        first = 0; selected = 0; screen.posterX = 334; screen.invalidate(); enrich();
    }

    /**
     * The signature turns the whole ChannelRules preference map into a string, so any change to a
     * hidden, locked or category rule makes cached filter results stop matching.
     */
    String reuseSignature() {
        return VodSorting.order(getSharedPreferences("settings", MODE_PRIVATE), mode) + ":" +
                getSharedPreferences("settings", MODE_PRIVATE).getBoolean("groupAll." + mode, false) +
                ":" + channelRules.prefs.getAll().toString();
    }

    /**
     * Every input is read on the UI thread, and matching and sorting run on the worker. The result
     * is applied only if no newer search has started, because each call takes a new
     * `searchRequest` number. Until then the grid is empty.
     */
    void filterSearch() {
        int requestGeneration = ++searchRequest;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<ServiceApi.Item> catalog = all;
        ServiceApi local = api;
        Set<String> favorites = FavoriteSync.read(BrowseActivity.this, local, Profiles.active);
        boolean promoteFavorites = getSharedPreferences("settings", MODE_PRIVATE)
                .getBoolean("searchFavorites", true);
        String sort = getSharedPreferences("settings", MODE_PRIVATE).getString("sort", "recent");
        // Preference values are copied into a map here, so the worker reads that copy instead of
        // the preferences.
        HashMap<String, Object> hidden = new HashMap<>(channelRules.prefs.getAll());
        visible = new ArrayList<>(); first = 0; selected = 0; screen.invalidate();
        worker.execute(() -> {
            List<ServiceApi.Item> result = new ArrayList<>();
            Set<String> favoriteMedia = new HashSet<>();
            LiveSession.Snapshot liveSnapshot = LiveSession.peek();
            if (promoteFavorites && !favorites.isEmpty() && liveSnapshot != null &&
                    liveSnapshot.api.cacheScope.equals(local.cacheScope)) {
                // Favourites are stored as hashes of channel URLs, and are turned into "live:"
                // plus stream id strings to be compared with item keys.
                for (Playlist.Channel channel : liveSnapshot.channels)
                    if (favorites.contains(ServiceApi.hash(channel.url)))
                        favoriteMedia.add("live:" + channel.streamId);
            }
            // With an empty needle no catalog items match, so only what SearchPrograms adds can
            // appear.
            if (!needle.isEmpty()) {
                for (ServiceApi.Item item : catalog) {
                    if (!item.name.toLowerCase(Locale.ROOT).contains(needle)) continue;
                    if (item.type.equals("live") && (!item.id.matches("[0-9]+") ||
                            Boolean.TRUE.equals(hidden.get("hidden:" + item.id)) ||
                            Boolean.TRUE.equals(hidden.get("hideGroup:" + item.category)))) continue;
                    result.add(item);
                }
            }
            // "recent" sorts by the added time, newest first.
            if (sort.equals("recent")) result.sort((a, b) -> Long.compare(b.added, a.added));
            else if (sort.equals("name")) result.sort(Comparator.comparing(item -> item.name.toLowerCase(Locale.ROOT)));
            else if (sort.equals("rating")) result.sort((a, b) -> Double.compare(rating(b.rating), rating(a.rating)));
            // List.sort is stable, and false sorts before true, so favourites move to the front
            // and keep the order from the sort above.
            if (promoteFavorites) result.sort(Comparator.comparing(item -> !favoriteMedia.contains(item.key())));
            SearchPrograms.current(BrowseActivity.this, local, result);
            // Program matches are appended after the catalog matches, so the favourite-first sort
            // does not reorder them.
            result.addAll(SearchPrograms.find(BrowseActivity.this, local, needle, catalog));
            runOnUiThread(() -> {
                if (isDestroyed() || isFinishing() || requestGeneration != searchRequest) return;
                visible = result; first = 0; selected = 0; screen.posterX = 334; screen.invalidate();
                if (searchPage != null) searchPage.results(result);
                enrich();
            });
        });
    }

    /**
     * A missing or unparseable rating counts as 0; for example, "" gives 0 and "7.5" gives 7.5.
     */
    static double rating(String value) { try { return Double.parseDouble(value); } catch (Exception ignored) { return 0; } }

    /**
     * Clamps a stale selection to the last item; for example, selected 5 with three items returns
     * index 2. It returns null when nothing is visible.
     */
    ServiceApi.Item current() { return visible.isEmpty() ? null : visible.get(Math.min(selected, visible.size()-1)); }
    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable delayedEnrich = () -> enrichNow();
    final NavigationRepeat navigationRepeat = new NavigationRepeat();
    final Runnable prefetch = () -> prefetchArtwork();
    /**
     * Repaints the list mode every 30 seconds and posts itself again only while the mode is list.
     * onResume starts it and onPause removes it.
     */
    final Runnable listClock = new Runnable() { public void run() {
        if (mode.equals("list") && screen != null) { screen.invalidate(); ui.postDelayed(this, 30_000); }
    }};
    /**
     * Debounces on each call by cancelling pending runs. When the selection moves quickly, details
     * are fetched only for the item that stays selected for 200 ms, and artwork is prefetched 100
     * ms after that.
     */
    void enrich() { ui.removeCallbacks(delayedEnrich); ui.postDelayed(delayedEnrich, 200); ui.removeCallbacks(prefetch); ui.postDelayed(prefetch, 300); }

    /**
     * Preloads the three posters just after the two drawn rows. For example, with first 14 and 7
     * columns it loads indices 28 to 30. Five columns are used when the category column is
     * showing.
     */
    void prefetchArtwork() {
        if (!loaded || detail || rail.expanded || isFinishing()) return;
        int columns = mode.equals("list") ? MyListPage.columns(this) : focus == 2 ? 7 : 5;
        for (int i = first + columns * 2;
             i < Math.min(visible.size(), first + columns * 2 + 3); i++)
            art.prefetch(visible.get(i).image);
    }

    /**
     * Keys whose details have been requested. A key is added before the fetch, so a failed fetch
     * is not retried until a reload clears the set.
     */
    final Set<String> enriched = new HashSet<>();
    void enrichNow() {
        ServiceApi.Item item = current();
        if (item == null || item.type.equals("live") || enriched.contains(item.key())) return;
        enriched.add(item.key());
        worker.execute(() -> {
            try {
                JSONObject details = api.details(item); JSONObject info = details.optJSONObject("info");
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (info != null) item.enrich(info);
                    if (item.type.equals("series")) {
                        JSONArray listed = details.optJSONArray("seasons");
                        JSONObject episodes = details.optJSONObject("episodes");
                        // The season count comes from the "seasons" array if present, and
                        // otherwise from the number of season keys in "episodes".
                        item.seasons = listed != null ? listed.length() : episodes != null ? episodes.length() : 0;
                    }
                    screen.invalidate();
                });
            } catch (Exception ignored) { }
        });
    }

    void openDetail() { openDetail(false); }
    /**
     * Opens the selected title, asking for the PIN first if a rule locks it. Because && binds
     * tighter than ||, the live lock flags apply only to live items, while the "vodGroup:" flag is
     * checked for every type.
     */
    void openDetail(boolean autoResume) {
        ServiceApi.Item item = current();
        if (item == null) return;
        // The PIN dialog can finish later, so the runnable checks again that the same key is still
        // selected before opening.
        Runnable open = () -> {
            ServiceApi.Item fresh = current();
            if (isFinishing() || isDestroyed() || fresh == null || !fresh.key().equals(item.key())) return;
            openUnlocked(fresh, autoResume);
        };
        boolean protectedItem = item.type.equals("live")
                && (channelRules.prefs.getBoolean("locked:" + item.id, false)
                || channelRules.prefs.getBoolean("lockGroup:" + item.category, false))
                || channelRules.prefs.getBoolean("vodGroup:" + item.type + ':' + item.category, false);
        if (protectedItem) PinLock.content(this, item.type.equals("live"), open);
        else open.run();
    }

    void openUnlocked(ServiceApi.Item item) { openUnlocked(item, false); }
    void openUnlocked(ServiceApi.Item item, boolean autoResume) {
        if (item.type.equals("live")) {
            // A live item that starts in the future is a scheduled program. It gets a reminder
            // dialog instead of playback.
            if (item.programStart > System.currentTimeMillis()) {
                new TvDialog(this).setTitle(item.name)
                        .setMessage(MyListPage.time(item) + "\n" + item.channelName)
                        .setPositiveButton(library.prefs.contains("reminder-" + item.key()) ? "Remove reminder" : "Set reminder", (dialog, which) -> {
                            try {
                                ProgramReminder.toggle(BrowseActivity.this, library, item);
                                // In the list mode group 1 is the reminders group, so it is
                                // refiltered to show the change.
                                if (group == 1) filter();
                            } catch (Exception e) {
                                Toast.makeText(BrowseActivity.this, "The reminder could not be scheduled.",
                                        Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton("Close", null).show();
                return;
            }
            play(item, api.stream("live", item.id,"ts"), item.key(), null);
            return;
        }
        // Search mode swaps its page out for the canvas view so the detail page can be drawn.
        if (searchPage != null) setContentView(screen);
        // The detail page opens at once with a loading note while details are fetched.
        // `detailRequest` marks this open so that an older response cannot fill a newer page.
        scene(); detail=true; int request=++detailRequest; homeResumeRequest = autoResume && item.type.equals("series") ? request : 0; action=0; detailData=null; detailKey=""; detailLoading=true; screen.invalidate();
        worker.execute(() -> { try { JSONObject details = api.details(item); runOnUiThread(() -> {
            // The response is only used if the page is still open for the identical item object
            // and no later request was made.
            if (isDestroyed() || !detail || current() != item || request != detailRequest) return;
            JSONObject imported = details.optJSONObject("info"); if (imported != null) item.enrich(imported);
            detailData = details; detailKey = item.key(); detailLoading = false; screen.invalidate();
            // A series that should resume continues only once its episode data has arrived, and
            // only once per request.
            if (request == homeResumeRequest) { homeResumeRequest = 0; resumeSeries(item); }
        }); } catch (Exception error) {
            runOnUiThread(() -> { if (!isDestroyed() && detail && current() == item && request == detailRequest) { detailLoading = false; screen.invalidate(); Toast.makeText(BrowseActivity.this, "Additional details could not be loaded. Try again.", Toast.LENGTH_LONG).show(); } });
        } });
        // A movie that should resume starts playback straight away, without waiting for the detail
        // fetch.
        if (autoResume && item.type.equals("movie")) {
            play(item, api.stream("movie", item.id, item.extension), item.key(), null);
        }
    }

    /**
     * Checks the saved progress first. Success resumes using the synchronized position, and "Use
     * this TV" resumes using the local position.
     */
    void resumeSeries(ServiceApi.Item item) {
        checkSavedProgress(() -> resumeSeriesReady(item, false), () -> resumeSeriesReady(item, true));
    }

    void resumeSeriesReady(ServiceApi.Item item, boolean skipSynchronization) {
        episodes(item, false);
        // episodes() leaves the episode screen closed when details are missing or empty, so there
        // is nothing to resume.
        if (!episodeScreen) return;
        String latest = library.prefs.getString("resume-key-" + item.key(), "");
        if (!Library.episodeParent(item.key(), latest).isEmpty()) {
            // Loads each season in turn to find the episode whose "episode:" key matches the
            // stored resume key. The match is played with resume set, which calls playReady
            // directly so the progress check is not repeated.
            for (int seasonIndex = 0; seasonIndex < seasonKeys.size(); seasonIndex++) {
                seasonSelection = seasonIndex; loadSeason();
                for (int episodeIndex = 0; episodeIndex < episodeRows.size(); episodeIndex++) {
                    if (latest.equals("episode:" + episodeRows.get(episodeIndex).optString("id"))) {
                        episodeSelection = episodeIndex;
                        episodeFirst = Math.max(0, episodeIndex - 4);
                        episodeFocus = 1; playEpisode(true, skipSynchronization); return;
                    }
                }
            }
        }
        // If no resume episode is found, season one is shown with focus on its episode list.
        seasonSelection = 0; loadSeason(); episodeFocus = 1; screen.invalidate();
    }

    void search() {
        // On the search page the text field is already the search input, so focus simply goes back
        // to it.
        if (searchPage != null && !detail) { searchPage.input.requestFocus(); return; }
        SearchInput.show(this, query, value -> {
            // A new query always shows results in the All group with grid focus.
            query = value; group = 2; focus = 2; if (loaded) filter();
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SearchInput.result(this, requestCode, resultCode, data);
    }

    /**
     * Runs the detail button chosen by `action`. Play and external player go to the episode screen
     * for a series, and straight to the stream for a movie.
     */
    void doAction() {
        ServiceApi.Item item = current(); if (item == null) return;
        if (action == 2) { library.toggle(item); screen.invalidate(); return; }
        if (action == 3) {
            String trailer = item.trailer;
            // Only a 6 to 20 character id made of letters, digits, "_" or "-" is put into the
            // video URL; anything else counts as no trailer.
            if (trailer.matches("[A-Za-z0-9_-]{6,20}"))
                external("https://www.youtube.com/watch?v=" + trailer, null);
            else Toast.makeText(this, "No trailer is provided for this title.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.type.equals("series")) { episodes(item, action == 1); return; }
        String url = api.stream("movie", item.id, item.extension);
        if (action == 1) external(url, "video/*"); else play(item, url, item.key(), null);
    }

    /**
     * A null mime sends only the URI, and otherwise the data and type are set together. When no
     * app can handle it, a toast is shown instead of a crash.
     */
    void external(String url, String mime) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (mime == null) intent.setData(Uri.parse(url));
            else intent.setDataAndType(Uri.parse(url), mime);
            startActivity(intent);
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "No compatible app is installed.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the episode screen from the detail data. `separate` decides whether OK on an episode
     * plays it here or hands the stream to an external app.
     */
    void episodes(ServiceApi.Item item, boolean separate) {
        if (detailData == null || !detailKey.equals(item.key())) { Toast.makeText(this, detailLoading ? "Loading episodes…" : "Reopen this show to retry episode loading.", Toast.LENGTH_SHORT).show(); return; }
        JSONObject episodes = detailData.optJSONObject("episodes"); if (episodes == null || episodes.length() == 0) { Toast.makeText(this, "No episodes are available for this show.", Toast.LENGTH_SHORT).show(); return; }
        // Seasons are ordered by their numeric key, and non-numeric keys count as 0; for example,
        // "10", "2", "1" become 1, 2, 10.
        seasonKeys.clear(); episodes.keys().forEachRemaining(seasonKeys::add); seasonKeys.sort((a,b) -> Integer.compare(number(a),number(b)));
        seasonSelection = 0; episodeFocus = 0; episodeExternal = separate; episodeScreen = true; scene(); loadSeason();
    }

    static int number(String value) { try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; } }

    /**
     * Fills the episode rows for the selected season, ordered by episode_num, skips entries that
     * are not objects, and scrolls back to the top.
     */
    void loadSeason() {
        episodeRows.clear();
        JSONArray array = detailData.optJSONObject("episodes").optJSONArray(seasonKeys.get(seasonSelection));
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) episodeRows.add(array.optJSONObject(i));
        episodeRows.sort(Comparator.comparingInt(row -> row.optInt("episode_num")));
        episodeFirst = 0; episodeSelection = 0; screen.invalidate();
    }

    void playEpisode() { playEpisode(false, false); }
    /**
     * Plays the selected episode and queues every later episode of the season for the player.
     * Queue entries that fail to build are left out.
     */
    void playEpisode(boolean resume, boolean skipSynchronization) {
        if (episodeRows.isEmpty() || launchingEpisode) return;
        ServiceApi.Item item = current(); JSONObject episode = episodeRows.get(episodeSelection);
        // A non-numeric episode id never reaches the stream URL.
        String id = episode.optString("id"); if (!id.matches("[0-9]+")) { Toast.makeText(this, "This episode is unavailable from the service.", Toast.LENGTH_SHORT).show(); return; }
        String url = api.stream("series", id, episode.optString("container_extension", "mp4"));
        if (episodeExternal) { external(url, "video/*"); return; }
        JSONArray queue = new JSONArray();
        for (int i = episodeSelection + 1; i < episodeRows.size(); i++) {
            JSONObject next = episodeRows.get(i);
            try { queue.put(new JSONObject().put("url", api.stream("series", next.optString("id"), next.optString("container_extension", "mp4"))).put("name", next.optString("title")).put("key", "episode:" + next.optString("id"))); } catch (Exception ignored) { }
        }
        launchingEpisode = true;
        if (resume) playReady(item, url, "episode:" + id, queue, skipSynchronization);
        else play(item, url, "episode:" + id, queue);
        // The one second lock stops a held or repeated OK from starting the same episode twice.
        // onResume also clears it.
        ui.postDelayed(() -> launchingEpisode = false, 1000);
    }

    /**
     * Handles keys while the episode screen is open, and returns false for other keys so onKeyDown
     * keeps processing them.
     */
    boolean episodeKey(int key) {
        if (key == KeyEvent.KEYCODE_BACK) { episodeScreen = false; scene(); }
        else if (key == KeyEvent.KEYCODE_DPAD_LEFT) episodeFocus = 0;
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) episodeFocus = 1;
        else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            int direction = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1;
            if (episodeFocus == 0) {
                int next = Math.max(0, Math.min(seasonKeys.size() - 1, seasonSelection + direction));
                if (next != seasonSelection) { seasonSelection = next; loadSeason(); }
            } else {
                episodeSelection = Math.max(0, Math.min(episodeRows.size() - 1, episodeSelection + direction));
                if (episodeSelection < episodeFirst) episodeFirst = episodeSelection;
                // Keeps the selection inside the five visible rows; for example, moving down to
                // row 5 with episodeFirst 0 makes episodeFirst 1.
                if (episodeSelection >= episodeFirst + 5) episodeFirst = episodeSelection - 4;
            }
        } else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) {
            if (episodeFocus == 0) episodeFocus = 1; else playEpisode();
        } else return false;
        screen.invalidate(); return true;
    }

    void play(ServiceApi.Item item, String url, String key, JSONArray queue) {
        // Live streams have no saved position, so they skip the progress check.
        if (item.type.equals("live")) { playReady(item, url, key, queue, false); return; }
        checkSavedProgress(() -> playReady(item, url, key, queue, false),
                () -> playReady(item, url, key, queue, true));
    }

    /**
     * Gets the latest saved position before playback. It returns without doing anything if the
     * profile changed. When viewing sync is off, the first runnable runs at once. While a check
     * dialog is already showing, new requests are ignored.
     */
    void checkSavedProgress(Runnable resumeFromSynchronization, Runnable skipSynchronization) {
        ServiceApi local = api; Library localLibrary = library;
        if (local == null || localLibrary == null || !Profiles.current(local) ||
                !localLibrary.profile.equals(Profiles.active)) return;
        if (!ViewingSync.enabled(this, local)) { resumeFromSynchronization.run(); return; }
        if (progressCheck != null && progressCheck.isShowing()) return;
        int request = ++playbackRequest;
        AlertDialog dialog = new TvDialog(this).setTitle("Checking saved progress…")
                .setMessage("Looking for where you left off.")
                .setNegativeButton("Cancel", (ignored,which) -> playbackRequest++).create();
        progressCheck = dialog;
        dialog.setOnCancelListener(ignored -> playbackRequest++);
        // The field is cleared only if it still points to this dialog, so a newer check's dialog
        // is kept.
        dialog.setOnDismissListener(ignored -> { if (progressCheck == dialog) progressCheck = null; });
        dialog.show();
        ViewingSync.refreshForPlayback(ViewingSync.capture(this, local.scope), result -> {
            if (request != playbackRequest || isFinishing() || isDestroyed() || !Profiles.current(local) ||
                    !localLibrary.profile.equals(Profiles.active)) return;
            dialog.dismiss();
            if (result) { resumeFromSynchronization.run(); return; }
            new TvDialog(this).setTitle("Saved progress could not be checked")
                    .setMessage("You can try again or use the position saved on this TV for this playback.")
                    .setPositiveButton("Try again", (ignored,which) -> checkSavedProgress(resumeFromSynchronization, skipSynchronization))
                    .setNeutralButton("Use this TV", (ignored,which) -> {
                        if (request == playbackRequest && Profiles.current(local) &&
                                localLibrary.profile.equals(Profiles.active)) skipSynchronization.run();
                    }).setNegativeButton("Back", null).show();
        });
    }

    /**
     * Builds the player intent with a position from the synchronized bookmark, or from this device
     * when sync is skipped or the item is live. It then starts playback, asking whether to resume
     * when more than 15 seconds were watched.
     */
    void playReady(ServiceApi.Item item, String url, String key, JSONArray queue, boolean skipSynchronization) {
        ServiceApi local = api; Library localLibrary = library;
        ViewingSync.Bookmark bookmark = !skipSynchronization && !item.type.equals("live") ?
                ViewingSync.bookmark(ViewingSync.capture(this, local.scope), item.key(), key) : null;
        long progress = bookmark != null ? bookmark.position : Library.savedPosition(localLibrary.prefs, key);
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("url", url)
                .putExtra("name", key.startsWith("episode:") && !episodeRows.isEmpty()
                        ? episodeRows.get(episodeSelection).optString("title", item.name) : item.name)
                .putExtra("scope", local.scope).putExtra("mediaKey", key)
                .putExtra("libraryItemKey", item.key())
                .putExtra("vod", !item.type.equals("live"))
                .putExtra("skipViewingSync", skipSynchronization);
        ViewingSync.putBookmark(intent, bookmark);
        if (queue != null) intent.putExtra("queue", queue.toString());
        Runnable start = () -> {
            // The profile is checked again at launch, since the resume dialog can stay open while
            // the profile changes. The title is marked watched before the player opens.
            if (!Profiles.current(local) || !localLibrary.profile.equals(Profiles.active)) return;
            localLibrary.watched(item); startActivity(intent);
        };
        if (progress > 15_000 && !item.type.equals("live")) {
            new TvDialog(this).setTitle("Continue watching?")
                    .setMessage("Pick up where you left off at " + TvDialog.position(progress) + ".")
                    .setPositiveButton("Resume", (d,w) -> start.run())
                    .setNeutralButton("Start over", (d,w) -> {
                        if (Profiles.current(local) && localLibrary.profile.equals(Profiles.active)) {
                            // Start over removes the local position and tells the player to reset
                            // its progress.
                            localLibrary.prefs.edit().remove("position-" + key).apply();
                            intent.putExtra("resetProgress", true); start.run();
                        }
                    }).setNegativeButton("Cancel", null).show();
        } else start.run();
    }

    /**
     * Refreshes the grid after history changes. It refilters only while the History category is
     * showing in the grid, keeping the same title selected and the scroll close to where it was.
     */
    void historyChanged() {
        if (!loaded || api == null || !Profiles.current(api) || library == null ||
                !library.profile.equals(Profiles.active)) return;
        if (!detail && !episodeScreen && group >= 0 && group < groupIds.size() &&
                groupIds.get(group).equals("history")) {
            String selected = current() == null ? "" : current().key();
            int scrolled = first;
            filter();
            for (int i = 0; i < visible.size(); i++)
                if (visible.get(i).key().equals(selected)) {
                    this.selected = i; first = BrowsePosition.first(i, scrolled, 7);
                    screen.posterX = 334 + (this.selected - first) * 131; break;
                }
        }
        screen.invalidate();
    }

    @Override protected void onResume() {
        super.onResume(); AppNavigation.restorePreview(this); ui.removeCallbacks(listClock);
        if (mode.equals("list")) ui.postDelayed(listClock, 30_000);
        launchingEpisode = false;
        // The first resume after onCreate is skipped because load() already fills the screen.
        // Later resumes refilter so returning from the player shows current history and lists.
        if (resumedOnce && loaded && !detail) {
            int scrolled=first;
            String selected = current()==null ? "" : current().key();
            // The list mode reads its saved items again, since its list and reminders can change
            // elsewhere.
            if (mode.equals("list")) all = library.items("saved");
            filter();
            // After refiltering, the same title is selected again. The scroll is kept near its old
            // value using the same rules as applyCatalog, with five columns in the list mode.
            for (int i=0;i<visible.size();i++) if (visible.get(i).key().equals(selected)) { this.selected=i; first = mode.equals("list") && group < 2 ? Math.min(i, Math.max(scrolled, i - 3)) : BrowsePosition.first(i, scrolled, mode.equals("list") ? 5 : 7); screen.posterX=334+(this.selected-first)*131; break; }
        }
        resumedOnce=true; if (screen!=null) screen.invalidate();
    }

    /**
     * Routes keys in a fixed order: search page, picture-in-picture menu, swallowed repeats,
     * vertical repeat throttle, side rail, episode screen, back, menu, list page, retry, detail
     * page, and finally grid or category movement.
     */
    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if (searchPage != null && !detail) {
            if (key == KeyEvent.KEYCODE_BACK) {
                if (!searchPage.input.hasFocus()) { searchPage.input.requestFocus(); return true; }
                finish(); return true;
            }
            return super.onKeyDown(key, event);
        }
        if (key == KeyEvent.KEYCODE_MENU && PipControl.active()) {
            if (event.getRepeatCount() == 0) PipControl.menu(this);
            return true;
        }
        // Repeats from holding OK, back or menu are consumed, so a long press acts only once.
        if (event.getRepeatCount() > 0 && (key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_MENU)) return true;
        // Any key other than back resets AppNavigation's count of back presses.
        if (key != KeyEvent.KEYCODE_BACK) AppNavigation.exitPress = 0;
        // Up and down repeats pass through NavigationRepeat, which can drop some of them to slow
        // down scrolling while a key is held.
        if ((key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) &&
                !navigationRepeat.accept(key, event.getRepeatCount(), event.getEventTime(),
                        event.getDownTime())) return true;
        if (rail.key(key, event)) return true;
        if (episodeScreen && episodeKey(key)) return true;
        // Back steps outward one level: from the detail page to the grid (or the search page),
        // from the grid to the categories, and from the categories to AppNavigation. Leaving a
        // detail page in the list mode reloads the saved items.
        if (key == KeyEvent.KEYCODE_BACK) { if (detail) { detail=false; if (searchPage != null) { setContentView(searchPage); searchPage.restoreFocus(); } scene(); if (mode.equals("list")) { all=library.items("saved"); filter(); } } else if (focus == 2) focus = 1;
            else { AppNavigation.open(this); return true; } screen.invalidate(); return true; }
        if (key == KeyEvent.KEYCODE_MENU && !loaded) return true;
        if (event.getRepeatCount() > 0 && (key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK
                || key == KeyEvent.KEYCODE_MENU)) return true;
        if (key == KeyEvent.KEYCODE_MENU) {
            if (mode.equals("list") && !detail) { MyListPage.remove(BrowseActivity.this); return true; }
            if (detail || focus == 2) { ServiceApi.Item item = current(); if (item != null) { library.toggle(item); screen.invalidate(); } }
            else new TvDialog(this).setTitle(groups.get(group)).setItems(new String[]{"Search", "Lock / unlock category"}, (dialog,which) -> {
                if (which == 0) search();
                else if (group>=3 && (mode.equals("movie") || mode.equals("series"))) {
                    if (!getSharedPreferences("settings", MODE_PRIVATE).getString("pin","").isEmpty()) PinLock.verify(this, () -> channelRules.toggle("vodGroup:"+mode+":"+groupIds.get(group)));
                    else Toast.makeText(this,"Set a PIN in Parental controls first.",Toast.LENGTH_LONG).show();
                } else Toast.makeText(this,"Choose a service category first.",Toast.LENGTH_SHORT).show();
            }).show(); return true; }
        if (mode.equals("list") && loaded && !detail) return MyListPage.key(this, key, event);
        // Until the catalog has loaded, OK retries the load and other keys get the default
        // handling.
        if (!loaded) { if (key == KeyEvent.KEYCODE_DPAD_CENTER) load(); else return super.onKeyDown(key,event); return true; }
        // On the detail page, left and right move across the four buttons, clamped to 0 to 3.
        if (detail) { if (key == KeyEvent.KEYCODE_DPAD_LEFT) action=Math.max(0,action-1); else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) action=Math.min(3,action+1); else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) doAction(); else return super.onKeyDown(key,event); screen.invalidate(); return true; }
        // Grid movement uses seven columns. For example, left from index 14 (column 0) moves focus
        // to the categories, and down from index 3 with 8 titles stops at index 7.
        if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (focus==1) {
                AppNavigation.open(this); return true;
            } else if (selected % 7 == 0) focus = 1;
            else selected--;
        }
        else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { if (focus == 1) focus = 2; else selected=Math.max(0,Math.min(visible.size()-1,selected+1)); }
        else if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) { int direction = key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1; if (focus == 1) { int updated=Math.max(0,Math.min(groups.size()-1,group+direction)); if (updated != group) { group=updated; groupFirst=CategoryLayout.first(group,groups.size()); filter(); } } else selected=Math.max(0,Math.min(visible.size()-1,selected+direction*7)); }
        else if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { if (focus==1) focus=2; else openDetail(); }
        else return super.onKeyDown(key,event);
        // Keeps the selection in the top drawn row by snapping `first` to the selection's row; for
        // example, selected 15 with first 7 becomes first 14.
        if (selected<first) first=selected/7*7; if (selected>=first+7) first=selected/7*7;
        enrich(); screen.moveFocus(); screen.invalidate(); return true;
    }

    /**
     * Stops any running view animation and resets its alpha and offset.
     */
    void scene() { screen.animate().cancel(); screen.setAlpha(1f); screen.setTranslationX(0); screen.invalidate(); }

    @Override protected void onPause() {
        // Pausing abandons any pending progress check and series resume, so they cannot start
        // playback after the user left.
        playbackRequest++;
        if (progressCheck != null) progressCheck.dismiss();
        homeResumeRequest = 0;
        ui.removeCallbacks(listClock); ui.removeCallbacks(prefetch); ui.removeCallbacks(delayedEnrich);
        // Remember the category, selection, query and scroll position for the next visit.
        if (loaded && !groupIds.isEmpty()) getSharedPreferences("browse-place-" + api.scope, MODE_PRIVATE).edit()
                .putString(mode + ".category", groupIds.get(group)).putString(mode + ".item", current() == null ? "" : current().key())
                .putString(mode + ".query", query).putInt(mode + ".first", first).apply();
        super.onPause();
    }
    /**
     * Bumping `generation` makes pending load callbacks drop their results. shutdownNow interrupts
     * running worker tasks.
     */
    @Override protected void onDestroy() { rail.close(); ui.removeCallbacksAndMessages(null); generation++; worker.shutdownNow(); art.close(); super.onDestroy(); }

    /**
     * Draws the whole page in 960×540 units, scaled to the view size. One shared Paint is
     * reconfigured for each shape or text run.
     */
    final class Screen extends View {
        final Bitmap logo = AppConfig.logo(BrowseActivity.this); final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Typeface normalFont = Typeface.create("sans-serif", Typeface.NORMAL); final Typeface boldFont = Typeface.create("sans-serif", Typeface.BOLD);
        float posterX = 334; ValueAnimator movement;
        Screen() { super(BrowseActivity.this); setFocusable(true); setFocusableInTouchMode(true); }
        @Override protected void onDetachedFromWindow() { if (movement != null) movement.cancel(); super.onDetachedFromWindow(); }
        /**
         * Slides the focus ring to the selected column over 120 ms. A move of more than 250 units
         * jumps instead; for example, 334 to 465 animates, but going from column 6 (1120) back to
         * 334 jumps.
         */
        void moveFocus() { float target = 334 + (selected - first) * 131; if (movement != null) movement.cancel(); if (Math.abs(target - posterX) > 250) { posterX = target; return; } movement = ValueAnimator.ofFloat(posterX, target); movement.setDuration(120); movement.setInterpolator(new DecelerateInterpolator()); movement.addUpdateListener(animation -> { posterX = (float) animation.getAnimatedValue(); postInvalidateOnAnimation(); }); movement.start(); }
        void box(Canvas canvas,float x,float y,float w,float h,int c){p.setColor(Appearance.color(BrowseActivity.this,c));canvas.drawRoundRect(x,y,x+w,y+h,6,6,p);}
        void text(Canvas canvas,String text,float x,float y,float s,int c,boolean b){p.setColor(Appearance.color(BrowseActivity.this,c));p.setTextSize(s*Appearance.textScale(BrowseActivity.this));p.setTypeface(b?boldFont:normalFont);canvas.drawText(text==null?"":text,x,y,p);}
        /**
         * Leaves text that fits unchanged. Otherwise it breaks text to the width minus 15 units
         * and adds an ellipsis.
         */
        String cut(String text,float w,float s){
            if(text==null)return"";p.setTextSize(s*Appearance.textScale(BrowseActivity.this));if(p.measureText(text)<=w)return text;
            return text.substring(0,p.breakText(text,true,Math.max(0,w-15),null))+"…";
        }
        /**
         * Wraps at the last space before the width limit, flattening line breaks into spaces, and
         * ends the final allowed line with an ellipsis. A word with no earlier space is broken
         * mid-word.
         */
        void wrap(Canvas canvas,String text,float x,float y,float w,int maximumLines){
            String remaining=text==null?"":text.replace('\n',' ');
            for(int line=0;line<maximumLines&&!remaining.isEmpty();line++){
                p.setTextSize(14*Appearance.textScale(BrowseActivity.this));
                int count=p.breakText(remaining,true,w,null);
                if(count<remaining.length()&&line<maximumLines-1){
                    int space=remaining.lastIndexOf(' ',count); if(space>0) count=space;
                }
                String row=line==maximumLines-1?cut(remaining,w,14):remaining.substring(0,count);
                text(canvas,row,x,y+line*18,14,0xffa7a9ac,false);
                remaining=remaining.substring(Math.min(count,remaining.length())).trim();
            }
        }

        void bitmap(Canvas canvas,Bitmap image,float x,float y,float w,float h){if(image!=null){p.setColor(0xffffffff);p.setAlpha(255);canvas.drawBitmap(image,null,new RectF(x,y,x+w,y+h),p);}}
        @Override protected void onDraw(Canvas canvas) {
            // All later coordinates are in 960×540 units, and this scale maps them onto the real
            // view size.
            canvas.drawColor(Appearance.background(BrowseActivity.this,0xff111518));canvas.save();canvas.scale(getWidth()/960f,getHeight()/540f);
            if(!loaded){
                // A message starting with "Loading" draws the spinner; any other message is
                // wrapped text.
                if(message.startsWith("Loading")) LoadingIndicator.draw(canvas, this, rail.expanded ? 590 : 480, 245,
                        Appearance.color(BrowseActivity.this,0xffffc247), mode.equals("list") ? "Opening My list…" : "Loading…");
                else wrap(canvas,message,280,260,650,3);if(rail.expanded)rail.draw(canvas);
                canvas.restore();return;
            }
            if(mode.equals("list")&&!detail){MyListPage.draw(BrowseActivity.this,canvas);rail.draw(canvas);canvas.restore();return;}
            // With grid focus the page shifts left by 308 units, hiding the category column so
            // seven poster columns fit; otherwise it follows the rail's offset.
            canvas.save();if(!detail)canvas.translate(focus==2?-308:rail.offset(),0);drawPage(canvas);canvas.restore();if(!detail&&focus!=2)rail.draw(canvas);canvas.restore();
        }

        void drawPage(Canvas canvas){
            canvas.drawColor(Appearance.background(BrowseActivity.this,0xff111518));canvas.save();ServiceApi.Item focused=current();
            // The backdrop is wider with grid focus. Two gradients fade it into the background,
            // one from the left and one toward the bottom.
            if(focused!=null){Bitmap b=art.get(focused.backdrop,960);if(b!=null){bitmap(canvas,b,500,0,detail||focus!=2?460:768,296);p.setShader(new LinearGradient(500,0,900,0,new int[]{Appearance.background(BrowseActivity.this,0xff111518),Appearance.background(BrowseActivity.this,0x10111518)},null,Shader.TileMode.CLAMP));canvas.drawRect(500,0,1268,296,p);p.setShader(new LinearGradient(0,100,0,285,new int[]{Appearance.background(BrowseActivity.this,0x00111518),Appearance.background(BrowseActivity.this,0xff111518)},null,Shader.TileMode.CLAMP));canvas.drawRect(500,0,1268,296,p);p.setShader(null);}}
            if(detail&&focused!=null){bitmap(canvas,art.get(focused.image),710,0,250,375);p.setShader(new LinearGradient(0,180,0,390,new int[]{Appearance.background(BrowseActivity.this,0x00111518),Appearance.background(BrowseActivity.this,0xff111518)},null,Shader.TileMode.CLAMP));canvas.drawRect(710,0,960,390,p);p.setShader(null);}
            // The episode screen draws its own layout and returns before the catalog layout.
            if(episodeScreen&&focused!=null){text(canvas,cut(focused.name,870,27),28,46,27,0xffffffff,true);JSONObject chosen=episodeRows.isEmpty()?new JSONObject():episodeRows.get(episodeSelection);JSONObject info=chosen.optJSONObject("info");text(canvas,cut(chosen.optString("title","No episodes in this season"),860,18),28,84,18,0xffffffff,false);if(info!=null)wrap(canvas,info.optString("plot"),28,110,840,3);
            // Up to seven seasons are listed, starting at max(0, selected − 6); for example,
            // season index 8 shows indices 2 to 8.
            int top=Math.max(0,seasonSelection-6);for(int i=top;i<Math.min(seasonKeys.size(),top+7);i++){float y=192+(i-top)*42;if(i==seasonSelection)box(canvas,24,y,182,38,episodeFocus==0?0xffd9dcdf:0xff282c2f);text(canvas,"Season "+seasonKeys.get(i),38,y+26,16,i==seasonSelection&&episodeFocus==0?0xff111518:0xffffffff,false);}
            // "Continue watching" shows when more than 15 seconds are saved, the same threshold
            // playReady uses to offer resume.
            for(int i=episodeFirst;i<Math.min(episodeRows.size(),episodeFirst+5);i++){JSONObject row=episodeRows.get(i),rowInfo=row.optJSONObject("info");float y=192+(i-episodeFirst)*60;boolean select=i==episodeSelection&&episodeFocus==1;box(canvas,226,y,426,56,select?0xffd9dcdf:0xff232729);if(rowInfo!=null)bitmap(canvas,art.get(rowInfo.optString("movie_image"),240),230,y+3,88,50);text(canvas,cut(row.optString("title"),310,14),330,y+22,14,select?0xff111518:0xffffffff,false);String duration=rowInfo==null?"":rowInfo.optString("duration");long saved=library.prefs.getLong("position-episode:"+row.optString("id"),0);text(canvas,duration+(saved>15000?"   •   Continue watching":""),330,y+44,12,select?0xff303438:0xffa7a9ac,false);}
            text(canvas,"OK: play episode   •   Left: seasons   •   Back: show details",28,528,12,0xffa7a9ac,false);canvas.restore();return;}
            float textX = detail ? 28 : 336;
            // The category column is drawn only outside the detail page and without grid focus.
            if(!detail&&focus!=2)for(int i=CategoryLayout.first(group,groups.size());i<CategoryLayout.end(group,groups.size());i++){float y=CategoryLayout.y(i,group);if(i==group)box(canvas,72,y,220,38,focus==1&&!rail.expanded?0xffd9dcdf:0xff282c2f);text(canvas,cut(groups.get(i),204,16),84,y+26,16,i==group&&focus==1&&!rail.expanded?0xff111518:0xfff5f6f7,false);}
            if(!loaded){text(canvas,message,96,250,19,0xffffffff,false);canvas.restore();return;}
            // Title, metadata line, cast, director and the wrapped overview.
            if(focused!=null){text(canvas,cut(focused.name,detail?660:600,27),textX,49,27,0xffffffff,true);text(canvas,cut((focused.rating.isEmpty()?"":focused.rating+"   •   ")+focused.year+(focused.duration.isEmpty()?"":"   •   "+focused.duration)+(focused.genre.isEmpty()?"":"   •   "+focused.genre),detail?650:590,14),textX,80,14,0xffa7a9ac,false);
                int plotLines = detail ? 8 : 5;
                if (!focused.cast.isEmpty()) { text(canvas, cut("Cast: " + focused.cast, detail ? 670 : 590, 14), textX, 108, 14, 0xffa7a9ac, false); }
                if (!focused.director.isEmpty()) { text(canvas, cut("Director: " + focused.director, detail ? 670 : 590, 14), textX, 132, 14, 0xffa7a9ac, false); }
                wrap(canvas, focused.plot.isEmpty() ? "Select to view details and playback options." : focused.plot, textX, 156, detail ? 650 : 590, plotLines);}
            // The buttons are 145 units wide, except the wider external player button, with 12
            // units between them.
            if(detail&&focused!=null){String[] labels={focused.type.equals("series")?"Episodes":"▶  Play","External player",library.saved(focused)?"✓  In My list":"+  My list","Trailer"};float x=24;for(int i=0;i<4;i++){float width=i==1?175:145;box(canvas,x,424,width,40,i==action?0xffd9dcdf:0xff25292c);text(canvas,labels[i],x+12,450,16,i==action?0xff111518:0xffffffff,false);x+=width+12;}if(detailLoading)text(canvas,"Loading details…",28,498,13,0xffa7a9ac,false);}
            else{text(canvas,groups.get(group)+(query.isEmpty()?"":" · "+query),336,283,16,0xffffffff,true);if(visible.isEmpty())wrap(canvas,mode.equals("search")?(query.isEmpty()?"Enter a title or channel name to search.":"No matching titles or channels."):"No titles here yet. Choose another category, search, or add titles to My list.",336,329,570,3);int columns=focus==2?7:5;canvas.save();canvas.clipRect(328,292,focus==2?1268:960,540);for(int i=first;i<Math.min(first+columns*2,visible.size());i++){ServiceApi.Item sample=visible.get(i);float x=334+((i-first)%columns)*131,y=297+((i-first)/columns)*218;boolean select=i==selected&&focus==2;Path rounded=new Path();rounded.addRoundRect(new RectF(x,y,x+123,y+211),8,8,Path.Direction.CW);canvas.save();canvas.clipPath(rounded);box(canvas,x,y,123,211,select?0xffd9dcdf:0xff232729);Bitmap image=art.get(sample.image);if(image!=null)bitmap(canvas,image,x,y,123,184.5f);else{box(canvas,x,y,123,184.5f,0xff262d32);wrap(canvas,sample.name,x+6,y+30,111,5);}
                    if(!sample.rating.isEmpty()){String stars=cut(sample.rating,40,14);p.setTextSize(14*Appearance.textScale(BrowseActivity.this));float width=p.measureText(stars)+10;box(canvas,x+6,y+161,width,18,0xff2196f3);text(canvas,stars,x+11,y+175,14,0xffffffff,false);}
                    text(canvas,cut(sample.name,111,14),x+6,y+203,14,select?0xff111518:0xffffffff,false);
                    canvas.restore();}
                // The focus ring follows the animated posterX on the top row, which the key
                // handling keeps the selection in.
                if(focus==2&&!visible.isEmpty()){p.setColor(Appearance.color(BrowseActivity.this,0xffd9dcdf));p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);canvas.drawRoundRect(posterX-1,296,posterX+124,509,10,10,p);p.setStyle(Paint.Style.FILL);}canvas.restore();if(focus==2)text(canvas,(visible.isEmpty()?0:selected+1)+" / "+visible.size(),1178,283,16,0xffa7a9ac,false);
            }
            canvas.restore();
        }
    }
}
