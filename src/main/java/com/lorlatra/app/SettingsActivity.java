/*
 * Builds a right-hand settings panel for a TV app and renders one page of preference rows at a
 * time into a single scrolling list. show() is the central renderer: it records the focus index
 * and scroll offset of the page being left, clears the list, and then either hands the page to
 * another renderer or builds rows for the name held in `page`. Navigation is tracked by `page`
 * together with the `parents` map from each page to the page it was opened from; back() follows
 * that map and onSaveInstanceState persists both. Option lists for a single setting live on
 * pseudo-pages whose names start with "@", and their builders are kept in `choices`. Rows write to
 * the "settings" SharedPreferences and usually call show() again so the new value is displayed;
 * PIN-related writes first pass through PinLock.verify.
 */
package com.lorlatra.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SettingsActivity extends Activity {
    SharedPreferences prefs;
    /**
     * Single background thread for the playlist refresh and the logo folder index; onDestroy shuts
     * it down.
     */
    final ExecutorService worker=Executors.newSingleThreadExecutor();
    TextView title; LinearLayout content; ScrollView scroll;
    /**
     * Name of the page to display. The empty string is the root menu, and names starting with "@"
     * are option pseudo-pages created by choice().
     */
    String page = "General";
    /**
     * Page currently on screen. show() compares it with `page` to tell a navigation apart from a
     * same-page redraw, and uses it as the key for saving focus and scroll.
     */
    String renderedPage="";
    /**
     * Per-page index of the focused child and scroll offset, keyed by page name, so that returning
     * to a page puts focus and scroll back where they were.
     */
    final Map<String,Integer> pageFocus=new HashMap<>();
    final Map<String,Integer> pageScroll=new HashMap<>();
    /**
     * Maps each opened page to the page it was opened from; back() reads it to go up a level.
     */
    final Map<String,String> parents=new HashMap<>();
    /**
     * Builders for "@" pages, keyed by pseudo-page name. This map is not saved with the instance
     * state.
     */
    final Map<String,Runnable> choices=new HashMap<>();

    /**
     * Scales by screen height relative to 540 px instead of by density, so layouts keep their
     * proportions at any resolution; on a 1080 px tall screen dp(24) = round(24 * 1080 / 540) =
     * 48.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().heightPixels / 540f); }
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        // Size is given in raw pixels, so the system font scale is not applied again on top of
        // dp() and the app's own text scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size) * Appearance.textScale(this));
        view.setTextColor(color);
        return view;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A fresh launch takes its start page from the "page" intent extra; a recreated activity
        // takes it from saved state. A missing extra yields null, which the next line turns into
        // the root menu.
        page = saved == null ? getIntent().getStringExtra("page") : saved.getString("page", "");
        if (page == null) page = "";
        // The builder for an "@" page exists only in `choices`, which is not restored, so
        // reopening one after recreation would render an empty list; the root menu is shown
        // instead.
        if (page.startsWith("@")) page = "";
        if (saved != null && saved.getBundle("parents") != null) {
            Bundle parentState = saved.getBundle("parents");
            for (String key : parentState.keySet()) parents.put(key, parentState.getString(key, ""));
        }
        FrameLayout root = new FrameLayout(this);
        // The root is a translucent dark overlay. Below, the panel is 360 scaled units wide and
        // pinned to the right, with a 72-unit title bar and a scroll area that takes the remaining
        // height through weight 1.
        root.setBackgroundColor(0x66000000);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Appearance.panel(this, 0xFF191D20));
        title = text("Settings", 20, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD); title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(dp(24), 0, dp(16), 0); title.setBackgroundColor(Appearance.background(this, 0xFF26292C));
        panel.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)));
        scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(8), dp(8), dp(8), dp(16)); scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(panel, new FrameLayout.LayoutParams(dp(360), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        setContentView(root);
        // With pinSettings on, the panel stays invisible, and the callback given to PinLock.verify
        // both reveals it and renders the first page. Otherwise the page is rendered immediately.
        if (prefs.getBoolean("pinSettings", false)) {
            root.setVisibility(View.INVISIBLE);
            PinLock.verify(this, () -> { root.setVisibility(View.VISIBLE); show(); }, true);
        } else show();
    }

    void section(String caption) { TextView header = text(caption, 12, Appearance.color(this, 0xFF2196F3)); header.setTypeface(null, Typeface.BOLD); header.setPadding(dp(16), dp(18), dp(16), dp(12)); content.addView(header); }
    /**
     * Caps label text at size 14, so the call with 17 on the About page still renders at 14.
     */
    void label(String value, int size) { TextView note = text(value, Math.min(size, 14), 0xFFA7A9AC); note.setPadding(dp(16), dp(14), dp(16), dp(14)); content.addView(note); }
    /**
     * A null `checked` builds a plain row without a switch; true or false adds a switch drawn in
     * that state.
     */
    void row(String name, String value, Boolean checked, Runnable action) { content.addView(new Row(name, value, checked, action), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); }
    void button(String name, Runnable action) { row(name, "", null, action); }
    void toggle(String name, String key, boolean defaultValue) {
        // `on` is captured when the row is built. The click writes the opposite value and calls
        // show(), so the rebuilt row captures the new value. Keys "lockStartup" or those starting
        // with "pin" are written only through the PinLock.verify callback.
        boolean on = prefs.getBoolean(key, defaultValue);
        row(name, "", on, () -> { Runnable commit=()->{prefs.edit().putBoolean(key,!on).apply();show();}; if("lockStartup".equals(key)||key.startsWith("pin"))PinLock.verify(this,commit);else commit.run(); });
    }
    /**
     * Records the current page as the parent of the target before switching, so back() returns
     * here. "Playlists" and "EPG" are opened through PinLock.verify when their pinPlaylists or
     * pinEpg flag is set.
     */
    void openPage(String value){Runnable open=()->{parents.put(value,page);page=value;show();};String gate=value.equals("Playlists")?"pinPlaylists":value.equals("EPG")?"pinEpg":"";if(!gate.isEmpty()&&prefs.getBoolean(gate,false))PinLock.verify(this,open);else open.run();}

    void choice(String name, String key, String[] labels, String[] values, String defaultValue) {
        String selected = prefs.getString(key, defaultValue);
        // The summary shows the label that matches the stored value, for example buffer "large" at
        // index 3 gives "Large". A stored value that is not in `values` is shown as the raw
        // string.
        int index = Arrays.asList(values).indexOf(selected);
        row(name, index >= 0 ? labels[index] : selected, null, () -> {
            // Options are shown on a pseudo-page whose name starts with "@"
            String option = "@" + name;
            // The option page is registered as a child of the page that holds the row, and its
            // builder is stored under "@" plus the row name, for example "@Buffer size".
            parents.put(option, page);
            choices.put(option, () -> {
                for (int i = 0; i < labels.length; i++) {
                    String label = labels[i];
                    final int choiceIndex = i;
                    Runnable apply = () -> {
                        // Stores the picked value, stamps epgReset with the current time when the
                        // EPG shift changes, and then back() rebuilds the parent page, whose
                        // summary now shows the new label.
                        prefs.edit().putString(key, values[choiceIndex]).apply();
                        if (key.equals("epgShift")) prefs.edit().putLong("epgReset", System.currentTimeMillis()).apply();
                        back();
                    };
                    row(label, "", null, apply);
                    // row() has just appended this option, so it is the last child.
                    Row item = (Row) content.getChildAt(content.getChildCount() - 1);
                    // Computed once per build. Because apply returns to the parent page, this page
                    // is rebuilt on its next visit with fresh selection marks.
                    boolean itemSelected = values[i].equals(prefs.getString(key, defaultValue));
                    View radio = new View(this) {
                        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        @Override protected void onDraw(Canvas canvas) {
                            // The ring is dark while the row has focus, against its light focus
                            // background, and accent-coloured otherwise. Only the selected option
                            // gets the filled inner dot.
                            paint.setColor(item.hasFocus() ? 0xFF111518 : Appearance.color(SettingsActivity.this, 0xFF2196F3));
                            paint.setStrokeWidth(dp(2)); paint.setStyle(Paint.Style.STROKE);
                            float radius = Math.min(getWidth(), getHeight()) * .34f; canvas.drawCircle(getWidth()/2f,getHeight()/2f,radius,paint);
                            if(itemSelected){paint.setStyle(Paint.Style.FILL);canvas.drawCircle(getWidth()/2f,getHeight()/2f,radius*.5f,paint);}
                        }
                    };
                    radio.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    item.setContentDescription(labels[i] + (itemSelected ? ", Selected" : ""));
                    item.addView(radio, new LinearLayout.LayoutParams(dp(24), dp(24)));
                    // Row's constructor has already installed its own focus listener. Chaining it
                    // keeps the row's restyling and then repaints the radio so its colour follows
                    // focus.
                    View.OnFocusChangeListener previous = item.getOnFocusChangeListener();
                    item.setOnFocusChangeListener((view, focused) -> { previous.onFocusChange(view, focused); radio.invalidate(); });
                }
            });
            // Initial focus lands on the currently selected option, or on the first option when
            // the stored value is not listed.
            pageFocus.put(option,Math.max(0,Arrays.asList(values).indexOf(prefs.getString(key,defaultValue))));
            page = option;
            show();
        });
    }

    /**
     * On the root menu, back closes the activity. Any other page goes to its recorded parent, and
     * a page with no recorded parent (one opened directly from the intent extra) falls back to the
     * root menu.
     */
    void back(){ if(page.isEmpty()) finish(); else { page=parents.getOrDefault(page,""); show(); } }

    void show() {
        ((View) scroll.getParent()).setBackgroundColor(Appearance.panel(this, 0xFF191D20));
        title.setBackgroundColor(Appearance.background(this, 0xFF26292C));
        // The state of the page being left is saved under renderedPage before its views are
        // removed. The focus index is saved only when some child actually has focus.
        int oldIndex=content.indexOfChild(content.getFocusedChild());
        if(oldIndex>=0)pageFocus.put(renderedPage,oldIndex);
        pageScroll.put(renderedPage,scroll.getScrollY());
        // The move counts as a return when the new page is the recorded parent of the old one. The
        // content then slides in from the left (-12) instead of from the right (+12).
        boolean returning=parents.getOrDefault(renderedPage,"").equals(page);
        // A redraw of the same page, such as after a toggle, neither resets scroll nor animates.
        boolean navigated=!renderedPage.equals(page);
        // Read before renderedPage changes, so the focus index belongs to the page being shown.
        int restoredFocus=pageFocus.getOrDefault(page,0);
        renderedPage=page;
        content.removeAllViews();
        // The root shows "Settings", "@" pages drop the marker, and other names lose a " remote"
        // or " appearance" suffix, so "TV guide remote" is titled "TV guide".
        title.setText(page.isEmpty()?"Settings":page.startsWith("@")?page.substring(1):page.replace(" remote","").replace(" appearance",""));
        if(navigated){scroll.scrollTo(0,0);content.animate().cancel();content.setAlpha(1f);content.setTranslationX(dp(returning?-12:12));content.animate().translationX(0).setDuration(140).start();}
        // Posted so that it runs after the rows below have been added in this same call. A saved
        // index that is valid and focusable gets focus and its saved scroll back; otherwise focus
        // goes to the first focusable child, which skips headers and notes because they are not
        // made focusable here.
        content.post(()->{if(restoredFocus>=0&&restoredFocus<content.getChildCount()&&content.getChildAt(restoredFocus).isFocusable()){content.getChildAt(restoredFocus).requestFocus();scroll.scrollTo(0,pageScroll.getOrDefault(page,0));}else for(int index=0;index<content.getChildCount();index++)if(content.getChildAt(index).isFocusable()){content.getChildAt(index).requestFocus();break;}});
        // The Kids profile replaces every page with just the profile switch and a note, whatever
        // `page` holds.
        if(Profiles.kids()){button("Switch profile · parental PIN required",()->Profiles.show(this));label("Kids profile: only Kids channel groups are available.",14);return;}
        if(page.startsWith("@")){Runnable choice=choices.get(page);if(choice!=null)choice.run();return;}
        // The root lists the top-level pages. The speed test entry starts its own activity instead
        // of opening a page.
        if(page.isEmpty()){button("Profiles · "+Profiles.name(this),()->Profiles.show(this));String[] pages={"General","Playlists","EPG","Appearance","Playback","Remote control","Parental controls","Internet speed test","Other","About"};for(String item:pages)button(item,()->{if(item.equals("Internet speed test"))startActivity(new Intent(this,SpeedTestActivity.class));else openPage(item);});return;}
        // These renderers get the first chance at the current page. A true result means the page
        // was built and ends show().
        if(EpgSettings.render(this))return;
        if(PlaylistSettings.render(this))return;
        if(SettingsExtras.render(this))return;
        if(page.equals("General")) {
            startupToggle("Auto start app on boot", "startBoot");
            startupToggle("Auto start app on wake up from sleep mode", "startWake");
            toggle("Turn on last channel on app start", "autoplayLast", false);
            toggle("Switch to picture-in-picture mode on press Home", "pipHome", false);
            toggle("Confirm exit by second press Back", "doubleBackExit", true);
            // Line breaks are stripped and the text is trimmed before saving, so the header value
            // stays on one line. An empty value shows as "Not set".
            row("User-Agent", prefs.getString("userAgent", "").isEmpty() ? "Not set" : prefs.getString("userAgent", ""), null, () -> { EditText field = new EditText(this); field.setSingleLine(); field.setText(prefs.getString("userAgent", "")); new TvDialog(this).setTitle("User-Agent").setView(field).setPositiveButton("Save", (dialog,which) -> { String value = field.getText().toString().replace("\r","").replace("\n","").trim(); prefs.edit().putString("userAgent", value).apply(); show(); }).setNegativeButton("Cancel", null).show(); });
            button("Back up / restore data", () -> startActivity(new Intent(this, BackupActivity.class)));
            button("Refresh channels and program guide", this::refresh);
            // The prompt mentions synced TVs only when the current profile has viewing sync
            // enabled. A failure in clearing is reported by a toast instead of propagating.
            button("Clear viewing history", () -> confirm(Profiles.currentApi()!=null&&ViewingSync.enabled(this,Profiles.currentApi())?"Clear this profile’s movie and show history on synced TVs?":"Clear viewing history?",()->{try{new Library(this,new ServiceApi(this).scope).clearHistory();Toast.makeText(this,"Viewing history cleared",Toast.LENGTH_SHORT).show();}catch(Exception failed){Toast.makeText(this,"Viewing history could not be cleared.",Toast.LENGTH_SHORT).show();}}));
            button("App lock PIN", this::pin);
            label("Recordings stay on this Fire TV. Keep the device powered on for scheduled recordings; future schedules are restored after a device restart.", 14);
            button("Log out", this::logOut);
            return;
        }
        if(page.equals("Playback")) {
            choice("Buffer size", "buffer", new String[]{"None","Small","Medium","Large","Very large"}, new String[]{"none","small","standard","large","veryLarge"},"standard");
            choice("Audio decoder", "audioDecoder", new String[]{"Hardware preferred","Software preferred"}, new String[]{"hardware","software"},"hardware");
            choice("Video decoder", "videoDecoder", new String[]{"Hardware preferred","Software preferred"}, new String[]{"hardware","software"},"hardware");
            button("Auto frame rate (AFR)", () -> openPage("Auto frame rate (AFR)"));
            toggle("Select surround audio track by default", "surround", true);
            toggle("Audio passthrough", "passthrough", true);
            toggle("Tunneled playback", "tunneling", false);
            choice("Use external player", "externalPlayer", new String[]{"Use Hit Fire TV","Movies and shows only","All streams"}, new String[]{"never","vod","always"},"never");
            button("Skip steps", () -> openPage("Skip steps"));
            toggle("Play next episode automatically", "autonext", true);
            toggle("Subtitles by default","subtitles",false);
            choice("Preferred audio language","audio",new String[]{"Default","English","Spanish","French"},new String[]{"","en","es","fr"},"");
            choice("Video size","aspect",new String[]{"Fit","Fill","Zoom"},new String[]{"fit","fill","zoom"},"fit");
            label("Decoder and buffer changes apply the next time playback starts. Available audio and subtitle tracks depend on the stream.",14);
            return;
        }
        if(page.equals("Appearance")){button("TV guide",()->openPage("TV guide appearance"));button("Player",()->openPage("Player appearance"));button("Groups",()->openPage("Groups appearance"));button("Logos",()->openPage("Logos"));choice("Font size","textSize",new String[]{"Small","Medium","Large","Very large"},new String[]{"small","medium","large","veryLarge"},"medium");button("Color theme",()->openPage("Color theme"));choice("Panel transparency","panelTransparency",new String[]{"Opaque","10%","25%","40%"},new String[]{"0","10","25","40"},"0");button("Movie and show sorting",()->openPage("Movies / Shows"));return;}
        if(page.equals("TV guide appearance")){toggle("24-hour clock","clock24",false);toggle("Show channel numbers","channelNumbers",true);toggle("Show channel logos","channelLogos",true);return;}
        if(page.equals("Player appearance")){toggle("Show clock in player controls","playerClock",true);toggle("Show video and audio information","playerInfo",true);return;}
        // Refresh with no folder chosen opens the folder picker. Otherwise the folder index is
        // built on the worker thread and stored together with a logoCacheReset timestamp, and the
        // result toast is posted back to the UI thread. Clearing the cache empties Artwork.cache
        // and stamps the same key.
        if(page.equals("Logos")){choice("Logos priority","logoPriority",new String[]{"Prefer logos from playlist","Prefer logos from folder"},new String[]{"playlist","folder"},"playlist");row("Logos folder",StorageFolders.name(this,"logoFolder"),null,()->StorageFolders.choose(this,StorageFolders.LOGOS));toggle("Inexact matching for logos files","logoInexact",false);button("Refresh logos folder",()->{String folder=prefs.getString("logoFolder","");if(folder.isEmpty()){StorageFolders.choose(this,StorageFolders.LOGOS);return;}worker.execute(()->{try{String index=StorageFolders.index(this,Uri.parse(folder));prefs.edit().putString("logoIndex",index).putLong("logoCacheReset",System.currentTimeMillis()).apply();runOnUiThread(()->Toast.makeText(this,"Logo folder refreshed",Toast.LENGTH_SHORT).show());}catch(Exception error){runOnUiThread(()->Toast.makeText(this,"Logo folder is unavailable",Toast.LENGTH_LONG).show());}});});button("Clear logos cache",()->{Artwork.cache.evictAll();prefs.edit().putLong("logoCacheReset",System.currentTimeMillis()).apply();Toast.makeText(this,"Logos cache cleared",Toast.LENGTH_SHORT).show();});toggle("Show channel logos","channelLogos",true);label("The compact sidebar uses your square logo. The expanded sidebar uses your wide Hit Fire TV logo.",14);return;}
        if(page.equals("Remote control")) {
            button("TV guide", () -> openPage("TV guide remote"));
            button("Player", () -> openPage("Player remote"));
            section("Seeking options");
            choice("Seeking interval", "seekSeconds", new String[]{"5 seconds","10 seconds","30 seconds","60 seconds"}, new String[]{"5","10","30","60"},"10");
            return;
        }
        if(page.equals("TV guide remote")) {
            choice("Menu button", "menuAction", new String[]{"Channel options","Toggle favorite"}, new String[]{"options","favorite"},"options");
            toggle("Open channels directly in full screen","directFullscreen",false);
            label("OK opens the channel preview, then full screen. Left opens groups, then navigation. Right moves back toward the guide.",14);
            return;
        }
        // Both button pages use one renderer and pass the mode "vod" or "live".
        if(page.equals("Live TV buttons")||page.equals("VOD buttons")){RemoteSettings.render(this,page.equals("VOD buttons")?"vod":"live");return;}
        // Builds the binding choices for the mode: values starting with "channel" are dropped for
        // "vod" and "episode" is dropped for "live". Each key is stored as "remote.<mode>.<key>"
        // with the default "default".
        if(page.equals("Legacy buttons")){String key=page.equals("VOD buttons")?"vod":"live";List<String>labels=new ArrayList<>();List<String>values=new ArrayList<>();for(int index=0;index<RemoteBindings.VALUES.length;index++){String value=RemoteBindings.VALUES[index];if((key.equals("vod")&&value.startsWith("channel"))||(key.equals("live")&&value.equals("episode")))continue;labels.add(RemoteBindings.LABELS[index]);values.add(value);}for(int index=0;index<RemoteBindings.KEYS.length;index++)choice(RemoteBindings.NAMES[index],"remote."+key+"."+RemoteBindings.KEYS[index],labels.toArray(new String[0]),values.toArray(new String[0]),"default");button("Restore default buttons",()->confirm("Restore these remote buttons?",()->{RemoteBindings.reset(prefs,key);show();}));label("Arrow keys, OK and Back retain their navigation functions. Channel shortcuts apply to live TV; seeking and episode shortcuts depend on the video.",14);return;}
        if(page.equals("Player remote")) {
            button("Live TV buttons",()->openPage("Live TV buttons"));button("VOD buttons",()->openPage("VOD buttons"));
            choice("Up / Down while controls are hidden","channelKeys",new String[]{"Change channel","Show controls"},new String[]{"channels","controls"},"channels");
            choice("Live TV controls hide after","liveControlsSeconds",new String[]{"3 seconds","6 seconds","10 seconds","Never"},new String[]{"3","6","10","0"},"10");
            choice("VOD controls hide after","controlsSeconds",new String[]{"3 seconds","6 seconds","10 seconds","Never"},new String[]{"3","6","10","0"},"6");
            toggle("Left / Right opens the VOD seek timeline","directSeek",true);
            label("OK shows controls. Down opens playback tools. Up selects the VOD timeline. Back closes a panel or the controls before leaving playback.",14);
            return;
        }
        // The unlock-duration and require-PIN pages open only through PinLock.verify. "Require PIN
        // at app start" is a toggle whose key is gated the same way inside toggle().
        if(page.equals("Parental controls")) { button("Set or remove PIN", this::pin); choice("PIN input","pinInput",new String[]{"Remote number pad","Keyboard"},new String[]{"remote","keyboard"},"remote"); button("Don’t require PIN after unlocking",()->PinLock.verify(this,()->openPage("PIN unlock duration"))); button("Require PIN for",()->PinLock.verify(this,()->openPage("Require PIN for"))); toggle("Require PIN at app start", "lockStartup", true); button("Lock channels or groups", () -> startActivity(new Intent(this, ChannelManagerActivity.class))); label("Lock a movie or show category from its category menu. Locks use the PIN you set here.", 14); return; }
        // If the system app-details screen cannot be opened, the failure becomes a toast instead
        // of a crash.
        if(page.equals("Other")){button("Search",()->openPage("Search settings"));button("Reminders",()->openPage("Reminders"));button("Recording",()->openPage("Recording defaults"));button("VOD",()->openPage("VOD"));button("Close picture-in-picture", () -> { if (PipControl.active()) PipControl.close(); else Toast.makeText(this, "No Hit Fire TV picture-in-picture window is open.", Toast.LENGTH_SHORT).show(); });button("Multiview", () -> startActivity(new Intent(this, MultiViewActivity.class)));button("Back up / restore data", () -> startActivity(new Intent(this, BackupActivity.class)));button("Recordings",()->startActivity(new Intent(this,RecordingsActivity.class)));button("Device app settings",()->{try{startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));}catch(Exception unavailable){Toast.makeText(this,"Use Fire TV Settings to manage this app.",Toast.LENGTH_SHORT).show();}});return;}
        // Any page name not matched above, including "About", falls through to the About content.
        label("Hit Fire TV\nVersion 0.17.70-video-recovery", 17); label("Live TV, movies, shows and recordings.", 14);
        button("Check for app updates", () -> startActivity(new Intent(this, UpdateActivity.class)));
        toggle("Check for app updates automatically", "appUpdates", true);
        label("Updates are optional and keep your account and settings.", 14);
    }

    /**
     * Switching off is always allowed. Switching on requires StartupService.allowed; without it, a
     * dialog offers the system overlay-permission screen and the setting stays off. Every change
     * calls StartupService.sync, and the row detail reports the current permission state.
     */
    void startupToggle(String name, String key) { boolean value=prefs.getBoolean(key,false); row(name,StartupService.allowed(this)?"Device permission available":"Requires permission to open over other apps",value,()->{ if(value){prefs.edit().putBoolean(key,false).apply();StartupService.sync(this);show();} else if(!StartupService.allowed(this)){new TvDialog(this).setTitle("Allow automatic opening").setMessage("Your device must allow Hit Fire TV to display over other apps. After granting permission, return here and turn on this setting.").setPositiveButton("Device permissions",(dialog,which)->{try{startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+getPackageName())));}catch(Exception unavailable){Toast.makeText(this,"This Fire TV does not expose the required permission. Automatic opening remains off.",Toast.LENGTH_LONG).show();}}).setNegativeButton("Cancel",null).show();} else{prefs.edit().putBoolean(key,true).apply();StartupService.sync(this);show();} }); }
    /**
     * Only successful picks are passed on.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(result==RESULT_OK&&(request==StorageFolders.RECORDINGS||request==StorageFolders.LOGOS))StorageFolders.selected(this,request,data);}
    /**
     * Only General is redrawn, because its startup rows show the overlay permission status, which
     * can change while the user is on the system permission screen.
     */
    @Override protected void onResume(){super.onResume();if(content!=null&&page.equals("General"))show();}

    void confirm(String message,Runnable action){new TvDialog(this).setTitle(message).setPositiveButton("Continue",(dialog,which)->action.run()).setNegativeButton("Cancel",null).show();}
    /**
     * Logout runs in this order: it closes picture-in-picture, cancels the pending guide expiry
     * and runs it at once, clears the PIN session, stops the recording service and clears the
     * vault. It then starts MainActivity in a new cleared task and finishes this activity.
     */
    void logOut(){new TvDialog(this).setTitle("Log out of Hit Fire TV?").setMessage("You will need your service username and password to sign in again. Any active recording will stop.").setPositiveButton("Log out",(dialog,which)->{PipControl.close();GuidePlayback.timer.removeCallbacks(GuidePlayback.expire);GuidePlayback.expire.run();PinLock.session.clear();stopService(new Intent(this,RecordingService.class));new Vault(this).clear();startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));finish();}).setNegativeButton("Cancel",null).show();}

    void refresh() {
        worker.execute(() -> {
            try {
                // The session is prepared off the UI thread. The playlist update is skipped if the
                // activity was destroyed in the meantime, and any failure is reported as needing
                // sign-in.
                ServiceApi api = LiveSession.prepare(this).api;
                runOnUiThread(() -> { if(!isDestroyed())PlaylistSettings.update(this,api); });
            } catch (Exception ignored) {
                runOnUiThread(() -> Toast.makeText(this, "Sign in to update your playlist.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    void pin() {
        // The current PIN is verified before it can change. The "pinInput" setting chooses the
        // number pad or a keyboard field. An empty entry stores an empty "pin"; any other entry is
        // stored as ServiceApi.hash of the digits. On the keyboard path, the Save handler is
        // replaced after the dialog is shown so that invalid input, for example "123", shows an
        // error and keeps the dialog open.
        PinLock.verify(this,()->{if(prefs.getString("pinInput","remote").equals("remote"))PinPad.show(this,"App lock PIN","4–8 digits; Clear then Continue removes the PIN",true,value->{prefs.edit().putString("pin",value.isEmpty()?"":ServiceApi.hash(value)).apply();PinLock.session.unblocked();Toast.makeText(this,"App lock updated",Toast.LENGTH_SHORT).show();return null;},()->{});else{EditText field=new EditText(this);field.setSingleLine();field.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);field.setHint("4–8 digits; leave blank to remove");final AlertDialog[] dialog=new AlertDialog[1];dialog[0]=new TvDialog(this).setTitle("App lock PIN").setView(field).setPositiveButton("Save",null).setNegativeButton("Cancel",null).create();dialog[0].setOnShowListener(shown->dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{String value=field.getText().toString();if(!value.isEmpty()&&!value.matches("[0-9]{4,8}")){field.setError("Use 4–8 digits");return;}prefs.edit().putString("pin",value.isEmpty()?"":ServiceApi.hash(value)).apply();dialog[0].dismiss();Toast.makeText(this,"App lock updated",Toast.LENGTH_SHORT).show();}));dialog[0].show();}});
    }

    /**
     * A focusable row with a name, an optional detail line and an optional switch. The switch is
     * drawn in a 42 by 32 space scaled to the view, with the knob at x 29 when on and at x 12 when
     * off. The detail view always exists, even though it is added only when non-empty, so the
     * focus listener can recolour it. Rows with a detail get a minimum height of 61, others 45.
     * DPAD_RIGHT acts as a click on its first key-down only, and its repeats and key-up are
     * consumed.
     */
    final class Row extends LinearLayout {
        final TextView name, detail; final View toggle;
        Row(String labelText,String detailText,Boolean value,Runnable click){super(SettingsActivity.this);setOrientation(HORIZONTAL);setGravity(Gravity.CENTER_VERTICAL);setFocusable(true);setClickable(true);setPadding(dp(16),dp(value==null?10:5),dp(20),dp(value==null?10:5));setMinimumHeight(dp(detailText.isEmpty()?45:61));LinearLayout copy=new LinearLayout(SettingsActivity.this);copy.setOrientation(VERTICAL);name=text(labelText,14,Color.WHITE);copy.addView(name);detail=text(detailText,12,0xFFA7A9AC);detail.setPadding(0,dp(4),0,0);if(!detailText.isEmpty())copy.addView(detail);addView(copy,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));if(value==null)toggle=null;else{toggle=new View(SettingsActivity.this){final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);@Override protected void onDraw(Canvas canvas){canvas.save();canvas.scale(getWidth()/42f,getHeight()/32f);paint.setColor(Row.this.hasFocus()?0xFF53595C:value?Appearance.timelineColor(SettingsActivity.this):0xFF41464A);canvas.drawRoundRect(5,10,37,23,7,7,paint);paint.setColor(Row.this.hasFocus()?(value?0xFF111518:0xFFB8BBBE):(value?Appearance.color(SettingsActivity.this,0xFF2196F3):0xFFB8BBBE));canvas.drawCircle(value?29:12,16.5f,10,paint);canvas.restore();}};toggle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);setContentDescription(labelText+(value?", On":", Off"));addView(toggle,new LayoutParams(dp(42),dp(32)));}setOnClickListener(view->click.run());setOnFocusChangeListener((view,focused)->{GradientDrawable background=new GradientDrawable();background.setColor(focused?Appearance.color(SettingsActivity.this,0xFFE0E2E5):Color.TRANSPARENT);background.setCornerRadius(dp(6));setBackground(background);name.setTextColor(focused?0xFF111518:Color.WHITE);detail.setTextColor(focused?0xFF44484A:0xFFA7A9AC);if(toggle!=null)toggle.invalidate();});setOnKeyListener((view,keyCode,event)->{if(keyCode!=KeyEvent.KEYCODE_DPAD_RIGHT)return false;if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)performClick();return true;});}
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Back and DPAD_LEFT both move up a level. Repeats are consumed but ignored, so holding
        // the key does not skip several pages.
        if(code==KeyEvent.KEYCODE_BACK||code==KeyEvent.KEYCODE_DPAD_LEFT){if(event.getRepeatCount()==0)back();return true;} return super.onKeyDown(code,event);
    }

    /**
     * Only the current page and the parent links are saved. Focus, scroll and option builders are
     * rebuilt, which is why onCreate drops "@" pages.
     */
    @Override protected void onSaveInstanceState(Bundle out){out.putString("page",page);Bundle parentState=new Bundle();for(Map.Entry<String,String>entry:parents.entrySet())parentState.putString(entry.getKey(),entry.getValue());out.putBundle("parents",parentState);super.onSaveInstanceState(out);}
    /**
     * shutdownNow interrupts any running worker task. A late playlist refresh result is also
     * skipped by its isDestroyed check.
     */
    @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}
}
