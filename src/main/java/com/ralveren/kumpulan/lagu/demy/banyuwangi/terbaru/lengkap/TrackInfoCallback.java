package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * Single-method callback through which tags read from a track are delivered.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo null when the track has no artist, album or genre tag
     */
    void onTrackInfo(TrackInfo trackInfo);
}
