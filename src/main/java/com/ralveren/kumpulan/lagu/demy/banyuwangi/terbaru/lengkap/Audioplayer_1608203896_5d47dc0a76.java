/*
 * Binds the shared player screen to its own resource arrays and playlist manager. It holds four
 * small callbacks that write results back into its fields. A remote playlist's entries replace
 * that playlist's row. A track's tags, the timeout fallback and a read failure each close the wait
 * dialog, and the first two also fill the track fields and open the info dialog.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Intent;
import android.widget.Toast;

/**
 * A player screen: the tracks of its playlist, each track's info on a tap.
 */
public class Audioplayer_1608203896_5d47dc0a76 extends AudioPlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    boolean trackInfoReady;
    /** The error of the last remote playlist that could not be listed. */
    String lastErrorMessage;

    public Audioplayer_1608203896_5d47dc0a76() {
        // Arrays in the order files, titles, descriptions and types, which expandNewPlaylist reads
        // by index.
        super(R.array.audioplayer_1608203896_files, R.array.audioplayer_1608203896_titles,
                R.array.audioplayer_1608203896_descriptions, R.array.audioplayer_1608203896_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608203896_5d47dc0a76_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        // Used as the start of the manager's broadcast and action names.
        return Audioplayer_1608203896_5d47dc0a76_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1608203896_5d47dc0a76_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1608203896_5d47dc0a76_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ResultFetcher.ResultCallback newResultCallback(AudioItem item) {
        return new PlaylistResultCallback(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoResultCallback(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new TrackInfoFailure(this);
    }

    /**
     * Builds the info dialog's text from the track fields.
     */
    void composeTrackInfo() {
        composeInfo(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackPath);
    }

    static final class PlaylistResultCallback implements ResultFetcher.ResultCallback {
        /**
         * Each callback holds the screen and the tapped item it was made for.
         */
        final Audioplayer_1608203896_5d47dc0a76 outer;
        final AudioItem item;

        PlaylistResultCallback(Audioplayer_1608203896_5d47dc0a76 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(PlaylistResult result) {
            // Does nothing if the item is no longer in the list.
            this.outer.replaceItem(this.item, result);
        }

        @Override
        public final void onError(String error, int errorCode) {
            // Only ERROR_NO_ENTRIES and ERROR_NOT_FETCHED keep the message; every other code is ignored.
            if(errorCode == ResultFetcher.ERROR_NO_ENTRIES || errorCode == ResultFetcher.ERROR_NOT_FETCHED) {
                this.outer.lastErrorMessage = error;
            }

        }
    }

    static final class TrackInfoResultCallback implements TrackInfoCallback {
        final Audioplayer_1608203896_5d47dc0a76 outer;
        final AudioItem item;

        TrackInfoResultCallback(Audioplayer_1608203896_5d47dc0a76 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // When trackInfo is null, artist, album and genre become empty strings, which matches the
            // fallback in TrackInfoFallback. The comment is always empty. Dialog 2 is shown only after
            // every track field and trackInfoReady have been set.
            this.outer.removeDialog(3);
            // Dropping dialog 2 forces onCreateDialog to rebuild it from the new text when
            // showDialog(2) runs.
            this.outer.removeDialog(2);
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
            // The location the tags were read from also becomes the dialog's last line.
            this.outer.trackPath = this.item.location;
            // Must come after the field writes, because composeInfo copies the values at this
            // moment.
            this.outer.composeTrackInfo();
            this.outer.trackInfoReady = true;
            // Here the request ends after trackInfoReady is set, whereas TrackInfoFallback ends it
            // before any field is filled.
            this.outer.endTrackInfoRequest();
            this.outer.showDialog(2);
        }
    }

    /**
     * Posted on the main handler by requestTrackInfo, and runs after ten seconds unless the
     * request has ended first.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1608203896_5d47dc0a76 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1608203896_5d47dc0a76 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // This fallback fills in only the item's title and path and clears the other fields. It
            // then sets trackInfoReady and shows dialog 2, the same end state as a null trackInfo in
            // TrackInfoResultCallback.
            this.outer.removeDialog(3);
            this.outer.removeDialog(2);
            // Ending the request nulls pendingRequest, so the task's answer, if it arrives later,
            // is dropped.
            this.outer.endTrackInfoRequest();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
            this.outer.trackComment = "";
            this.outer.trackPath = this.item.location;
            this.outer.composeTrackInfo();
            this.outer.trackInfoReady = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1608203896_5d47dc0a76 outer;

        TrackInfoFailure(Audioplayer_1608203896_5d47dc0a76 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Unlike TrackInfoResultCallback and TrackInfoFallback, this leaves every track field
            // unchanged, does not set trackInfoReady and does not show dialog 2.
            this.outer.removeDialog(3);
            // The task has already ended the request before running this, so no fallback follows.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
