/*
 * Keeps a playlist as four normalized parallel track arrays and moves it to and from an
 * app-private file. The constructor sizes all four arrays by files and fills any gaps with empty
 * strings through join and at. PlaylistStore loads or saves the binary file; another thread can
 * set its volatile state to CANCELLED, which stops the work between chunks or tracks.
 * PlaylistExpander appends more tracks to its public base arrays and builds the result unless
 * cancel has been called.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A player's playlist: its id, title and tracks. The tracks are four parallel arrays of equal
 * length; a missing entry is an empty string.
 */
final class Playlist {
    final String id;
    final String title;
    /**
     * Its length is the track count, and the other three arrays always have the same length.
     */
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    Playlist(String id, String title, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Only files decides the count: longer arrays are cut and shorter or null ones are padded.
        // For example, 3 files, 5 titles and null descriptions give 3 titles and 3 empty
        // descriptions.
        int count = count(files);
        this.id = id;
        this.title = title;
        this.files = join(files, count, null, 0);
        this.titles = join(titles, count, null, 0);
        this.descriptions = join(descriptions, count, null, 0);
        this.trackTypes = join(trackTypes, count, null, 0);
    }

    private static int count(String[] array) {
        return array == null ? 0 : array.length;
    }

    private static String at(String[] array, int index) {
        // A null array, an index past the end and a null entry all read as an empty string, so
        // join never stores null.
        return (array != null) && (index < array.length) && (array[index] != null) ? array[index] : "";
    }

    /**
     * The first baseCount entries of base followed by the first moreCount entries of more.
     */
    private static String[] join(String[] base, int baseCount, String[] more, int moreCount) {
        // For example, baseCount 2 and moreCount 3 give 5 entries. A baseCount larger than base's
        // length pads the tail of the base part with empty strings.
        String[] joined = new String[baseCount + moreCount];
        for (int i = 0; i < joined.length; i++) {
            joined[i] = i < baseCount ? at(base, i) : at(more, i - baseCount);
        }
        return joined;
    }

    /**
     * Reads a playlist from an app-private file (the no-argument constructor) or writes one to it.
     */
    static final class PlaylistStore {
        /**
         * LOADING and SAVING come from the constructors and DONE and FAILED from load or save;
         * CANCELLED is only ever set from outside this class.
         */
        enum StoreState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Written first on save and checked first on load, so a file without it is not taken for a
         * playlist.
         */
        private static final String HEADER = "playlist";

        /**
         * Volatile, so a CANCELLED set on another thread is seen by the loops in load and save.
         */
        public volatile StoreState state;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * The playlist to save, or the one a load produced; it stays null until a load reaches
         * DONE.
         */
        private Playlist playlist;

        PlaylistStore() {
            state = StoreState.LOADING;
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            state = StoreState.SAVING;
        }

        /**
         * A missing file throws FileNotFoundException and an unreadable one IOException; a file that
         * holds no playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // The whole file is read into memory first, so the file is closed before any parsing
            // starts.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The loop ends at end of file, or after a chunk when a cancel is seen.
                for (int read; (read = in.read(buffer)) > 0 && state != StoreState.CANCELLED; ) {
                    bytes.write(buffer, 0, read);
                }
            }
            // A cancelled load returns with no playlist, and the state stays CANCELLED.
            if (state == StoreState.CANCELLED) {
                return;
            }
            try {
                // The layout matches save: header, long timestamp, id, title, int count, then
                // file, title, description and type for each track.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                if (!HEADER.equals(in.readUTF())) {
                    throw new IOException("Not a playlist: " + filename);
                }
                long savedAt = in.readLong();
                String id = in.readUTF();
                String title = in.readUTF();
                int count = in.readInt();
                // Each track needs at least four 2-byte UTF length prefixes, so a count above the
                // file's size cannot be right. A negative count would make the array allocation
                // below throw.
                if (count < 0 || count > bytes.size()) {
                    throw new IOException("Bad track count in " + filename);
                }
                // Rows 0 to 3 are files, titles, descriptions and types; the inner loop fills them
                // in the order each track's four strings were written.
                String[][] tracks = new String[4][count];
                for (int i = 0; i < count && state != StoreState.CANCELLED; i++) {
                    for (String[] column : tracks) {
                        column[i] = in.readUTF();
                    }
                }
                // A cancel partway through the tracks keeps the previous timestamp and playlist.
                if (state != StoreState.CANCELLED) {
                    timestamp = savedAt;
                    playlist = new Playlist(id, title, tracks[0], tracks[1], tracks[2], tracks[3]);
                    state = StoreState.DONE;
                }
            } catch (IOException notAPlaylist) {
                state = StoreState.FAILED;
            }
        }

        /**
         * Returns null unless a load reached DONE or this store was built with a playlist.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancel (the state set to CANCELLED) stops the write between tracks without throwing and
         * leaves the state CANCELLED.
         */
        void save(Context context, String filename) throws IOException {
            // The timestamp is set before writing, and it stays set even if the write then fails
            // or is cancelled.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeUTF(HEADER);
                out.writeLong(timestamp);
                // writeUTF throws on null, so a null id or title is written as empty. Track
                // entries are never null, because the constructor normalized them.
                out.writeUTF(playlist.id == null ? "" : playlist.id);
                out.writeUTF(playlist.title == null ? "" : playlist.title);
                // The full count is written before the loop, so a file whose save was cancelled
                // holds fewer tracks than its count, and load ends FAILED on it.
                out.writeInt(playlist.files.length);
                for (int i = 0; i < playlist.files.length && state != StoreState.CANCELLED; i++) {
                    out.writeUTF(playlist.files[i]);
                    out.writeUTF(playlist.titles[i]);
                    out.writeUTF(playlist.descriptions[i]);
                    out.writeUTF(playlist.trackTypes[i]);
                }
            }
            // DONE only when no cancel arrived; an IOException skips this line and leaves the
            // state SAVING.
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        boolean isLoading() {
            return state == StoreState.LOADING;
        }

        boolean isSaving() {
            return state == StoreState.SAVING;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }

    /**
     * Builds a playlist from a base playlist's tracks (the four public arrays, which the caller
     * fills) followed by more tracks.
     */
    static final class PlaylistExpander {
        private final String id;
        private final String title;
        /**
         * The base tracks, set by the caller before fromArrays. A null array counts as no tracks,
         * and files alone sets the base count.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * These flags are volatile so another thread can poll them; expanding and loading are true
         * only while fromArrays or build is running.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean loading;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander fromArrays(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTrackTypes) {
            expanding = true;
            // Both counts come from the files arrays, so every other array is padded or cut to
            // match. For example, 2 base files and 3 more files make all four arrays 5 long.
            int baseCount = count(files);
            int moreCount = count(moreFiles);
            // Once cancelled, the arrays are left as they were, but the method still returns this.
            if (!cancelled) {
                titles = join(titles, baseCount, moreTitles, moreCount);
                descriptions = join(descriptions, baseCount, moreDescriptions, moreCount);
                trackTypes = join(trackTypes, baseCount, moreTrackTypes, moreCount);
                files = join(files, baseCount, moreFiles, moreCount);
            }
            expanding = false;
            return this;
        }

        /**
         * Null once cancelled.
         */
        Playlist build() {
            loading = true;
            // The Playlist constructor builds new arrays through join, so later changes to the
            // public fields do not reach the returned playlist.
            Playlist playlist = cancelled ? null : new Playlist(id, title, files, titles, descriptions, trackTypes);
            loading = false;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isExpanding() {
            return expanding;
        }

        boolean isLoading() {
            return loading;
        }
    }
}
