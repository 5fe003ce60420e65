/*
 * Static wrappers that look up the "config" preferences file on every call; Android caches the
 * instance by name, so repeated lookups share one object.
 */
package jaldano.femto.com.rtsp.Utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one private SharedPreferences file. apply() updates the
 * in-memory copy at once, so a value put here can be read back straight away.
 */
public class PrefUtils {
    private static final String PREF_NAME = "config";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue when the key is missing; a key stored with another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static String getString(String key, String defValue, Context context) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
