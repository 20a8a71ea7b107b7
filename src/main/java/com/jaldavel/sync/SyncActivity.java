/*
 * Sets RESULT_CANCELED first, so every exit other than onSuccess reports a cancel. On a fresh
 * start it syncs with the stored account; AutoSyncHelper either syncs, reporting back through this
 * SyncCallback, or opens the account picker. A picked account is saved and the sync is run again
 * with it.
 */
package com.jaldavel.sync;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AutoSyncHelper;
import unnamed.DatabaseManager;
import unnamed.GoogleAccountPrefs;
import unnamed.SyncCallback;

/**
 * Sets up sync for a screen that needs it: asks for the Google account when none is stored, then
 * runs a sync. Finishes with RESULT_OK once the sync has succeeded; Back or no account chosen gives
 * RESULT_CANCELED.
 */
public class SyncActivity extends AppCompatActivity implements SyncCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        // Skipped after recreation, such as a rotation, so a sync or picker already under way is
        // not started a second time.
        if (savedInstanceState == null) {
            sync(AutoSyncHelper.getGoogleAccount(this));
        }
    }

    private void sync(String account) {
        DatabaseManager db = DatabaseManager.getInstance();
        // Without an account the picker opens, and its answer comes back as request 1.
        AutoSyncHelper.syncOrChooseAccount(this, this, db.countImages(), account, db.getDatabase(),
                db.getDatabaseHelper());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 is handled; a picker answer without an account name counts as a cancel.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null
                && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
            String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            GoogleAccountPrefs.saveGoogleAccount(PreferenceManager.getDefaultSharedPreferences(this), account, null);
            sync(account);
        } else if (requestCode == 1) {
            finish();
        }
    }

    @Override
    public void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }
}
