/*
 * Declares what a bound client can do with the audio cache: look up a URL's CacheItem, change its
 * flag, status and progress, ask whether and where its file is cached, and start, queue, cancel or
 * delete its download. setCacheFile picks the cache file that entries belong to, and loadCacheFile
 * merges another saved file into it.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.PendingIntent;

import com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.CacheItem.CacheStatus;

/**
 * The calls a client bound to AudioCacheService makes.
 */
public interface CacheApi {
    CacheItem getCacheItem(String key);

    void setItemFlag(String url, boolean status);

    void updateProgress(String url, int current);

    void setItemStatusAt(String url, int position, CacheStatus status);

    void setItemStatus(String url, CacheStatus status);

    boolean isItemCached(String url);

    boolean isItemStored(String url);

    String getCacheDirectory();

    String getFilePath(String url);

    boolean startDownload(String url);

    boolean deleteCachedFile(String url);

    void cancelDownload(String url);

    /**
     * Maps a cached file's path back to its URL, so that getItemKey(getFilePath(url)) gives url
     * again.
     */
    String getItemKey(String itemPath);

    void setCacheFile(String filename);

    void loadCacheFile(String filename);

    boolean queueDownload(String downloadUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
