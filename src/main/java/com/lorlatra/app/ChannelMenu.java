/*
 * Builds and shows the side menu of actions for the guide's selected channel, in four groups:
 * general entries, program entries, channel entries and guide entries. show reads the selection
 * and focused program from the GuideActivity, and add wires each entry so that a click first
 * dismisses the dialog and then runs the action. For a locked channel, add makes the playback,
 * recording, catch-up and multiview entries pass a PIN check first. dp scales every size from a
 * 540-pixel reference height, so the menu keeps its proportions on any screen.
 */
package com.lorlatra.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class ChannelMenu {
    static Dialog show(GuideActivity g) {
        // With no visible channels there is nothing to act on, so no dialog is built and callers
        // get null.
        if (g.visible.isEmpty()) return null;
        // p is null when the selected channel has no focused program; entries below then fall back
        // to the channel's display name.
        Playlist.Channel c = g.visible.get(g.selection); GuideData.Program p = g.focused(c);
        Dialog d = new Dialog(g); LinearLayout box = new LinearLayout(g); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(g,8),dp(g,8),dp(g,8),dp(g,12));
        // The rounded background sits on the ScrollView rather than the window, so long menus
        // scroll inside the rounded panel.
        ScrollView scroll = new ScrollView(g); scroll.setVerticalScrollBarEnabled(false); scroll.addView(box); GradientDrawable bg=new GradientDrawable(); bg.setColor(0xff252c2f); bg.setCornerRadius(dp(g,10)); scroll.setBackground(bg);
        add(g,d,box,"⌕   Search",g::showSearch); add(g,d,box,"⚙   Settings",()->g.startActivity(new Intent(g,SettingsActivity.class)));
        heading(g,box,p==null?"Program":p.title); add(g,d,box,"Open in external player",()->{try{g.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(c.url),"video/*"));}catch(ActivityNotFoundException e){Toast.makeText(g,"No external player installed.",Toast.LENGTH_SHORT).show();}});
        add(g,d,box,"Record",()->RecordingsActivity.duration(g,p==null?g.rules.name(c):p.title,c.streamId,System.currentTimeMillis())); add(g,d,box,"Custom recording",()->RecordingsActivity.choose(g,g.rules.name(c),c.streamId));
        // The My list and reminder entries are added only when a program is focused. Remind me is
        // added only for programs that start in the future. If building the library or the item
        // throws, both entries are left out and the menu still opens.
        if(p!=null)try{Library library=new Library(g,LiveSession.peek().api.scope);ServiceApi.Item item=new ServiceApi.Item();item.type="live";item.id=c.streamId;item.name=p.title;item.channelName=g.rules.name(c);item.image=c.logo;item.category=c.group;item.extension="ts";item.plot=p.description;item.programStart=p.start;item.programEnd=p.end;add(g,d,box,library.saved(item)?"Remove from My list":"Add to My list",()->library.toggle(item));if(p.start>System.currentTimeMillis())add(g,d,box,library.prefs.contains("reminder-"+item.key())?"Remove reminder":"Remind me",()->{try{ProgramReminder.toggle(g,library,item);}catch(Exception e){Toast.makeText(g,"The reminder could not be scheduled.",Toast.LENGTH_LONG).show();}});}catch(Exception ignored){}
        // For a program, the description entry uses its title, or a fixed message when the
        // description is empty. Without a program it uses the channel name.
        add(g,d,box,"Program description",()->new TvDialog(g).setTitle(p==null?g.rules.name(c):p.title).setMessage(p==null||p.description.isEmpty()?"No description is available for this program.":p.description).setPositiveButton("Close",null).show()); heading(g,box,g.rules.name(c));
        // The profile and session are captured when the menu is built. The click only writes if
        // both are still current, so a menu left open across a profile switch cannot change
        // another profile's favorites. The new state is the inverse of fav as it was when the menu
        // opened.
        boolean fav=g.favorites.contains(g.key(c));String activeProfile=Profiles.active;ServiceApi session=Profiles.currentApi();add(g,d,box,fav?"Remove from Favorites":"Add to Favorites",()->{if(activeProfile.equals(Profiles.active)&&Profiles.current(session)){FavoriteSync.set(g,session,c,!fav);g.favoritesChanged(FavoriteSync.read(g,session,activeProfile));}});
        // Reordering and renaming are offered only inside the favorites-only view, and only for a
        // channel that is already a favorite.
        if(g.favoritesOnly&&fav){add(g,d,box,"Reorder channels",g::beginFavoriteReorder);add(g,d,box,"Rename channel",()->ChannelManagerActivity.rename(g,g.rules,c,()->FavoriteOrder.refresh(g,c)));}
        // Blocking needs a parental PIN. Without one, the user is sent to Settings instead. A channel
        // locked through its group is unlocked from the group options, as in the channel manager. After
        // the PIN check, the channel's unlock entry is dropped so a new lock takes effect at once.
        // A locked channel that is previewing is stopped.
        add(g,d,box,g.rules.locked(c)?"Unblock channel":"Block channel",()->{if(g.rules.prefs.getBoolean("lockGroup:"+c.group,false)){Toast.makeText(g,"This group is locked. Unlock it from group options first.",Toast.LENGTH_LONG).show();return;}if(g.getSharedPreferences("settings",Context.MODE_PRIVATE).getString("pin","").isEmpty()){new TvDialog(g).setTitle("Set a parental PIN first").setMessage("Open Settings → Parental controls to set your PIN.").setPositiveButton("Settings",(x,y)->g.startActivity(new Intent(g,SettingsActivity.class))).setNegativeButton("Cancel",null).show();return;}PinLock.verify(g,()->{g.rules.toggle("locked:"+g.rules.id(c));g.unlockedChannels.remove(g.key(c));if(g.rules.locked(c)&&c.url.equals(g.playing))g.stopPreview();g.canvas.invalidate();});});
        // Hiding flips the same hidden key that ChannelRules.hidden reads. A hidden channel that
        // is previewing is stopped, and filter rebuilds the visible list.
        add(g,d,box,"Hide channel",()->new TvDialog(g).setTitle("Hide "+g.rules.name(c)+"?").setMessage("You can restore it in Settings → Appearance → Groups.").setPositiveButton("Hide",(x,y)->{g.rules.toggle("hidden:"+g.rules.id(c));if(c.url.equals(g.playing))g.stopPreview();g.filter();}).setNegativeButton("Cancel",null).show());
        // The edit callback rebuilds the guide menu and re-filters, because a rename or a group
        // change can alter names and visibility.
        add(g,d,box,"Channel settings",()->ChannelManagerActivity.edit(g,g.rules,c,()->{g.buildMenu();g.filter();})); add(g,d,box,"Catch-up",()->Catchup.open(g,c)); add(g,d,box,"Multiview",()->g.startActivityForResult(new Intent(g,MultiViewActivity.class).putExtra("stream",c.streamId),MultiviewReturn.REQUEST)); add(g,d,box,"Sleep timer",()->SleepTimer.choose(g));
        heading(g,box,"TV guide"); add(g,d,box,"Refresh guide now",()->Toast.makeText(g,EpgStore.refreshManual(g)?"Refreshing guide in the background…":"Guide update already running or source disabled",Toast.LENGTH_SHORT).show()); add(g,d,box,"Main menu",()->AppNavigation.open(g));
        // The transparent window lets the rounded background show, and the dialog is pinned to the
        // right edge. On a 1080-pixel-high screen it is 500 px wide, 1032 px tall and 20 px from
        // the edge. Focus goes to the first button so a D-pad can navigate.
        d.setContentView(scroll); Window w=d.getWindow();w.setBackgroundDrawableResource(android.R.color.transparent);w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.setDimAmount(.55f);w.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);d.show();w.setLayout(dp(g,250),g.getResources().getDisplayMetrics().heightPixels-dp(g,24));WindowManager.LayoutParams lp=w.getAttributes();lp.x=dp(g,10);w.setAttributes(lp);box.getChildAt(0).requestFocus();return d;
    }
    /**
     * dp rounds v × screen height / 540. For example, dp(g,8) on a 1080-pixel screen gives 16. add
     * decides on the PIN check by comparing the entry's label text, so renaming one of those five
     * labels silently drops its PIN check.
     */
    static int dp(GuideActivity g,int v){return Math.round(v*g.getResources().getDisplayMetrics().heightPixels/540f);} static void add(GuideActivity g,Dialog d,LinearLayout p,String t,Runnable r){Button b=AppNavigation.button(g,t);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp(g,14));p.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(g,41)));Playlist.Channel channel=g.visible.get(g.selection);b.setOnClickListener(v->{d.dismiss();boolean sensitive=g.rules.locked(channel)&&(t.equals("Open in external player")||t.equals("Record")||t.equals("Custom recording")||t.equals("Catch-up")||t.equals("Multiview"));if(sensitive)PinLock.verify(g,r);else r.run();});} static void heading(GuideActivity g,LinearLayout p,String t){View line=new View(g);line.setBackgroundColor(0xff394144);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(g,1));lp.setMargins(dp(g,12),dp(g,10),dp(g,12),dp(g,8));p.addView(line,lp);TextView v=new TextView(g);v.setText(t);v.setTextSize(TypedValue.COMPLEX_UNIT_PX,dp(g,12));v.setTextColor(Appearance.color(g,0xff2196f3));v.setPadding(dp(g,12),dp(g,5),dp(g,12),dp(g,10));p.addView(v);}
}
