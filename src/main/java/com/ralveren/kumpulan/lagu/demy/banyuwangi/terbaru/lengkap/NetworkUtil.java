/*
 * Reports whether the device has a connected active network, using the static context that
 * MainApplication sets.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {
    /** The application's context, handed over by MainApplication when the app starts. */
    static Context context;

    private NetworkUtil() {
    }

    static boolean isNetworkAvailable() {
        // context must already be set; if it is null, this line throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
