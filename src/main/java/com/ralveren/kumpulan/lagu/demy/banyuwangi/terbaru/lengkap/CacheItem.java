/*
 * Holds one URL's cache state: its file path, whether its download finished, its CacheStatus,
 * progress and position. A new item starts READY with an empty path and position -1.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * One entry of an AudioCacheMap: a URL and the file its audio is cached in.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String path = "";
    /** True once the file has been downloaded completely. */
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public long progress;
    public int position = -1;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * Stands for a URL that has no entry.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
