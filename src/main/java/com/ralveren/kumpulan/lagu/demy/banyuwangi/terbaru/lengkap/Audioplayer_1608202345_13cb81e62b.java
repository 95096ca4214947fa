/*
 * Binds the shared player screen to its own resource arrays and playlist manager, and keeps the
 * track fields that its callbacks fill. composeTrackInfo hands those fields to composeInfo.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Intent;

/**
 * A player screen: the tracks of its playlist, each track's info on a tap.
 */
public class Audioplayer_1608202345_13cb81e62b extends AudioPlayerActivity {
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoReady;
    /** The error of the last remote playlist that could not be listed. */
    String lastErrorMessage;

    public Audioplayer_1608202345_13cb81e62b() {
        // Arrays in the order files, titles, descriptions and types, which expandNewPlaylist reads
        // by index.
        super(R.array.audioplayer_1608202345_files, R.array.audioplayer_1608202345_titles,
                R.array.audioplayer_1608202345_descriptions, R.array.audioplayer_1608202345_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608202345_13cb81e62b_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        // Used as the start of the manager's broadcast and action names.
        return Audioplayer_1608202345_13cb81e62b_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608202345_13cb81e62b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608202345_13cb81e62b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultFetcher.ResultCallback newResultCallback(AudioItem item) {
        // Each call makes a new callback bound to this screen and the tapped item.
        return new ItemResultCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new ItemFallbackRunnable(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Builds the info dialog's text from the track fields.
     */
    void composeTrackInfo() {
        // infoTitle becomes the dialog title, and null or empty fields add no line.
        composeInfo(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}
