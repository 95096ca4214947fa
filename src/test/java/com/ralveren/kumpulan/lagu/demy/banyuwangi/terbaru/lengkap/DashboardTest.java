/*
 * Robolectric tests of the launcher dashboard, of a dashboard subclass with its action bar hidden
 * and no ad, of ColumnGridLayoutManager's span count on wide and narrow screens, and of
 * DetachingRecyclerView dropping its adapter. titles is shared with AudioPlayerTest and reads
 * every laid-out row as a TextView. attach builds a fresh bare activity for each grid it measures,
 * so every span count comes from one attach and its layout.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Overrides the two hooks that DashboardActivity consults, so that its hidden-bar, no-ad
     * branch can be run.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean isActionBarHidden() {
            return true;
        }

        @Override
        protected boolean isAdEnabled() {
            return false;
        }
    }

    /**
     * Only laid-out children are read, so rows outside the view are missing, and any row that is
     * not a TextView fails the cast.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theLauncherShowsItsBarTheAdAndThePlayersAndStartsTheTappedOne() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(dashboard.getSupportActionBar().isShowing());
        assertEquals(0, dashboard.currentIndex);
        // Under test, the first child of the ad layout is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) ((LinearLayout) dashboard.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        RecyclerView list = dashboard.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Top Songs", "New Songs"), titles(list));

        // The click is not carried out as a real start; the shadow records the intent, and the
        // test checks its component.
        list.getChildAt(1).performClick();
        assertEquals(Audioplayer_1608203896_5d47dc0a76.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOpensTheChooserHomeFinishesAndOtherItemsGoToTheSuperclass() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);

        // Share is handled and returns true. It starts a chooser that wraps a text/plain send
        // carrying "Song Collection" and the store link for this package.
        assertTrue(dashboard.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Song Collection https://play.google.com/store/apps/details?id=" + dashboard.getPackageName(),
                send.getStringExtra(Intent.EXTRA_TEXT));

        // An id the dashboard does not handle returns false without finishing; home returns true
        // and finishes the activity.
        assertFalse(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.recycler_view)));
        assertFalse(dashboard.isFinishing());
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void aDashboardWithItsBarHiddenAndNoAdHidesTheBarAndLeavesTheAdLayoutEmpty() {
        // AdLoader.activityCreations is static and keeps counting across tests, so the check
        // compares against the count taken before the build; creation is counted even with the ad
        // off.
        int creations = AdLoader.activityCreations;
        HiddenBarDashboard dashboard = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(dashboard.getSupportActionBar().isShowing());
        assertEquals(-1, dashboard.currentIndex);
        assertEquals(0, ((LinearLayout) dashboard.findViewById(R.id.contentAdLayout)).getChildCount());
        assertEquals(creations + 1, AdLoader.activityCreations);
    }

    /** The span count right after a grid of this width, or of no width yet (0), is attached. */
    private static ColumnGridLayoutManager attach(int width, int columnCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, columnCount);
        view.setLayoutManager(manager);
        // The view is laid out at the requested width before it is attached; a width of 0 leaves
        // it with no width at attach time.
        view.layout(0, 0, width, 100);
        FrameLayout frame = new FrameLayout(activity);
        // With no width, the frame gives the view 1600 once its posted layout pass runs.
        frame.addView(view, new FrameLayout.LayoutParams(width == 0 ? 1600 : width, 100));
        activity.setContentView(frame);
        return manager;
    }

    /**
     * sw600dp at mdpi makes one pixel one dp, so the widths below are dp as well.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h900dp-mdpi")
    public void onAWideScreenTheColumnsNearestTheDesiredWidthWinAndAViewWithoutWidthWaitsForLayout() {
        // the comment's example: a 1000 wide view in 3 columns (333) is nearer 400 than in 4 (250)
        assertEquals(3, attach(1000, 3).getSpanCount());
        // At 1600, four columns of 400 match the desired width exactly, while three columns of
        // about 533 are farther from it.
        assertEquals(4, attach(1600, 3).getSpanCount());

        // With no width at attach, the given 3 is kept; after idling, the frame's 1600 width is
        // laid out and the count becomes 4.
        ColumnGridLayoutManager waiting = attach(0, 3);
        assertEquals(3, waiting.getSpanCount());
        Harness.idle();
        assertEquals(4, waiting.getSpanCount());
    }

    @Test
    public void onANarrowScreenTheColumnCountStays() {
        // The default configuration counts as narrow here, so even 1600 keeps the three columns
        // asked for.
        assertEquals(3, attach(1600, 3).getSpanCount());
    }

    @Test
    public void aDetachedListHoldsNoAdapter() {
        MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        DetachingRecyclerView list = dashboard.findViewById(R.id.recycler_view);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
