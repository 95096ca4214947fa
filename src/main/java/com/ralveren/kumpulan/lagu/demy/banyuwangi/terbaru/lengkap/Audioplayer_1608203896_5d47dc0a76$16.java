package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

final class Audioplayer_1608203896_5d47dc0a76$16 implements ResultFetcher.ResultCallback {
    final Audioplayer_1608203896_5d47dc0a76 outer;
    final AudioItem item;

    Audioplayer_1608203896_5d47dc0a76$16(Audioplayer_1608203896_5d47dc0a76 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        Audioplayer_1608203896_5d47dc0a76.access$3200(this.outer, this.item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 keep the message; every other code is ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.outer.lastErrorMessage = error;
        }

    }
}
