package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.widget.Toast;

final class Audioplayer_1608203896_5d47dc0a76$19 implements Runnable {
    final Audioplayer_1608203896_5d47dc0a76 outer;

    Audioplayer_1608203896_5d47dc0a76$19(Audioplayer_1608203896_5d47dc0a76 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Unlike $17 and $18, this leaves every track field unchanged, does not set trackInfoReady
        // and does not show dialog 2.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
