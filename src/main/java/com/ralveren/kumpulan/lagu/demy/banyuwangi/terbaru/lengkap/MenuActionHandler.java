/*
 * Static helper an activity calls from its menu handling. A true result means the item was
 * consumed, and false leaves the item to the caller.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.Activity;
import android.view.MenuItem;

final class MenuActionHandler {
    private MenuActionHandler() {
    }

    /**
     * The action bar's home item finishes the activity; other items are not handled here.
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // android.R.id.home is the action bar's home or Up button.
            activity.finish();
            return true;
        }
        return false;
    }
}
