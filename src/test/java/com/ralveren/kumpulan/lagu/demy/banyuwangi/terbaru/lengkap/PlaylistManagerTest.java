/*
 * Runs every case against three IntentService classes that are found by name from the parameter
 * list, drives them through Robolectric, and checks what they broadcast. setUp resolves the class
 * and the prefix used for its action and broadcast names, starts a fresh broadcast recording
 * through Harness, and clears the static current playlist and AudioService.playlist so no case
 * sees another's leftovers. handle runs one intent on a new service, lets Harness.idle deliver the
 * broadcasts, and reduces the last one to "ACTION STATUS". The manager's static methods are
 * reached by reflection because its class is known only at runtime.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The three managers are written apart; each case runs against all three. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for all three managers, unlike action and broadcast
     * names, which follow the manager's class name.
     */
    private static final String EXTRA = "com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is one player id, and the "{0}" name shows it in the case's name; it is only
        // glued into class names in setUp.
        return Arrays.asList(new Object[][] {{"1608202006_0b45956dda"}, {"1608202345_13cb81e62b"}, {"1608203896_5d47dc0a76"}});
    }

    private final String player;
    private Class<? extends IntentService> manager;
    private String prefix;
    private List<Intent> events;

    public PlaylistManagerTest(String player) {
        this.player = player;
    }

    @Before
    public void setUp() throws ClassNotFoundException {
        // For a player id P, the class is package + ".Audioplayer_P_PlaylistManager" (underscore)
        // while the prefix is package + ".Audioplayer_P.PlaylistManager." (dot). A missing class
        // throws ClassNotFoundException, and one that is not an IntentService fails in asSubclass.
        String name = getClass().getPackage().getName() + ".Audioplayer_" + player;
        manager = Class.forName(name + "_PlaylistManager").asSubclass(IntentService.class);
        prefix = name + ".PlaylistManager.";
        Harness.resetBroadcasts();
        events = Harness.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // The current playlist is static on the manager, so it would otherwise carry over between
        // cases and between the three parameter runs.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private Intent intent(String action) {
        // An explicit intent aimed at the manager class, with the action built from the prefix,
        // e.g. prefix + "action.SAVE".
        return new Intent(prefix + "action." + action, null, Harness.app(), manager);
    }

    private Intent load(String filename) {
        // Goes through the manager's own createLoadIntent so the test uses whatever extras that
        // method sets.
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, Harness.app()), ClassParameter.from(String.class, filename));
    }

    /** The last broadcast's action and status, after handling the intent. */
    private String handle(Intent intent) {
        // Clearing first means the last event below belongs to this intent; if it broadcasts
        // nothing, events.get(-1) throws.
        events.clear();
        // handleIntent runs the intent on the test thread, so all of its broadcasts are sent
        // before Harness.idle.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        Harness.idle();
        Intent last = events.get(events.size() - 1);
        // For prefix + "broadcast.ERROR" with STATUS "ERROR_SAVING" this gives "ERROR
        // ERROR_SAVING"; without a STATUS extra it gives just "ERROR".
        String action = last.getAction().substring(prefix.length() + "broadcast.".length());
        return last.hasExtra(EXTRA + "STATUS") ? action + " " + last.getStringExtra(EXTRA + "STATUS") : action;
    }

    private String storedStatus() {
        // The preferences file is named after the prefix without its trailing dot; mode 0 is
        // MODE_PRIVATE.
        return Harness.app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    private Playlist currentPlaylist() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private void setCurrentPlaylist(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private boolean check(String name) {
        // The reflective lookup matches declared parameter types exactly, so the status checks
        // must be found as taking a ContextWrapper.
        return ReflectionHelpers.callStaticMethod(manager, name, ClassParameter.from(ContextWrapper.class, Harness.app()));
    }

    private static Playlist playlist(String... files) {
        // Files and titles are the same array, so each title equals its file name, which is why
        // "base.mp3" shows up as a title later.
        return new Playlist("mix", "Mix", files, files, null, null);
    }

    @Test
    public void loadingASavedFileMakesItCurrentAndHandsItToTheAudioService() throws IOException {
        // Written straight through PlaylistStore, so loading is tested apart from the manager's
        // save path.
        new Playlist.PlaylistStore(playlist("a.mp3", "b.mp3")).save(Harness.app(), "saved.playlist");
        assertEquals("PLAYLIST_LOADED", handle(load("saved.playlist")));
        assertEquals("FRESH", storedStatus());
        assertEquals("mix", events.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, currentPlaylist().files);
        // Same instance, not merely equal: loading hands its current playlist object to
        // AudioService.
        assertSame(currentPlaylist(), AudioService.playlist);
    }

    @Test
    public void aMissingStaleOrUnnamedFileIsNotLoaded() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(load("missing.playlist")));

        new Playlist.PlaylistStore(playlist("a.mp3")).save(Harness.app(), "old.playlist");
        // The 5 ms wait makes the file older than the 1 ms MAX_AGE below, so it is reported STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(load("old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));

        // LOAD without a filename is an error rather than NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD")));
        assertEquals(null, currentPlaylist());
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsNotLoadedAndKeepsTheLoadingStatus() throws IOException {
        // An empty file, so the load finds no playlist and leaves the stored status at LOADING.
        Harness.app().openFileOutput("text.playlist", 0).close();
        assertEquals("PLAYLIST_NOT_LOADED LOADING", handle(load("text.playlist")));
    }

    private Intent expand(String filename) {
        // All three managers get the resource arrays named after a single player.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audioplayer_1608202345_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audioplayer_1608202345_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audioplayer_1608202345_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audioplayer_1608202345_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandingAppendsTheArraysTracksAndSavesTheResultForALaterLoad() {
        Playlist base = playlist("base.mp3");
        setCurrentPlaylist(base);
        // With SAVE_AFTER_EXPANDING the last broadcast is the save, coming after
        // PLAYLIST_EXPANDED.
        assertEquals("PLAYLIST_SAVED", handle(expand("expanded.playlist")));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Harness.actions(events));
        assertEquals("SAVED", storedStatus());
        assertSame(currentPlaylist(), AudioService.playlist);
        // The base playlist's one title followed by the three titles from the resource array.
        String[] titles = {"base.mp3", "Top Track 1", "Top Track 2", "More Top Tracks"};
        assertArrayEquals(titles, currentPlaylist().titles);
        assertEquals("playlist", currentPlaylist().trackTypes[3]);

        // Cleared so the load below can only get the expanded tracks from the saved file.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", handle(load("expanded.playlist")));
        assertArrayEquals(titles, currentPlaylist().titles);
        // Index 1 is the first track appended from the files array.
        assertEquals("https://example.com/music/top/track1.mp3", currentPlaylist().files[1]);
    }

    @Test
    public void expandingWithoutACurrentPlaylistFails() {
        // setUp left no current playlist, so there is nothing to expand.
        assertEquals("ERROR ERROR_EXPANDING", handle(expand("expanded.playlist")));
    }

    @Test
    public void savingWritesTheCurrentPlaylistAndNeedsAFilename() {
        setCurrentPlaylist(playlist("a.mp3"));
        assertEquals("PLAYLIST_SAVED", handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "current.playlist")));
        assertEquals("SAVED", storedStatus());
        assertTrue(Harness.app().getFileStreamPath("current.playlist").exists());

        // SAVE without FILENAME broadcasts an error even though a current playlist is set.
        assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE")));
    }

    @Test
    public void aCancelWhileSavingStopsTheWriteAndIsNotReportedAsSaved() throws Exception {
        String[] files = new String[5000];
        // 5000 copies of a 61-character URL, over 300,000 characters in files alone.
        Arrays.fill(files, "https://example.com/music/a-track-with-a-long-enough-name.mp3");
        setCurrentPlaylist(playlist(files));
        // A named pipe instead of a file, so the save blocks until the test reads it; mkfifo must
        // be on the PATH, and mkdirs creates the files directory it needs.
        File fifo = Harness.app().getFileStreamPath("held.playlist");
        fifo.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // startCommand queues SAVE on the service's own worker looper, so the save runs off the
        // test thread; opening the pipe below waits until the save opens it for writing.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(manager,
                intent("SAVE").putExtra(EXTRA + "FILENAME", "held.playlist")).create().startCommand(0, 1);
        try (InputStream written = new FileInputStream(fifo)) {
            // the playlist is larger than the pipe, so the write waits here until it is read
            controller.withIntent(intent("CANCEL")).startCommand(0, 2);
            while (written.read(new byte[8192]) != -1) {
                // drains what the save writes after the cancel
            }
        }
        // Waits until the worker looper has finished the SAVE, so its broadcast has been sent
        // before Harness.idle delivers it.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        Harness.idle();
        // Only the error broadcast: neither PLAYLIST_SAVED nor anything else is sent once the
        // cancel lands mid-write.
        assertEquals(Arrays.asList("ERROR"), Harness.actions(events));
        assertEquals("ERROR_SAVING", events.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelStopsTheManagerAndTheLoadItStillHandlesEndsCancelled() throws IOException {
        new Playlist.PlaylistStore(playlist("a.mp3")).save(Harness.app(), "saved.playlist");
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, load("saved.playlist")).create();
        // CANCEL is delivered straight through onStartCommand before the queued LOAD has been
        // handled.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // The LOAD still runs after the service has stopped itself, and must end as
        // CANCELLED_LOADING without setting a playlist.
        controller.handleIntent();
        Harness.idle();
        assertEquals(Arrays.asList("ERROR"), Harness.actions(events));
        assertEquals("CANCELLED_LOADING", events.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, currentPlaylist());
    }

    @Test
    public void theStatusChecksReadTheStoredStatus() {
        // Each row is a stored status and the expected results of isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding, in that order.
        String[][] expected = {{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
                {"SAVING", "false false true"}, {"SAVED", "false false false"}};
        for (String[] row : expected) {
            // commit writes synchronously, so the check below reads the new value.
            Harness.app().getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", row[0]).commit();
            // The status is passed as the assertion message, so a failure names the row.
            assertEquals(row[0], row[1], check("isExpanding") + " " + check("isLoadingOrExpanding") + " " + check("isSavingOrExpanding"));
        }
    }
}
