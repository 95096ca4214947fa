/*
 * Loading, expanding and saving each have an in-progress value and an error value, loading and
 * expanding also have a cancelled value, and each has its outcomes.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

/**
 * The state a PlaylistManager stores in its shared preferences and sends with its broadcasts.
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
