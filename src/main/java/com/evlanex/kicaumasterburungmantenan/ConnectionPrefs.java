/*
 * Static helpers that all depend on the Context set by setContext; until it is set, isOnline
 * answers false and both preferences answer their default, true.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Connection state and the cache preferences. It keeps the application Context given at start-up
 * (AudioCacheService.onCreate), so its callers need none.
 */
public class ConnectionPrefs {

    static Context context;

    static void setContext(Context c) {
        // The application Context is kept rather than the one given, so this static field never
        // holds an Activity.
        context = c.getApplicationContext();
    }

    public static boolean isOnline() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isCachingEnabled() {
        return getBoolean("caching_enabled", true);
    }

    public static boolean isAutoDownloadEnabled() {
        return getBoolean("auto_download", true);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        // The default shared preferences are read on each call, so a changed setting applies from
        // the next check on.
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue) : defaultValue;
    }
}
