package uk.dralarix.drmylesmunroe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: builds the content view, sets the title, logs the view, loads the ads
 * when the screen allows them, and lists the other screens of getActivityClasses() in the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/** Decides from a screen's ad setting whether ads are shown; "none" shows none. */
	public static class AdGate
	{
		public boolean isEnabled(Activity activity, String setting) {
			return setting != null && !setting.equals("none");
		}
	}

	/** Menu group of the entries that open the other screens; an entry's id is its index in getActivityClasses(). */
	private static final int NAVIGATION_GROUP = 0x4e415601;

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTypeName();

	protected abstract String getActivityTitle();

	protected abstract boolean isAdsEnabled();

	protected abstract void setupContentView();

	public void loadAds() {
	}

	protected void onColorsChanged(int baseColor, int iconColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupContentView();
		setTitle(getActivityTitle());
		Analytics.logEvent(getActivityTypeName(), "View", getActivityTitle());
		if (isAdsEnabled()) {
			loadAds();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onColorsChanged(-1, -1);
	}

	public void setActivityTitle(int resId) {
		setTitle(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addNavigationItems(menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		addNavigationItems(menu);
		return true;
	}

	/** Adds an entry for every other screen of getActivityClasses(), under its title. */
	private void addNavigationItems(Menu menu) {
		String[] classes = getActivityClasses();
		for (int i = 0; i < classes.length; i++) {
			if (getClass().getSimpleName().equals(classes[i]))
				continue;
			int titleId = getResources().getIdentifier(classes[i] + "_activity_title", "string", getPackageName());
			menu.add(NAVIGATION_GROUP, i, Menu.NONE, titleId != 0 ? getString(titleId) : classes[i]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == NAVIGATION_GROUP) {
			try {
				startActivity(new Intent(this, Class.forName(getPackageName() + "." + getActivityClasses()[item.getItemId()])));
			} catch (ClassNotFoundException e) {
				return false;
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
