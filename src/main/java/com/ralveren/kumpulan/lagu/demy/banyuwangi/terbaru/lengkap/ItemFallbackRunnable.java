/*
 * Shows track info built only from an AudioItem's title and location: it clears both dialogs, ends
 * the pending track-info request, blanks the other fields and reopens dialog 2.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

final class ItemFallbackRunnable implements Runnable {
    final Audioplayer_1608202345_13cb81e62b activity;
    final AudioItem item;

    ItemFallbackRunnable(Audioplayer_1608202345_13cb81e62b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3 is the wait dialog, dialog 2 shows the track info
        activity.removeDialog(3);

        // Removing dialog 2 discards its cached instance, so showDialog(2) builds it afresh.
        activity.removeDialog(2);
        activity.endTrackInfoRequest();

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;

        activity.composeTrackInfo();
        activity.trackInfoReady = true;

        activity.showDialog(2);
    }
}
