/*
 * Shared base for the app's screens, which answer toolbar, parent and analytics questions through
 * the abstract hooks. onCreate, onPostCreate and onOptionsItemSelected consult those hooks. A
 * main-thread Handler runs onDelayedAdLoad 500 ms after onPostCreate, and onDestroy withdraws it
 * if it has not run yet. Up navigation asks ParentChecker.findParent for the first loadable parent
 * class, brings that screen forward and finishes this one.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate calls the screen's setContentView() hook, then sets up the
 * toolbar (the action bar of the theme) with Up when the parent screen is reachable. Once the
 * screen is created it gets the toolbar colours through onToolbarSwatchReady, and a little later
 * onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final long AD_LOAD_DELAY_MILLISECS = 500L;

	/**
	 * Bound to the main looper, so onDelayedAdLoad always runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * One Runnable instance is kept so that onDestroy can remove exactly the callback that
	 * onPostCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is null when the theme provides no action bar, and then both the Up
		// setup and the hide are skipped.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar is painted with the theme's primary colour; -1 lets the screen take the
		// foreground colour from its toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
		// Ad loading starts half a second after creation finishes, for example at t = 500 ms when
		// onPostCreate ran at t = 0.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
	}

	@Override
	public void onDestroy() {
		// Removing the callback before super.onDestroy means a screen closed within 500 ms never
		// runs onDelayedAdLoad.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	public void onDelayedAdLoad() {
	}

	public void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * The inflater and the detail flag are ignored; the result is whatever
	 * AppCompatActivity.onCreateOptionsMenu(menu) returns.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the parent is not reachable, the home item falls through to the superclass like any
		// other item.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Class<?> parent = ParentChecker.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// CLEAR_TOP with SINGLE_TOP reuses a parent instance already on the back stack and
				// drops the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// finish runs even when no parent class was found, so Up then simply closes this
			// screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen's Up parent exists. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * The key argument plays no part; the answer depends only on the activity's parent class
		 * names.
		 */
		public boolean isReachable(AndromoActivity activity, String key) {
			return findParent(activity) != null;
		}

		static Class<?> findParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						Class<?> parent = Class.forName(name);
						// A name that resolves to the screen's own class is skipped, so a screen
						// never navigates Up to itself. Given [own class, Home], Home is returned.
						if (parent != activity.getClass()) {
							return parent;
						}
					} catch (ClassNotFoundException e) {
						// Not part of this build; try the next one.
					}
				}
			}
			// Null when the array is null or empty, or when every name is missing or names this
			// class.
			return null;
		}
	}
}
