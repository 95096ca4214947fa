/*
 * Loads a saved cache map from app-private storage on the IntentService worker thread, one request
 * at a time. It parses the file into a fresh map. It then either merges that map into the one
 * AudioCacheService already holds under the filename or registers it there. Every request ends
 * with one local broadcast that names the outcome and the filename.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file EXTRA_FILENAME into the cache map registered under that name, or into
 * a new map that it registers.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.";
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_MERGE_AND_DELETE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.MERGE_AND_DELETE";

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater calls this too. The new map has the default size and no delete listener,
     * and the stream is closed even when parsing fails.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }

    @Override
    public void onDestroy() {
        // The worker thread reads this after parsing, so a service stopped mid-read drops its
        // result.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays CANCELLED when the read succeeds but the service was destroyed in the meantime;
        // nothing is merged or registered in that case.
        String action = BROADCAST_CANCELLED;
        try {
            AudioCacheMap loaded = read(this, filename);
            if (!cancelled) {
                AudioCacheMap registered = AudioCacheService.getCacheMap(filename);
                if (registered != null) {
                    // Entries already in memory win; only URLs missing there are taken from the
                    // file.
                    registered.mergeFrom(loaded);
                } else {
                    AudioCacheService.putCacheMap(filename, loaded);
                }
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge-and-delete flag is only echoed back, as false when it is absent, for the
        // receiver to act on.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
