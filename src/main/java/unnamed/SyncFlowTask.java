/*
 * Runs an authorization check off the UI thread before a sync, behind a non-cancelable dialog. The
 * dialog is shown and the orientation locked in onPreExecute, and both are undone in
 * onPostExecute. doInBackground delegates to checkStep, which returns one of two step codes.
 * onPostExecute either clears the stored Google account or starts SyncTask2 with the same key,
 * context and listener. The context is cast to Activity in both UI callbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jaldavel.android.R;

public class SyncFlowTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * These two codes are the only values checkStep returns, and they select the branch in
     * onPostExecute.
     */
    private final int STEP_LOGIN = 1;
    private final int STEP_SYNC = 2;
    private Context context;
    private LoadingDialog progressDialog;
    private SyncCallback listener;
    private String databaseKey;

    public SyncFlowTask(String databaseKey, Context context, SyncCallback listener) {
        this.databaseKey = databaseKey;
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {

        // The orientation stays locked until onPostExecute sets it back to unspecified.
        MoneyUtils.lockScreenOrientation((Activity) context);
        String progressMessage = this.context.getResources().getString(R.string.please_wait);

        progressDialog = new LoadingDialog(this.context);
        progressDialog.setTitle(R.string.sync_database);
        progressDialog.setMessage(progressMessage);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {

        ((Activity) this.context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        progressDialog.dismiss();

        // Unboxing the Integer result; any value other than the two step codes falls through
        // without action.
        switch (result) {
            case STEP_LOGIN:
                try {
                    // Any exception while clearing is reported by a toast instead of propagating.
                    GoogleAccountPrefs.clearGoogleAccount(PreferenceManager.getDefaultSharedPreferences(this.context));
                } catch(Exception ex) {
                    Toaster.showToast("No Support Google Account. Sorry!", this.context);
                }
                break;
            case STEP_SYNC:
                // The follow-up sync is a separate AsyncTask, so its own dialog appears after this
                // one has been dismissed.
                SyncTask2 task2 = new SyncTask2(databaseKey, this.context, listener);
                task2.execute();
                break;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        progressDialog.setProgress(progress[0]);
    }

    /**
     * Runs on the background thread; the name is resolved or created for this database key before
     * the authorization check uses it.
     */
    protected Integer checkStep(Void... params) {

        String name = MoneyUtils.getOrCreateDefaultName(context, databaseKey);
        if(AuthHelper.isAuthorized(context, name, databaseKey)) {
            return STEP_SYNC;
        }
        else {
            return STEP_LOGIN;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {

        return checkStep(params);
    }
}
