/*
 * Manages the stored program guide. updateAll downloads listings through XmlGuide and records the
 * status, the last success time and a reset epoch in the settings preferences. load reads listings
 * from XmlGuide, or else from a cached JSON file, then trims them to the kept days and applies the
 * time offset. Two shared flags keep manual, startup and running updates from overlapping, and
 * reset bumps the epoch and can delete the stored data.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpgStore {
    /**
     * 0 when no update is running; updateAll raises it from 0 to 1 and lowers it again in a
     * finally block.
     */
    static final AtomicInteger loading = new AtomicInteger();
    /**
     * Serializes reset calls so that the epoch bump and the file deletion happen together.
     */
    static final Object LOCK = new Object();
    /**
     * True from the moment a manual refresh is queued until its task finishes.
     */
    static final AtomicBoolean foregroundRunning = new AtomicBoolean();

    /**
     * Returns false when the source is disabled, an update or startup refresh is running, or a
     * manual refresh is already queued. The application context is used so the background task
     * holds no activity. Failures are reported through the status that updateAll writes, or
     * written here when the session cannot be prepared.
     */
    static boolean refreshManual(Context c){
        if(!prefs(c).getBoolean("epgSourceEnabled",true)||loading.get()>0||StartupRefresh.running.get())return false;
        // The compare-and-set lets only one caller queue a refresh, even if two pass the checks
        // above at the same time.
        if(!foregroundRunning.compareAndSet(false,true))return false;
        Context app=c.getApplicationContext();
        // The flag is cleared in finally, so a failed update does not block later manual
        // refreshes.
        PlaylistSettings.guides.execute(()->{try{updateAll(app,LiveSession.prepare(app).api);}catch(Exception e){prefs(app).edit().putString("epgStatus","Update failed; saved listings kept").apply();}finally{foregroundRunning.set(false);}});
        return true;
    }
    static SharedPreferences prefs(Context c){return c.getSharedPreferences("settings",Context.MODE_PRIVATE);}
    static long epoch(Context c){return prefs(c).getLong("epgReset",0);}
    /**
     * The cache path is epg/<scope>-<url hash>.json in the cache directory, so different accounts
     * and guide URLs never share a file.
     */
    static File file(Context c,ServiceApi api,String url){return new File(new File(c.getCacheDir(),"epg"),api.scope+"-"+ServiceApi.hash(url)+".json");}

    /**
     * The cached file is read only when XmlGuide returns nothing and the file is under 2 MiB
     * (2,097,152 bytes). Any read or parse error leaves the list empty. A disabled source always
     * yields an empty list.
     */
    static List<GuideData.Program> load(Context c,ServiceApi api,String url)throws Exception{if(!prefs(c).getBoolean("epgSourceEnabled",true))return Collections.emptyList();List<GuideData.Program>programs=XmlGuide.read(c,api,url);if(programs.isEmpty()){File f=file(c,api,url);try{if(f.length()<2_097_152L)try(InputStream in=new AtomicFile(f).openRead();ByteArrayOutputStream bytes=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];for(int n;(n=in.read(buffer))!=-1;)bytes.write(buffer,0,n);JSONObject o=new JSONObject(bytes.toString("UTF-8"));programs=decode(o.optJSONArray("programs"));}}catch(Exception ignored){}}return GuideData.offset(c,trim(c,programs,System.currentTimeMillis()));}
    /**
     * Runs synchronously on the caller's thread. Failures only update the status text.
     */
    static void prepareStartup(Context c){try{if(prefs(c).getBoolean("epgSourceEnabled",true))updateAll(c,LiveSession.prepare(c).api);}catch(Exception e){prefs(c).edit().putString("epgStatus","Update failed; saved listings kept").apply();}}
    /**
     * A second call while an update is running returns without doing anything. A success sets the
     * last-success time and the epoch to the same moment. A failure writes the status and
     * rethrows.
     */
    static void updateAll(Context c,ServiceApi api)throws Exception{if(!prefs(c).getBoolean("epgSourceEnabled",true))return;if(!loading.compareAndSet(0,1))return;try{try{int n=XmlGuide.update(c,api);prefs(c).edit().putLong("epgLastSuccess",System.currentTimeMillis()).putLong("epgReset",System.currentTimeMillis()).putString("epgStatus","Program guide saved: "+n+" listings").apply();}catch(Exception e){prefs(c).edit().putString("epgStatus","Update failed; saved listings kept").apply();throw e;}}finally{loading.decrementAndGet();}}

    /**
     * Returns false for an empty list, or when every program has already ended.
     */
    static boolean hasFuture(List<GuideData.Program>programs,long now){for(GuideData.Program p:programs)if(p.end>now)return true;return false;}
    /**
     * With 7 days kept, cut is now − 604,800,000 ms, and any program ending after that stays.
     * Descriptions are blanked in the new copies when storing them is turned off.
     */
    static List<GuideData.Program> trim(Context c,List<GuideData.Program>programs,long now){int days=Integer.parseInt(prefs(c).getString("epgPastDays","7"));boolean desc=prefs(c).getBoolean("epgDescriptions",true);List<GuideData.Program>out=new ArrayList<>();long cut=now-days*86_400_000L;for(GuideData.Program p:programs)if(p.end>cut)out.add(new GuideData.Program(p.start,p.end,p.title,desc?p.description:""));return out;}
    static JSONArray encode(List<GuideData.Program>programs)throws Exception{JSONArray a=new JSONArray();for(GuideData.Program p:programs)a.put(new JSONObject().put("start",p.start).put("end",p.end).put("title",p.title).put("description",p.description));return a;}
    /**
     * A null array gives an empty list. Entries that are not objects are skipped, and missing
     * fields become 0 or an empty string.
     */
    static List<GuideData.Program> decode(JSONArray a){List<GuideData.Program>programs=new ArrayList<>();if(a==null)return programs;for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null)programs.add(new GuideData.Program(o.optLong("start"),o.optLong("end"),o.optString("title"),o.optString("description")));}return programs;}

    /**
     * The epoch becomes the later of now and the old value plus 1, so it always increases, even
     * within the same millisecond or after the clock moves back. listFiles returns null when the
     * epg directory does not exist.
     */
    static void reset(Context c,boolean clear){synchronized(LOCK){prefs(c).edit().putLong("epgReset",Math.max(System.currentTimeMillis(),epoch(c)+1)).putString("epgStatus",clear?"Saved EPG cleared":"Guide settings changed").apply();if(clear){LiveSession.Snapshot snapshot=LiveSession.peek();if(snapshot!=null)XmlGuide.clear(c,snapshot.api);File[]files=new File(c.getCacheDir(),"epg").listFiles();if(files!=null)for(File f:files)f.delete();}}}
}
