/*
 * Builds the content of many settings sub-pages on a SettingsActivity: render switches on the
 * activity's current page name, adds choice lists, toggles, buttons, labels and links to nested
 * pages, and reports whether it recognised the page. Each control is bound to a preferences key
 * with a default, and every choice call passes display labels and stored values in matching order.
 * The seconds, minutes and page helpers package recurring option lists and navigation buttons;
 * every page target used here matches a case label of this switch.
 */
package com.lorlatra.app;

final class SettingsExtras {
    /**
     * Offers delays in seconds with the Off label storing 0; every fallback passed in this file is
     * one of the listed values.
     */
    static void seconds(SettingsActivity activity, String text, String key, String fallback) {
        activity.choice(text, key, new String[]{"Off", "3", "5", "6", "10", "15", "30", "60", "120", "300"},
                new String[]{"0", "3", "5", "6", "10", "15", "30", "60", "120", "300"}, fallback);
    }
    /**
     * Minute offsets whose labels and stored values are identical, defaulting to 0, meaning no
     * offset.
     */
    static void minutes(SettingsActivity activity, String text, String key) {
        activity.choice(text, key, new String[]{"0", "1", "2", "5", "10", "15", "30"},
                new String[]{"0", "1", "2", "5", "10", "15", "30"}, "0");
    }
    /**
     * The button title can differ from the page it opens, e.g. Preview opens Guide preview.
     */
    static void page(SettingsActivity activity, String title, String target) {
        activity.button(title, () -> activity.openPage(target));
    }

    /**
     * Returns true when the page name matched a case and controls were added, and false with
     * nothing added for any other name.
     */
    static boolean render(SettingsActivity activity) {
        switch (activity.page) {
            case "Reminders":
                minutes(activity, "Remind before program start, min", "reminderOffset");
                // Timeout values are seconds, with 0 standing for Until dismissed.
                activity.choice("Popup timeout", "reminderTimeout", new String[]{"Until dismissed", "10 seconds", "15 seconds",
                                "30 seconds", "60 seconds"}, new String[]{"0", "10", "15", "30", "60"}, "15");
                activity.choice("Default action after timeout", "reminderAction",
                        new String[]{"Dismiss", "Watch", "Watch later"}, new String[]{"dismiss", "watch", "later"}, "dismiss");
                activity.label("A popup appears while Hit Fire TV is open. Otherwise, open the reminder notification. "
                        + "Watch later reminds you again in up to 5 minutes. Start-time offsets apply to new reminders.", 14);
                return true;
            case "Recording defaults":
                activity.row("Recordings folder", StorageFolders.name(activity, "recordFolder"), null,
                        () -> StorageFolders.choose(activity, StorageFolders.RECORDINGS));
                activity.button("Use app storage", () -> { activity.prefs.edit().remove("recordFolder").apply(); activity.show(); });
                activity.label("Recordings are captured in app storage, then moved to your chosen folder when finished. "
                        + "If the folder is unavailable, the recording stays in app storage.", 14);
                // Both recording offsets use the same minute list, so each can range from 0 to 30
                // minutes.
                minutes(activity, "Start recording before program start, min", "recordBefore");
                minutes(activity, "Stop recording after program end, min", "recordAfter");
                activity.label("Offsets apply to new scheduled recordings. Folder changes apply to new recordings.", 14);
                activity.button("Open recordings", () -> activity.startActivity(new android.content.Intent(activity, RecordingsActivity.class)));
                return true;
            case "Skip steps":
                // Each row pairs a visible label with its preference key; all four share one
                // option list and take their default from the seekSeconds preference, or 10 when
                // that is unset.
                String[][] skipRows = {{"Skip step for time bar (backward)", "seekBack"},
                        {"Skip step for time bar (forward)", "seekForward"},
                        {"Skip step for RW button", "seekRw"}, {"Skip step for FF button", "seekFf"}};
                for (String[] row : skipRows) activity.choice(row[0], row[1],
                        new String[]{"5 seconds", "10 seconds", "30 seconds", "60 seconds", "120 seconds"},
                        new String[]{"5", "10", "30", "60", "120"}, activity.prefs.getString("seekSeconds", "10"));
                return true;
            case "PIN unlock duration":
                // Timed entries store seconds, e.g. During 10 min is 600 and During 2 h is 7200;
                // the other three store a word naming the mode.
                activity.choice("Don’t require PIN after unlocking", "pinGrace",
                        new String[]{"Always require", "Until next app start", "Until switching to an unblocked channel",
                                "During 10 min", "During 30 min", "During 1 h", "During 2 h"},
                        new String[]{"always", "session", "channel", "600", "1800", "3600", "7200"}, "always");
                activity.toggle("For channels only", "pinGraceChannelsOnly", true);
                return true;
            case "Require PIN for":
                // Each row is a label and a preference key, and every toggle here defaults to off.
                for (String[] row : new String[][]{
                        {"Settings", "pinSettings"}, {"Settings | Playlists", "pinPlaylists"},
                        {"Settings | EPG", "pinEpg"}, {"Channel options", "pinChannelOptions"},
                        {"Group options", "pinGroupOptions"}}) activity.toggle(row[0], row[1], false);
                return true;
            case "TV guide remote":
                RemoteSettings.render(activity, "guide");
                activity.toggle("Open channels directly in full screen", "directFullscreen", false);
                return true;
            case "Auto frame rate (AFR)":
                activity.toggle("Enable for TV", "afr", false);
                activity.toggle("Enable for VOD", "afrVod", false);
                activity.toggle("Switch screen refresh rate", "afrRate", true);
                activity.toggle("Switch rate for 50/60 FPS only", "afrHighOnly", false);
                activity.toggle("Switch screen resolution", "afrResolution", false);
                // Defaults to 0, which the seconds helper shows as Off.
                seconds(activity, "Delay before switching, sec", "afrDelay", "0");
                activity.label("Your display must support the requested mode. HDMI mode changes can briefly blank the display.", 14);
                return true;
            case "Recent channels":
                activity.choice("Keep recent channels for", "recentDays", new String[]{"1 day", "3 days", "7 days", "30 days"},
                        new String[]{"1", "3", "7", "30"}, "7");
                // Values are seconds, with 0 for Immediately and 60 for 1 minute.
                activity.choice("Add after watching for", "recentDelay", new String[]{"Immediately", "5 seconds", "15 seconds",
                                "30 seconds", "1 minute"}, new String[]{"0", "5", "15", "30", "60"}, "0");
                activity.choice("Recent channel count", "recentCount", new String[]{"5", "10", "20", "30", "50"},
                        new String[]{"5", "10", "20", "30", "50"}, "20");
                activity.toggle("Show channel names", "recentNames", true);
                // The confirmation text changes when a current profile exists and viewing sync is
                // enabled for it, warning that synced TVs are affected too.
                activity.button("Clear recent channels", () -> activity.confirm(
                        Profiles.currentApi() != null && ViewingSync.enabled(activity, Profiles.currentApi())
                                ? "Clear this profile’s recent channels on synced TVs?" : "Clear recent channels?", () -> {
                            // A fresh ServiceApi reads the stored sign-in; if none exists its
                            // constructor throws and the catch leaves recent channels uncleared
                            // without any message.
                            try { Library.clearRecent(activity, new ServiceApi(activity)); } catch (Exception ignored) {}
                        }));
                return true;
            case "Player appearance":
                // Each row is a button title followed by the page it opens, e.g. History / Recent
                // channels opens the Recent channels case of this switch.
                for (String[] row : new String[][]{
                        {"Channels list", "Player channels list"}, {"Info panel", "Info panel"},
                        {"Player menu", "Player menu"}, {"History / Recent channels", "Recent channels"},
                        {"Clock", "Player clock"}})
                    page(activity, row[0], row[1]);
                // Live TV panels default to 10 seconds and VOD panels to 6.
                seconds(activity, "Live TV panels timeout, sec", "liveControlsSeconds", "10");
                seconds(activity, "VOD panels timeout, sec", "controlsSeconds", "6");
                activity.toggle("Show black screen when switching channels", "blackSwitch", false);
                return true;
            case "Channels sorting":
                activity.choice("Channels sorting", "channelSort", new String[]{"By order in playlist", "By name",
                        "By date added", "By watch time"}, new String[]{"playlist", "name", "added", "watched"}, "playlist");
                activity.button("Reset watch time", () -> activity.confirm("Reset channel watch time?",
                        () -> ChannelSorting.times(activity).edit().clear().apply()));
                activity.label("Date added is supplied by your service. Refresh channels to update it.", 14);
                activity.toggle("Show favorite channels first", "favoritesFirst", false);
                return true;
            case "Search settings":
                activity.toggle("Prefer voice search", "voiceSearch", false);
                activity.toggle("Show search history", "searchHistory", true);
                activity.toggle("Show favorite channels first", "searchFavorites", true);
                activity.button("Clear search history", () -> activity.confirm("Clear search history?",
                        () -> SearchInput.clear(activity)));
                activity.label("Voice search uses a compatible speech service installed on the device. "
                        + "Keyboard search is always available.", 14);
                return true;
            case "VOD menu":
                // The flag is true for the VOD menu and false for the live menu below.
                PlayerMenu.render(activity, true);
                return true;
            case "Live TV menu":
                PlayerMenu.render(activity, false);
                return true;
            case "Player menu":
                // Movies and shows menu opens the VOD menu case, so each button reaches
                // PlayerMenu.render with its own flag.
                for (String[] row : new String[][]{
                        {"Live TV menu", "Live TV menu"}, {"Movies and shows menu", "VOD menu"},
                }) page(activity, row[0], row[1]);
                return true;
            case "Player channels list":
                activity.toggle("Show channel numbers", "listNumbers", true);
                activity.toggle("Highlight current channel", "listHighlight", true);
                activity.toggle("Show program information", "listPrograms", true);
                activity.toggle("Show program description", "listDescription", true);
                activity.toggle("Autoplay focused channel", "listAutoplay", false);
                activity.toggle("Stay on channels list after selection", "listStay", false);
                return true;
            case "Info panel":
                activity.toggle("Card style", "infoCard", false);
                activity.toggle("Show card at bottom", "infoCardBottom", true);
                activity.toggle("Show program description", "infoDescription", false);
                activity.toggle("Show clock", "playerClock", true);
                // clockDate is the same key as the Show date toggle on the Player clock page, so
                // changing either changes both.
                activity.toggle("Show date on clock", "clockDate", true);
                activity.toggle("Show playlist and group name", "playerGroup", true);
                activity.toggle("Show media properties", "playerInfo", true);
                return true;
            case "Player clock":
                activity.toggle("Show clock while controls are hidden", "alwaysClock", false);
                // Positions are stored as two-letter corner codes, e.g. Bottom left stores bl.
                activity.choice("Position", "clockPosition", new String[]{"Top left", "Top right", "Bottom left",
                        "Bottom right"}, new String[]{"tl", "tr", "bl", "br"}, "tr");
                // Sizes are stored as numbers in text form: Small 14, Medium 18, Large 24.
                activity.choice("Size", "clockSize", new String[]{"Small", "Medium", "Large"},
                        new String[]{"14", "18", "24"}, "18");
                // Higher transparency stores a lower value, from 255 for No down to 80 for High.
                activity.choice("Transparency", "clockAlpha", new String[]{"No", "Low", "Medium", "High"},
                        new String[]{"255", "200", "140", "80"}, "255");
                activity.toggle("Show date", "clockDate", true);
                return true;
            case "Guide preview":
                activity.toggle("Enable preview", "guidePreview", true);
                activity.toggle("Animated transition", "guideAnimation", true);
                activity.toggle("Autoplay channels", "guideAutoplay", false);
                // Defaults to 120 seconds, the largest option the seconds helper offers.
                seconds(activity, "Full screen switching timeout, sec", "previewSeconds", "120");
                return true;
            case "TV guide appearance":
                page(activity, "Channels sorting", "Channels sorting");
                page(activity, "Preview", "Guide preview");
                // This button and Manage groups and channels on the Groups appearance page both
                // open ChannelManagerActivity.
                activity.button("Channel names editor", () -> activity.startActivity(new android.content.Intent(activity, ChannelManagerActivity.class)));
                activity.toggle("Show channel numbers", "channelNumbers", true);
                activity.toggle("Show channel logos", "channelLogos", true);
                activity.toggle("Show channel names", "channelNames", true);
                activity.toggle("Two-line channel names", "twoLineChannels", false);
                activity.toggle("Show catch-up icon in channels list", "catchupIcon", false);
                activity.toggle("Highlight current channel in color", "highlightPlaying", true);
                activity.toggle("Two-line program titles", "twoLinePrograms", false);
                activity.toggle("Highlight current programs", "highlightPrograms", false);
                activity.toggle("Show current time indicator at full height", "fullTimeLine", true);
                activity.toggle("Use Back to return to current programs", "backToNow", false);
                activity.toggle("24-hour clock", "clock24", false);
                return true;
            case "Groups appearance":
                activity.choice("Groups sorting", "groupSort", new String[]{"By order in playlist", "By name"},
                        new String[]{"playlist", "name"}, "playlist");
                activity.toggle("Show Favorites category", "showFavorites", true);
                activity.toggle("Show All channels category", "showAllChannels", true);
                activity.button("Manage groups and channels", () -> activity.startActivity(
                        new android.content.Intent(activity, ChannelManagerActivity.class)));
                return true;
            case "Movies / Shows":
                // These buttons call openPage directly, which has the same effect as the page
                // helper.
                activity.button("Movies", () -> activity.openPage("Movie sorting"));
                activity.button("Shows", () -> activity.openPage("Show sorting"));
                return true;
            case "Movie sorting":
                // The type strings match those ServiceApi uses, where movie selects the movie
                // fields and series takes the other branch.
                VodSorting.settings(activity, "movie");
                return true;
            case "Show sorting":
                VodSorting.settings(activity, "series");
                return true;
            case "VOD":
                activity.toggle("Autoplay next episode", "autonext", true);
                activity.toggle("Subtitles by default", "subtitles", false);
                return true;
            case "Catch-up":
                activity.choice("Type", "catchupType", new String[]{"From service", "None"},
                        new String[]{"service", "none"}, "service");
                // 0 stands for the From service choice rather than a day count.
                activity.choice("Duration, days", "catchupDays", new String[]{"From service", "1", "3", "7", "14"},
                        new String[]{"0", "1", "3", "7", "14"}, "0");
                // Offsets are stored in minutes, e.g. −2 hours stores -120.
                activity.choice("Time correction", "catchupOffset", new String[]{"−2 hours", "−1 hour", "No adjustment",
                                "+1 hour", "+2 hours"}, new String[]{"-120", "-60", "0", "60", "120"}, "0");
                activity.label("Catch-up requires archives enabled by your provider. Duration limits the available history; "
                        + "it cannot add programs the service does not carry.", 14);
                return true;
            case "Color theme":
                // The first background option stores default instead of a color name.
                activity.choice("Background color", "background", new String[]{"Hit Fire TV", "Black",
                        "Charcoal", "Midnight blue"}, new String[]{"default", "black", "charcoal", "blue"}, "default");
                activity.choice("Accent color", "accent", new String[]{"Amber", "Blue", "Teal"},
                        new String[]{"amber", "blue", "teal"}, "amber");
                // Selection either follows the accent via match or takes one of seven fixed
                // colors.
                activity.choice("Selection color", "selection", new String[]{"Match accent", "Amber", "Blue",
                        "Teal", "White", "Green", "Red", "Purple"}, new String[]{"match", "amber", "blue",
                        "teal", "white", "green", "red", "purple"}, "match");
                return true;
            // Unknown page names fall through here without adding any controls.
            default:
                return false;
        }
    }
}
