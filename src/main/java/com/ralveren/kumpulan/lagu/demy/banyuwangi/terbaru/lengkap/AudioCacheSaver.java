/*
 * Persists an in-memory cache map to app-private storage on the IntentService worker thread, one
 * request at a time. The static save and notification helpers are shared with AudioCacheUpdater.
 * Each request ends with a local broadcast that names the outcome and the filename.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under EXTRA_FILENAME to that app-private file. It is started as a
 * foreground service, so it goes to the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's file services; AudioCacheService creates its channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    /**
     * A filename with no registered map is an error, not an empty file. MODE_PRIVATE overwrites
     * any earlier file of that name, and the stream is closed even if writing fails.
     */
    static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        if (cacheMap == null) {
            throw new IOException("No audio cache map for " + filename);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cacheMap.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        // The worker thread checks this both before and after saving.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        try {
            if (!cancelled) {
                save(this, filename, AudioCacheService.getCacheMap(filename));
            }
            // A stop that comes during the write still leaves the file written but reports
            // CANCELLED; a stop that comes before it writes nothing.
            action = cancelled ? BROADCAST_CANCELLED : BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
            // Covers both the missing-map case from save and failures while writing.
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        // Receivers match this broadcast only if their filter lists CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
