/*
 * Shows a settings screen as one tab whose content is SettingsActivity, hosted through a
 * LocalActivityManager, under an action bar with up navigation and a menu item that asks before
 * clearing sync data. Each lifecycle callback forwards to that manager so the embedded activity
 * follows the host's state. An AdManager created in onCreate is started, paused, resumed and
 * destroyed in step with the host. onStart and onStop open and close the analytics session and
 * tracker.
 */
package com.jaldavel.android;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.google.analytics.tracking.android.EasyTracker;

import unnamed.AdManager;
import unnamed.AnalyticsHelper;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.BackupConfirmListener3;

public class SettingsTabActivity extends ActionBarActivity {
	private LocalActivityManager localActivityManager;
	private AdManager backgroundSync = null;
	private boolean clearSyncVisible = true;

	/**
	 * The clear item only opens a dialog with no title; the listener, given this activity, acts
	 * once the user confirms. Home finishes the activity rather than navigating up.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear_sync_data:
			String title = null;
			String message = getResources().getText(R.string.clear_sync_data_msg).toString();
			BackupConfirmListener3 backupConfirmListener = new BackupConfirmListener3(this);
			AppUtils.showConfirmDialog(this, title, message, backupConfirmListener);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablayout);
		MoneyUtils.lockScreenOrientation(this);
		String title = this.getResources().getString(R.string.setting);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.system_config_boot);
		getResources();
		// The false argument turns off single mode, and dispatchCreate must run before setup so
		// the tab host can restore any saved state.
		localActivityManager = new LocalActivityManager(this, false);
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		localActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(localActivityManager);
		Intent intent;
		TabHost.TabSpec tabSpec;
		intent = new Intent().setClass(SettingsTabActivity.this, SettingsActivity.class);
		tabSpec = tabHost.newTabSpec("TabTitle").setContent(intent);
		tabSpec.setIndicator("TabTitle");
		tabHost.addTab(tabSpec);
		tabHost.setCurrentTab(0);
		backgroundSync = new AdManager(this);
		backgroundSync.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.setting_tab, menu);
		menu.findItem(R.id.clear_sync_data).setVisible(clearSyncVisible);
		return super.onCreateOptionsMenu(menu);
	}

	protected void onPause() {
		// Passing isFinishing tells the embedded activity whether this pause comes before it is
		// destroyed.
		localActivityManager.dispatchPause(isFinishing());
		if (backgroundSync != null) {
			backgroundSync.pause();
		}
		super.onPause();
	}

	protected void onResume() {
		MoneyUtils.lockScreenOrientation(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		localActivityManager.dispatchResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The preference wins over the earlier orientation lock; an unset key reads as true, so
		// the sensor decides orientation.
		if (prefs.getBoolean("SCREEN_ORIENTATION_KEY", true)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		if (backgroundSync != null) {
			backgroundSync.resume();
		}
		super.onResume();
	}

	public void onStart() {
		super.onStart();
		AnalyticsHelper.startSession(this, "YOUR_ANALYTICS_API_KEY");
		AnalyticsHelper.logEvent(this.getClass().getSimpleName() + "_" + AppUtils.appName);
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
	}

	public void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void onDestroy() {
		// The AdManager is destroyed before the hosted activity, and super.onDestroy runs last of
		// all.
		if (backgroundSync != null) {
			backgroundSync.destroy();
		}
		localActivityManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
}
