package com.lorlatra.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

final class Appearance {
    static final boolean AUTOPLAY_LAST_DEFAULT = false;

    static void applyDefaults(Context c) {
        SharedPreferences p = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        // Only missing keys are written, so existing user choices stay.
        for (String key : new String[] {"playlistOnStart", "epgOnStart", "epgOnPlaylist"})
            if (!p.contains(key)) e.putBoolean(key, true);
        if (!p.contains("pipHome")) e.putBoolean("pipHome", false);
        e.apply();
        // One-time switch of the accent to amber.
        if (!p.getBoolean("amberDefaultV10", false))
            p.edit().putString("accent", "amber").putBoolean("amberDefaultV10", true).apply();
    }

    // Accent colour dimmed to 60% for the timeline.
    static int timelineColor(Context context) {
        // 0xE0E2E5 is a selection shade, so with selection "match" the result follows the accent.
        // With amber, 0xFFB74D becomes rgb(153, 110, 46).
        int accent = color(context, 0xFFE0E2E5);
        return Color.rgb(Math.round(Color.red(accent) * 0.6f), Math.round(Color.green(accent) * 0.6f),
                Math.round(Color.blue(accent) * 0.6f));
    }

    // Text size multiplier from the settings.
    static float textScale(Context c) {
        String size = c.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("textSize", "medium");
        // Unknown sizes give 1.
        return size.equals("small") ? 0.9f : size.equals("large") ? 1.1f
                : size.equals("veryLarge") ? 1.2f : 1f;
    }

    // RGB of a named selection colour; unknown names give def.
    static int palette(String value, int def) {
        // Returns RGB without alpha, and the caller supplies the alpha.
        return value.equals("red") ? 0xEF9A9A
                : value.equals("purple") ? 0xCE93D8
                : value.equals("green") ? 0xA5D6A7
                : value.equals("blue") ? 0x64B5F6
                : value.equals("white") ? 0xE0E2E5
                : value.equals("teal") ? 0x80CBC4
                : value.equals("amber") ? 0xFFC247
                : def;
    }

    // Replaces the built-in dark greys with shades of the chosen background theme, keeping their alpha.
    static int background(Context context, int color) {
        String theme = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("background", "default");
        int rgb = color & 0xFFFFFF;
        if (theme.equals("default"))
            return color;
        // The offset is added to each channel of the theme base. With the blue theme, 0x191D20
        // becomes 0x182330.
        int neutral = rgb == 0x111518 || rgb == 0x101815 ? 0
                : rgb == 0x191D20 ? 8
                : rgb == 0x26292C || rgb == 0x232729 ? 20 : -1;
        if (neutral < 0)
            return color;
        // Any theme other than black or blue uses 0x1B1B1B.
        int base = theme.equals("black") ? 0x050607 : theme.equals("blue") ? 0x101B28 : 0x1B1B1B;
        int alpha = color & 0xFF000000;
        return alpha | (Color.rgb(Math.min(255, ((base >> 16) & 0xFF) + neutral),
                Math.min(255, ((base >> 8) & 0xFF) + neutral), Math.min(255, (base & 0xFF) + neutral)) & 0xFFFFFF);
    }

    // Panel colour with the alpha from the panel transparency setting (0 opaque, 100 fully transparent).
    static int panel(Context context, int color) {
        SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        int percent = Integer.parseInt(p.getString("panelTransparency", "0"));
        // The alpha of the given colour is replaced. At 40 percent, the alpha is round(0.6 × 255)
        // = 153 (0x99).
        int alpha = Math.round((1.0f - percent / 100.0f) * 255.0f) << 24;
        return (background(context, color) & 0xFFFFFF) | alpha;
    }

    // Maps the built-in accent shades onto the chosen accent, and the selection shades onto the chosen selection
    // colour; alpha is kept. Other colours follow the background theme.
    static int color(Context context, int color) {
        int rgb = color & 0xFFFFFF;
        boolean selectionShade = rgb == 0xD9DCDF || rgb == 0xDBDDDF || rgb == 0xE0E2E4
                || rgb == 0xE0E2E5;
        boolean accentShade = rgb == 0x8CCAFB || rgb == 0x2196ED || rgb == 0x2196F3 || rgb == 0x91CDFA;
        if (!selectionShade && !accentShade) return background(context, color);
        SharedPreferences p = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String accent = p.getString("accent", "amber");
        // Accents other than amber and teal keep the original shade.
        int base = accent.equals("amber") ? 0xFFB74D : accent.equals("teal") ? 0x80CBC4 : rgb;
        int replacement;
        // Only selection shades use the selection colour. The default "match" is not a palette name,
        // so it falls back to the accent.
        if (selectionShade) replacement = palette(p.getString("selection", "match"), base);
        else {
            replacement = base;
        }
        return (color & 0xFF000000) | replacement;
    }
}
