/*
 * Keeps per-URL download state (status, position, progress, file path and cached flag) in an
 * access-ordered map that doubles as an LRU list. Writes go through entry, which creates an item
 * on demand. Reads go through getItem, which returns CacheItem.empty() without inserting. Status
 * changes go to the listener and evictions to the delete listener, and both are called while the
 * lock is held. writeTo and readFrom persist only the URL, path and flag, and mergeFrom joins a
 * loaded map into a live one.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by URL. At most maxSize entries are flagged as cached; past that the least recently
 * used one's file is deleted. The service and its file services use a map from several threads, so
 * every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String url, String filename, boolean success);
    }

    /** A shared map that stands for no map; nobody attaches listeners to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String HEADER = "audiocache";

    private final int maxSize;
    /** In access order: iteration starts at the least recently used entry. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public volatile CacheListener listener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * items.get counts as a use and moves an existing URL to the most recently used end; a new URL
     * is appended there.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * Looking up a known URL reorders it as well, so reads such as isCached keep an entry away
     * from eviction.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized void setStatus(String url, CacheStatus status) {
        entry(url).status = status;
        // Read once into a local so that a listener swapped by another thread can't change between
        // the null check and the call.
        CacheListener statusListener = listener;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setStatus(String url, int position, CacheStatus status) {
        entry(url).position = position;
        setStatus(url, status);
    }

    public synchronized void setProgress(String url, long progress) {
        entry(url).progress = progress;
    }

    /**
     * Flagging one file too many deletes the least recently used cached file and clears its flag.
     */
    public synchronized void setFlag(String url, boolean cached) {
        entry(url).cached = cached;
        // Example with maxSize 2: A and B are cached, then setFlag(C, true) moves C to the end.
        // excess is -2 + 3 = 1, so the loop unflags A, the least recently used, deletes A's file,
        // reports it and stops. Clearing a flag leaves excess <= 0, so nothing is removed.
        int excess = -maxSize;
        for (CacheItem item : items.values()) {
            if (item.cached) {
                excess++;
            }
        }
        for (CacheItem item : items.values()) {
            if (excess <= 0) {
                break;
            }
            if (item.cached) {
                item.cached = false;
                excess--;
                // The file is deleted by its stored path, and the listener learns whether deletion
                // succeeded; the flag is cleared either way.
                boolean deleted = new File(item.path).delete();
                DeleteListener onDelete = deleteListener;
                if (onDelete != null) {
                    onDelete.onDelete(item.url, item.path, deleted);
                }
            }
        }
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    public synchronized boolean isStored(String url) {
        return getItem(url).path.length() > 0;
    }

    public synchronized void setPath(String url, String path) {
        entry(url).path = path;
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).path;
    }

    /**
     * The URL whose entry has this file path, or "" when none has.
     */
    public synchronized String getItemKey(String path) {
        // Iterating over values doesn't reorder the map. When several entries share the same path,
        // the least recently used one is returned.
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * The app's own folder on shared storage, which needs no Context to find.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /**
     * A new file name in getDirectory() with the URL's extension.
     */
    public String getTempPath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // For example, a URL ending in song.mp3 gives a random UUID followed by ".mp3", and a URL
        // with no extension gives a bare UUID; nothing is created on disk.
        String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Adds the other map's entries for URLs this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                // Item objects are shared rather than copied, so both maps then hold the same
                // CacheItem instances.
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    if (!items.containsKey(entry.getKey())) {
                        items.put(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Writes each entry's URL, file path and cached flag.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the header string, the entry count, then each entry's URL, path and flag.
        // Entries are written least recently used first, so readFrom rebuilds the same order.
        out.writeUTF(HEADER);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
        }
        // Flushed but not closed, because the caller owns the stream.
        out.flush();
    }

    /**
     * Adds the entries that writeTo wrote, each READY.
     */
    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A wrong header throws before any entry is added. A stream that ends early throws after
        // the entries read so far have been added.
        if (!HEADER.equals(in.readUTF())) {
            throw new IOException("Not an audio cache map");
        }
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            // Replaces any existing entry for the same URL.
            items.put(item.url, item);
        }
    }
}
