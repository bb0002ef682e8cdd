/*
 * Base of the app's screens. onCreate lets the subclass set its layout and hides the toolbar when
 * the subclass turns it off. It shows the Up arrow only when a parent is reachable, then posts the
 * ad load so it runs after onCreate returns. Pressing Up starts the first parent class the
 * subclass names and finishes this screen. ThemeHelper judges reachability by whether any named
 * parent class can be loaded.
 */
package com.quaderio.bird_sounds_collection;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it lays out the subclass's content, titles the toolbar, leads Up to the
 * parent the subclass names and loads the ad once the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	public static class ThemeHelper {
		public ThemeHelper() {
		}

		/** A parent is reachable when one of the activity's parent classes exists in the app. */
		boolean isParentReachable(Activity activity, String themeFamily) {
			// Only an AndromoActivity names parents, so any other activity yields false.
			if (activity instanceof AndromoActivity) {
				for (String className : ((AndromoActivity)activity).getParentClassNamesArray()) {
					try {
						// Loading the class is the whole test; the first name that loads ends the
						// search, and names that fail to load are skipped.
						Class.forName(className);
						return true;
					}
					catch (ClassNotFoundException e) {
						// not in this app; try the next
					}
				}
			}
			return false;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is the subclass's hook for its layout; the base version does nothing.
		this.setContentView();
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			if (!this.isToolbarEnabled()) {
				actionBar.hide();
			}
			// The Up arrow follows the same isParentReachable check that onOptionsItemSelected
			// uses before it acts on Up.
			actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
		}
		this.getWindow().getDecorView().post(new Runnable() {
			public void run() {
				// The posted runnable can run after finish() was called; the check keeps a closing
				// screen from loading an ad.
				if (!AndromoActivity.this.isFinishing()) {
					AndromoActivity.this.onDelayedAdLoad();
				}
			}
		});
	}

	protected void setContentView() {
	}

	void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
			// Only the first name in getParentClassNamesArray becomes the Up target.
			Intent parent = new Intent().setClassName(this, this.getParentClassNamesArray()[0]);
			// CLEAR_TOP with SINGLE_TOP brings back an existing parent instance in the task
			// instead of stacking a new one above this screen.
			this.startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			// Finishing keeps Back from returning to this screen after Up.
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int titleTextColor, int alpha) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
