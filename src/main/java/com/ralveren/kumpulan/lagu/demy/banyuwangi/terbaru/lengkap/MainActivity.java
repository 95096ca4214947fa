/*
 * Builds the launcher dashboard from getActivityNames. Every name except the one at currentIndex
 * becomes a component in this package. Its manifest label goes into the title list and the
 * component goes into targets at the same index, so a clicked position opens the matching
 * activity. A name the manifest does not declare is left out of both lists.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a dashboard listing the other configured activities by their labels.
 */
public class MainActivity extends DashboardActivity {
    private final List<ComponentName> targets = new ArrayList<>();

    @Override
    protected boolean isActionBarHidden() {
        return false;
    }

    @Override
    protected boolean isAdEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager packageManager = getPackageManager();
        List<CharSequence> labels = new ArrayList<>();
        String[] activityNames = getActivityNames();
        for (int i = 0; i < activityNames.length; i++) {
            if (i == currentIndex) {
                continue;
            }
            ComponentName target = new ComponentName(this, getPackageName() + "." + activityNames[i]);
            try {
                labels.add(packageManager.getActivityInfo(target, 0).loadLabel(packageManager));
                // This line is reached only after the label lookup succeeds, so labels and targets
                // always grow together and index i in one matches index i in the other.
                targets.add(target);
            } catch (PackageManager.NameNotFoundException notRegistered) {
                // a configured name that the manifest lacks is not listed
            }
        }
        // The titles passed here must line up with targets, because onItemClick uses the clicked
        // position as an index into targets.
        setTitles(labels);
    }

    @Override
    protected void onItemClick(int position) {
        // position is an index into targets, which runs parallel to the titles given to setTitles.
        startActivity(new Intent().setComponent(targets.get(position)));
    }
}
