package com.alnonor.mobile;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Device-level settings (for example the image_root and thumb_root folders). They live in the
 * default preferences file, not in the per-user PREFS_ file of CacheManager.
 */
public class SharedPreferenceHelper {

    /**
     * @return the stored string, or defaultValue when nothing is stored under key
     */
    public static String getData(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
