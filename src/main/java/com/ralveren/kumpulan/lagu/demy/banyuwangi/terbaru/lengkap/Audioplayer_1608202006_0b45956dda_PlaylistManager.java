/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a larger playlist from the current one plus string-array resources and
 * can then save it, and SAVE writes the current playlist to a file. Each job reports progress
 * through setStatus, which keeps the status in a field and also in private SharedPreferences, so
 * other components can query it through the static isX helpers. Results go out as local broadcasts
 * carrying the filename, the playlist ID and the status name. The static loadedPlaylist is the
 * shared current playlist, and broadcastPlaylist replaces it before each success broadcast. A
 * CANCEL intent acts at once in onStartCommand, marking the active store and expander cancelled so
 * the running job reports a cancelled status.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608202006_0b45956dda_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.action.CANCEL";
    private static final String SHARED_PREFS_NAME = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager";
    public static final String ACTION_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.";

    private static final String ACTION_BROADCAST_LOADED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202006_0b45956dda.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is shared with every caller of
     * getCurrentPlaylist and setCurrentPlaylist in the process; EXPAND and SAVE both start from
     * it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read or changed from the main thread in
     * onStartCommand and onDestroy, hence volatile; the store and expander fields hold the latest
     * job's objects so a cancel can reach them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The in-memory copy used for broadcast extras; it starts as UNKNOWN and is mirrored to
     * preferences only when setStatus runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608202006_0b45956dda_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, because loadPlaylist accepts any age when maxAgeMillis <= 0;
        // this overrides the 24-hour default that onHandleIntent uses when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1608202006_0b45956dda_PlaylistManager() {
        super("Audioplayer_1608202006_0b45956dda_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is left to finish, and savePlaylist always sets SAVING
        // before its store writes, so in effect only a running load gets cancelled here.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // The expander is cancelled whether or not a save is running.
        if (playlistExpander != null &&
                (playlistExpander.isExpanding() || playlistExpander.isLoading())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while an earlier job is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() stops the service and triggers onDestroy, while the job already on
                // the worker thread keeps going until it checks the cancel flags.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default of 86,400,000 ms (24 hours) applies only when the extra is missing;
                // createLoadIntent always sends 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; with null, the
                // error broadcast carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even if loadPlaylist returned a playlist
                    // and already passed it to AudioService, the job reports CANCELLED_LOADING
                    // instead of LOADED.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylist(playlist, ACTION_BROADCAST_LOADED, filename);
                    } else {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING, and also for a store that
                        // failed without throwing, which leaves status at LOADING; EXTRA_STATUS
                        // tells these cases apart.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the rest of this job works on one playlist even if
                // the static field is replaced meanwhile.
                Playlist oldPlaylist = loadedPlaylist;
                Playlist playlist = null;

                if (oldPlaylist != null) {
                    String originalPlaylistId = oldPlaylist.id;
                    boolean saveAfterExpanding = false;
                    String playlistId = null;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test too; savePlaylist later rejects it and
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a job cancelled while it was
                    // queued reports CANCELLED_EXPANDING with the old playlist's ID and does
                    // nothing else.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlistId = oldPlaylist != null ? oldPlaylist.id : null;
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = null;

                        if (oldPlaylist != null) {
                            res = getResources();
                        }

                        if (res != null) {
                            // Stored in the field before building, so a CANCEL during fromArrays
                            // or build can reach it through playlistExpander.cancel().
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);

                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // carry the loaded playlist's tracks over to the expanded one
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.files = oldPlaylist.files;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.titles = oldPlaylist.titles;
                                expander.trackTypes = oldPlaylist.trackTypes;

                                Playlist expandedPlaylist = expander.fromArrays(fileNames,
                                        titles, descriptions, trackTypes).build();

                                if (expandedPlaylist != null) {
                                    playlist = expandedPlaylist;
                                }
                            }
                        }
                    }

                    // As with loading, a cancelled expander reports CANCELLED_EXPANDING even when
                    // a playlist was built, and nothing is broadcast as expanded or saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is handed the expanded playlist, which the broadcast
                            // then makes loadedPlaylist.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylist(playlist, ACTION_BROADCAST_EXPANDED, null);

                            // savePlaylist sets its own statuses, so a successful save leaves
                            // SAVED rather than EXPANDED, and a failed save leaves ERROR_SAVING
                            // with an error broadcast following the EXPANDED one.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist the error carries neither a filename nor a playlist
                    // ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // loadedPlaylist is null if no playlist has been set yet, and savePlaylist then
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check progress
     * without binding to the service; it returns UNKNOWN when the key was never written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            newStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers go by the last persisted status, not by whether the service runs: a load whose
     * store fails without throwing leaves LOADING stored, so isLoadingOrExpanding stays true
     * afterwards.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = readStatus(contextWrapper);

        return newStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = readStatus(contextWrapper);

        return newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = readStatus(contextWrapper);

        return newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field rather than a local, so onStartCommand and onDestroy can mark this
        // load cancelled.
        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading the file does not add to the
                // playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed store yields no playlist and sets no status here;
                // onHandleIntent sorts these cases out afterwards.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageMillis = currentTimeMillis - playlistStore.timestamp;
                    // Any age passes when maxAgeMillis <= 0. With the 86,400,000 ms default, a
                    // timestamp 2 h old (7,200,000) is FRESH and one 25 h old (90,000,000) is
                    // STALE; a timestamp later than the clock gives a negative age and is STALE
                    // too.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Called on the worker thread, before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fne) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; it makes a missing file report NOT_FOUND instead of ERROR_LOADING.
                playlist = null;

                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every failure path (null playlist, null or empty filename, IOException, a cancelled or failed
     * write) ends in ERROR_SAVING plus an error broadcast. Only a completed write broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean fileSaved = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // A fresh store for each save, assigned to the field so a CANCEL can mark it;
            // onDestroy leaves it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    // A cancelled or failed store stops without throwing
                    fileSaved = !playlistStore.isCancelled() && !playlistStore.isFailed();

                    if (fileSaved) {
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    fileSaved = false;
                }
            }
        }

        if (!fileSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each call overwrites the single STATUS key, so readStatus callers only ever see the most
     * recent step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously on this worker thread, so the value is on disk
                // before the job goes on to broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylist(Playlist playlist, String action, String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see the playlist named in
        // the broadcast; expanded results pass a null filename, so they carry only the ID.
        loadedPlaylist = playlist;
        if (playlist != null) {
            if (filename != null) {
                resultIntent.putExtra(EXTRA_FILENAME, filename);
            }
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, because this extra is how receivers tell the kinds of
        // failure apart.
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }
}
