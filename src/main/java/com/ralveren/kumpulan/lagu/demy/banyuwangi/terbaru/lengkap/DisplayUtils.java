/*
 * Static, non-instantiable helpers that read the current configuration and display metrics from a
 * Context's resources.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * A screen whose smallest width is 600dp or more, a tablet's.
     */
    static boolean isWideScreen(Context context) {
        // The smallest width does not change when the screen rotates, so the answer is the same in
        // both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * In pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
