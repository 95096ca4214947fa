/*
 * Handles ACTION_SET_DOWNLOADED on the IntentService worker thread. It looks for the cache map of
 * the given file: first the one registered in AudioCacheService, then the one on disk, then a new
 * empty one. It marks the key as downloaded at the given path, saves the map through
 * AudioCacheSaver and reports the result by local broadcast.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that file is not the service's
 * current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.KEY";
    static final String EXTRA_PATH = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions end silently, without any broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // The default answer carries only the key, and it stays CANCELLED if the service is
        // stopped before saving.
        Intent broadcast = new Intent(BROADCAST_CANCELLED);
        broadcast.putExtra(EXTRA_KEY, key);
        try {
            // A registered map is changed in place, so the live cache sees the update at once.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new, empty map instead of failing.
                    cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
            // Flagging can evict the least recently used cached file of this map and delete it.
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheStatus.DOWNLOADED);
            // When the service is cancelled, a registered map keeps the changes in memory but
            // nothing is written.
            if (!cancelled) {
                AudioCacheSaver.save(this, filename, cacheMap);
                // SAVED copies all of the request's extras, so receivers get the filename, key and
                // path.
                broadcast = new Intent(BROADCAST_SAVED).putExtras(intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Only the action changes, so an error keeps the key-only extras of the default
            // broadcast.
            broadcast.setAction(BROADCAST_ERROR);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
