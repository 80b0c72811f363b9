package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Per-channel overrides (name, hidden, locked, order) stored separately for each service scope.
 */
final class ChannelRules {
    final SharedPreferences prefs;
    ChannelRules(Context c,String scope){prefs=c.getSharedPreferences("channels-"+scope,Context.MODE_PRIVATE);}
    /**
     * Channels with no stream id are keyed by a hash of their URL.
     */
    String id(Playlist.Channel c){return c.streamId.isEmpty()?ServiceApi.hash(c.url):c.streamId;}
    String name(Playlist.Channel c){return prefs.getString("name:"+id(c),c.name);}
    /**
     * In a kids profile, channels outside kid groups are hidden regardless of the stored flags.
     */
    boolean hidden(Playlist.Channel c){return Profiles.kids()&&!Profiles.kidGroup(c.group)||prefs.getBoolean("hidden:"+id(c),false)||prefs.getBoolean("hideGroup:"+c.group,false);}
    boolean locked(Playlist.Channel c){return prefs.getBoolean("locked:"+id(c),false)||prefs.getBoolean("lockGroup:"+c.group,false);}
    /**
     * An empty name, or one equal to the original, removes the override.
     */
    void rename(Playlist.Channel c,String v){SharedPreferences.Editor e=prefs.edit();String key="name:"+id(c);if(v.isEmpty()||v.equals(c.name))e.remove(key);else e.putString(key,v);e.apply();}
    void toggle(String k){prefs.edit().putBoolean(k,!prefs.getBoolean(k,false)).apply();}int order(Playlist.Channel c,int i){return prefs.getInt("order:"+id(c),i);}
    /**
     * A target position outside the list is ignored. Otherwise every channel's stored order is
     * rewritten to its new index.
     */
    void move(List<Playlist.Channel>a,int p,int d){int t=p+d;if(t<0||t>=a.size())return;Collections.swap(a,p,t);SharedPreferences.Editor e=prefs.edit();for(int i=0;i<a.size();i++)e.putInt("order:"+id(a.get(i)),i);e.apply();}
    /**
     * move stores positions inside a group, so each group is sorted on its own and its channels
     * take the places the group holds in the list. Channels without a stored order keep their
     * current index in their group. The stable sort keeps ties in their current order.
     */
    void sort(List<Playlist.Channel>a){Map<String,List<Playlist.Channel>>in=new HashMap<>();for(Playlist.Channel c:a)in.computeIfAbsent(c.group,g->new ArrayList<>()).add(c);Map<String,Iterator<Playlist.Channel>>next=new HashMap<>();for(List<Playlist.Channel>g:in.values()){Map<String,Integer>base=new HashMap<>();for(int i=0;i<g.size();i++)base.put(id(g.get(i)),i);g.sort(Comparator.comparingInt(c->order(c,base.get(id(c)))));next.put(g.get(0).group,g.iterator());}for(int i=0;i<a.size();i++)a.set(i,next.get(a.get(i).group).next());}
}
