/*
 * Fills the activity's track-info fields from an AudioItem plus a fetched TrackInfo, then composes
 * the text, ends the request and reopens dialog 2.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

final class ItemTrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1608202345_13cb81e62b activity;
    final AudioItem item;

    ItemTrackInfoCallback(Audioplayer_1608202345_13cb81e62b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3 is the wait dialog, dialog 2 shows the track info
        activity.removeDialog(3);

        activity.removeDialog(2);

        activity.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;

        activity.composeTrackInfo();
        activity.trackInfoReady = true;

        activity.endTrackInfoRequest();

        activity.showDialog(2);
    }
}
