package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * Ties one AudioItem to the activity so a playlist result is handed on together with its item;
 * other status codes are ignored.
 */
final class ItemResultCallback implements ResultFetcher.ResultCallback {
    final Audioplayer_1608202345_13cb81e62b activity;
    final AudioItem item;

    ItemResultCallback(Audioplayer_1608202345_13cb81e62b activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1608202345_13cb81e62b.access$3200(activity, item, result);
    }

    @Override
    public final void onError(String playlistId, int status) {
        // only the -3 and -1 status codes are remembered
        if (status == -3 || status == -1) {
            activity.failedPlaylistId = playlistId;
        }
    }
}
