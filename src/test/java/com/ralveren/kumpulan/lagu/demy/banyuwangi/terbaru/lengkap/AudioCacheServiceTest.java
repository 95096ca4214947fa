/*
 * Robolectric tests of AudioCacheService, driven through the CacheApi it hands a bound client and
 * through start commands. setUp clears the static cacheMaps, runs AsyncTask work inline, starts a
 * local server from Harness and records the cache's broadcasts into events. Services the cache
 * starts do not run on their own: tests run them with Harness.runStartedServices or
 * runNextService, then check the broadcasts, item state, files on disk and the saved cache file.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every broadcast action starts with this prefix; Harness.actions lists them without it, which
     * is why tests compare bare names such as "SAVED".
     */
    private static final String BROADCAST = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.AudioCache.broadcast.";
    /**
     * Extras are this prefix followed by FROM_URI, FILENAME or ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.extra.";

    private Harness.Server server;
    private List<Intent> events;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        Harness.resetBroadcasts();
        // cacheMaps is static, so without this reset a map registered by one test would still be
        // there in the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Runs AsyncTask background work directly on the calling thread instead of a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new Harness.Server();
        // Recording starts before any service is built, so no broadcast is missed.
        events = Harness.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** A new service, and the cache it hands a bound client. */
    @SuppressWarnings("unchecked")
    private CacheApi start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder is a LocalBinder whose getService is the service itself, which the test uses
        // as a CacheApi.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void command(String action, String extra, String value) {
        // Delivers the intent as a start command with start id 1; Harness.idle then runs the work
        // and broadcasts it posted.
        controller.withIntent(new Intent(action).putExtra(EXTRA + extra, value)).startCommand(0, 1);
        Harness.idle();
    }

    /** A cache whose current file is this one, loaded (or not found) already. */
    private CacheApi startWith(String cacheFile) {
        CacheApi cache = start();
        // Picking the cache file starts a service that loads it. Running that service and clearing
        // events lets tests begin with the file loaded and nothing recorded.
        cache.setCacheFile(cacheFile);
        Harness.runStartedServices();
        events.clear();
        return cache;
    }

    private File file(String name, String text) throws IOException {
        // Files go in the app's cache directory; some tests use their paths as item paths.
        File file = new File(Harness.app().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void aDownloadIsQueuedFetchedCachedAndSavedAndAskedAgainTheCacheAnswers() throws IOException {
        CacheApi cache = startWith("audio.cache");
        String url = server.serve("/song.mp3", "audio/mpeg", "0123456789");
        command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", url);
        // ACTION_DOWNLOAD only queues the item; the download itself waits in a started service.
        assertEquals(CacheStatus.QUEUED, cache.getCacheItem(url).status);

        // Running the started services downloads the file and then saves the cache file, so the
        // broadcasts arrive in that order.
        Harness.runStartedServices();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), Harness.actions(events));
        assertTrue(cache.isItemCached(url));
        String path = cache.getFilePath(url);
        // The file is placed under the cache directory and keeps the URL's .mp3 extension.
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith(".mp3"));
        assertEquals(url, cache.getItemKey(path));
        assertEquals("0123456789", FileDownloaderTest.read(new File(path)));
        // Once nothing is pending, the service is no longer in the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Reading audio.cache straight from storage shows the save reached the file, not only the
        // map in memory.
        assertTrue(AudioCacheLoader.read(Harness.app(), "audio.cache").isCached(url));

        events.clear();
        // Asking again for a cached URL is answered at once with ALREADY_IN_CACHE, and no service
        // is started.
        command(AudioCacheService.ACTION_DOWNLOAD, "FROM_URI", url);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), Harness.actions(events));
        assertNull(shadowOf(Harness.app()).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void withoutANetworkNothingIsQueued() {
        CacheApi cache = start();
        ConnectivityManager connectivity = (ConnectivityManager) Harness.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtil reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = server.url("/song.mp3");
        // queueDownload refuses, the item stays READY and no service is started.
        assertFalse(cache.queueDownload(url, false, false, null));
        assertEquals(CacheStatus.READY, cache.getCacheItem(url).status);
        assertNull(shadowOf(Harness.app()).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancellingAQueuedDownloadReachesTheDownloaderAndEndsCancelled() {
        CacheApi cache = start();
        // With hold set, the server's reply cannot finish until countDown is called below, which
        // keeps the download in progress.
        server.hold = new CountDownLatch(1);
        String url = server.serve("/long.mp3", "audio/mpeg", "0123456789");
        // Cancelling a URL that was never queued sends nothing to FileDownloader.
        cache.cancelDownload(url);
        assertNull(shadowOf(Harness.app()).getNextStartedService());

        assertTrue(cache.startDownload(url));
        // startDownload and cancelDownload each start FileDownloader; their intents are taken in
        // order so the cancel can be delivered after the download has begun.
        Intent download = shadowOf(Harness.app()).getNextStartedService();
        cache.cancelDownload(url);
        Intent cancel = shadowOf(Harness.app()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        // The downloader is built by hand so the download intent runs first; waitFor returns once
        // its worker has reported DOWNLOADING.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        Harness.waitFor(() -> cache.getCacheItem(url).status == CacheStatus.DOWNLOADING);
        // Start id 2 delivers the cancel while the worker is still in the held transfer.
        downloader.withIntent(cancel).startCommand(0, 2);
        Harness.idle();
        // The item is already CANCELLED before the transfer is released, and nothing is marked
        // cached.
        assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(cache.isItemCached(url));
        server.hold.countDown();
        // Releasing the server and draining the downloader's service looper lets its worker finish
        // before destroy.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        downloader.destroy();
    }

    @Test
    public void deletingACachedUrlRemovesItsFileAndClearsItsFlag() throws IOException {
        File song = file("song.mp3", "audio");
        // A map built directly and registered under audio.cache, so startWith uses it instead of
        // reading a file.
        AudioCacheMap cacheMap = new AudioCacheMap(5, null);
        cacheMap.setPath("http://host/song.mp3", song.getPath());
        cacheMap.setFlag("http://host/song.mp3", true);
        AudioCacheService.putCacheMap("audio.cache", cacheMap);
        CacheApi cache = startWith("audio.cache");

        // ACTION_DELETE removes the file on disk, clears the cached flag and broadcasts DELETED.
        command(AudioCacheService.ACTION_DELETE, "FROM_URI", "http://host/song.mp3");
        assertEquals(Arrays.asList("DELETED"), Harness.actions(events));
        assertFalse(song.exists());
        assertFalse(cache.isItemCached("http://host/song.mp3"));
    }

    @Test
    public void aSavedCacheFileComesBackInAFreshService() {
        CacheApi first = start();
        // Flags an item in the map the service starts with, before any cache file is chosen.
        first.setItemFlag("http://host/song.mp3", true);
        // ACTION_SAVE_CACHE writes the current map to saved.cache through a started service.
        command(AudioCacheService.ACTION_SAVE_CACHE, "FILENAME", "saved.cache");
        Harness.runStartedServices();
        assertEquals(Arrays.asList("SAVED"), Harness.actions(events));
        controller.destroy();

        // Clearing the static maps as well as destroying the service means the next service starts
        // empty, so only saved.cache can bring the item back.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        CacheApi fresh = start();
        assertFalse(fresh.isItemCached("http://host/song.mp3"));
        fresh.setCacheFile("saved.cache");
        Harness.runStartedServices();
        // SAVED is still in events from earlier because this test never clears them; LOADED comes
        // from setCacheFile reading saved.cache.
        assertEquals(Arrays.asList("SAVED", "LOADED"), Harness.actions(events));
        assertTrue(fresh.isItemCached("http://host/song.mp3"));
    }

    @Test
    public void anOlderFileIsMergedInAndDeletedAndAMissingOneIsNotAskedForAgain() throws IOException {
        AudioCacheMap older = new AudioCacheMap(5, null);
        older.setFlag("http://host/old.mp3", true);
        // Written to storage but never put in cacheMaps, so only loading the file can bring its
        // item in.
        AudioCacheSaver.save(Harness.app(), "older.cache", older);
        CacheApi cache = startWith("current.cache");
        cache.setItemFlag("http://host/new.mp3", true);

        // Loading merges older.cache into the current map instead of replacing it, so new.mp3
        // survives, and older.cache is deleted once merged.
        cache.loadCacheFile("older.cache");
        Harness.runStartedServices();
        assertEquals(Arrays.asList("LOADED"), Harness.actions(events));
        assertTrue(cache.isItemCached("http://host/old.mp3"));
        assertTrue(cache.isItemCached("http://host/new.mp3"));
        assertFalse(Harness.app().getFileStreamPath("older.cache").exists());
        // A file that has already been merged is not loaded again, so no service is started.
        cache.loadCacheFile("older.cache");
        assertNull(shadowOf(Harness.app()).getNextStartedService());

        // A missing file is asked for once; after that it is remembered and not asked for again.
        cache.loadCacheFile("missing.cache");
        assertTrue(Harness.runNextService());
        cache.loadCacheFile("missing.cache");
        assertNull(shadowOf(Harness.app()).getNextStartedService());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFileByTheUpdater() throws IOException {
        CacheApi cache = startWith("first.cache");
        String url = server.serve("/song.mp3", "audio/mpeg", "0123456789");
        // The download starts while first.cache is current, and the cache switches to second.cache
        // before the download runs.
        assertTrue(cache.startDownload(url));
        cache.setCacheFile("second.cache");

        Harness.runStartedServices();
        assertTrue(Harness.actions(events).contains("DOWNLOADED"));
        // The finished download is recorded in first.cache, the file that was current when it
        // started, with its audio file in place; the map now in use does not list it.
        AudioCacheMap first = AudioCacheLoader.read(Harness.app(), "first.cache");
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getFilePath(url)).exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void aDownloadThatFailsAfterASwitchIsNoLongerPendingAndCanBeAskedForAgain() {
        CacheApi cache = startWith("first.cache");
        // Nothing is served at this path, so the download fails.
        String url = server.url("/missing.mp3");
        assertTrue(cache.startDownload(url));
        cache.setCacheFile("second.cache");

        Harness.runStartedServices();
        // The failed download no longer counts as pending, so the service has left the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // The same URL can be asked for again, and its download intent is started anew.
        assertTrue(cache.startDownload(url));
        assertEquals(url, shadowOf(Harness.app()).getNextStartedService().getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void pastMaxSizeTheLeastRecentlyUsedFileIsDeletedOrItsFailureReported() throws IOException {
        // The map keeps at most two cached items, so flagging a third evicts the least recently
        // used one.
        AudioCacheMap small = new AudioCacheMap(2, null);
        AudioCacheService.putCacheMap("small.cache", small);
        CacheApi cache = startWith("small.cache");
        File folder = new File(Harness.app().getCacheDir(), "folder");
        folder.mkdirs();
        // A folder that is not empty cannot be deleted, which makes evicting urls[0] take the
        // error path.
        file("folder/inside", "keeps the folder from being deleted");
        String[] paths = {folder.getPath(), file("a.mp3", "a").getPath(), file("b.mp3", "b").getPath(), file("c.mp3", "c").getPath()};
        String[] urls = {"http://host/folder", "http://host/a.mp3", "http://host/b.mp3", "http://host/c.mp3"};
        for (int i = 0; i < paths.length; i++) {
            // Paths are set directly on the map the service is already using for small.cache.
            small.setPath(urls[i], paths[i]);
        }

        cache.setItemFlag(urls[0], true);
        cache.setItemFlag(urls[1], true);
        cache.setItemFlag(urls[2], true);
        Harness.idle();
        // Flagging urls[2] evicts urls[0]; its delete fails, so ERROR carries the message, and the
        // item is still no longer cached.
        assertEquals(Arrays.asList("ERROR"), Harness.actions(events));
        assertEquals("Unable to delete file " + paths[0], events.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isItemCached(urls[0]));

        // This check counts as a use of urls[1], which leaves urls[2] as the least recently used
        // item.
        assertTrue(cache.isItemCached(urls[1]));
        cache.setItemFlag(urls[3], true);
        Harness.idle();
        // This time the delete succeeds, so DELETED names urls[2] and its file is gone, while
        // urls[1] and urls[3] stay cached.
        assertEquals(Arrays.asList("ERROR", "DELETED"), Harness.actions(events));
        assertEquals(urls[2], events.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(paths[2]).exists());
        assertFalse(cache.isItemCached(urls[2]));
        assertTrue(cache.isItemCached(urls[1]) && cache.isItemCached(urls[3]));
    }
}
