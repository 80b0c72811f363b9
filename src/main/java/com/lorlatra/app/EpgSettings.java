/*
 * Renders the EPG pages of the settings screen: the main EPG page, the list of sources, and the
 * options page for the one source. Most controls write to the activity's settings preferences.
 * Changes that affect guide data call EpgStore.reset, and manual updates go through
 * EpgStore.refreshManual.
 */
package com.lorlatra.app;

import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

final class EpgSettings {
    /**
     * Returns true when the current page is one of these, so the caller skips its own rendering.
     * The status label appends the time of the last successful update only when one has been
     * recorded.
     */
    static boolean render(SettingsActivity s){if(s.page.equals("EPG")){s.button("EPG sources",()->s.openPage("EPG sources"));s.choice("Past days to keep EPG","epgPastDays",new String[]{"0","1","3","7","14"},new String[]{"0","1","3","7","14"},"7");toggle(s,"Store program descriptions","epgDescriptions",true);s.section("Update options");s.label("EPG updates when you open the app or choose Update EPG. No automatic updates while browsing.",14);s.button("Update EPG",()->update(s));s.button("Clear EPG",()->s.confirm("Clear saved program listings?",()->{EpgStore.reset(s,true);s.show();Toast.makeText(s,"EPG cleared. Choose Update EPG or restart the app to reload.",Toast.LENGTH_SHORT).show();}));s.section("Latest update status");long last=s.prefs.getLong("epgLastSuccess",0);s.label(s.prefs.getString("epgStatus","Not updated yet")+(last==0?"":"\n"+DateFormat.getDateTimeInstance().format(new Date(last))),14);s.label("The saved guide is used while you browse. Updates download the complete guide provided by your service.",14);return true;}
        // The check mark before the source name shows whether the source is enabled.
        if(s.page.equals("EPG sources")){s.row((s.prefs.getBoolean("epgSourceEnabled",true)?"✓  ":"")+"Hit Fire TV","Program guide from your connected service",null,()->s.openPage("Hit Fire TV EPG"));s.label("This source is assigned to your Hit Fire TV playlist. The service address is managed by your administrator.",14);return true;}
        // Offset values are stored in minutes, ranging from -180 to 180, with 0 as the default.
        if(s.page.equals("Hit Fire TV EPG")){toggle(s,"Enable source","epgSourceEnabled",true);s.choice("Time offset","epgShift",new String[]{"−3 hours","−2 hours","−1 hour","−30 minutes","No adjustment","+30 minutes","+1 hour","+2 hours","+3 hours"},new String[]{"-180","-120","-60","-30","0","30","60","120","180"},"0");s.button("Update EPG",()->update(s));s.label("Hit Fire TV uses the program guide included with your service account.",14);return true;}
        // Any other page is left to the caller.
        return false;}
    /**
     * Changing any of these settings bumps the EPG reset epoch and redraws the page. The redraw
     * also refreshes the captured value `on`.
     */
    static void toggle(SettingsActivity s,String name,String key,boolean defaultValue){boolean on=s.prefs.getBoolean(key,defaultValue);s.row(name,"",on,()->{s.prefs.edit().putBoolean(key,!on).apply();EpgStore.reset(s,false);s.show();});}
    /**
     * When the refresh is accepted, a redraw is queued on the same executor that runs the refresh.
     * The redraw runs on the UI thread and is skipped if the activity is already destroyed.
     */
    static void update(SettingsActivity s){boolean accepted=EpgStore.refreshManual(s);Toast.makeText(s,accepted?"Updating EPG…":"Guide update already running or source disabled",Toast.LENGTH_SHORT).show();if(accepted)PlaylistSettings.guides.execute(()->s.runOnUiThread(()->{if(!s.isDestroyed())s.show();}));}
}
