/*
 * Stand-in for haibison.android.lockpattern.utils.AlpSettings from the lock pattern library, which
 * no registry serves. Only the settings that the app and the stand-in LockPatternActivity use are
 * here, kept in a SharedPreferences file of their own: the stored pattern, whether a created
 * pattern is saved, and stealth mode.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AlpSettings {
    private static final String PREFERENCES = "haibison.android.lockpattern";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static class Security {
        private static final String KEY_PATTERN = "pattern";
        private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";

        /**
         * The stored pattern, the tapped cell indices joined by commas such as "0,4,8", or null
         * when none is stored.
         */
        public static char[] getPattern(Context context) {
            String pattern = preferences(context).getString(KEY_PATTERN, null);
            return pattern == null ? null : pattern.toCharArray();
        }

        /**
         * A null pattern removes the stored one.
         */
        public static void setPattern(Context context, char[] pattern) {
            SharedPreferences.Editor editor = preferences(context).edit();
            if (pattern == null) {
                editor.remove(KEY_PATTERN);
            } else {
                editor.putString(KEY_PATTERN, new String(pattern));
            }
            editor.apply();
        }

        public static boolean isAutoSavePattern(Context context) {
            return preferences(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
        }

        public static void setAutoSavePattern(Context context, boolean autoSave) {
            preferences(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).apply();
        }
    }

    public static class Display {
        private static final String KEY_STEALTH_MODE = "stealth_mode";

        public static boolean isStealthMode(Context context) {
            return preferences(context).getBoolean(KEY_STEALTH_MODE, false);
        }

        public static void setStealthMode(Context context, boolean stealthMode) {
            preferences(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).apply();
        }
    }
}
