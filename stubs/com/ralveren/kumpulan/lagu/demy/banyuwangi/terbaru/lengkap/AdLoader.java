/*
 * Stand-in for the ad network's loader, which is not rebuilt here: it puts a plain placeholder
 * where an ad would show and counts activity creations.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdLoader {
    static int activityCreations;

    private AdLoader() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(0xFFFFE082);
        placeholder.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
        adLayout.addView(placeholder, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static void onActivityCreate() {
        activityCreations++;
    }
}
