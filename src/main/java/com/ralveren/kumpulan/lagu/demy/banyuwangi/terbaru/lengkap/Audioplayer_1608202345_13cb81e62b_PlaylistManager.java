/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by intent action, and reports each outcome as a local broadcast. Every status change goes
 * through setStatus, which keeps the volatile field and a private SharedPreferences entry in step,
 * so the static readStatus helpers can answer from any context while the service works. The loaded
 * or expanded playlist is kept in a static field that later EXPAND and SAVE requests read, so
 * EXPAND needs a prior LOAD or setCurrentPlaylist call. A CANCEL intent is handled on the main
 * thread in onStartCommand, flagging the store and expander that the worker checks after each
 * step.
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

public class Audioplayer_1608202345_13cb81e62b_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process; set by a successful load or expand or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while
     * onHandleIntent writes it on the worker thread; it mirrors the STATUS preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND requests
     * handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and kept in a field so CANCEL and onDestroy can mark the one
     * in use as cancelled.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, so the broadcast helpers rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1608202345_13cb81e62b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1608202345_13cb81e62b_PlaylistManager");
    }

    /**
     * Max age is 0, and loadPlaylist skips the age check unless max age is positive, so a playlist
     * loaded through this intent is never reported STALE; the default in onHandleIntent applies
     * only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.action.LOAD", null, context, Audioplayer_1608202345_13cb81e62b_PlaylistManager.class);
        intent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the store was cancelled or failed, the file is missing, reading threw, or
     * the saved copy is too old. A cancelled or failed store returns without changing status,
     * leaving LOADING for the caller to handle; a successful load sets FRESH and hands the
     * playlist to AudioService before the caller broadcasts it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus status;
        this.store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if(this.store != null) {
            try {
                // The time is taken before load, so time spent loading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if(this.store.isCancelled() || this.store.isFailed()) {
                    return null;
                }

                // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age
                // exceeds maxAge and the result is STALE; a timestamp later than now gives a
                // negative age, also STALE.
                long age = now - this.store.timestamp;
                if(maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.store.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException notFound) {
                // A missing file gets its own status and no stack trace; this catch must come
                // before IOException because FileNotFoundException is its subclass.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioError) {
                ioError.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            this.setStatus(status);
        }

        return playlist;
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException
     * if the stored label is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that writeStatusPref writes, so the answer reflects the
        // last setStatus from any instance; the getString default is unused because contains was
        // checked first.
        SharedPreferences prefs = context.getSharedPreferences("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            String statusLabel = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(statusLabel);
        } else {
            return defaultStatus;
        }
    }

    public static String getPrefix() {
        // Text that every action and broadcast name in this class begins with, ending in a dot;
        // the extra keys use a different prefix.
        return "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code set the playlist that EXPAND and SAVE act on without a LOAD.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a cancelled or failed write gives ERROR_SAVING
     * plus an error broadcast. That broadcast may carry no filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the EXPAND path calls this method directly, without the
            // SAVE branch's earlier setStatus.
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if(this.store != null) {
                try {
                    this.store.save(this, filename);
                    // A cancelled or failed store stops without throwing; that write is not SAVED.
                    if(this.store.isCancelled() || this.store.isFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_SAVING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException ioError) {
                    ioError.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }

    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before anything else because broadcastError reads it, so every error
        // broadcast carries the status just set.
        this.status = status;
        this.writeStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after it returns sees the new value.
                prefsEditor.commit();
            }
        }

    }

    /**
     * Sends the current status name so receivers learn which step failed; filename and playlist ID
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.STATUS", this.status.name());
        if(filename != null) {
            intent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME", filename);
        }

        if(playlistId != null) {
            intent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not a running instance, so callers need only a
     * context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while SAVING, so a write in progress is allowed to finish.
        if(this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Unlike the store, the expander is cancelled whatever the status is.
        if(this.expander != null && (this.expander.isExpanding() || this.expander.isLoading())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes intents here one at a time, so LOAD, EXPAND and SAVE never overlap
        // within the service; an action with no branch, including a CANCEL passed on by
        // onStartCommand, does nothing.
        if(intent != null) {
            String action = intent.getAction();
            String filenameExtra;
            if("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                filenameExtra = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours, used only when the intent lacks the extra.
                long maxAge = intent.getLongExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(filenameExtra != null && !"".equals(filenameExtra)) {
                    Playlist playlist = this.loadPlaylist(filenameExtra, maxAge);
                    // Checked after loading because CANCEL arrives on the main thread while
                    // loadPlaylist runs; a cancelled store makes loadPlaylist return null without
                    // a status, so this branch is what records CANCELLED_LOADING.
                    if(this.cancelled || this.store != null && this.store.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filenameExtra, null);
                        return;
                    }

                    if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME", filenameExtra);
                        loadedIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }

                    // Reached when loadPlaylist returned null without cancellation; the status
                    // extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the store failed without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME", filenameExtra);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    // A null or empty filename ends here; for null, broadcastError leaves out the
                    // filename extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filenameExtra, null);
                }
            } else if("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a later write to the static field cannot change the
                // source during expansion.
                Playlist source = currentPlaylist;
                if(source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = source.id;
                // Each resource ID defaults to 0 when its extra is absent, and getStringArray
                // below needs a real array resource, so all four extras must be set.
                int filesResId = intent.getIntExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so save can be true with no filename;
                // savePlaylist then records ERROR_SAVING.
                boolean save = false;
                if(!"".equals(filename) && intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                }

                Playlist result = null;
                // A CANCEL that arrived before expansion starts ends here, with the source
                // playlist ID in the error broadcast.
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                } else if(source != null) {
                    Resources res = this.getResources();
                    if(res != null) {
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if(this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeLabels = res.getStringArray(trackTypesResId);
                            // The source's tracks are copied, so the expanded playlist keeps them
                            // ahead of the tracks from the resource arrays.
                            this.expander.files = source.files;
                            this.expander.descriptions = source.descriptions;
                            this.expander.titles = source.titles;
                            this.expander.trackTypes = source.trackTypes;
                            result = this.expander.fromArrays(files, titles, descriptions, trackTypeLabels).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so an expander cancelled mid-run
                // reports CANCELLED_EXPANDING even if build returned a playlist.
                if(this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if(result != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded result, which currentPlaylist becomes.
                    AudioService.onPlaylistExpanded(result);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    this.broadcastManager.sendBroadcast(broadcast);

                    // Saving runs after the EXPANDED broadcast on the same worker thread, so
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if(save) {
                        this.savePlaylist(result, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses whatever playlist is current; with none, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.FILENAME"));
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.Audioplayer_1608202345_13cb81e62b.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if(this.store != null) {
                    this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if(this.expander != null) {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
