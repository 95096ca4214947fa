/*
 * Keeps an in-memory map of audio URLs to cached files and hands the actual downloading, saving
 * and loading to separate helper services, following their progress through local broadcasts.
 * Callers use queueDownload, deleteCachedFile, cancelDownload, setCacheFile, loadCacheFile and the
 * CacheApi getters. The four inner receivers turn each helper's result into status changes on the
 * map and into this service's own AudioCache broadcasts. An active-download counter and a set of
 * pending URLs together decide when the last download has ended; at that point the map is saved if
 * it changed since the last save, and foreground status is dropped. Receivers are registered in
 * onCreate and unregistered in onDestroy, which also triggers a last save.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the service through LocalBinder and use the CacheApi methods below. Each of
 * those methods falls back to an empty default when cacheMap is null, which is the case after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheApi
{
  /**
   * Registry of cache maps keyed by cache file name, created lazily by putCacheMap. Because it is
   * static it outlives any single service instance, and as a ConcurrentHashMap it tolerates access
   * from more than one thread.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Built once by getNotificationBuilder and then reused, so each progress update changes this
   * same builder before it builds a notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;

  /**
   * A null receiver means it is not registered. onCreate registers a receiver only while its field
   * is null, and onDestroy nulls the field after unregistering it.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Holds URLs that this service queued or saw reported as DOWNLOADING and that have not yet
   * finished. Every removal resets the set to null once it becomes empty, so null means nothing is
   * pending, and isPending handles the null case.
   */
  private Set<String> pendingUrls;

  /**
   * Assigned in onCreate. Every broadcast helper and every receiver registration goes through it,
   * so none of them may run before onCreate.
   */
  LocalBroadcastManager localBroadcast;

  /**
   * Number of foreground-notification starts not yet matched by a DOWNLOADED, CANCELLED or ERROR
   * event, or by the end of a queueDownload that queued nothing. Each decrement clamps at zero, and reaching zero saves the map and drops foreground
   * status.
   */
  private int activeDownloads;

  /**
   * hasUnsavedChanges compares these two. lastChangeTime is stamped on every status change and
   * after loads, while lastSaveTime is stamped only when the saver reports SAVED for the file
   * being saved. For example, a change at 1000 ms against a save at 900 ms counts as unsaved.
   */
  private long lastChangeTime;
  private long lastSaveTime;

  /**
   * An empty value means no cache file has been chosen yet. queueDownload stamps this name onto
   * each download so the receivers can tell which map a download belongs to.
   */
  private String currentFileName = ""; /* Which file does the current cache map contain? */
  /**
   * Stays null until onCreate sets it to empty. startSaver ignores a request for the file that is
   * already being saved.
   */
  private String savingFileName; /* Filename that is currently being saved (or empty string if none) */
  private String loadingFileName; /* Filename that is currently being loaded (or empty string if none) */
  private String queuedFileName = ""; /* Filename awaiting loading (or empty string if none) */

  /**
   * When set, it is told about every status change after the local STATUS_CHANGE broadcast has
   * gone out.
   */
  private CacheListener externalListener;

  /**
   * Handles FileDownloader broadcasts. A download counts as the current map's if it was queued
   * under currentFileName or if its URL is already cached in the current map. Each intent carries
   * one action, so only one branch does work. DOWNLOADING and DOWNLOADED are tested with separate
   * ifs, and PROGRESS, CANCELLED and ERROR form an else-if chain after them.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String audioCacheFilename = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUDIO_CACHE_FILENAME");
      // A null filename never matches. A download queued before the cache file was switched gives
      // false here, so later checks fall back to isCached or isPending.
      boolean belongsToCurrentFile = (audioCacheFilename != null) && audioCacheFilename.equals(currentFileName);

      // Update state if downloading file
      if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");
        // Empty or missing URLs are ignored. Downloads belonging to another file whose URL is not
        // cached in the current map leave this map untouched.
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || cacheMap.isCached(fromUri)))
        {
          String toPath = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
          // Recording the URL here lets the later DOWNLOADED, CANCELLED or ERROR event still be
          // recognized through isPending after a file switch. Adding a URL twice has no effect
          // because it is a set.
          addPendingUrl(fromUri);
          broadcastDownloading(fromUri, toPath);
        }
      }

      // Update state if file is downloaded
      if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || cacheMap.isCached(fromUri)))
        {
          String toPath = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH");
          // The downloaded flag, which isCached reads, is set before the status change that raises
          // the STATUS_CHANGE broadcast.
          cacheMap.setFlag(fromUri, true);
          cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

          boolean autoplay = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY", false);
          if (autoplay)
          {
            // The caller's PendingIntent is fired once the file is complete. A CanceledException
            // is swallowed so that a dead PendingIntent cannot stop the bookkeeping below.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
            {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException cancelled) {}
            }
          }
          
          // This must be computed before the URL leaves pendingUrls; after removal isPending would
          // return false and the counter would never be released for a pending download from
          // another file.
          boolean updateCounter = belongsToCurrentFile || isPending(fromUri);

          if (pendingUrls != null)
          {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty())
              pendingUrls = null;
          }

          // Send local broadcast
          broadcastDownloaded(fromUri, toPath);

          if (updateCounter)
          {
            // We're done with a download. Decrement active downloads and save cache if no more pending downloads
            activeDownloads--;
            // Clamping means a stray extra event cannot push the count below zero. For example, a
            // count of 1 drops to 0, which saves and stops foreground; an unexpected second event
            // would reach -1 and be reset to 0, so the next foreground start counts from 1 again.
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;

              // Save cache
              saveIfChanged();

              // Stop foreground status and remove notification
              stopForeground(true);
            }
          }
        }

        // File belongs to another cache map; let the updater record it there
        if (!belongsToCurrentFile)
        {
          // This also runs when the URL was found cached in the current map above, so such a
          // download is recorded in both maps.
          String toPath = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH");

          // The updater needs all three of the cache file name, key and path; if any is missing or
          // empty, nothing is forwarded.
          if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
          {
            Intent updateIntent = new Intent("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            // All of the downloader's extras are copied first, and then the file name, KEY and
            // PATH are set explicitly. AudioCacheUpdaterReceiver reads KEY and PATH from the
            // updater's reply.
            updateIntent.putExtras(intent.getExtras());
            updateIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updateIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.KEY", fromUri);
            updateIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.PATH", toPath);
            // ContextCompat uses startForegroundService on Android O and later, and plain
            // startService on older versions.
            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
          }
        }
      }

      // Update state if download progress is made
      if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || cacheMap.isCached(fromUri)))
        {
          // Both counts default to 0 when the downloader leaves them out.
          long currentBytes = intent.getLongExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TOTAL_BYTES", 0);

          // Extract file from path
          String toPath = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH");
          // Only the last path segment is shown, for example "/cache/dir/song.mp3" becomes
          // "song.mp3". A backslash is tried only when there is no slash, a path without
          // separators is shown whole, and a null path shows empty text.
          String fileName = "";
          if (toPath != null)
          {
            fileName = toPath;
            int sep = fileName.lastIndexOf('/');
            if (sep < 0)
              sep = fileName.lastIndexOf('\\');
            if (sep >= 0)
              fileName = fileName.substring(sep + 1);
          }

          Notification notification = getNotificationBuilder()
            .setContentText(fileName)
            .setProgress((int) totalBytes, (int) currentBytes, false)
            .build();
          // Using the same id as startForeground replaces the foreground notification instead of
          // adding a second one.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");
        // The CANCELLED status is written only to items the current map owns or already caches;
        // the counter is handled separately below.
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || cacheMap.isCached(fromUri)))
        {
          cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
        }

        // The pending set and counter change only for downloads of the current file or ones this
        // service queued, also when the cache file was switched since and the URL is not in the
        // current map.
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || isPending(fromUri)))
        {
          if (pendingUrls != null)
          {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty())
              pendingUrls = null;
          }

          // Releases the slot taken by the foreground start in queueDownload. The last release
          // saves the map if it changed and removes the notification.
          activeDownloads--;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || cacheMap.isCached(fromUri)))
        {
          cacheMap.setStatus(fromUri, CacheStatus.ERROR);

          String errorMessage = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.ERROR_MESSAGE");
          // A non-empty message is sent in the FILE extra of the ERROR broadcast. Otherwise
          // broadcastError sends the same action with an empty FILE.
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.ERROR");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FILE", errorMessage);
            localBroadcast.sendBroadcast(broadcast);
          }
          else
            broadcastError();
        }

        // Also a download queued before the cache file was switched, whose URL is not in the
        // current map, leaves the pending set and releases its count.
        if ((fromUri != null) && (fromUri.length() > 0) && (belongsToCurrentFile || isPending(fromUri)))
        {
          if (pendingUrls != null)
          {
            pendingUrls.remove(fromUri);
            if (pendingUrls.isEmpty())
              pendingUrls = null;
          }

          // Same release as for DOWNLOADED and CANCELLED: one decrement per finished pending
          // download, with the save and the foreground stop happening only when the count reaches
          // zero.
          activeDownloads--;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }
  
  /**
   * Handles replies from AudioCacheUpdater runs, which are started for downloads that belonged to
   * another cache file. SAVED rebroadcasts DOWNLOADED for any non-empty key. CANCELLED and ERROR
   * only release keys that are still pending.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        // Ignore broadcast if URL is not specified
        String key = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.KEY");
        if ((key == null) || (key.isEmpty()))
        {
          // No key specified; nothing to do
          return;
        }

        String path = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.PATH");

        // Start autoplay if needed
        boolean autoplay = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY", false);
        // The autoplay PendingIntent, if the updater's reply carries one, is fired before the
        // DOWNLOADED broadcast. Cancellation is ignored as it is in FileDownloaderReceiver.
        if (autoplay)
        {
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY_INTENT");
          if (autoplayIntent != null)
          {
            try
            {
              autoplayIntent.send();
            }
            catch (PendingIntent.CanceledException cancelled) {}
          }
        }

        // Does URL pertain to a pending download? Both branches broadcast DOWNLOADED, but only a
        // pending key also releases its slot in activeDownloads.
        if (!isPending(key))
        {
          // No; only send the downloaded broadcast
          broadcastDownloaded(key, path);
        }
        else
        {
          // Pending download; remove it from the pending set
          if (pendingUrls != null)
          {
            // Removal comes after the isPending test above, since the test decides whether this
            // reply also owns a counter slot.
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty())
              pendingUrls = null;
          }

          broadcastDownloaded(key, path);

          // We're done with a download. Decrement active downloads and save cache if no more pending downloads
          activeDownloads--;
          if (activeDownloads <= 0)
          {
            activeDownloads = 0;

            // Save cache
            saveIfChanged();

            // Stop foreground status and remove notification
            stopForeground(true);
          }
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        // Ignore broadcast if it does not pertain to a pending download URL or URL is not specified
        String key = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.KEY");
        // Keys this service never tracked, or already released, return early and cannot decrement
        // the counter a second time.
        if ((key == null) || (key.isEmpty()) || (!isPending(key)))
          return;

        if (pendingUrls != null)
        {
          pendingUrls.remove(key);
          if (pendingUrls.isEmpty())
            pendingUrls = null;
        }

        // File download has been cancelled. Decrement active downloads and save cache if no more pending downloads
        activeDownloads--;
        // When this reaches zero, the service saves the current map if it changed and leaves the
        // foreground.
        if (activeDownloads <= 0)
        {
          activeDownloads = 0;

          // Save cache
          saveIfChanged();

          // Stop foreground status and remove notification
          stopForeground(true);
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        // Ignore broadcast if it does not pertain to a pending download URL or URL is not specified
        String key = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.KEY");
        // An error reply for an untracked key is dropped without any broadcast; a pending key only
        // releases its slot.
        if ((key == null) || (key.isEmpty()) || (!isPending(key)))
          return;

        if (pendingUrls != null)
        {
          pendingUrls.remove(key);
          if (pendingUrls.isEmpty())
            pendingUrls = null;
        }

        // We're done with a download. Decrement active downloads and save cache if no more pending downloads
        activeDownloads--;
        if (activeDownloads <= 0)
        {
          activeDownloads = 0;

          // Save cache
          saveIfChanged();

          // Stop foreground status and remove notification
          stopForeground(true);
        }
      }
    }
  }

  /**
   * Acts only on results for savingFileName, so a late result from an earlier save of another file
   * is ignored. Every outcome clears savingFileName, which allows a new save of the same file, and
   * then starts any load that was waiting for the save to finish.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Update state if save is completed
      if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFileName))
        {
          // Stamped only on success. After a cancel or an error, hasUnsavedChanges stays true, so
          // the next saveIfChanged tries again.
          lastSaveTime = System.currentTimeMillis();

          // Send saved broadcast to activity
          broadcastSaved(audioCacheFilename);

          savingFileName = "";

          // Are we queued to load a file?
          if ((queuedFileName != null) && (queuedFileName.length() > 0))
          {
            // The queued name is also cleared here because startLoader skips, and leaves
            // queuedFileName set, when that file is already loading.
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFileName))
        {
          // Send cancelled broadcast to activity
          broadcastCancelled(audioCacheFilename);

          savingFileName = "";

          // Are we queued to load a file?
          if ((queuedFileName != null) && (queuedFileName.length() > 0))
          {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        if ((audioCacheFilename != null) && audioCacheFilename.equals(savingFileName))
        {
          // Send error broadcast to activity
          broadcastError();

          savingFileName = "";

          // Are we queued to load a file?
          if ((queuedFileName != null) && (queuedFileName.length() > 0))
          {
            startLoader(queuedFileName);
            queuedFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles two kinds of loads. Normal loads are started by startLoader and must match
   * currentFileName. Merge-and-delete loads are started by loadCacheFile and carry
   * MERGE_AND_DELETE. A merge-and-delete load folds another file's map into the current one and
   * then removes that file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Update state if load is completed
      if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);

        // Special case for removing a file permanently
        boolean mergeAndDelete = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.MERGE_AND_DELETE", false);
        if (mergeAndDelete)
        {
          // Switch to new cache map (merge existing) and delete file
          boolean loaded = false;
          // The current file is never merged into itself. If no map is registered under the loaded
          // name, nothing changes and no LOADED broadcast is sent.
          if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && !audioCacheFilename.equals(currentFileName))
          {
            AudioCacheMap cacheMap = getCacheMap(audioCacheFilename);
            if (cacheMap != null)
            {
              // Attach callbacks and merge the current map into the loaded one
              cacheMap.deleteListener = deleteCallback;
              cacheMap.listener = statusCallback;
              // The current entries are merged into the loaded map, which then becomes the current
              // map; the identity check skips merging a map into itself.
              if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null))
              {
                cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
              }
              AudioCacheService.this.cacheMap = cacheMap;

              // The merged map is registered under the current file's name, not the loaded file's.
              // When currentFileName is empty, putCacheMap ignores the call.
              putCacheMap(currentFileName, AudioCacheService.this.cacheMap);

              // Delete existing file
              File file = getFileStreamPath(audioCacheFilename);

              final String filePath = file.getAbsolutePath();
              if (file.exists())
              {
                // Remove file on a separate task
                new RemoveTask(new RemoveTask.RemoveCallback()
                {
                  @Override
                  public void onRemoved(boolean success)
                  {
                    // Nothing to do
                  }
                }).execute(filePath);
              }

              // Marking the file as not found stops loadCacheFile from requesting it again.
              // Dropping its registry entry leaves the merged map as the only holder of its items.
              markNotFound(AudioCacheService.this, audioCacheFilename);
              if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && (cacheMaps != null))
              {
                cacheMaps.remove(audioCacheFilename);
              }

              loaded = true;
            }
          }

          if (loaded)
          {
            // Stamping a change time makes the next saveIfChanged write the merged map to the
            // current file.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(audioCacheFilename);
          }
        }
        else
        {
          // Normal load procedure
          if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) && audioCacheFilename.equals(currentFileName))
          {
            // With create set to true, a registered map is merged with the previous current map
            // and attached. If no map is registered, a new one is created and startLoader is
            // called, but that call is skipped here because loadingFileName still names this file.
            switchCurrentFile(audioCacheFilename, true);

            // Mark that we've loaded queued file
            if (audioCacheFilename.equals(queuedFileName))
              queuedFileName = "";

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(audioCacheFilename);

            // We're no longer loading a file
            loadingFileName = "";
          }
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        if ((audioCacheFilename != null) && audioCacheFilename.equals(loadingFileName))
        {
          // Send cancelled broadcast to activity
          broadcastCancelled(audioCacheFilename);

          // We're no longer loading a file
          loadingFileName = "";
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        final String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.MERGE_AND_DELETE", false);
        // For merge-and-delete loads a missing file is only recorded, which prevents later
        // retries. No error is shown, and loadingFileName is left alone because these loads never
        // set it.
        if (mergeAndDelete)
        {
          markNotFound(AudioCacheService.this, audioCacheFilename);
        }
        else if ((audioCacheFilename != null) && audioCacheFilename.equals(loadingFileName))
        {
          // Send error broadcast to activity
          broadcastError();

          // We're no longer loading a file
          loadingFileName = "";
        }
      }
      else if ("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.MERGE_AND_DELETE", false);
        // Merge-and-delete errors are silent and do not set the not-found mark, so loadCacheFile
        // may request the file again later.
        if (mergeAndDelete)
        {
          // Special case for merge-and-delete (no error notification)
        }
        else if ((audioCacheFilename != null) && audioCacheFilename.equals(loadingFileName))
        {
          // Send error broadcast to activity
          broadcastError();

          // We're no longer loading a file
          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Writes true under "notfound_" plus the file name in the same preferences file that
   * loadCacheFile reads. apply() writes to disk asynchronously. A null or empty name does nothing.
   */
  private static void markNotFound(Context context, String filename)
  {
    // Mark in shared preferences that we've tried to load the file but it was not found
    if ((filename != null) && (filename.length() > 0))
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Creates the set lazily, which keeps the convention that null means no pending URLs.
   */
  private void addPendingUrl(String url)
  {
    if (pendingUrls == null)
      pendingUrls = new ArraySet<String>();
    pendingUrls.add(url);
  }

  /**
   * Null-safe for both the set and the URL, so callers do not have to check either.
   */
  boolean isPending(String url)
  {
    return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
  }

  /**
   * Every call must be matched by one terminal event that decrements activeDownloads (or by
   * queueDownload itself when it queues nothing), or foreground status is never dropped.
   */
  private void startForegroundNotification(Notification notification)
  {
    // The count goes up before startForeground, and every decrement path clamps it at zero.
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }


  /**
   * The map is registered under the file name before the saver starts, and the intent carries only
   * that name. A second request for the file already being saved is dropped rather than queued.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap)
  {
    if ((filename != null) && (filename.length() > 0) && (cacheMap != null) && !filename.equals(savingFileName))
    {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, cacheMap);
      saverIntent.putExtra(EXTRA_FILENAME, filename);
      savingFileName = filename;
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * A repeat request for the file that is already loading is ignored. Unlike the saver, the loader
   * is started with plain startService.
   */
  void startLoader(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFileName))
    {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra(EXTRA_FILENAME, filename);
      loadingFileName = filename;
      startService(loaderIntent);

      // Are we waiting for this?
      if (filename.equals(queuedFileName))
        queuedFileName = "";
    }
  }

  /**
   * Passed as the first constructor argument of every AudioCacheMap created in this service.
   */
  static int defaultCacheSize()
  {
    return 1024;
  }

  /**
   * Must stay declared above cacheMap, because cacheMap's initializer reads this field; Java runs
   * field initializers in declaration order.
   */
  private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
  {
    @Override
    public void onDelete(String url, String filename, boolean success)
    {
      if (success)
        broadcastDeleted(url, filename);
      else
        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
    }
  };

  /**
   * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true. The status name
   * and the URL, in the FILE extra, are then broadcast locally.
   */
  private CacheListener statusCallback = new CacheListener()
  {
    @Override
    public void onStatusChanged(String url, CacheStatus status)
    {
      lastChangeTime = System.currentTimeMillis();

      // Send local broadcast
      Intent broadcast = new Intent();
      broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FILE", url);
      localBroadcast.sendBroadcast(broadcast);

      if (externalListener != null)
        externalListener.onStatusChanged(url, status);
    }
  };

  /**
   * Created without a status listener; onCreate attaches statusCallback. onDestroy sets this field
   * to null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

  /**
   * Every broadcast here adds CATEGORY_DEFAULT. An intent with a category matches only filters
   * that list it, so anything listening for these broadcasts must include that category in its
   * filter.
   */
  void broadcastLoaded(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  /**
   * Sends an error without details: the FILE extra is an empty string and there is no
   * ERROR_MESSAGE extra.
   */
  void broadcastError()
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FILE", "");
    localBroadcast.sendBroadcast(broadcast);
  }

  /**
   * Used for delete failures. The URL travels in FILE and the readable text in ERROR_MESSAGE.
   */
  void broadcastErrorMessage(String fileUrl, String errorMessage)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.ERROR_MESSAGE", errorMessage);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FILE", fileUrl);
    localBroadcast.sendBroadcast(broadcast);
  }

  void broadcastDeleted(String url, String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI", url);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH", filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  void broadcastDownloaded(String url, String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI", url);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH", filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  private void broadcastDownloading(String url, String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.DOWNLOADING");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI", url);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH", filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  void broadcastCancelled(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    localBroadcast.sendBroadcast(broadcast);
  }

  /**
   * Sent by queueDownload when a stored file still exists on disk and no download is started.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH", toPath);
    localBroadcast.sendBroadcast(broadcast);
  }

  public AudioCacheService()
  {
    super();
  }

  /**
   * An empty or null name is ignored, and a null map removes the entry. The registry is created on
   * first use.
   */
  public static void putCacheMap(String filename, AudioCacheMap newCacheMap)
  {
    if ((filename != null) && (filename.length() > 0))
    {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();

      if (newCacheMap != null)
        cacheMaps.put(filename, newCacheMap);
      else
        cacheMaps.remove(filename);
    }
  }

  /**
   * Returns null for an empty name, for an unknown name, or before any map has been registered.
   */
  public static AudioCacheMap getCacheMap(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
      return cacheMaps.get(filename);
    else
      return null;
  }

  /**
   * The comparison is strict, so a change stamped in the same millisecond as the last save does
   * not count as unsaved.
   */
  private boolean hasUnsavedChanges()
  {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Always saves the current map to currentFileName. startSaver rejects an empty name, so nothing
   * is saved before a file has been chosen.
   */
  private void saveIfChanged()
  {
    if (hasUnsavedChanges())
    {
      startSaver(currentFileName, cacheMap);
    }
  }

  private void saveCache(String filename)
  {
    // Save the current cache map to the given file
    startSaver(filename, cacheMap);
  }

  /**
   * Reuses the map registered for the file, or creates, registers and loads a new one. The create
   * flag only controls whether the previous map's entries are merged into a reused map.
   */
  private void switchCurrentFile(String filename, boolean create)
  {
    // Switch to the cache map registered for the filename
    AudioCacheMap newCacheMap = getCacheMap(filename);

    if (newCacheMap == null)
    {
      // Create new cache map
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
      cacheMap.listener = statusCallback;
      putCacheMap(filename, cacheMap);

      startLoader(filename);
    }
    else
    {
      // Re-use existing cache map
      newCacheMap.deleteListener = deleteCallback;
      newCacheMap.listener = statusCallback;
      if (create && (cacheMap != null) && (newCacheMap != cacheMap))
        newCacheMap.mergeFrom(cacheMap);
      cacheMap = newCacheMap;
    }

    // Set after the map has been swapped, so currentFileName and cacheMap change together.
    currentFileName = filename;
  }

  /**
   * @param downloadUrl Source URL of file that is to be downloaded
   * @param overwrite     Should an existing cached file be overwritten?
   * @param autoplay      Should the service start playing this file automatically after the file has finished downloading?
   * @return True if URL is already cached or is downloading in background
   */
  public boolean queueDownload(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A URL that is already pending returns true at once, so it gets neither a second download nor
    // a second foreground start.
    if (isPending(downloadUrl))
      return true;

    // Show foreground notification
    startForegroundNotification(getNotificationBuilder()
      .setContentText("")
      .build());

    boolean result = false;
    boolean cacheInitialized = (cacheMap != null);

    if (cacheInitialized && (downloadUrl != null) && (downloadUrl.length() > 0))
    {
      // A stored entry whose file is missing from disk falls through and is downloaded again. With
      // overwrite set, the check is skipped and the file is always downloaded.
      if (!overwrite && cacheMap.isStored(downloadUrl))
      {
        // Check if file exists; redownload if needed
        String fullPath = cacheMap.getFilePath(downloadUrl);
        File file = new File(fullPath);
        if (file.exists())
        {
          // File exists!
          cacheMap.setStatus(downloadUrl, CacheStatus.READY);
          broadcastAlreadyInCache(downloadUrl, fullPath);
          result = true;
        }
      }

      if (!result)
      {
        // Without a network, nothing is queued and the method returns false.
        if (NetworkUtil.isNetworkAvailable())
        {
          // Queue download
          cacheMap.setStatus(downloadUrl, CacheStatus.QUEUED);

          // File does not exist in cache; download to cache directory
          new File(cacheMap.getDirectory()).mkdirs();

          // Store the temp path for the item
          String tempPath = cacheMap.getTempPath(downloadUrl);
          // The item's path is set to the temp path before TO_PATH is read through getFilePath
          // below.
          cacheMap.setPath(downloadUrl, tempPath);

          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI", downloadUrl);
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TO_PATH", cacheMap.getFilePath(downloadUrl));
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.ACCEPT_HEADER", "audio/*");
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY", autoplay);
          // The file name stamped here is echoed back in the downloader's broadcasts and lets the
          // receivers work out ownership even after a file switch.
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null)
            downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
          downloadIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.OVERWRITE", false);
          // Responses of type text/html are listed as unacceptable for the download.
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          downloadIntent.putStringArrayListExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          startService(downloadIntent);
          result = true;

          // From this point isPending(downloadUrl) is true, which also keeps the release below
          // from running.
          addPendingUrl(downloadUrl);
        }
      }
    }

    // Nothing was queued (already cached, no network or no URL), so no terminal event will match
    // the foreground start above
    if (!isPending(downloadUrl))
    {
      // For example, with no other downloads running, the increment above makes the count 1; this
      // drops it back to 0 and removes the notification. Unlike a terminal event, this path does
      // not save.
      activeDownloads--;
      if (activeDownloads <= 0)
      {
        activeDownloads = 0;
        stopForeground(true);
      }
    }

    return result;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Clients receive a LocalBinder that wraps this instance, so they call its methods directly.
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must come first, because the receiver registrations below use it.
    localBroadcast = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Android O and later need a channel before any notification is shown; its id "audio_cache"
    // matches the one in getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // A null map or the shared EMPTY map is replaced with a fresh one.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
    {
      // Create new cache map
      cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }
    // The field-initialized map has no listener, so status changes would not be broadcast without
    // this line.
    cacheMap.listener = statusCallback;

    // Register broadcast receivers
    if (downloaderReceiver == null)
    {
      IntentFilter downloaderIntentFilter = new IntentFilter("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.DOWNLOADED");
      downloaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.DOWNLOADING");
      downloaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.PROGRESS");
      downloaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.CANCELLED");
      downloaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.broadcast.ERROR");
      downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      localBroadcast.registerReceiver(downloaderReceiver, downloaderIntentFilter);
    }
    if (saverReceiver == null)
    {
      IntentFilter saverIntentFilter = new IntentFilter("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.SAVED");
      saverIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      localBroadcast.registerReceiver(saverReceiver, saverIntentFilter);
      // savingFileName and loadingFileName start as null and become empty here, on the first
      // registration.
      savingFileName = "";
    }
    if (loaderReceiver == null)
    {
      IntentFilter loaderIntentFilter = new IntentFilter("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      localBroadcast.registerReceiver(loaderReceiver, loaderIntentFilter);
      loadingFileName = "";
    }
    if (updaterReceiver == null)
    {
      IntentFilter updaterIntentFilter = new IntentFilter("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.SAVED");
      updaterIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.CANCELLED");
      updaterIntentFilter.addAction("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCacheUpdater.broadcast.ERROR");
      updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      localBroadcast.registerReceiver(updaterReceiver, updaterIntentFilter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Unregister broadcast receivers
    if (downloaderReceiver != null)
    {
      // Receivers are removed before the final saveIfChanged, so the result of that last save is
      // not handled here and lastSaveTime stays as it was.
      localBroadcast.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      localBroadcast.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null)
    {
      localBroadcast.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null)
    {
      localBroadcast.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // Detach (but don't clear) cache
    if (cacheMap != null)
    {
      cacheMap.listener = null;
      cacheMap.deleteListener = null;
    }
    // Only this service's reference is dropped. A map registered in the static registry stays
    // there for later instances.
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Dispatches on the action string; an unrecognized action does nothing.
    String action = intent.getAction();

    if (action.equals(ACTION_START))
    {
      // Nothing to do!
    }
    else if (action.equals(ACTION_SAVE_CACHE))
    {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Falls back to the current file. If both names are empty, startSaver rejects the empty name
      // and nothing is saved.
      if ((filename == null) || (filename.length() == 0))
      {
        if (currentFileName != null && currentFileName.length() > 0)
          filename = currentFileName;
      }

      // Without the extra, the save is forced even when nothing changed.
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      if (!onlyIfChanged || hasUnsavedChanges())
        saveCache(filename);
    }
    else if (action.equals(ACTION_LOAD_CACHE))
    {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null) || (filename.length() == 0))
      {
        if (currentFileName != null && currentFileName.length() > 0)
          filename = currentFileName;
      }
      startLoader(filename);
    }
    else if (action.equals(ACTION_SET_ITEM))
    {
      // Nothing to do
    }
    else if (action.equals(ACTION_DOWNLOAD))
    {
      // Read intent params
      String downloadUrl = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUTOPLAY_INTENT");

      queueDownload(downloadUrl, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals(ACTION_DELETE))
    {
      // Read intent params
      String downloadUrl = intent.getStringExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI");

      deleteCachedFile(downloadUrl);
    }

    // START_NOT_STICKY tells the system not to recreate the service after it is killed while there
    // are no pending start commands.
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Before onCreate and after onDestroy, when no map exists, this returns CacheItem.empty()
   * instead of null.
   */
  public CacheItem getCacheItem(String key)
  {
    if (cacheMap != null)
      return cacheMap.getItem(key);
    return CacheItem.empty();
  }

  /**
   * Sets a URL's flag to a boolean value.
   *
   * @param url    Source URL
   * @param status True if download completed
   */
  public void setItemFlag(String url, boolean status)
  {
    if (cacheMap != null)
      cacheMap.setFlag(url, status);
  }

  /**
   * Sets progress of a URL.
   *
   * @param url     Source URL
   * @param current Progress (in bytes)
   */
  public void updateProgress(String url, int current)
  {
    if (cacheMap != null)
      cacheMap.setProgress(url, current);
  }

  /**
   * Sets status of a URL at a specific location in list.
   *
   * @param url      Source URL
   * @param position Position of item in list
   * @param status   Status to set
   */
  public void setItemStatusAt(String url, int position, CacheStatus status)
  {
    if (cacheMap != null)
    {
      cacheMap.setStatus(url, position, status);
    }
  }

  public void setItemStatus(String url, CacheStatus status)
  {
    if (cacheMap != null)
    {
      cacheMap.setStatus(url, status);
    }
  }

  /**
   * @param url Source URL
   * @return True if file has been downloaded before (flag is true)
   */
  public boolean isItemCached(String url)
  {
    if (cacheMap != null)
      return cacheMap.isCached(url);
    return false;
  }

  public boolean isItemStored(String url)
  {
    if (cacheMap != null)
      return cacheMap.isStored(url);
    return false;
  }

  /**
   * @return Cache directory
   */
  public String getCacheDirectory()
  {
    if (cacheMap != null)
      return cacheMap.getDirectory();
    return "";
  }

  /**
   * @param url Source URL
   * @return Cache file path for the URL
   */
  public String getFilePath(String url)
  {
    if (cacheMap != null)
      return cacheMap.getFilePath(url);
    return "";
  }

  /**
   * @param url URL to download into the cache.
   */
  public boolean startDownload(String url)
  {
    // Shorthand for queueDownload without overwrite or autoplay.
    return queueDownload(url, false, false, null);
  }

  /**
   * Returns true when removal was started (before its outcome is known), when the file is already
   * gone, or when the entry has no path. Returns false for an empty URL or a URL that is not
   * stored; a network is not needed.
   */
  public boolean deleteCachedFile(final String url)
  {
    // A missing map, an empty URL or a URL that is not stored leaves result false.
    boolean result = false;
    boolean cacheInitialized = (cacheMap != null);

    if (cacheInitialized && (url != null) && (url.length() > 0))
    {
      if (cacheMap.isStored(url))
      {
        final String path = cacheMap.getFilePath(url);
        if ((path != null) && (path.length() > 0))
        {
          File file = new File(path);
          if (file.exists())
          {
            RemoveTask removeTask = new RemoveTask(new RemoveTask.RemoveCallback()
            {
              @Override
              public void onRemoved(boolean success)
              {
                // Runs when the task finishes. Only a successful removal clears the flag and
                // resets the status to READY; a failure sends an error message naming the path.
                if (success)
                {
                  // Mark item as not-cached
                  cacheMap.setFlag(url, false);
                  cacheMap.setStatus(url, CacheStatus.READY);
                  broadcastDeleted(url, path);
                }
                else
                {
                  broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                }
              }
            });
            removeTask.execute(path);
            result = true;
          }
          else
          {
            // Mark item as not-cached
            cacheMap.setFlag(url, false);
            cacheMap.setStatus(url, CacheStatus.READY);
            result = true;
          }
        }
        else
          result = true;
      }
    }

    return result;
  }
   /**
   * @param url Cancel downloading of this URL.
   */
  public void cancelDownload(String url)
  {
    // Only QUEUED or DOWNLOADING items send a cancel to FileDownloader. The counter and the
    // pending set change later, when its CANCELLED broadcast arrives.
    if ((cacheMap != null) && (url != null) && (url.length() > 0))
    {
      CacheStatus status = cacheMap.getStatus(url);
      if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING))
      {
        Intent cancelDownload = new Intent("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        cancelDownload.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FROM_URI", url);
        cancelDownload.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.TIMESTAMP", System.currentTimeMillis());
        cancelDownload.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(cancelDownload);
      }
    }
  }

  public String getItemKey(String itemPath)
  {
    if (cacheMap != null)
      return cacheMap.getItemKey(itemPath);
    return "";
  }

  /**
   * For example, with current file "a" and new file "b", the map of "a" is registered and saved,
   * then switchCurrentFile("b", false) reuses the map of "b" without merging or loads it fresh.
   * With no current file yet, the unnamed map's entries are merged into the map for "b". With
   * cacheMap null, the code goes straight to the switch.
   */
  public void setCacheFile(String filename)
  {
    if (filename.length() > 0)
    {
      if (cacheMap != null)
      {
        if (filename.equals(currentFileName))
          return;

        // Save the current file before switching
        if (currentFileName != null && currentFileName.length() > 0)
        {
          // Register the current map and save it to disk
          putCacheMap(currentFileName, cacheMap);
          saveCache(currentFileName);
        }
        else
        {
          // No current file yet; merge the current map into the new one
          switchCurrentFile(filename, true);
          return;
        }
      }
      switchCurrentFile(filename, false);
    }
  }

  public void loadCacheFile(String filename)
  {
    if (filename.length() > 0)
    {
      // Check if file was previously not found
      boolean notFound = false;
      // Reads the mark that markNotFound writes.
      SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
        notFound = prefs.getBoolean("notfound_" + filename, false);

      // Skip reload if already previously tried to merge and delete
      if (!notFound)
      {
        if (!filename.equals(currentFileName))
        {
          Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
          loaderIntent.putExtra(EXTRA_FILENAME, filename);
          // This flag routes the loader's result into the merge-and-delete branches of
          // AudioCacheLoaderReceiver instead of the normal load path. loadingFileName is not set
          // for these loads.
          loaderIntent.putExtra("com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.MERGE_AND_DELETE", true);
          startService(loaderIntent);
        }
      }
    }
  }

  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      // Built once on the "audio_cache" channel as an ongoing notification that alerts only once.
      // Callers then set the content text and progress on this shared builder.
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Action strings for onStartCommand. The START and SET_ITEM actions are accepted there but do no
   * work.
   */
  static final String ACTION_START = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.action.START";
  public static final String ACTION_SAVE_CACHE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.action.SAVE_CACHE";
  public static final String ACTION_LOAD_CACHE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.action.LOAD_CACHE";
  static final String ACTION_SET_ITEM = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.action.SET_ITEM";
  static final String ACTION_DOWNLOAD = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.action.DOWNLOAD";
  static final String ACTION_DELETE = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.action.DELETE";

  static final String EXTRA_STATUS = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.STATUS";

  /**
   * Used both on intents to the saver and loader and on their result broadcasts, so the same key
   * must be used on both sides.
   */
  static final String EXTRA_FILENAME = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.FILENAME";
  public static final String EXTRA_ONLY_IF_CHANGED = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.ONLY_IF_CHANGED";
}
