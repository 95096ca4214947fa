package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * Ties one AudioItem to the activity so a playlist result is handed on together with its item;
 * other error codes are ignored.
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
        activity.replaceItem(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // only the ERROR_NO_ENTRIES and ERROR_NOT_FETCHED messages are remembered
        if (errorCode == ResultFetcher.ERROR_NO_ENTRIES || errorCode == ResultFetcher.ERROR_NOT_FETCHED) {
            activity.lastErrorMessage = error;
        }
    }
}
