/*
 * Immutable holder for a track's artist, album and genre, set once in the constructor and
 * delivered through TrackInfoCallback.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * The tags read from a track; a tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
