/*
 * Maps a theme key to a palette. fromName starts from the constructor's defaults, then one branch
 * per known key sets primaryColor, darkColor, argbColor and the string resource, and four keys
 * also replace the white gradient. Any other key gets the red palette and its name is rewritten to
 * "red", so every theme built here carries a key that fromName recognises. SaveClickListener
 * stores that name as the widget's colour setting, and WidgetProvider.createRemoteViews passes the
 * setting back into fromName.
 */
package app.core;

import com.nortetec.hebdate.R;

/**
 * One palette per name: two translucent colours, one opaque colour, the background gradient ends
 * and a string resource with the name that the configuration spinner shows. Fields are public
 * and mutable after creation.
 */
public final class ColorTheme {
    /**
     * Matched by exact, case-sensitive comparison in fromName, so "Blue" falls through to red.
     */
    public String name;
    /**
     * primaryColor and darkColor use alpha byte 0xA0 (160 of 255) in every coloured theme, and
     * zero alpha in the two transparent themes.
     */
    public int primaryColor;
    public int darkColor;
    /**
     * argbColor has alpha 0xFF in every coloured theme and zero alpha in the transparent ones. The
     * constructor leaves it at 0, but every fromName branch assigns it.
     */
    public int argbColor;
    /**
     * Ends of the background gradient. They stay white at alpha 0xFF and 0xAA unless a branch
     * replaces them, as lime, yellow and the two transparent themes do.
     */
    public int gradientStart;
    public int gradientEnd;
    /**
     * Every fromName branch assigns this, so a theme from fromName never keeps the constructor's
     * 0.
     */
    public int styleRes;

    /**
     * Only fromName calls this constructor. These defaults are the base that each branch overrides
     * in part.
     */
    private ColorTheme(String name) {
        this.name = name;
        this.primaryColor = 0xA0FF3131;
        this.darkColor = 0xA0800000;
        this.gradientStart = 0xFFFFFFFF;
        this.gradientEnd = 0xAAFFFFFF;
        this.styleRes = 0;
    }

    /**
     * name must not be null, because name.equals would throw a NullPointerException. Each call
     * returns a new object, so a caller can change its public fields without affecting any other
     * theme.
     */
    public static ColorTheme fromName(String name) {
        ColorTheme theme = new ColorTheme(name);
        if (name.equals("blue")) {
            theme.primaryColor = 0xA00D47A1;
            theme.darkColor = 0xA01976D2;
            theme.argbColor = 0xFF1565C0;
            theme.styleRes = R.string.Theme_Blue;
        } else if (name.equals("light_blue")) {
            theme.primaryColor = 0xA001579B;
            theme.darkColor = 0xA00288D1;
            theme.argbColor = 0xFF0277BD;
            theme.styleRes = R.string.Theme_LightBlue;
        } else if (name.equals("green")) {
            theme.primaryColor = 0xA01B5E20;
            theme.darkColor = 0xA0388E3C;
            theme.argbColor = 0xFF2E7D32;
            theme.styleRes = R.string.Theme_Green;
        } else if (name.equals("light_green")) {
            theme.primaryColor = 0xA033691E;
            theme.darkColor = 0xA0689F38;
            theme.argbColor = 0xFF558B2F;
            theme.styleRes = R.string.Theme_LightGreen;
        } else if (name.equals("black")) {
            theme.primaryColor = 0xA0808080;
            theme.darkColor = 0xA0313131;
            theme.argbColor = 0xFF313131;
            theme.styleRes = R.string.Theme_Black;
        } else if (name.equals("gray")) {
            theme.primaryColor = 0xA0212121;
            theme.darkColor = 0xA0616161;
            theme.argbColor = 0xFF424242;
            theme.styleRes = R.string.Theme_Gray;
        } else if (name.equals("blue_gray")) {
            theme.primaryColor = 0xA0263238;
            theme.darkColor = 0xA0455A64;
            theme.argbColor = 0xFF37474F;
            theme.styleRes = R.string.Theme_BlueGray;
        } else if (name.equals("amber")) {
            theme.primaryColor = 0xA0FF6F00;
            theme.darkColor = 0xA0FFA000;
            theme.argbColor = 0xFFFF8F00;
            theme.styleRes = R.string.Theme_Amber;
        } else if (name.equals("brown")) {
            theme.primaryColor = 0xA03E2723;
            theme.darkColor = 0xA05D4037;
            theme.argbColor = 0xFF4E342E;
            theme.styleRes = R.string.Theme_Brown;
        } else if (name.equals("cyan")) {
            theme.primaryColor = 0xA0006064;
            theme.darkColor = 0xA00097A7;
            theme.argbColor = 0xFF00838F;
            theme.styleRes = R.string.Theme_Cyan;
        } else if (name.equals("indigo")) {
            theme.primaryColor = 0xA01A237E;
            theme.darkColor = 0xA0303F9F;
            theme.argbColor = 0xFF283593;
            theme.styleRes = R.string.Theme_Indigo;
        } else if (name.equals("teal")) {
            theme.primaryColor = 0xA0004D40;
            theme.darkColor = 0xA000796B;
            theme.argbColor = 0xFF00695C;
            theme.styleRes = R.string.Theme_Teal;
        } else if (name.equals("lime")) {
            // Lime and yellow swap the white gradient for black but keep the default's alpha
            // steps, 0xFF at the start and 0xAA at the end.
            theme.gradientStart = 0xFF000000;
            theme.gradientEnd = 0xAA000000;
            theme.primaryColor = 0xA0827717;
            theme.darkColor = 0xA0AFB42B;
            theme.argbColor = 0xFF9E9D24;
            theme.styleRes = R.string.Theme_Lime;
        } else if (name.equals("orange")) {
            theme.primaryColor = 0xA0E65100;
            theme.darkColor = 0xA0F57C00;
            theme.argbColor = 0xFFEF6C00;
            theme.styleRes = R.string.Theme_Orange;
        } else if (name.equals("deep_orange")) {
            theme.primaryColor = 0xA0BF360C;
            theme.darkColor = 0xA0E64A19;
            theme.argbColor = 0xFFD84315;
            theme.styleRes = R.string.Theme_DeepOrange;
        } else if (name.equals("purple")) {
            theme.primaryColor = 0xA04A148C;
            theme.darkColor = 0xA07B1FA2;
            theme.argbColor = 0xFF6A1B9A;
            theme.styleRes = R.string.Theme_Purple;
        } else if (name.equals("deep_purple")) {
            theme.primaryColor = 0xA0311B92;
            theme.darkColor = 0xA0512DA8;
            theme.argbColor = 0xFF4527A0;
            theme.styleRes = R.string.Theme_DeepPurple;
        } else if (name.equals("pink")) {
            theme.primaryColor = 0xA0880E4F;
            theme.darkColor = 0xA0C2185B;
            theme.argbColor = 0xFFAD1457;
            theme.styleRes = R.string.Theme_Pink;
        } else if (name.equals("yellow")) {
            theme.gradientStart = 0xFF000000;
            theme.gradientEnd = 0xAA000000;
            theme.primaryColor = 0xA0F57F17;
            theme.darkColor = 0xA0FBC02D;
            theme.argbColor = 0xFFF9A825;
            theme.styleRes = R.string.Theme_Yellow;
        } else if (name.equals("transparent_light")) {
            // The start is the default white, but the end alpha is 0xA0 instead of 0xAA. All three
            // colours are black with zero alpha.
            theme.gradientStart = 0xFFFFFFFF;
            theme.gradientEnd = 0xA0FFFFFF;
            theme.primaryColor = 0x00000000;
            theme.darkColor = 0x00000000;
            theme.argbColor = 0x00000000;
            theme.styleRes = R.string.Theme_transparent_light;
        } else if (name.equals("transparent_dark")) {
            // This mirrors transparent_light on black: opaque black fading to alpha 0xA0, with the
            // three colours set to white at zero alpha.
            theme.gradientStart = 0xFF000000;
            theme.gradientEnd = 0xA0000000;
            theme.primaryColor = 0x00ffffff;
            theme.darkColor = 0x00ffffff;
            theme.argbColor = 0x00ffffff;
            theme.styleRes = R.string.Theme_transparent_dark;
        } else {
            // unknown names fall back to red
            theme.primaryColor = 0xA0B71C1C;
            theme.darkColor = 0xA0D32F2F;
            theme.argbColor = 0xFFC62828;
            // Because of this rewrite, the returned theme reports "red" and not the unmatched key
            // it was asked for.
            theme.name = "red";
            theme.styleRes = R.string.Theme_Red;
        }
        return theme;
    }
}
