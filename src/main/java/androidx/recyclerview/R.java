package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int fastScrollEnabled = 2130903052;
        public static int fastScrollHorizontalThumbDrawable = 2130903053;
        public static int fastScrollHorizontalTrackDrawable = 2130903054;
        public static int fastScrollVerticalThumbDrawable = 2130903055;
        public static int fastScrollVerticalTrackDrawable = 2130903056;
        public static int layoutManager = 2130903072;
        public static int recyclerViewStyle = 2130903078;
        public static int reverseLayout = 2130903081;
        public static int spanCount = 2130903098;
        public static int stackFromEnd = 2130903099;
    }

    public static final class dimen {
        private dimen() {}

        public static int fastscroll_default_thickness = 2131034154;
        public static int fastscroll_margin = 2131034155;
        public static int fastscroll_minimum_range = 2131034156;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034157;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034158;
        public static int item_touch_helper_swipe_escape_velocity = 2131034159;
    }

    public static final class id {
        private id() {}

        public static int item_touch_helper_previous_elevation = 2131230828;
    }

    public static final class styleable {
        private styleable() {}

        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_stackFromEnd = 0x0000000B;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000A;
        public static int RecyclerView_android_clipToPadding = 0x00000001;

        public static int[] RecyclerView = {
            0x010100c4,
            0x010100eb,
            0x010100f1,
            0x7f03000c,
            0x7f03000d,
            0x7f03000e,
            0x7f03000f,
            0x7f030010,
            0x7f030020,
            0x7f030029,
            0x7f03003a,
            0x7f03003b};
    }
}
