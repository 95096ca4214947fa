/*
 * Holds a fixed title, location and track type. The players build these from playlist arrays and
 * find them again by identity.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * One entry of a player's list: a track, or a remote playlist when its type is "playlist".
 */
final class AudioItem {
    final String title;
    final String location;
    final String trackType;

    AudioItem(String title, String location, String trackType) {
        this.title = title;
        this.location = location;
        this.trackType = trackType;
    }
}
