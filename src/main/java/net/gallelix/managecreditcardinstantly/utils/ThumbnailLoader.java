package net.gallelix.managecreditcardinstantly.utils;

import android.graphics.drawable.Drawable;

/**
 * Builds drawable thumbnails keyed by a name's leading characters.
 */
public class ThumbnailLoader {
    public static Drawable loadThumbnail(String name) {
        // Null or empty names yield null; a whitespace-only name passes this check and then fails
        // in getPrefix after trimming.
        if (name != null && !name.isEmpty()) {
            name = name.trim();
            String prefix = getPrefix(name);
            int key = getKeyIndex(name);
            return com.a.a.a_2.a().c().a(256).b(256).a().b().d().a(prefix, key);
        }
        return null;
    }
    public static Drawable loadSmallThumbnail(String name) {
        if (name != null && !name.isEmpty()) {
            name = name.trim();
            String prefix = getPrefix(name);
            int key = getKeyIndex(name);
            return com.a.a.a_2.a().c().a(256).b(64 + 100).a().b().d().a(prefix, key, (100 / 5));
        }
        return null;
    }
    /**
     * Takes the first one or two characters; an empty string throws.
     */
    public static String getPrefix(String name) {
        String prefix = "" + name.charAt(0);
        if (name.length() > 1) {
            prefix += name.charAt(1);
        }
        return prefix;
    }
    public static int getKeyIndex(String name) {
        int key = com.a.a.a.a_2.b.a(name);
        return key;
    }
}
