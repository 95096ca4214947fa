/*
 * Runs a player screen's life cycle. On create it asks the subclass's playlist manager service to
 * load this screen's playlist file, and a local receiver either shows the loaded playlist or, when
 * none was saved, builds one from the track resources. A tap either opens a remote playlist
 * through ResultFetcher or reads a track's tags in an AsyncTask. Each tag request gets a token
 * object and a timed fallback, so only the newest request's answer reaches the subclass callbacks.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What both player screens do the same way: the playlist from their own PlaylistManager, the track
 * list, a track's info dialog and a remote playlist's entries. Each player names its manager and
 * its callbacks, and keeps the fields those callbacks fill.
 */
abstract class AudioPlayerActivity extends AndromoRecyclerActivity {
    /**
     * Ten seconds for the tag read before the fallback runs.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    private static final String EXTRA_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.";

    /**
     * Must hold at least four ids, in the order files, titles, descriptions and types.
     */
    private final int[] trackArrays;
    final List<AudioItem> items = new ArrayList<>();
    /**
     * A main-looper handler, so fallbacks run on the UI thread just as the task's onPostExecute
     * does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The track-info request whose answer is awaited; null once it has ended. */
    private Object pendingRequest;
    private Runnable pendingFallback;
    private String infoDialogTitle;
    private String infoDialogText;
    private BroadcastReceiver playlistReceiver;

    /**
     * @param trackArrays the string-array resources of the tracks' files, titles, descriptions and
     *                    types, the tracks a new playlist is expanded with
     */
    AudioPlayerActivity(int... trackArrays) {
        this.trackArrays = trackArrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract String getManagerPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract ResultFetcher.ResultCallback newResultCallback(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newFallback(AudioItem item);

    abstract Runnable newErrorRunnable();

    private String getPlaylistFilename() {
        // One file per player class, named after the class's simple name plus ".playlist".
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String loaded = getManagerPrefix() + "broadcast.PLAYLIST_LOADED";
        final String expanded = getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED";
        final String notLoaded = getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        // NOT_LOADED means no playlist was saved, so a new one is built. LOADED and EXPANDED both
        // redraw from the manager's current playlist, if there is one.
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (notLoaded.equals(intent.getAction())) {
                    expandNewPlaylist();
                } else if (getCurrentPlaylist() != null) {
                    showPlaylist(getCurrentPlaylist());
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(expanded);
        filter.addAction(notLoaded);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so the load's answer can't arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Ending the request stops a pending fallback from firing and makes any late tag answer be
        // dropped.
        endTrackInfoRequest();
        super.onDestroy();
    }

    /**
     * Starts an empty playlist and has the manager expand it with the configured tracks and save it,
     * so that the next start loads it.
     */
    private void expandNewPlaylist() {
        // The empty playlist is set first, so the later EXPANDED broadcast finds a current
        // playlist to show.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), String.valueOf(getTitle()), null, null, null, null));
        Intent expand = createLoadIntent(getPlaylistFilename());
        expand.setAction(getManagerPrefix() + "action.EXPAND");
        // The resource ids are the ones passed to the constructor, in the same order.
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        items.clear();
        // Assumes titles and trackTypes are at least as long as files.
        for (int i = 0; i < playlist.files.length; i++) {
            items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.trackTypes[i]));
        }
        showItems();
    }

    private void showItems() {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : items) {
            titles.add(item.title);
        }
        setTitles(titles);
    }

    @Override
    protected void onItemClick(int position) {
        AudioItem item = items.get(position);
        // Written as "playlist".equals so that a null type counts as a track.
        if ("playlist".equals(item.trackType)) {
            ResultFetcher.fetch(item.location, newResultCallback(item));
        } else {
            requestTrackInfo(item);
        }
    }

    /**
     * Shows the wait dialog and reads the track's tags off the main thread. The answer goes to the
     * player's track-info callback, or its error runnable; the fallback runs when no answer came in
     * time.
     */
    @SuppressWarnings("deprecation")
    private void requestTrackInfo(AudioItem item) {
        // A new tap ends the previous request first, so at most one fallback is pending.
        endTrackInfoRequest();
        showDialog(3);
        // A fresh token each time. The task compares it by identity with pendingRequest to tell
        // the current answer from stale ones.
        pendingRequest = new Object();
        pendingFallback = newFallback(item);
        handler.postDelayed(pendingFallback, TRACK_INFO_TIMEOUT_MILLIS);
        new TrackInfoTask(pendingRequest, newTrackInfoCallback(item), newErrorRunnable()).execute(item.location);
    }

    /**
     * Takes the fallback off the handler; an answer that comes later is ignored.
     */
    final void endTrackInfoRequest() {
        if (pendingFallback != null) {
            handler.removeCallbacks(pendingFallback);
        }
        pendingFallback = null;
        pendingRequest = null;
    }

    /**
     * The info dialog's title and text: each tag given, then the location.
     */
    final void composeInfo(String title, String artist, String album, String genre, String comment, String location) {
        // Example: artist "A", an empty album, genre and comment, and location "/x.mp3" give two
        // lines, the artist line and then the location line, each in its string format. The title
        // goes only to the dialog title.
        StringBuilder text = new StringBuilder();
        appendLine(text, R.string.track_artist, artist);
        appendLine(text, R.string.track_album, album);
        appendLine(text, R.string.track_genre, genre);
        appendLine(text, 0, comment);
        appendLine(text, R.string.track_location, location);
        infoDialogTitle = title;
        infoDialogText = text.toString();
    }

    /**
     * Appends the value, in the given format unless that is 0, on a line of its own; an empty value
     * adds nothing.
     */
    private void appendLine(StringBuilder text, int format, String value) {
        if (value != null && value.length() > 0) {
            // A newline is added only between lines, never before the first one.
            text.append(text.length() > 0 ? "\n" : "").append(format == 0 ? value : getString(format, value));
        }
    }

    /**
     * Puts a remote playlist's entries into the list in the place of its item.
     */
    final void replaceItem(AudioItem item, PlaylistResult result) {
        // AudioItem doesn't override equals, so this finds the exact object that was tapped; if
        // that item was already replaced, nothing happens.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            items.addAll(index, result.items);
            showItems();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once and then reused, so callers call removeDialog(2) before
        // showDialog(2) to pick up the new title and text.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoDialogTitle)
                    .setMessage(infoDialogText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // The wait dialog shown while tags are read; every outcome removes it.
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final Object request;
        private final TrackInfoCallback callback;
        private final Runnable onError;
        private boolean failed;

        TrackInfoTask(Object request, TrackInfoCallback callback, Runnable onError) {
            this.request = request;
            this.callback = callback;
            this.onError = onError;
        }

        @Override
        protected TrackInfo doInBackground(String... locations) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The header-map overload also accepts a remote URL, not just a local path.
                retriever.setDataSource(locations[0], new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // A track with no artist, album or genre at all gives null, which the callback
                // receives as no tags; this is distinct from a failure.
                return artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
            } catch (RuntimeException unreadable) {
                // A source that can't be read sets failed, which sends onPostExecute down the
                // error path.
                failed = true;
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                    // nothing is left to free
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            // Stale answers are dropped here by identity: those that follow a newer tap, a
            // fallback that already ran or a destroyed screen.
            if (request != pendingRequest) {
                return;
            }
            if (failed) {
                // On failure the request ends here, before onError runs; on success, ending it is
                // left to the callback.
                endTrackInfoRequest();
                onError.run();
            } else {
                callback.onTrackInfo(trackInfo);
            }
        }
    }
}
