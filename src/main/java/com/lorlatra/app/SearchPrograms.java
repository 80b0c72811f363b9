package com.lorlatra.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Guide programmes for the search screen, read from the stored guide. Runs on Browse's workers,
 * possibly for several searches at once; it keeps no state of its own.
 */
final class SearchPrograms {
    /**
     * Programmes of the catalog's live channels whose titles contain the needle, earliest first.
     * Ended programmes and hidden channels are left out; an empty needle finds nothing.
     */
    static List<ServiceApi.Item> find(Context c, ServiceApi api, String needle, List<ServiceApi.Item> catalog) {
        List<ServiceApi.Item> found = new ArrayList<>();
        String wanted = needle.trim().toLowerCase(Locale.ROOT);
        if (wanted.isEmpty()) return found;
        ChannelRules rules = new ChannelRules(c, api.scope);
        long now = System.currentTimeMillis();
        for (ServiceApi.Item live : catalog) {
            if (!live.type.equals("live")) continue;
            Playlist.Channel channel = new Playlist.Channel(live.name, live.category, "", live.id, live.image);
            if (rules.hidden(channel)) continue;
            List<GuideData.Program> programs;
            try { programs = EpgStore.load(c, api, live.id); } catch (Exception e) { continue; }
            for (GuideData.Program p : programs) {
                if (p.end <= now || !p.title.toLowerCase(Locale.ROOT).contains(wanted)) continue;
                // The same fields ChannelMenu gives a programme it saves or reminds.
                ServiceApi.Item item = new ServiceApi.Item();
                item.type = "live"; item.id = live.id; item.name = p.title; item.channelName = rules.name(channel);
                item.image = live.image; item.category = live.category; item.extension = "ts"; item.plot = p.description;
                item.programStart = p.start; item.programEnd = p.end;
                found.add(item);
            }
        }
        found.sort(Comparator.comparingLong(item -> item.programStart));
        return found;
    }

    /**
     * Puts what each live channel result is airing now into its plot, or clears it. Only channel
     * items are touched and the order is kept; programStart stays 0 so the channel's key is
     * unchanged.
     */
    static void current(Context c, ServiceApi api, List<ServiceApi.Item> result) {
        long now = System.currentTimeMillis();
        for (ServiceApi.Item item : result) {
            if (!item.type.equals("live") || item.programStart > 0) continue;
            GuideData.Program on = null;
            try { on = OnNow.current(EpgStore.load(c, api, item.id), now); } catch (Exception ignored) { }
            item.plot = on == null ? "" : "Now: " + on.title + (on.description.isEmpty() ? "" : " — " + on.description);
        }
    }
}
