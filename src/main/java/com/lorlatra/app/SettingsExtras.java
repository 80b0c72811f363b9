package com.lorlatra.app;

/**
 * Draws the settings pages that have fixed content. render returns false for page names it does
 * not know.
 */
final class SettingsExtras {
    /**
     * Labels and stored values are parallel arrays and must stay equal in length and order. "Off"
     * is stored as "0".
     */
    static void seconds(SettingsActivity view, String text, String key, String fallback) {
        view.choice(text, key, new String[]{"Off", "3", "5", "6", "10", "15", "30", "60", "120", "300"},
                new String[]{"0", "3", "5", "6", "10", "15", "30", "60", "120", "300"}, fallback);
    }
    /**
     * Each stored value equals its label. The default is "0".
     */
    static void minutes(SettingsActivity view, String text, String key) {
        view.choice(text, key, new String[]{"0", "1", "2", "5", "10", "15", "30"},
                new String[]{"0", "1", "2", "5", "10", "15", "30"}, "0");
    }
    /**
     * target is a page name. Every target used in this class matches a case label in render.
     */
    static void page(SettingsActivity view, String title, String target) {
        view.button(title, () -> view.openPage(target));
    }

    /**
     * Each case adds its controls in on-screen order and returns true.
     */
    static boolean render(SettingsActivity view) {
        switch (view.page) {
            case "Reminders":
                minutes(view, "Remind before program start, min", "reminderOffset");
                // "0" stands for "Until dismissed". The default is 15 seconds.
                view.choice("Popup timeout", "reminderTimeout", new String[]{"Until dismissed", "10 seconds", "15 seconds",
                                "30 seconds", "60 seconds"}, new String[]{"0", "10", "15", "30", "60"}, "15");
                view.choice("Default action after timeout", "reminderAction",
                        new String[]{"Dismiss", "Watch", "Watch later"}, new String[]{"dismiss", "watch", "later"}, "dismiss");
                view.label("A popup appears while Hit Fire TV is open. Otherwise, open the reminder notification. "
                        + "Watch later reminds you again in up to 5 minutes. Start-time offsets apply to new reminders.", 14);
                return true;
            case "Recording defaults":
                view.row("Recordings folder", StorageFolders.name(view, "recordFolder"), null,
                        () -> StorageFolders.choose(view, 610));
                // Removing the key, rather than storing an empty value, is what selects app
                // storage. The page is then shown again so the folder row reflects the change.
                view.button("Use app storage", () -> { view.prefs.edit().remove("recordFolder").apply(); view.show(); });
                view.label("Recordings are captured in app storage, then moved to your chosen folder when finished. "
                        + "If the folder is unavailable, the recording stays in app storage.", 14);
                minutes(view, "Start recording before program start, min", "recordBefore");
                minutes(view, "Stop recording after program end, min", "recordAfter");
                view.label("Offsets apply to new scheduled recordings. Folder changes apply to new recordings.", 14);
                view.button("Open recordings", () -> view.startActivity(new android.content.Intent(view, RecordingsActivity.class)));
                return true;
            case "Skip steps":
                String[][] skipRows = {{"Skip step for time bar (backward)", "seekBack"},
                        {"Skip step for time bar (forward)", "seekForward"},
                        {"Skip step for RW button", "seekRw"}, {"Skip step for FF button", "seekFf"}};
                // All four steps default to the current seekSeconds value, or "10", so unset steps
                // follow that shared setting.
                for (String[] row : skipRows) view.choice(row[0], row[1],
                        new String[]{"5 seconds", "10 seconds", "30 seconds", "60 seconds", "120 seconds"},
                        new String[]{"5", "10", "30", "60", "120"}, view.prefs.getString("seekSeconds", "10"));
                return true;
            case "PIN unlock duration":
                // Stored values mix keywords ("always", "session", "channel") with seconds: "600"
                // is 10 min and "7200" is 2 h. Readers must handle both forms.
                view.choice("Don’t require PIN after unlocking", "pinGrace",
                        new String[]{"Always require", "Until next app start", "Until switching to an unblocked channel",
                                "During 10 min", "During 30 min", "During 1 h", "During 2 h"},
                        new String[]{"always", "session", "channel", "600", "1800", "3600", "7200"}, "always");
                view.toggle("For channels only", "pinGraceChannelsOnly", true);
                return true;
            case "Require PIN for":
                // Every PIN requirement defaults to off.
                for (String[] row : new String[][]{
                        {"Settings", "pinSettings"}, {"Settings | Playlists", "pinPlaylists"},
                        {"Settings | EPG", "pinEpg"}, {"Channel options", "pinChannelOptions"},
                        {"Group options", "pinGroupOptions"}}) view.toggle(row[0], row[1], false);
                return true;
            case "TV guide remote":
                RemoteSettings.render(view, "guide");
                view.toggle("Open channels directly in full screen", "directFullscreen", false);
                return true;
            case "Auto frame rate (AFR)":
                view.toggle("Enable for TV", "afr", false);
                view.toggle("Enable for VOD", "afrVod", false);
                view.toggle("Switch screen refresh rate", "afrRate", true);
                view.toggle("Switch rate for 50/60 FPS only", "afrHighOnly", false);
                view.toggle("Switch screen resolution", "afrResolution", false);
                seconds(view, "Delay before switching, sec", "afrDelay", "0");
                view.label("Your display must support the requested mode. HDMI mode changes can briefly blank the display.", 14);
                return true;
            case "Recent channels":
                view.choice("Keep recent channels for", "recentDays", new String[]{"1 day", "3 days", "7 days", "30 days"},
                        new String[]{"1", "3", "7", "30"}, "7");
                view.choice("Add after watching for", "recentDelay", new String[]{"Immediately", "5 seconds", "15 seconds",
                                "30 seconds", "1 minute"}, new String[]{"0", "5", "15", "30", "60"}, "0");
                view.choice("Recent channel count", "recentCount", new String[]{"5", "10", "20", "30", "50"},
                        new String[]{"5", "10", "20", "30", "50"}, "20");
                view.toggle("Show channel names", "recentNames", true);
                // The prompt changes when viewing sync is on for the current profile. currentApi()
                // is checked for null first.
                view.button("Clear recent channels", () -> view.confirm(
                        Profiles.currentApi() != null && ViewingSync.enabled(view, Profiles.currentApi())
                                ? "Clear this profile’s recent channels on synced TVs?" : "Clear recent channels?", () -> {
                            // Building ServiceApi throws "Sign in first" when nothing is stored,
                            // and clearing is then skipped silently.
                            try { Library.clearRecent(view, new ServiceApi(view)); } catch (Exception ignored) {}
                        }));
                return true;
            case "Player appearance":
                // The left value is the button title and the right value is the target page.
                // "History / Recent channels" opens "Recent channels".
                for (String[] row : new String[][]{
                        {"Channels list", "Player channels list"}, {"Info panel", "Info panel"},
                        {"Player menu", "Player menu"}, {"History / Recent channels", "Recent channels"},
                        {"Clock", "Player clock"}})
                    page(view, row[0], row[1]);
                // Live TV and VOD panels have separate timeouts, defaulting to 10 and 6 seconds.
                seconds(view, "Live TV panels timeout, sec", "liveControlsSeconds", "10");
                seconds(view, "VOD panels timeout, sec", "controlsSeconds", "6");
                view.toggle("Show black screen when switching channels", "blackSwitch", false);
                return true;
            case "Channels sorting":
                view.choice("Channels sorting", "channelSort", new String[]{"By order in playlist", "By name",
                        "By date added", "By watch time"}, new String[]{"playlist", "name", "added", "watched"}, "playlist");
                view.button("Reset watch time", () -> view.confirm("Reset channel watch time?",
                        () -> ChannelSorting.times(view).edit().clear().apply()));
                view.label("Date added is supplied by your service. Refresh channels to update it.", 14);
                view.toggle("Show favorite channels first", "favoritesFirst", false);
                return true;
            case "Search settings":
                view.toggle("Prefer voice search", "voiceSearch", false);
                view.toggle("Show search history", "searchHistory", true);
                view.toggle("Show favorite channels first", "searchFavorites", true);
                view.button("Clear search history", () -> view.confirm("Clear search history?",
                        () -> SearchInput.clear(view)));
                view.label("Voice search uses a compatible speech service installed on the device. "
                        + "Keyboard search is always available.", 14);
                return true;
            case "VOD menu":
                // true draws the VOD menu and false draws the Live TV menu.
                PlayerMenu.render(view, true);
                return true;
            case "Live TV menu":
                PlayerMenu.render(view, false);
                return true;
            case "Player menu":
                for (String[] row : new String[][]{
                        {"Live TV menu", "Live TV menu"}, {"Movies and shows menu", "VOD menu"},
                }) page(view, row[0], row[1]);
                return true;
            case "Player channels list":
                view.toggle("Show channel numbers", "listNumbers", true);
                view.toggle("Highlight current channel", "listHighlight", true);
                view.toggle("Show program information", "listPrograms", true);
                view.toggle("Show program description", "listDescription", true);
                view.toggle("Autoplay focused channel", "listAutoplay", false);
                view.toggle("Stay on channels list after selection", "listStay", false);
                return true;
            case "Info panel":
                view.toggle("Card style", "infoCard", false);
                view.toggle("Show card at bottom", "infoCardBottom", true);
                view.toggle("Show program description", "infoDescription", false);
                view.toggle("Show clock", "playerClock", true);
                // clockDate also appears on the Player clock page. Both toggles edit one value.
                view.toggle("Show date on clock", "clockDate", true);
                view.toggle("Show playlist and group name", "playerGroup", true);
                view.toggle("Show media properties", "playerInfo", true);
                return true;
            case "Player clock":
                view.toggle("Show clock while controls are hidden", "alwaysClock", false);
                view.choice("Position", "clockPosition", new String[]{"Top left", "Top right", "Bottom left",
                        "Bottom right"}, new String[]{"tl", "tr", "bl", "br"}, "tr");
                view.choice("Size", "clockSize", new String[]{"Small", "Medium", "Large"},
                        new String[]{"14", "18", "24"}, "18");
                // Higher transparency stores a lower number: "No" is 255 and "High" is 80.
                view.choice("Transparency", "clockAlpha", new String[]{"No", "Low", "Medium", "High"},
                        new String[]{"255", "200", "140", "80"}, "255");
                view.toggle("Show date", "clockDate", true);
                return true;
            case "Guide preview":
                view.toggle("Enable preview", "guidePreview", true);
                view.toggle("Animated transition", "guideAnimation", true);
                view.toggle("Autoplay channels", "guideAutoplay", false);
                seconds(view, "Full screen switching timeout, sec", "previewSeconds", "120");
                return true;
            case "TV guide appearance":
                page(view, "Channels sorting", "Channels sorting");
                page(view, "Preview", "Guide preview");
                // Opens the same screen as "Manage groups and channels" under Groups appearance.
                view.button("Channel names editor", () -> view.startActivity(new android.content.Intent(view, ChannelManagerActivity.class)));
                view.toggle("Show channel numbers", "channelNumbers", true);
                view.toggle("Show channel logos", "channelLogos", true);
                view.toggle("Show channel names", "channelNames", true);
                view.toggle("Two-line channel names", "twoLineChannels", false);
                view.toggle("Show catch-up icon in channels list", "catchupIcon", false);
                view.toggle("Highlight current channel in color", "highlightPlaying", true);
                view.toggle("Two-line program titles", "twoLinePrograms", false);
                view.toggle("Highlight current programs", "highlightPrograms", false);
                view.toggle("Show current time indicator at full height", "fullTimeLine", true);
                view.toggle("Use Back to return to current programs", "backToNow", false);
                view.toggle("24-hour clock", "clock24", false);
                return true;
            case "Groups appearance":
                view.choice("Groups sorting", "groupSort", new String[]{"By order in playlist", "By name"},
                        new String[]{"playlist", "name"}, "playlist");
                view.toggle("Show Favorites category", "showFavorites", true);
                view.toggle("Show All channels category", "showAllChannels", true);
                view.button("Manage groups and channels", () -> view.startActivity(
                        new android.content.Intent(view, ChannelManagerActivity.class)));
                return true;
            case "Movies / Shows":
                view.button("Movies", () -> view.openPage("Movie sorting"));
                view.button("Shows", () -> view.openPage("Show sorting"));
                return true;
            case "Movie sorting":
                // "movie" and "series" match the type strings ServiceApi uses.
                VodSorting.settings(view, "movie");
                return true;
            case "Show sorting":
                VodSorting.settings(view, "series");
                return true;
            case "VOD":
                view.toggle("Autoplay next episode", "autonext", true);
                view.toggle("Subtitles by default", "subtitles", false);
                return true;
            case "Catch-up":
                view.choice("Type", "catchupType", new String[]{"From service", "None"},
                        new String[]{"service", "none"}, "service");
                // "0" means the service's own duration is used.
                view.choice("Duration, days", "catchupDays", new String[]{"From service", "1", "3", "7", "14"},
                        new String[]{"0", "1", "3", "7", "14"}, "0");
                // Offsets are stored in minutes with an ASCII minus, while the labels show a
                // typographic minus: "−2 hours" is stored as "-120".
                view.choice("Time correction", "catchupOffset", new String[]{"−2 hours", "−1 hour", "No adjustment",
                                "+1 hour", "+2 hours"}, new String[]{"-120", "-60", "0", "60", "120"}, "0");
                view.label("Catch-up requires archives enabled by your provider. Duration limits the available history; "
                        + "it cannot add programs the service does not carry.", 14);
                return true;
            case "Color theme":
                view.choice("Background color", "background", new String[]{"Hit Fire TV", "Black",
                        "Charcoal", "Midnight blue"}, new String[]{"default", "black", "charcoal", "blue"}, "default");
                view.choice("Accent color", "accent", new String[]{"Amber", "Blue", "Teal"},
                        new String[]{"amber", "blue", "teal"}, "amber");
                view.choice("Selection color", "selection", new String[]{"Match accent", "Amber", "Blue",
                        "Teal", "White", "Green", "Red", "Purple"}, new String[]{"match", "amber", "blue",
                        "teal", "white", "green", "red", "purple"}, "match");
                return true;
            // An unknown page name falls through to false.
            default:
                return false;
        }
    }
}
