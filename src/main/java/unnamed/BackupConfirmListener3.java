/*
 * On confirmation it resets the database's sync state through RecordSyncDb, removes the stored
 * Google account from the default preferences and shows a success toast; cancel does nothing.
 */
package unnamed;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.jaldavel.android.R;

/**
 * SettingsTabActivity's clear-sync confirmation: marks every row unsynced and forgets the Google
 * account, as SettingsActivity's own clear-sync item does.
 */
public class BackupConfirmListener3 implements AppUtils.ConfirmCallback {

	private final Activity activity;

	public BackupConfirmListener3(Activity activity) {
		this.activity = activity;
	}

	public void onOK() {
		DatabaseManager db = DatabaseManager.getInstance();
		RecordSyncDb.resetSyncState(db.getDatabase(), db.getDatabaseHelper());
		GoogleAccountPrefs.clearGoogleAccount(PreferenceManager.getDefaultSharedPreferences(activity));
		Toaster.showToast(R.string.operation_succeed, activity);
	}

	public void onCancel() {
	}
}
