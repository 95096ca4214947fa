package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

final class Audioplayer_1608203896_5d47dc0a76$18 implements Runnable {
    final Audioplayer_1608203896_5d47dc0a76 outer;
    final AudioItem item;

    Audioplayer_1608203896_5d47dc0a76$18(Audioplayer_1608203896_5d47dc0a76 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fallback fills in only the item's title and path and clears the other fields. It
        // then sets trackInfoReady and shows dialog 2, the same end state as a null trackInfo in
        // $17.
        this.outer.removeDialog(3);
        Audioplayer_1608203896_5d47dc0a76.access$4900(this.outer);
        Audioplayer_1608203896_5d47dc0a76.access$5100(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.location;
        Audioplayer_1608203896_5d47dc0a76.access$4700(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
