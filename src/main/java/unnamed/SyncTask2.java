/*
 * Runs a server sync in the background and reports progress and the outcome either through a
 * blocking progress dialog or through a notification. The four-argument constructor makes these
 * two modes exclusive. The three-argument form shows the dialog and no notification. doSync's
 * observer turns each progress entry into a two-element array, [percent text, message], which
 * onProgressUpdate parses into the progress field and forwards to the dialog and
 * updateNotification. onPostExecute branches on the code returned by syncFromServer: 0 for
 * success, 403 for an account reset, and anything else for failure. The context must be an
 * Activity whenever showUi is true.
 */
package unnamed;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldavel.android.R;
import com.jaldavel.home.LaunchActivity;

public class SyncTask2 extends AsyncTask<Void, String, Integer> {

    Context context = null;
    LoadingDialog progressDialog;
    boolean showNotification = false;
    SyncCallback callback = null;

    String key;

    /**
     * The same id is used for progress, final and cancel calls, so each notify replaces the
     * previous notification and cancel removes it.
     */
    int notificationId = 5;
    boolean showUi = true;

    NotificationManager notificationManager = null;
    NotificationCompat.Builder notificationBuilder = null;
    /**
     * The last parsed percentage, written in onProgressUpdate on the UI thread and read by
     * updateNotification.
     */
    int progress = 0;

    /**
     * The builder and tap intent are created even when notifications are off, because
     * onPostExecute sets a content title on the success and failure paths regardless.
     */
    public SyncTask2(String key, Context context, SyncCallback callback) {
        this.key = key;
        this.context = context;
        this.callback = callback;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.widget_icon_48x48);
        // Tapping the notification opens LaunchActivity; request code 0, immutable.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, LaunchActivity.class), PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    /**
     * showUi false shows the notification instead of the dialog; true shows only the dialog.
     */
    public SyncTask2(String key, Context context, SyncCallback callback, boolean showUi) {
        this(key, context, callback);
        this.showUi = showUi;
        this.showNotification = !showUi;
    }

    @Override
    protected void onPreExecute() {
        // The dialog and orientation lock exist only in UI mode, matching the guarded dismiss in
        // onPostExecute.
        if (showUi) {
            MoneyUtils.lockScreenOrientation((Activity) context);
            String progressMessage = context.getResources().getString(R.string.sync_database);
            progressDialog = new LoadingDialog(context);
            progressDialog.setTitle(R.string.sync_database);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
            progress = 0;
        }
    }

    /**
     * Joins sync_ok, a space, and check_web_url_msg formatted with web_url as its single argument.
     */
    String getSuccessMessage() {
        return context.getResources().getText(R.string.sync_ok).toString() + " " +
                String.format(context.getResources().getText(R.string.check_web_url_msg).toString(),
                        context.getResources().getText(R.string.web_url).toString());
    }

    /**
     * Acts only while auto sync is off and the stored counter is a multiple of 20, for example 0.
     * The counter is raised only when the prompt is shown, and commit writes it synchronously.
     */
    void showTipIfNeeded() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int time = pref.getInt(ReminderScheduler.autoSyncFirstKey, 0);
        if(!pref.getBoolean(ReminderScheduler.autoSyncKey, false)) {
            final int FREQUENT = 20;
            if(time%FREQUENT == 0) {
                AutoSyncHelper.ensureAutoSyncPreference(context, null);
                pref.edit().putInt(ReminderScheduler.autoSyncFirstKey, time + 1).commit();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {

        if (showUi) {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            progressDialog.dismiss();
        }

        // On success, both MoneyUtils flags are set, then the UI message, the title, the callback
        // and the auto-sync tip follow in that order.
        if (result == 0) {

            MoneyUtils.enabledFlag = true;
            MoneyUtils.defaultFlag = true;

            if (showUi) {
                String spMsg = getSuccessMessage();
                AppUtils.showUsageTipDialog(context, spMsg, "TIP_SYNC_OK", true);

                Toaster.showToast(spMsg, this.context);
            }

            notificationBuilder.setContentTitle(context.getResources().getText(R.string.sync_ok).toString());

            if (callback != null) {
                callback.onSuccess();
            }
            showTipIfNeeded();
        } else if (result == 403) {
            if (showUi) {
                // The stored account is cleared first, then the account chooser is started with
                // request code 1, so the choice arrives in the activity's onActivityResult.
                GoogleAccountPrefs.clearGoogleAccount(PreferenceManager.getDefaultSharedPreferences(context));

                GoogleAccountCredential credential = GoogleAuthTask.buildCredential(context);
                ((Activity) this.context).startActivityForResult(credential.newChooseAccountIntent(), 1);
            }

            if (showNotification) {
                notificationManager.cancel(notificationId);
            }
            // The early return skips the final notification block below; the progress notification
            // is cancelled instead.
            return;
        } else {
            // Covers every result other than 0 and 403.
            notificationBuilder.setContentTitle(context.getResources().getText(R.string.sync_fail).toString());

            if (showUi) {
                Toaster.showToast(R.string.sync_fail, this.context);
            }
        }

        if (showNotification) {
            notificationBuilder.setContentText(context.getResources().getText(R.string.web_url).toString());
            // Passing zero max and progress removes the bar, so the final notification shows only
            // a title and text.
            notificationBuilder.setProgress(0, 0, false);
            notificationManager.notify(notificationId, NotificationHelper.onChannel(context, notificationBuilder.build()));
        }
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Either slot may be null; writeEntry always publishes a two-element array.
        if (progress[0] != null) {
            this.progress = MoneyUtils.parseIntSafe(progress[0]);

            if (showUi) {
                progressDialog.setProgress(this.progress);
            }
        }

        if (progress[1] != null) {
            if (showUi) {
                progressDialog.setMessage(progress[1]);
            }
        }

        // The raw array is passed on, but updateNotification shows this.progress, which was just
        // updated, not the text in slot 0.
        updateNotification(progress);
    }

    void updateNotification(String[] updateMessage) {

        // The length check keeps the index read below in bounds for arrays of fewer than two
        // elements.
        if (showNotification && updateMessage != null && updateMessage.length >= 2) {
            notificationBuilder.setContentTitle(context.getResources().getText(R.string.sync_database).toString());

            if (updateMessage[1] == null) {
                // With progress 40 and message "Uploading", the text becomes "40/100  Uploading".
                notificationBuilder.setContentText(progress + "/100 ");
            } else {
                notificationBuilder.setContentText(progress + "/100  " + updateMessage[1]);
            }
            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(notificationId, NotificationHelper.onChannel(context, notificationBuilder.build()));
        }
    }

    protected Integer doSync(Void... params) {
        final String deviceId = AppUtils.getAndroidId(context);
        // Called by syncFromServer on the background thread; publishProgress moves each entry to
        // the UI thread. write and read just hold the last message string.
        KeyValueStore observer = new KeyValueStore() {

            int progress = 0;
            String message = "";

            @Override
            public void writeEntry(String key, String index) {
                progress = MoneyUtils.parseIntSafe(index);
                String[] messageArr = new String[2];
                messageArr[0] = index;
                messageArr[1] = key;

                publishProgress(messageArr);
            }

            @Override
            public void write(String message) {
                this.message = message;
            }

            @Override
            public String read() {
                return message;
            }
        };
        String name = MoneyUtils.getOrCreateDefaultName(context, key);
        // This code is returned to onPostExecute as the result that picks the success, 403 or
        // failure branch.
        return DatabaseManager.getInstance().syncFromServer(key, deviceId, name, observer, FirebaseInstanceId.getInstance().getToken(), CredentialHelper.create(context, DatabaseManager.getInstance().countImages()).isEnabled(), 100);
    }

    @Override
    protected Integer doInBackground(Void... params) {

        return doSync(params);
    }
}
