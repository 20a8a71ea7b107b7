/*
 * Decides when the local database is synced for a Google account, and starts that sync.
 * ensureAutoSyncPreference records the user's auto-sync choice under
 * ReminderScheduler.autoSyncKey, and shouldAutoSync reads that choice back. Every sync path first
 * passes through ensureDriveSynced. It needs a network connection and a non-null account, and it
 * resets the stored sync state when the account saved in the database differs. syncAndUpload runs
 * SyncFlowTask only after CredentialHelper reports it is ready. syncOrChooseAccount opens the
 * account picker instead when no account is known.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldavel.android.R;
import com.jaldavel.home.LaunchActivity;

public class AutoSyncHelper {

    /**
     * Shows the dialog only while the key is absent, so it asks once; a stored true or false both
     * skip it. commit() writes the choice synchronously before the caller's callback runs, and a
     * null callback is allowed.
     */
    public static void ensureAutoSyncPreference(Context context,
                                                final AppUtils.ConfirmCallback callback) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        boolean contains = pref.contains(ReminderScheduler.autoSyncKey);
        if (!contains) {
            AppUtils.ConfirmCallback cb = new AppUtils.ConfirmCallback() {
                @Override
                public void onOK() {
                    pref.edit()
                            .putBoolean(ReminderScheduler.autoSyncKey,
                                    true).commit();
                    if (callback != null) {
                        callback.onOK();
                    }
                }

                @Override
                public void onCancel() {
                    pref.edit()
                            .putBoolean(ReminderScheduler.autoSyncKey,
                                    false).commit();
                    if (callback != null) {
                        callback.onCancel();
                    }
                }

            };

            String message = context.getResources().getString(
                    R.string.auto_sync_database_msg);

            AppUtils.showConfirmDialog(
                    context,
                    context.getResources().getString(
                            R.string.auto_sync_database),
                    message + " ?", cb, 1);
        }

    }

    /**
     * Locks on the class, so concurrent callers run the preference check and the startSync call
     * one at a time.
     */
    public synchronized static void syncIfEnabled(Context context, String account, SQLiteDatabase wdb, DatabaseManager.DatabaseHelper dbHelper) {
        if (!shouldAutoSync(context, account, wdb, dbHelper)) {
            return;
        }
        SyncManager2.getInstance().startSync(context);
    }

    /**
     * Returns without calling the callback when offline or when account is null. The task starts
     * only from onReady, after the credential has connected.
     */
    public static void syncAndUpload(final Context context, final SyncCallback callback, final int reqCode, final String account, SQLiteDatabase wdb, DatabaseManager.DatabaseHelper dbHelper) {
        if (!ensureDriveSynced(context, account, wdb, dbHelper)) {
            return;
        }
        CredentialHelper.create(context, reqCode).connect(context, new CredentialHelper.Callback() {
            @Override
            public void onReady() {
                new SyncFlowTask(account, context, callback).execute(new Void[0]);
            }
        });
    }

    public static void sendBackupNotification(Context context, String account, SQLiteDatabase wdb, DatabaseManager.DatabaseHelper dbHelper) {
        if (!ensureDriveSynced(context, account, wdb, dbHelper)) {
            return;
        }
        // Builds the manager from the database singleton, the Firebase instance token and the
        // device's Android id. runSync then gets an Intent for LaunchActivity and the icon
        // resource.
        SyncManager sm = SyncManager.getInstance(
                DatabaseManager.getInstance(),
                FirebaseInstanceId.getInstance().getToken(),
                AppUtils.getAndroidId(context));
        sm.runSync(context, new Intent(context, LaunchActivity.class), R.drawable.icon);
    }

    /**
     * The picker result comes back to the activity with request code 1. Any exception while
     * building the credential or the intent shows a toast instead.
     */
    public static void chooseGoogleAccount(Activity activity) {
        try {
            GoogleAccountCredential credential = GoogleAuthTask.buildCredential(activity);
            activity.startActivityForResult(credential.newChooseAccountIntent(), 1);
        } catch (Exception e) {
            Toaster.showToast("No Support Google Account. Sorry!", activity);
        }
    }

    /**
     * A null account means none is stored yet, so the user is sent to pick one rather than
     * syncing.
     */
    public static void syncOrChooseAccount(Activity context, SyncCallback callback, int reqCode, String googleAccount,SQLiteDatabase wdb, DatabaseManager.DatabaseHelper dbHelper) {
        if (googleAccount != null) {
            syncAndUpload(context, callback, reqCode, googleAccount, wdb, dbHelper);
        } else {
            chooseGoogleAccount(context);
        }
    }

    /**
     * Auto-sync is off by default: with the key missing, getBoolean returns false before any
     * network or account check.
     */
    private static boolean shouldAutoSync(Context context, String account, SQLiteDatabase wdb, DatabaseManager.DatabaseHelper dbHelper) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean(ReminderScheduler.autoSyncKey, false)) {
            return false;
        }
        return ensureDriveSynced(context, account, wdb, dbHelper);
    }

    /**
     * Returns true even after a reset, so the caller still syncs, now from a cleared state.
     * Example: stored name "a@x", account "b@x" → resetSyncState runs, then true. A missing stored
     * pref also resets.
     */
    private static boolean ensureDriveSynced(Context context, String account, SQLiteDatabase wdb, DatabaseManager.DatabaseHelper dbHelper) {
        if (!MoneyUtils.isNetworkConnected(context) || account == null) {
            return false;
        }
        DatabaseManager.TextTriple values = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", wdb);
        if (values == null || !values.name.equals(account)) {
            RecordSyncDb.resetSyncState(wdb, dbHelper);
        }
        return true;
    }

    /**
     * Gets null whenever GoogleAccountPrefs cannot return a stored mail that matches its encrypted
     * copy.
     */
    public static String getGoogleAccount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return GoogleAccountPrefs.getGoogleMail(pref);
    }
}
