/*
 * Turns a name into a letter avatar: its first one or two characters, in upper case, drawn on a
 * colour the library's material palette picks from the name.
 */
package net.gallelix.managecreditcardinstantly.utils;

import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

public class ThumbnailLoader {
    public static Drawable loadThumbnail(String name) {
        // Null, empty and whitespace-only names yield null.
        if (name != null && !name.trim().isEmpty()) {
            name = name.trim();
            String prefix = getPrefix(name);
            int color = getColor(name);
            return TextDrawable.builder().beginConfig().width(256).height(256).bold().toUpperCase().endConfig().buildRound(prefix, color);
        }
        return null;
    }
    /**
     * Works like loadThumbnail but draws a 256x164 rounded rectangle with corner radius 20 instead
     * of a 256x256 circle.
     */
    public static Drawable loadSmallThumbnail(String name) {
        if (name != null && !name.trim().isEmpty()) {
            name = name.trim();
            String prefix = getPrefix(name);
            int color = getColor(name);
            return TextDrawable.builder().beginConfig().width(256).height(64 + 100).bold().toUpperCase().endConfig().buildRoundRect(prefix, color, (100 / 5));
        }
        return null;
    }
    /**
     * Expects a non-empty string, since charAt(0) throws otherwise; "visa" gives "vi", which the
     * builder shows as "VI".
     */
    public static String getPrefix(String name) {
        String prefix = "" + name.charAt(0);
        if (name.length() > 1) {
            prefix += name.charAt(1);
        }
        return prefix;
    }
    /**
     * The loaders pass the trimmed name, so surrounding spaces do not change the colour.
     */
    public static int getColor(String name) {
        return ColorGenerator.MATERIAL.getColor(name);
    }
}
