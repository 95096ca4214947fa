/*
 * Robolectric tests of FileDownloader, an IntentService driven by intents that carry a source URI,
 * a target path and options, and that reports through local broadcasts recorded in setUp. download
 * runs one intent on the test thread through handleIntent and returns the short action names in
 * order; last is the final broadcast. The cancel test instead starts the service normally, so the
 * download runs on the service's worker thread and blocks on the server's hold latch while cancel
 * commands arrive.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private Harness.Server server;
    private List<Intent> events;

    @Before
    public void setUp() throws IOException {
        Harness.resetBroadcasts();
        server = new Harness.Server();
        // Registering after resetBroadcasts ties the receiver to the manager of this test's
        // application.
        events = Harness.record(FileDownloader.FILTER_DOWNLOADING, FileDownloader.FILTER_PROGRESS,
                FileDownloader.FILTER_DOWNLOADED, FileDownloader.FILTER_ERROR, FileDownloader.FILTER_CANCELLED);
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Intent request(String fromUri, String toPath) {
        return new Intent(Harness.app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
    }

    private List<String> download(Intent request) {
        events.clear();
        // handleIntent processes the request on the test thread; idling then delivers the
        // broadcasts that the local manager posted.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        Harness.idle();
        return Harness.actions(events);
    }

    private Intent last() {
        return events.get(events.size() - 1);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void aDownloadToAFileOrIntoAFolderEndsDownloadedWithTheBytesOnDisk() throws IOException {
        String url = server.serve("/music/song.mp3", "audio/mpeg", "0123456789");
        // The test does not create the folder "new", so the download must end with the folder in
        // place.
        File file = new File(Harness.app().getCacheDir(), "new/one.mp3");
        List<String> actions = download(request(url, file.getPath()));
        assertEquals("DOWNLOADING", actions.get(0));
        assertTrue(actions.contains("PROGRESS"));
        assertEquals("DOWNLOADED", actions.get(actions.size() - 1));
        // The broadcast just before DOWNLOADED reports 10 of 10 bytes for the 10-byte body.
        assertEquals(10, events.get(actions.size() - 2).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(10, events.get(actions.size() - 2).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("0123456789", read(file));

        File folder = Harness.app().getFilesDir();
        // A folder target takes the last URL segment as the file name, so /music/song.mp3 is saved
        // as song.mp3, and DOWNLOADED reports that full path.
        assertEquals("DOWNLOADED", download(request(url, folder.getPath())).get(events.size() - 1));
        assertEquals(new File(folder, "song.mp3").getPath(), last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals("0123456789", read(new File(folder, "song.mp3")));
    }

    @Test
    public void missingParametersA404AndAnUnacceptableTypeEndInErrorWithTheReason() {
        File file = new File(Harness.app().getCacheDir(), "page.mp3");
        // A null target path fails at once, with ERROR as the only broadcast and no DOWNLOADING
        // before it.
        assertEquals(Arrays.asList("ERROR"), download(request("http://127.0.0.1/a.mp3", null)));
        assertEquals("Invalid parameters", last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

        download(request(server.url("/missing.mp3"), file.getPath()));
        // The 404 case sends one broadcast before ERROR, and the message names the status.
        assertEquals("ERROR", Harness.actions(events).get(1));
        assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        // The served type carries a charset, yet it still matches the "text/html" entry; the
        // target file is never created.
        Intent page = request(server.serve("/page", "text/html; charset=utf-8", "<html></html>"), file.getPath());
        page.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), download(page));
        assertTrue(last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(file.exists());
    }

    @Test
    public void anExistingFileWithoutOverwriteIsNotFetchedAgain() throws IOException {
        File file = new File(Harness.app().getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), "old".getBytes("UTF-8"));
        Intent request = request(server.serve("/kept.mp3", "audio/mpeg", "new"), file.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false);
        // An existing target with overwrite off ends with DOWNLOADED alone, and the old bytes stay
        // on disk.
        assertEquals(Arrays.asList("DOWNLOADED"), download(request));
        assertEquals("old", read(file));
    }

    private static Intent cancel(String fromUri, long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, Harness.app(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, fromUri)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    @Test
    public void aCancelStopsTheRunningDownloadUnlessItNamesAnotherUriOrIsOlderAndTheQueuedOnesStillRun() throws IOException {
        // With the latch set, the server sends the first 500 bytes of the 1000-byte body and then
        // waits, keeping the download in progress.
        server.hold = new CountDownLatch(1);
        String url = server.serve("/long.mp3", "audio/mpeg", new String(new char[1000]).replace('\0', 'x'));
        File file = new File(Harness.app().getFilesDir(), "long.mp3");
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                request(url, file.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 500L)).create().startCommand(0, 1);
        // The main looper is spun until PROGRESS arrives from the worker; by then the partial file
        // exists.
        Harness.waitFor(() -> Harness.actions(events).contains("PROGRESS"));
        assertTrue(file.exists());

        // A cancel for another URI (timestamp 600) and one for the same URI with an older
        // timestamp (400) must both leave the download running.
        downloader.withIntent(cancel(server.url("/other.mp3"), 600)).startCommand(0, 2);
        downloader.withIntent(cancel(url, 400)).startCommand(0, 3);
        Harness.idle();
        assertFalse(Harness.actions(events).contains("CANCELLED"));

        String next = server.serve("/next.mp3", "audio/mpeg", "next");
        File nextFile = new File(Harness.app().getFilesDir(), "next.mp3");
        // This request is queued behind the held download and runs after it.
        downloader.withIntent(request(next, nextFile.getPath())).startCommand(0, 4);
        downloader.withIntent(cancel(url, 600)).startCommand(0, 5);
        // Read before the latch is released: the cancel must not make the service stop itself, or
        // the queued request would be lost.
        boolean stoppedByTheCancel = shadowOf(downloader.get()).isStoppedBySelf();
        server.hold.countDown();
        // mServiceLooper, read reflectively, is the IntentService worker's looper; idling it waits
        // for the released download and the queued request to finish.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        Harness.idle();
        assertFalse(stoppedByTheCancel);
        List<String> ends = new ArrayList<>();
        for (Intent event : events) {
            if (!event.getAction().equals(FileDownloader.FILTER_PROGRESS) && !event.getAction().equals(FileDownloader.FILTER_DOWNLOADING)) {
                // Only end broadcasts are kept, each written as the short action followed by its
                // source URI.
                ends.add(Harness.actions(Arrays.asList(event)).get(0) + " " + event.getStringExtra(FileDownloader.EXTRA_FROM_URI));
            }
        }
        // The held URL is expected to end in two CANCELLED broadcasts, and the queued request in
        // DOWNLOADED; the partial file is removed.
        assertEquals(Arrays.asList("CANCELLED " + url, "CANCELLED " + url, "DOWNLOADED " + next), ends);
        assertFalse(file.exists());
        assertEquals("next", read(nextFile));
        downloader.destroy();
    }
}
