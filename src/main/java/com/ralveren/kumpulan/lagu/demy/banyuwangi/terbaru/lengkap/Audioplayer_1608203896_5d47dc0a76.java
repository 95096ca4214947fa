package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Intent;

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
        super(R.array.audioplayer_1608203896_files, R.array.audioplayer_1608203896_titles,
                R.array.audioplayer_1608203896_descriptions, R.array.audioplayer_1608203896_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1608203896_5d47dc0a76_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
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
        return new Audioplayer_1608203896_5d47dc0a76$16(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1608203896_5d47dc0a76$17(this, item);
    }

    @Override
    Runnable newFallback(AudioItem item) {
        return new Audioplayer_1608203896_5d47dc0a76$18(this, item);
    }

    @Override
    Runnable newErrorRunnable() {
        return new Audioplayer_1608203896_5d47dc0a76$19(this);
    }

    /**
     * Drops the old info dialog so that dialog 2 is built afresh.
     */
    static void access$4900(Audioplayer_1608203896_5d47dc0a76 activity) {
        activity.removeDialog(2);
    }

    static void access$4700(Audioplayer_1608203896_5d47dc0a76 activity) {
        activity.composeInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackGenre,
                activity.trackComment, activity.trackPath);
    }

    static void access$5100(Audioplayer_1608203896_5d47dc0a76 activity) {
        activity.endTrackInfoRequest();
    }

    static void access$3200(Audioplayer_1608203896_5d47dc0a76 activity, AudioItem item, PlaylistResult result) {
        activity.replaceItem(item, result);
    }
}
