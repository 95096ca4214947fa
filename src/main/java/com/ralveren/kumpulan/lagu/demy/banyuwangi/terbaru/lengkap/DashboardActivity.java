/*
 * Base screen for dashboard activities, where subclasses decide whether the action bar is hidden
 * and whether an ad is shown. On creation it either hides the action bar or, when the bar stays
 * visible, finds this class's position in the list from getActivityNames. It then loads an ad if
 * enabled. The options menu adds a share action to the inflated dashboard menu, and clicks go to
 * ShareIntentFactory for share and to MenuActionHandler otherwise.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	protected abstract boolean isActionBarHidden();
	protected abstract boolean isAdEnabled();

	private ImageView imageView;

	int currentIndex = -1;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the action bar
		if (isActionBarHidden())
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.hide();
		}
		else
		{
			// Find the position of this activity among the configured activities
			if (currentIndex == -1) {
				String[] activityNames = getActivityNames();
				String currentClassName = getClass().getName();
				String packageName = getPackageName() + ".";
				for (int i = 0, n = activityNames.length; i < n; i++) {
					if (currentClassName.equals(packageName + activityNames[i])) {
						currentIndex = i;
						break;
					}
				}
			}
		}

		// Whether an ad is loaded depends on isAdEnabled, but AdLoader.onActivityCreate is called
		// on every creation either way.
		if (isAdEnabled())
			AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		AdLoader.onActivityCreate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null)
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);

		// The share item is added in code with order 0 and is always shown as an action with its
		// own icon; onOptionsItemSelected handles its id.
		MenuItem menuItem = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
		if (menuItem != null)
		{
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (this.imageView != null)
		{
			this.imageView.setImageDrawable(null);
			this.imageView.setBackgroundDrawable(null);
			this.imageView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
				Intent intent = ShareIntentFactory.createShareIntent(this);
				startActivity(intent);
				return true;
			default:
				// Other items go to MenuActionHandler first, and the superclass sees the item only
				// when that handler returns false.
				return MenuActionHandler.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
}
