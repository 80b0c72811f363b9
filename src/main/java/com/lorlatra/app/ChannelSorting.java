/*
 * Orders a channel list for display. It first applies the per-group manual order from
 * ChannelRules, then the sort mode chosen in settings, then optionally moves favorites to the
 * front. Each later sort is stable, so ties keep the earlier order.
 */
package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ChannelSorting {
    /**
     * The watch-time store is named after the current session's scope, or a new ServiceApi's
     * scope. It falls back to local if getting either throws.
     */
    static SharedPreferences times(Context c){String s="local";try{LiveSession.Snapshot snapshot=LiveSession.peek();s=(snapshot!=null?snapshot.api:new ServiceApi(c)).scope;}catch(Exception ignored){}return c.getSharedPreferences(Profiles.store("channel-watch-"+s),Context.MODE_PRIVATE);}
    /**
     * A playlist or unknown mode keeps the manual order. In watched mode, missing or non-Long
     * times count as 0, so newest first leaves unwatched channels at the end. Sorting on the
     * negated favorite flag puts favorites first, because false orders before true.
     */
    static void sort(Context c,List<Playlist.Channel>channels,ChannelRules r,Set<String>favs){r.sort(channels);SharedPreferences p=c.getSharedPreferences("settings",Context.MODE_PRIVATE);String s=p.getString("channelSort","playlist");switch(s){case"name":channels.sort(Comparator.comparing(a->r.name(a).toLowerCase(Locale.ROOT)));break;case"watched":Map<String,?>times=times(c).getAll();channels.sort(Comparator.<Playlist.Channel>comparingLong(a->{Object v=times.get(ServiceApi.hash(a.url));return v instanceof Long?(Long)v:0;}).reversed());break;case"added":channels.sort(Comparator.<Playlist.Channel>comparingLong(a->a.added).reversed());break;}if(p.getBoolean("favoritesFirst",false))channels.sort(Comparator.<Playlist.Channel,Boolean>comparing(a->!favs.contains(ServiceApi.hash(a.url))));}
}
