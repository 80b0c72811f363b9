package com.lorlatra.app;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The rules Browse's grid and its filtered views rest on. */
public class BrowseRulesTest {
    @Before
    public void empty() { BrowseReuse.entries.clear(); }

    /** The grid window keeps the selection in its top row, keeping the previous start while it can. */
    @Test
    public void browsePositionKeepsTheSelectionInTheTopRow() {
        assertEquals(4, BrowsePosition.first(9, 4, 7));
        assertEquals(4, BrowsePosition.first(4, 4, 7));
        assertEquals(4, BrowsePosition.first(10, 4, 7));
        assertEquals(7, BrowsePosition.first(11, 4, 7));
        assertEquals(14, BrowsePosition.first(17, 4, 7));
        assertEquals(0, BrowsePosition.first(3, 4, 7));
        assertEquals(5, BrowsePosition.first(7, 0, 5));
        assertEquals(0, BrowsePosition.first(0, -1, 7));
        for (int columns : new int[] {5, 7})
            for (int selected = 0; selected < 40; selected++)
                for (int previous = -1; previous < 40; previous++) {
                    int first = BrowsePosition.first(selected, previous, columns);
                    assertTrue(first >= 0 && selected - first >= 0 && selected - first < columns);
                }
    }

    /**
     * A view is reused only for the same scope, mode, category, query and settings signature over the very same
     * catalog list; My list and History are never kept; a newer catalog drops the views of the old one; the cache
     * is bounded.
     */
    @Test
    public void browseReuseKeysOnEveryArgumentAndRefusesMyListAndHistory() {
        List<ServiceApi.Item> all = catalog(), view = new ArrayList<>(all.subList(0, 2));
        BrowseReuse.put("scope", "movie", "10", "road", all, view, "name:false:{}");
        assertSame(view, BrowseReuse.get("scope", "movie", "10", "road", all, "name:false:{}"));
        assertNull(BrowseReuse.get("other", "movie", "10", "road", all, "name:false:{}"));
        assertNull(BrowseReuse.get("scope", "series", "10", "road", all, "name:false:{}"));
        assertNull(BrowseReuse.get("scope", "movie", "11", "road", all, "name:false:{}"));
        assertNull(BrowseReuse.get("scope", "movie", "10", "", all, "name:false:{}"));
        assertNull(BrowseReuse.get("scope", "movie", "10", "road", all, "rating:false:{}"));
        assertNull("an equal catalog in another list is another catalog",
                BrowseReuse.get("scope", "movie", "10", "road", new ArrayList<>(all), "name:false:{}"));

        for (String personal : new String[] {"saved", "history"}) {
            BrowseReuse.put("scope", "movie", personal, "", all, view, "name:false:{}");
            assertNull(BrowseReuse.get("scope", "movie", personal, "", all, "name:false:{}"));
        }
        assertEquals(1, BrowseReuse.entries.size());

        // A newer catalog of the same scope and mode replaces the old one's views; other modes keep theirs.
        List<ServiceApi.Item> shows = catalog(), newer = catalog();
        BrowseReuse.put("scope", "series", "all", "", shows, shows, "recent:false:{}");
        BrowseReuse.put("scope", "movie", "all", "", newer, newer, "name:false:{}");
        assertNull(BrowseReuse.get("scope", "movie", "10", "road", all, "name:false:{}"));
        assertSame(shows, BrowseReuse.get("scope", "series", "all", "", shows, "recent:false:{}"));
        assertSame(newer, BrowseReuse.get("scope", "movie", "all", "", newer, "name:false:{}"));

        for (int i = 0; i < 40; i++) BrowseReuse.put("scope", "movie", "c" + i, "", newer, newer, "name:false:{}");
        assertEquals(BrowseReuse.LIMIT, BrowseReuse.entries.size());
        assertSame(newer, BrowseReuse.get("scope", "movie", "c39", "", newer, "name:false:{}"));
        assertNull(BrowseReuse.get("scope", "movie", "c0", "", newer, "name:false:{}"));
    }

    static List<ServiceApi.Item> catalog() {
        List<ServiceApi.Item> items = new ArrayList<>();
        for (String name : new String[] {"The Long Road", "Iron Harbor", "Weekend at the Lake"}) {
            ServiceApi.Item item = new ServiceApi.Item();
            item.name = name; item.id = String.valueOf(1001 + items.size());
            items.add(item);
        }
        return items;
    }
}
