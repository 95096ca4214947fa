/*
 * Builds a plain-text ACTION_SEND intent whose subject is the app's name and whose text is the
 * name followed by the app's store page, built from the package name. The intent is wrapped in a
 * chooser titled by options_menu_share.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.Activity;
import android.content.Intent;

final class ShareIntentFactory {
    private ShareIntentFactory() {
    }

    /**
     * A chooser that shares the app's name and its store link as plain text.
     */
    static Intent createShareIntent(Activity activity) {
        String appName = activity.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT, appName + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        // Wrapping it in a chooser makes the system list the share targets every time, rather than
        // going straight to a default app.
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
