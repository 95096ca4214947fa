/*
 * Callback that is told a URL and the CacheStatus its entry has moved to.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

public interface CacheListener {
    void onStatusChanged(String url, CacheItem.CacheStatus status);
}
