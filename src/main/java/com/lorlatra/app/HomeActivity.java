/*
 * Runs a TV home screen that draws rows (lanes) of channel and title cards on a custom view,
 * driven by D-pad keys or touch. Rows are built one job at a time on a background worker from the
 * live session and catalog snapshots, then handed to the main thread. There they are applied with
 * the focused card kept, and cached per service-and-profile scope so a later instance can show
 * them at once. Each lane's focus is tracked by column and card key, so rebuilt rows keep focus on
 * the same card. The place is saved on pause and restored once on the next build.
 */
package com.lorlatra.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeActivity extends Activity {
    /**
     * Insertion-ordered cache keyed by "cacheScope:profile"; buildRows trims it to the two newest
     * scopes, and onCreate reads it so rows appear before the first build finishes.
     */
    static final LinkedHashMap<String,List<HomeRows.Lane>> previews = new LinkedHashMap<>();
    /**
     * One worker thread, so builds never overlap; onDestroy shuts it down.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    final NavigationRepeat repeat = new NavigationRepeat();

    HomeScreen screen;
    SideRail rail;
    Artwork artwork;
    ValueAnimator scrolling;

    /**
     * closed is set only in onDestroy; building covers an outstanding worker job; dirty marks a
     * request that still needs a build; active spans onResume to onPause; restored means the saved
     * place was applied or the user has already moved.
     */
    boolean closed, building, dirty, subscribed, ready, active, restored;
    float rowOffset;
    /**
     * row is the focused lane index, with -1 meaning the two shortcut buttons, and shortcut picks
     * between them (0 or 1); generation is bumped per build and on destroy to mark older results
     * stale.
     */
    int row, shortcut, generation, savedColumn;
    /**
     * Both maps are keyed by lane id: columns holds the focused card index, and itemKeys the key
     * of the last focused card, used to find that card again after a lane's order changes.
     */
    final Map<String,Integer> columns = new HashMap<>();
    final Map<String,String> itemKeys = new HashMap<>();
    List<HomeRows.Lane> lanes = Collections.emptyList();
    /**
     * rowsScope names the "cacheScope:profile" the shown lanes belong to; stateScope is the
     * service scope used to name the saved-place preferences.
     */
    ServiceApi api; String rowsScope = "", stateScope = "", savedLane = "", savedItem = "";
    String notice = "Opening your saved Home…";
    /**
     * A single Runnable instance, so removeCallbacks can cancel a build that is already posted.
     */
    final Runnable rebuild = this::buildRows;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new HomeScreen();
        rail = new SideRail(this, screen::postInvalidateOnAnimation);
        artwork = new Artwork(this, screen::invalidate);
        setContentView(screen);
        screen.requestFocus();
        rail.openInstant();
        // With a live session and a cached preview for the same scope, rows show immediately and
        // ready suppresses the loading headline.
        LiveSession.Snapshot live = LiveSession.peek();
        if (live!=null) {
            String scope = live.api.cacheScope+':'+Profiles.active;
            List<HomeRows.Lane> preview = previews.get(scope);
            if (preview!=null) { lanes = preview; rowsScope = scope; ready = true; }
        }
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); AppNavigation.restorePreview(this); }

    @Override protected void onResume() {
        // Filtering runs before the rebuild request, so rows from another profile or newly locked
        // channels disappear at once instead of after the worker finishes.
        super.onResume(); active = true; protectVisibleRows();
        AppNavigation.restorePreview(this); requestRows(); subscribeCatalogs();
    }

    /** A PIN or profile change applies without leaving or reopening Home. */
    void protectVisibleRows() {
        LiveSession.Snapshot live = LiveSession.peek(); ServiceApi current = live==null?api:live.api;
        // For example, after a switch from profile "a" to "b", rowsScope "x:a" no longer matches
        // "x:b", so every lane is dropped.
        if (current==null || !rowsScope.equals(current.cacheScope+':'+Profiles.active)) { lanes = Collections.emptyList(); return; }
        ChannelRules rules = new ChannelRules(this, current.scope);
        List<HomeRows.Lane> safe = new ArrayList<>();
        for (HomeRows.Lane lane:lanes) {
            List<HomeRows.Card> cards = new ArrayList<>();
            // Channel cards need TV included, the channel neither hidden nor locked, and, for
            // kids, a kids group. Other cards need VOD included, a non-kids profile, an item, and
            // their type:category group not marked hidden.
            for (HomeRows.Card card:lane.cards)
                if (card.channel != null
                        ? current.stored.optBoolean("includeTv", true) && !rules.hidden(card.channel) && !rules.locked(card.channel)
                            && (!Profiles.kids() || Profiles.kidGroup(card.channel.group))
                        : current.stored.optBoolean("includeVod", true) && !Profiles.kids()
                            && card.item != null && !rules.prefs.getBoolean("vodGroup:"+card.item.type+":"+card.item.category, false))
                    cards.add(card);
            if (!cards.isEmpty()) safe.add(new HomeRows.Lane(lane.id, lane.title, cards));
        }
        // Lanes emptied by the filter are dropped, and the focused row is clamped to what remains.
        // For example, row 3 with two lanes left becomes 1, and with no lanes it becomes -1, the
        // shortcuts.
        lanes = safe; row = Math.min(row, safe.size()-1); screen.invalidate();
    }

    void openNavigation(boolean immediate) { if (immediate) rail.openInstant(); else rail.open(); }

    void subscribeCatalogs() {
        // Subscribes once per activity (options resets the flag for a refresh); kids profiles
        // never subscribe.
        if (subscribed || Profiles.kids()) return;
        subscribed = true;
        for (String kind:new String[] { "movie", "series" })
            CatalogStore.ensure(this, kind, new CatalogStore.Callback() {
                // Both callbacks do their UI work through ui and check closed, so nothing touches
                // the view after onDestroy.
                public void failed(Exception ignore) { ui.post(() -> { if (!closed) { notice = "Some titles could not refresh. Your saved content is still available."; screen.invalidate(); } }); }
                public void ready(CatalogStore.Snapshot snapshot) { ViewingSync.project(HomeActivity.this, snapshot.api); ui.post(() -> { if (!closed) requestRows(); }); }
            });
    }

    /**
     * Debounces rebuilds: each request cancels the pending one and reposts it 16 ms later, so a
     * burst collapses into one build. While inactive only dirty is set, and onResume requests
     * again.
     */
    void requestRows() {
        if (closed) return;
        dirty = true;
        ui.removeCallbacks(rebuild);
        if (active) ui.postDelayed(rebuild, 16);
    }

    void buildRows() {
        // A request that arrives during a build only leaves dirty set; the finishing build sees it
        // and requests again.
        if (closed || building || !active) return;
        dirty = false; building = true;
        // The job number and profile are captured so a result can be recognised as stale when it
        // comes back.
        final int job = ++generation; final String profile = Profiles.active;
        worker.execute(() -> {
            try {
                LiveSession.Snapshot live = LiveSession.peek();
                // Without a live session, the worker creates its own ServiceApi and loads channels
                // through live() on this thread.
                ServiceApi service = live==null?new ServiceApi(this):live.api;
                List<HomeRows.Lane> built = HomeRows.load(this, service, live==null?service.live():live.channels,
                    CatalogStore.peek("movie"), CatalogStore.peek("series"));
                // The saved place is read here, but the main thread applies it only while restored
                // is still false.
                SharedPreferences saved = getSharedPreferences(Profiles.store("home-place-"+service.scope), MODE_PRIVATE);
                String lane = saved.getString("lane", ""); String item = saved.getString("item", "");
                int column = saved.getInt("column", 0);
                ui.post(() -> {
                    // A build for another profile is dropped, but still ends, so the next request builds again.
                    building = false;
                    // building is cleared before the staleness check, so a dropped result cannot
                    // block later builds.
                    if (closed || job!=generation || !profile.equals(Profiles.active)) return;
                    api = service; stateScope = service.scope;
                    if (!restored) { savedLane = lane; savedItem = item; savedColumn = column; }
                    rowsScope = service.cacheScope+':'+profile; applyRows(built);
                    previews.put(rowsScope, built);
                    while (previews.size() > 2) previews.remove(previews.keySet().iterator().next());
                    if (dirty) requestRows();
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (closed || job!=generation) return;
                    // ready makes the empty screen show its settled headline, with the notice
                    // explaining how to sign in.
                    building = false; ready = true; notice = "Open TV to sign in, then return to Home."; screen.invalidate();
                });
            }
        });
    }

    /**
     * Returns null on the shortcut row, when the row is out of range, or when the lane has no
     * cards; otherwise the card at the lane's clamped column.
     */
    HomeRows.Card current() {
        if (row < 0 || row >= lanes.size()) return null;
        HomeRows.Lane lane = lanes.get(row); return lane.cards.isEmpty()?null:lane.cards.get(column(lane));
    }

    /**
     * Clamps the stored column into the lane: for example, a stored 9 in a four-card lane gives 3,
     * and an empty lane gives 0.
     */
    int column(HomeRows.Lane lane) { return Math.max(0, Math.min(lane.cards.size()-1, columns.getOrDefault(lane.id, 0))); }

    void rememberSelection() {
        if (row < 0 || row >= lanes.size()) return;
        HomeRows.Lane lane = lanes.get(row); HomeRows.Card card = current();
        if (card != null) itemKeys.put(lane.id, card.key);
    }

    /**
     * The old selection is recorded before lanes is replaced, so each lane's key refers to the
     * card that was focused before the update.
     */
    void applyRows(List<HomeRows.Lane> rows) {
        rememberSelection();
        String focusedLane = row>=0 && row<lanes.size() ? lanes.get(row).id : "";
        boolean shortcuts = row<0;
        lanes = rows;
        for (HomeRows.Lane item:rows) {
            // A lane keeps its old column, clamped to its size, unless its remembered card key is
            // found, and then it moves to that card's new index.
            int place = Math.min(columns.getOrDefault(item.id, 0), item.cards.size()-1);
            String preserved = itemKeys.get(item.id);
            if (preserved != null) for (int i=0;i<item.cards.size();i++) if (item.cards.get(i).key.equals(preserved)) { place=i; break; }
            columns.put(item.id, Math.max(0, place));
        }
        // Until restored, the place saved in preferences overrides in-memory focus; "shortcuts"
        // means the row above the lanes.
        if (!restored) {
            focusedLane = savedLane; shortcuts = savedLane.equals("shortcuts");
            if (!savedLane.isEmpty()) for (HomeRows.Lane item:lanes) if (item.id.equals(savedLane)) {
                int place = Math.min(savedColumn, item.cards.size()-1);
                for (int i=0;i<item.cards.size();i++) if (item.cards.get(i).key.equals(savedItem)) { place=i; break; }
                columns.put(item.id, Math.max(0, place));
            }
        }
        // The row is clamped first (for example, row 5 with three lanes gives 2), then moved to
        // the lane whose id matches the focused or saved lane, if one exists.
        row = shortcuts || lanes.isEmpty() ? -1 : Math.max(0, Math.min(row, lanes.size()-1));
        for (int i=0;i<lanes.size();i++) if (lanes.get(i).id.equals(focusedLane)) { row=i; break; }
        // The saved place counts as restored once it can be shown: shortcuts, no saved lane with rows present, or a matching lane.
        if (!restored) {
            // If the saved lane is absent from these rows, restored stays false and the next build
            // tries again.
            boolean exists = savedLane.equals("shortcuts") || savedLane.isEmpty() && !lanes.isEmpty();
            for (HomeRows.Lane item:lanes) exists |= item.id.equals(savedLane);
            if (exists) restored = true;
        }
        ready = true;
        notice = lanes.isEmpty() ? (Profiles.kids()
            ? "Open Kids TV and save your favorite channels to see them here."
            : "Your favorites and viewing progress will appear here as you watch.") : "";
        moveViewport(false); screen.invalidate(); 
    }

    void moveViewport(boolean animated) {
        // Keeps the last two lanes on screen by capping the top row at size-2. For example, five
        // lanes with row 4 scroll to 3 × 184 = 552, and the shortcut row scrolls to 0.
        float target = Math.min(Math.max(0, row), Math.max(0, lanes.size()-2)) * HomeScreen.ROW_PITCH;
        if (scrolling != null) scrolling.cancel();
        // Jumps of more than two rows, or system-disabled animators (API 26+), snap straight to
        // the target.
        if (!animated || Math.abs(target-rowOffset) > HomeScreen.ROW_PITCH*2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            rowOffset = target; screen.invalidate(); return;
        }
        scrolling = ValueAnimator.ofFloat(rowOffset, target); scrolling.setDuration(160);
        scrolling.setInterpolator(new DecelerateInterpolator());
        scrolling.addUpdateListener(v -> { rowOffset = (float)v.getAnimatedValue(); screen.postInvalidateOnAnimation(); });
        scrolling.start();
    }

    /**
     * The content description is what accessibility services read: the rail, the focused shortcut,
     * the notice, or the lane and card.
     */
    void changed() {
        rememberSelection();
        HomeRows.Card card = current();
        screen.setContentDescription(rail.expanded?"Home navigation"
            : row<0 ? (Profiles.kids()?(shortcut==0?"Kids TV":"Switch profile"):(shortcut==0?"My Local TV":"Sports Center"))
            : card==null ? notice : lanes.get(row).title + ". " + card.label + ". Press OK to open.");
        screen.invalidate();
    }

    /** Opens the Guide on the given category, reusing a Guide already in the task. */
    void openGuide(String restoreCategory) {
        startActivity(new Intent(this, GuideActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("homeCategory", restoreCategory));
        // Zero animation resources turn off the activity transition.
        overridePendingTransition(0, 0);
    }

    void activate() {
        // When the rail is open, OK collapses it and navigates to its selected section instead of
        // acting on a card.
        if (rail.expanded) { int destination = rail.selected; rail.set(false); AppNavigation.go(this, destination); return; }
        if (row<0) {
            if (Profiles.kids()) {
                if (shortcut==0) openGuide("All channels"); else Profiles.show(this);
            } else if (shortcut==0) openGuide("My Local TV");
            else startActivity(new Intent(this, SportsActivity.class));
            return;
        }
        HomeRows.Card card = current(); if (card==null || api==null) return;
        if (card.channel != null) {
            ChannelRules rules = new ChannelRules(this, api.scope);
            // A channel hidden since the rows were built is not played; the rebuild removes it
            // from view.
            if (rules.hidden(card.channel)) { requestRows(); return; }
            Runnable play = () -> startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("url", card.channel.url).putExtra("name", rules.name(card.channel)).putExtra("liveGroup", "All channels"));
            // Locked channels play only through PinLock's callback; unlocked ones call
            // resetOnUnblocked first, then play.
            if (rules.locked(card.channel)) PinLock.content(this, true, play); else { PinLock.resetOnUnblocked(this); play.run(); }
        } else if (card.item != null && !Profiles.kids()) {
            startActivity(new Intent(this, BrowseActivity.class).putExtra("mode", card.item.type)
                .putExtra("homeItemKey", card.item.key()).putExtra("homeResume", lanes.get(row).id.equals("continue")));
            overridePendingTransition(0, 0);
        }
    }

    void options() {
        HomeRows.Card card = current();
        if (rail.expanded || row<0 || card==null || api==null) { Profiles.show(this); return; }
        // The profile and service are captured so a choice made after a profile switch is ignored
        // rather than applied to the new profile.
        final String profile = Profiles.active; final ServiceApi owner = api;
        final boolean live = card.channel != null; final Library library = new Library(this, api.scope);
        Set<String> favorites = FavoriteSync.read(this, api, Profiles.active);
        // Channel favorites are matched by ServiceApi.hash of the stream URL; titles are checked
        // through the Library.
        final boolean saved = live ? favorites.contains(ServiceApi.hash(card.channel.url)) : library.saved(card.item);
        new TvDialog(this).setTitle(card.label).setItems(new String[] {
            (saved ? (live?"Remove from favorites":"Remove from My list") : (live?"Add to favorites":"Add to My list")), "Refresh Home", "Switch profile"
        }, (dialog, which) -> {
            if (which==0) { if (!profile.equals(Profiles.active) || !Profiles.current(owner)) return;
                if (live) FavoriteSync.set(this, owner, card.channel, !saved); else library.toggle(card.item); }
            else if (which==1) { notice = "Updating Home…"; if (!Profiles.kids()) { CatalogStore.refresh(this); subscribed=false; subscribeCatalogs(); } }
            else { Profiles.show(this); return; }
            requestRows();
        }).setNegativeButton("Close", null).show();
    }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if (key != KeyEvent.KEYCODE_BACK) AppNavigation.exitPress = 0;
        // Arrow keys that repeat accepts not are consumed without moving focus.
        if ((key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT)
                && !repeat.accept(key, event.getRepeatCount(), event.getEventTime(), event.getDownTime())) return true;
        // Held OK, Enter, Back or Menu repeats are swallowed, so one press acts once.
        if (event.getRepeatCount()>0 && (key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_BACK||key==KeyEvent.KEYCODE_MENU)) return true;
        // Any navigation or action key marks the place as restored, so a later build will not pull
        // focus back to the saved place.
        if (key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN||key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT
                || key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER||key==KeyEvent.KEYCODE_MENU) restored = true;
        // The rail sees keys first and consumes the ones it handles.
        if (rail.key(key, event)) return true;
        if (key==KeyEvent.KEYCODE_BACK) { openNavigation(false); return true; }
        if (key==KeyEvent.KEYCODE_MENU) { options(); return true; }
        if (key==KeyEvent.KEYCODE_DPAD_CENTER||key==KeyEvent.KEYCODE_ENTER) { activate(); return true; }
        if (key==KeyEvent.KEYCODE_DPAD_UP||key==KeyEvent.KEYCODE_DPAD_DOWN) {
            // The current column carries into a lane with no remembered card. For example, column
            // 4 moving into a three-card lane lands on column 2.
            int preferred = row>=0 && row<lanes.size()?column(lanes.get(row)):0;
            rememberSelection();
            // Up from the first lane reaches the shortcut row (-1) and stops there; Down stops at
            // the last lane.
            if (key==KeyEvent.KEYCODE_DPAD_UP) row = Math.max(-1, row-1); else if (!lanes.isEmpty()) row = Math.min(lanes.size()-1, row+1);
            if (row>=0 && row<lanes.size() && !itemKeys.containsKey(lanes.get(row).id))
                columns.put(lanes.get(row).id, Math.min(preferred, lanes.get(row).cards.size()-1));
            moveViewport(true); changed(); return true;
        }
        if (key==KeyEvent.KEYCODE_DPAD_LEFT||key==KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (row<0) {
                // Left on the first shortcut opens the rail; otherwise the shortcut index stays
                // within 0..1.
                if (key==KeyEvent.KEYCODE_DPAD_LEFT && shortcut==0) openNavigation(false);
                else shortcut = Math.max(0, Math.min(1, shortcut+(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1)));
                changed(); return true;
            }
            if (lanes.isEmpty()) { if (key==KeyEvent.KEYCODE_DPAD_LEFT) openNavigation(false); changed(); return true; }
            HomeRows.Lane lane = lanes.get(row); int place=column(lane);
            // Left on the first card opens the rail; other moves are clamped to the lane's cards.
            if (key==KeyEvent.KEYCODE_DPAD_LEFT && place==0) openNavigation(false);
            else columns.put(lane.id, Math.max(0, Math.min(lane.cards.size()-1, place+(key==KeyEvent.KEYCODE_DPAD_LEFT?-1:1))));
            changed(); return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override protected void onPause() {
        // A pending build is cancelled, and the lane, card key and column are saved under
        // stateScope, which is set only by a successful build, so nothing is written before one.
        active = false; ui.removeCallbacks(rebuild); rememberSelection();
        if (api != null) {
            HomeRows.Card card=current();
            getSharedPreferences(Profiles.store("home-place-"+stateScope), MODE_PRIVATE).edit()
                .putString("lane", row<0 ? "shortcuts" : row<lanes.size() ? lanes.get(row).id : "")
                .putString("item", card!=null?card.key:"").putInt("column", row>=0 && row<lanes.size()?column(lanes.get(row)):0).apply();
        }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Bumping generation makes any result already posted from the worker return early;
        // shutdownNow also interrupts a running build.
        closed=true; generation++; worker.shutdownNow(); ui.removeCallbacksAndMessages(null);
        if (scrolling!=null) scrolling.cancel(); artwork.close(); rail.close(); super.onDestroy();
    }

    /**
     * Draws and hit-tests in a fixed 960×540 space that is scaled to the view's real size.
     */
    final class HomeScreen extends View {
        static final float LEFT=80, TOP=136, ROW_PITCH=184, CARD_PITCH=170, CARD_WIDTH=156, CARD_HEIGHT=154;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        final Typeface regular=Typeface.create("sans-serif", Typeface.NORMAL), bold=Typeface.create("sans-serif", Typeface.BOLD);
        final RectF artworkBounds = new RectF();
        float downX, downY;

        HomeScreen() { super(HomeActivity.this); setFocusable(true); setFocusableInTouchMode(true); }
        float left() { return LEFT + rail.offset(); }
        void text(Canvas c, String value, float x, float y, float size, int colour, boolean strong, float width) {
            paint.setColor(colour); paint.setTextSize(size*Appearance.textScale(HomeActivity.this)); paint.setTypeface(strong?bold:regular);
            c.drawText(cut(value,width),x,y,paint);
        }
        /**
         * Text wider than width is cut where it fits into width minus 15 units, and an ellipsis is
         * added.
         */
        String cut(String value,float width){ if(paint.measureText(value)<=width) return value; return value.substring(0, paint.breakText(value,true,Math.max(0,width-15),null))+"…"; }
        void box(Canvas c,float x,float y,float w,float h,int colour){paint.setColor(colour);c.drawRoundRect(x,y,x+w,y+h,7,7,paint);}

        @Override protected void onDraw(Canvas c) {
            c.drawColor(Appearance.background(HomeActivity.this, 0xFF111518)); c.save(); c.scale(getWidth()/960f, getHeight()/540f);
            float left=left();
            text(c,"Home",left,36,25,0xFFFFC247,true,670); text(c,"Watching as "+Profiles.name(HomeActivity.this),left,59,13,0xFFB8C1C1,false,680);
            String first=Profiles.kids()?"Kids TV":"My Local TV", second=Profiles.kids()?"Switch profile":"Sports Center"; String[] shortcuts={first,second};
            for(int i=0;i<2;i++){float x=left+i*163;boolean active=!rail.expanded&&row<0&&shortcut==i;box(c,x,76,151,32,active?0xFFFFC247:0xFF232729);text(c,shortcuts[i]+"  ›",x+12,97,13,active?0xFF111518:0xFFF5F6F7,true,129);}
            c.save(); c.clipRect(left-3,119,944,509);
            if(lanes.isEmpty()){text(c,ready?"Make yourself at home":"Opening your Home…",left,170,20,0xFFF5F6F7,true,944-left);text(c,notice,left,204,13,0xFFB8C1C1,false,944-left);}            
            // At most three lanes are drawn, starting from the one at rowOffset: an offset of 368
            // starts at lane 2.
            int start=Math.max(0,(int)(rowOffset/ROW_PITCH)), last=Math.min(lanes.size(),start+3);
            for(int laneIndex=start;laneIndex<last;laneIndex++){
                HomeRows.Lane lane=lanes.get(laneIndex); float y=TOP+laneIndex*ROW_PITCH-rowOffset; if(y>510||y+174<119)continue;
                // A window of six cards starts three before the focused card, so once scrolled the
                // focus sits in the fourth slot: focus 7 shows cards 4 to 9.
                text(c,lane.title,left,y,17,laneIndex==row?0xFFF5F6F7:0xFFB8C1C1,true,944-left); int display=column(lane); int windowStart=Math.max(0,display-3);
                // Artwork is scaled to fit 146×108 with its aspect kept and is centered on the
                // card; without a bitmap a type label is drawn. The progress bar fills 142 ×
                // position/duration, capped at full.
                for(int card=windowStart;card<Math.min(lane.cards.size(),windowStart+6);card++){float x=left+(card-windowStart)*CARD_PITCH;if(x>=944)break;HomeRows.Card item=lane.cards.get(card);boolean focused=!rail.expanded&&laneIndex==row&&card==display;box(c,x,y+11,HomeScreen.CARD_WIDTH,HomeScreen.CARD_HEIGHT,focused?0xFFE8EDED:0xFF232729);Bitmap image=artwork.get(item.image,240);if(image!=null){float scale=Math.min(146f/image.getWidth(),108f/image.getHeight()),w=image.getWidth()*scale,h=image.getHeight()*scale;artworkBounds.set(x+HomeScreen.CARD_WIDTH/2f-w/2,y+16+(108-h)/2,x+HomeScreen.CARD_WIDTH/2f+w/2,y+16+(108+h)/2);paint.setColor(0xFFFFFFFF);c.drawBitmap(image,null,artworkBounds,paint);}else text(c,item.channel!=null?"TV":(item.item!=null&&item.item.type.equals("series")?"SHOW":"MOVIE"),x+14,y+77,17,focused?0xFF80611C:0xFFFFC247,true,HomeScreen.CARD_WIDTH-26);text(c,item.label,x+8,y+141,13,focused?0xFF111518:0xFFF5F6F7,true,HomeScreen.CARD_WIDTH-16);text(c,item.subtitle,x+8,y+157,10,focused?0xFF4A5355:0xFFAEBDB9,false,HomeScreen.CARD_WIDTH-16);if(item.position>0&&item.duration>0){box(c,x+7,y+121,142,3,focused?0xFFA7B1B1:0xFF59646A);box(c,x+7,y+121,142*Math.min(1,item.position/(float)item.duration),3,0xFFFFC247);}if(focused){paint.setColor(0xFFFFC247);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);c.drawRoundRect(x-1,y+10,x+HomeScreen.CARD_WIDTH+1,y+HomeScreen.CARD_HEIGHT+12,8,8,paint);paint.setStyle(Paint.Style.FILL);} }
            }
            c.restore(); text(c,rail.expanded?"OK: open section  •  Right: return to Home":"OK: open  •  Up: shortcuts  •  Menu: options  •  Back: navigation",left,528,10,0xFFB8C1C1,false,944-left); rail.draw(c); c.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Touch points are mapped into the 960×540 space; the press position is stored on
            // DOWN, and only UP acts.
            float x=event.getX()*960/getWidth(), y=event.getY()*540/getHeight(); if(event.getAction()==MotionEvent.ACTION_DOWN){downX=x;downY=y;return true;} if(event.getAction()!=MotionEvent.ACTION_UP)return true; restored=true;
            // Taps inside the rail strip navigate to the section under the finger, if any.
            if(x<rail.offset()+56){int destination=SideRail.sectionAtY(y); if(destination>=0){rail.set(false);AppNavigation.go(HomeActivity.this,destination);}return true;}
            // A vertical drag of more than 36 units moves one row: dragging upward goes to the
            // next lane.
            if(Math.abs(y-downY)>36){rail.set(false);row=Math.max(-1,Math.min(lanes.size()-1,row+(y<downY?1:-1)));moveViewport(true);changed();return true;}
            float left=left();
            // The two shortcut buttons sit in 163-unit slots; the index is capped at 1 and the tap
            // activates the button at once.
            if(y>=76&&y<=108&&x>=left&&x<left+314){row=-1;shortcut=Math.min(1,(int)((x-left)/163));rail.set(false);activate();return true;}
            // Lane and card are found by reversing onDraw's layout, adding rowOffset and the same
            // window start, so a tap focuses and opens the card drawn under it.
            int laneIndex=(int)Math.floor((y-TOP+rowOffset)/ROW_PITCH); if(y<119||y>509||laneIndex<0||laneIndex>=lanes.size())return true; HomeRows.Lane lane=lanes.get(laneIndex); float rowY=TOP+laneIndex*ROW_PITCH-rowOffset; if(y<rowY+11||y>rowY+165)return true; int card=(int)((x-left)/CARD_PITCH)+Math.max(0,column(lane)-3); if(x>=left&&card>=0&&card<lane.cards.size()){row=laneIndex;columns.put(lane.id,card);rail.set(false);changed();activate();}return true;
        }
    }
}
