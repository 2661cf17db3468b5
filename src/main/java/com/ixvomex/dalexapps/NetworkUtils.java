/*
 * Reports whether a network is connected, using the static application context.
 */
package com.ixvomex.dalexapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    /** The application context, set by AudioCacheService.onCreate. */
    static Context context;

    public static boolean isAvailable() {
        // context must be set first; until then this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network, which counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    private NetworkUtils() {
    }
}
