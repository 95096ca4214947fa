/*
 * Stores one static playlist reference. Both handoff methods overwrite it, and volatile makes the
 * newest value visible to every thread.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * Holds the playlist that the PlaylistManagers hand over once it is loaded or expanded.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
