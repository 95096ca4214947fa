/*
 * fetch starts a FetchTask, whose doInBackground calls read on a worker thread; read downloads the
 * location and parses it line by line as M3U into a PlaylistResult. onPostExecute then answers on
 * the main thread. Any IOException becomes onError with ERROR_NOT_FETCHED, and a parsed file with
 * no entries becomes onError with ERROR_NO_ENTRIES. Only a non-empty result reaches onResult.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a remote M3U playlist off the main thread and answers on the main thread.
 */
final class ResultFetcher {
    static final int ERROR_NOT_FETCHED = -1;
    static final int ERROR_NO_ENTRIES = -3;

    interface ResultCallback {
        void onResult(PlaylistResult result);

        void onError(String error, int errorCode);
    }

    private ResultFetcher() {
    }

    static void fetch(String location, ResultCallback callback) {
        // AsyncTask.execute runs tasks one at a time on its serial executor.
        new FetchTask(location, callback).execute();
    }

    private static PlaylistResult read(String location) throws IOException {
        URL url = new URL(location);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + location);
            }
            PlaylistResult result = new PlaylistResult();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Holds the title from the latest #EXTINF line until the next entry line uses it.
                String title = "";
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // #EXTINF:<seconds>,<title>
                        int comma = line.indexOf(',');
                        // For example, "#EXTINF:123,Artist - Song" gives "Artist - Song"; a line
                        // with no comma gives no title.
                        title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry is resolved against the playlist's URL, so "song.mp3"
                        // in a playlist at .../list/a.m3u becomes .../list/song.mp3, while an
                        // absolute URL is kept as it is. A line that cannot be parsed throws
                        // MalformedURLException, which is an IOException, so the whole fetch
                        // fails.
                        String entry = new URL(url, line).toString();
                        // Without a title, the resolved location is used as the title too; the
                        // third argument is always empty here.
                        result.items.add(new AudioItem(title.length() > 0 ? title : entry, entry, ""));
                        // The title is reset so it applies only to the entry directly after its
                        // #EXTINF line.
                        title = "";
                    }
                }
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static final class FetchTask extends AsyncTask<Void, Void, PlaylistResult> {
        private final String location;
        private final ResultCallback callback;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
         */
        private String error;

        FetchTask(String location, ResultCallback callback) {
            this.location = location;
            this.callback = callback;
        }

        @Override
        protected PlaylistResult doInBackground(Void... none) {
            try {
                return read(location);
            } catch (IOException e) {
                error = "Unable to fetch " + location + ": " + e.getMessage();
                // null tells onPostExecute the fetch failed; a successful read always returns a
                // non-null result, even when it has no entries, so the two cases stay apart.
                return null;
            }
        }

        @Override
        protected void onPostExecute(PlaylistResult result) {
            if (result == null) {
                callback.onError(error, ERROR_NOT_FETCHED);
            } else if (result.items.isEmpty()) {
                callback.onError("No entries in " + location, ERROR_NO_ENTRIES);
            } else {
                callback.onResult(result);
            }
        }
    }
}
