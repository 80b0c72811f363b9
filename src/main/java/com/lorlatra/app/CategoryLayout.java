/*
 * Picks a window of at most 13 category rows around the selection and places each row 39 units
 * below the one before it.
 */
package com.lorlatra.app;

/** Vertical geometry of the category rows. */
final class CategoryLayout {
    static final int TOP = 208, HEIGHT = 38, STEP = 39, VISIBLE = 13;

    static int first(int selected, int count) { return Math.max(0, selected - VISIBLE / 2); }
    static int end(int selected, int count) { return Math.min(count, selected + VISIBLE / 2 + 1); }
    /**
     * The row at first sits at 251 (TOP + 43), so index first + 2 is at 329.
     */
    static float y(int index, int first) { return (index - first) * STEP + (TOP + 43f); }
}
