package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

final class Audioplayer_1608203896_5d47dc0a76$17 implements TrackInfoCallback {
    final Audioplayer_1608203896_5d47dc0a76 outer;
    final AudioItem item;

    Audioplayer_1608203896_5d47dc0a76$17(Audioplayer_1608203896_5d47dc0a76 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // When trackInfo is null, artist, album and genre become empty strings, which matches the
        // fallback in $18. The comment is always empty. Dialog 2 is shown only after every track
        // field and trackInfoReady have been set.
        this.outer.removeDialog(3);
        Audioplayer_1608203896_5d47dc0a76.access$4900(this.outer);
        this.outer.trackTitle = this.item.title;
        if(trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        this.outer.trackComment = "";
        this.outer.trackPath = this.item.location;
        Audioplayer_1608203896_5d47dc0a76.access$4700(this.outer);
        this.outer.trackInfoReady = true;
        // Here access$5100 runs after trackInfoReady is set, whereas $18 calls it before any field
        // is filled.
        Audioplayer_1608203896_5d47dc0a76.access$5100(this.outer);
        this.outer.showDialog(2);
    }
}
