package com.lorlatra.app;

/** Start of the poster grid window; the selection always sits in the window's top row. */
final class BrowsePosition {
    /**
     * The previous start is kept while the selection is still in its top row, otherwise the window
     * snaps to the start of the selection's row: 7 columns, selected 17 and a previous start of 4
     * give 14; selected 9 and a previous start of 4 keep 4.
     */
    static int first(int selected, int previousFirst, int columns) {
        if (previousFirst >= 0 && previousFirst <= selected && selected < previousFirst + columns) return previousFirst;
        return columns * (selected / columns);
    }
}
