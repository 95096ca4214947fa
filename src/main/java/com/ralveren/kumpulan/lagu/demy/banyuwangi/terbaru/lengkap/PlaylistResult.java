/*
 * ResultFetcher fills items in the order the entries appear in the M3U file; an empty list is
 * reported as an error rather than a result.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a fetched M3U playlist, titled as the M3U titles them, else by their location.
 */
final class PlaylistResult {
    final List<AudioItem> items = new ArrayList<>();
}
