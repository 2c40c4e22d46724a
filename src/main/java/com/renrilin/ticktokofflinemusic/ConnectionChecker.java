/*
 * Reports whether the active network is connected; the static context must be set before
 * isConnected runs.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectionChecker {

    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the call returns null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
