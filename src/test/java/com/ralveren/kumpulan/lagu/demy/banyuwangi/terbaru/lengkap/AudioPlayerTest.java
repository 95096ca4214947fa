/*
 * Robolectric tests that run every case once for each player activity, checking the first start
 * and cached start of the playlist, the track-info and wait dialogs with their timeout fallback,
 * and playlist tracks fetched from a loopback HTTP server. setUp finds the activity class by name,
 * clears its playlist manager's static current playlist and the broadcast singleton, and makes
 * AsyncTask work run inline. start builds the activity and then runs every service it started, so
 * the list is filled before titles or tap read it. Both helpers idle the main looper first,
 * because rows are bound by posted work.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each case runs for both player screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Each row gives an activity's simple class name and the word its bundled track titles start
     * with; "{0}" labels each run with the class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1608202345_13cb81e62b", "Top"},
                {"Audioplayer_1608203896_5d47dc0a76", "New"}});
    }

    private final String playerName;
    private final String trackPrefix;
    private Class<? extends AudioPlayerActivity> player;
    private Harness.Server server;

    public AudioPlayerTest(String playerName, String trackPrefix) {
        this.playerName = playerName;
        this.trackPrefix = trackPrefix;
    }

    @Before
    public void setUp() throws Exception {
        // The activity is resolved at run time from the parameter, so a class missing from the
        // package fails here with ClassNotFoundException, not at compile time.
        player = Class.forName(getClass().getPackage().getName() + "." + playerName).asSubclass(AudioPlayerActivity.class);
        Harness.resetBroadcasts();
        // The static current playlist on the matching _PlaylistManager class lasts for the whole
        // JVM; resetting it to null stops a playlist loaded by an earlier case from reaching this
        // one.
        ReflectionHelpers.callStaticMethod(Class.forName(player.getName() + "_PlaylistManager"), "setCurrentPlaylist",
                ClassParameter.from(Playlist.class, null));
        // Background work of AsyncTasks runs on the calling thread, so each task has finished when
        // tap returns; the unreadable-track case later swaps in a queue to hold tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new Harness.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private AudioPlayerActivity start() {
        // setup drives the activity through create, start and resume, and the services started
        // during that are then run one after another until none is queued.
        AudioPlayerActivity activity = Robolectric.buildActivity(player).setup().get();
        Harness.runStartedServices();
        return activity;
    }

    private static List<String> titles(AudioPlayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        Harness.idle();
        return DashboardTest.titles(list);
    }

    private static void tap(AudioPlayerActivity activity, int position) {
        // Called for its idling so the rows exist before getChildAt; position is a child index
        // among the laid-out rows.
        titles(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(position).performClick();
        Harness.idle();
    }

    /** Dialog 2 as the activity manages it, or null when it has none. */
    private static String infoDialog(AudioPlayerActivity activity) {
        // The tests read id 2 as the info dialog and id 3 as the wait dialog, whose message is
        // reading_track_info.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        List<String> tracks = Arrays.asList(trackPrefix + " Track 1", trackPrefix + " Track 2", "More " + trackPrefix + " Tracks");
        assertEquals(tracks, titles(start()));
        // The first start leaves the track list in a file named after the player in the app's
        // files folder.
        assertTrue(Harness.app().getFileStreamPath(playerName + ".playlist").exists());

        // With the manager's preferences deleted, only the saved file is left, so the second start
        // must rebuild the same three titles from it and record STATUS as "FRESH".
        Harness.app().deleteSharedPreferences(getClass().getPackage().getName() + "." + playerName + ".PlaylistManager");
        AudioPlayerActivity next = start();
        assertEquals(tracks, titles(next));
        assertEquals("FRESH", Harness.app().getSharedPreferences(getClass().getPackage().getName() + "." + playerName + ".PlaylistManager", 0).getString("STATUS", null));
    }

    @Test
    public void aTrackWithTagsOrWithoutShowsItsInfoAfterTheWaitDialog() {
        AudioPlayerActivity activity = start();
        String location = activity.items.get(0).location;
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");

        // With tasks inline, the wait dialog has already been shown and removed by the time the
        // info dialog appears. The info joins the title to Artist, Album, Genre and Location
        // lines, and the untagged track tapped next shows only Location.
        tap(activity, 0);
        assertEquals(activity.getString(R.string.reading_track_info), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertEquals(trackPrefix + " Track 1: Artist: Singer\nAlbum: Album\nGenre: Dangdut\nLocation: " + location, infoDialog(activity));
        assertNull(shadowOf(activity).getDialogById(3));

        tap(activity, 1);
        assertEquals(trackPrefix + " Track 2: Location: " + activity.items.get(1).location, infoDialog(activity));
    }

    @Test
    public void anUnreadableTrackToastsAndALateAnswerChangesNothingAfterTheFallback() {
        AudioPlayerActivity activity = start();
        // The exception is keyed by data source, so reading metadata for the first track's
        // location throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity.items.get(0).location), new IllegalArgumentException("unreadable"));
        tap(activity, 0);
        // The looper clock is moved 11 seconds ahead so delayed work posted by the tap has run;
        // the failure ends in a toast, with no info dialog and no wait dialog left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog(activity));
        assertNull(shadowOf(activity).getDialogById(3));

        List<Runnable> background = new ArrayList<>();
        // From here on, background tasks are only queued. The wait dialog therefore stays up until
        // the delayed fallback replaces it with a location-only info dialog.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        String location = activity.items.get(1).location;
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        tap(activity, 1);
        assertEquals(activity.getString(R.string.reading_track_info), shadowOf((AlertDialog) shadowOf(activity).getDialogById(3)).getMessage());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(activity).getDialogById(3));
        String fallback = trackPrefix + " Track 2: Location: " + location;
        assertEquals(fallback, infoDialog(activity));
        // The queued task runs after the fallback and delivers the artist tag late; the info
        // dialog must still show the fallback text.
        background.get(0).run();
        Harness.idle();
        assertEquals(fallback, infoDialog(activity));
    }

    @Test
    public void aPlaylistTrackIsReplacedByItsEntriesAndAFailedOneIsRecorded() throws IOException {
        // missing.m3u is never served and answers 404. empty.m3u holds only the header. list.m3u
        // holds an EXTINF entry with a relative path, a blank line and an absolute URL.
        server.serve("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n");
        server.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:120,Remote One\none.mp3\n\nhttp://example.com/two.mp3\n");
        String[] files = {server.url("/missing.m3u"), server.url("/empty.m3u"), server.url("/list.m3u"), "local.mp3"};
        String[] titles = {"Missing", "Empty", "Remote", "Local"};
        String[] types = {"playlist", "playlist", "playlist", "audio"};
        // The playlist file is written before start, so the activity loads these four items, three
        // of them typed "playlist", instead of its bundled tracks.
        new Playlist.PlaylistStore(new Playlist(playerName, "Saved", files, titles, null, types)).save(Harness.app(), playerName + ".playlist");
        AudioPlayerActivity activity = start();
        assertEquals(Arrays.asList(titles), titles(activity));

        tap(activity, 0);
        // The activity's private lastErrorMessage is read reflectively. The failed fetch records
        // the HTTP status, the empty list records "No entries", and neither tap changes the rows.
        String error = ReflectionHelpers.getField(activity, "lastErrorMessage");
        assertTrue(error, error.contains("404"));
        tap(activity, 1);
        error = ReflectionHelpers.getField(activity, "lastErrorMessage");
        assertTrue(error, error.contains("No entries"));
        assertEquals(Arrays.asList(titles), titles(activity));

        tap(activity, 2);
        // The third row is replaced in place by its entries. The EXTINF title "Remote One" is
        // used, the untitled entry shows its URL, and the relative one.mp3 is resolved against the
        // playlist's server URL.
        assertEquals(Arrays.asList("Missing", "Empty", "Remote One", "http://example.com/two.mp3", "Local"), titles(activity));
        assertEquals(server.url("/one.mp3"), activity.items.get(2).location);
    }
}
