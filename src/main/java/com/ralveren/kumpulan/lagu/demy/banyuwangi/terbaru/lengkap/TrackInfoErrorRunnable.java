/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1608202345_13cb81e62b activity;

    TrackInfoErrorRunnable(Audioplayer_1608202345_13cb81e62b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dismiss the wait dialog
        activity.removeDialog(3);

        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
