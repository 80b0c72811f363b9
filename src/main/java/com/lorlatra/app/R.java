package com.lorlatra.app;

/**
 * Resource identifiers.
 */
public final class R {

    private R() {
        // Non-instantiable resource identifier container.
    }

    public static final class drawable {

        public static int app_icon = 0x7f060000;

        public static int banner = 0x7f060001;

        public static int expanded_logo = 0x7f060051;

        public static int fire_tv_tile = 0x7f060052;

        public static int in_app_logo = 0x7f060053;

        public static int launcher_banner = 0x7f060054;

        private drawable() {
            // Non-instantiable resource category.
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0b0000;

        public static int ic_launcher_round = 0x7f0b0001;

        private mipmap() {
            // Non-instantiable resource category.
        }
    }

    public static final class layout {

        public static int hitfire_multiview_texture = 0x7f0a000b;

        public static int hitfire_multiview_video = 0x7f0a000c;

        private layout() {
            // Non-instantiable resource category.
        }
    }

    public static final class anim {

        public static int menu_enter = 0x7f010000;

        public static int menu_exit = 0x7f010001;

        public static int panel_enter = 0x7f010002;

        public static int panel_exit = 0x7f010003;

        public static int screen_enter = 0x7f010004;

        public static int screen_exit = 0x7f010005;

        private anim() {
            // Non-instantiable resource category.
        }
    }

    public static final class xml {

        public static int update_paths = 0x7f100000;

        private xml() {
            // Non-instantiable resource category.
        }
    }

    public static final class style {

        public static int AppTheme = 0x7f0e0000;

        public static int BrowseTheme = 0x7f0e0001;

        public static int HitDialog = 0x7f0e0022;

        public static int MenuMotion = 0x7f0e0023;

        public static int ScreenMotion = 0x7f0e0024;

        public static int SettingsTheme = 0x7f0e0025;

        private style() {
            // Non-instantiable resource category.
        }
    }
}
