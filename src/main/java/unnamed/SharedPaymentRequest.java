/*
 * Runs the shared-account sync for one InvoiceTable row on an AsyncTask, reading column 0 of the
 * table for spec, remark and name. Any exception from the background step is returned as a value
 * instead of thrown. onPostExecute, on the main thread, then picks one of the two callbacks from
 * it.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Refreshes one shared account of another owner (a row of DatabaseManager.getSharedPayment) in
 * the background and reports the account's name, or the failure, on the main thread.
 */
public class SharedPaymentRequest {

    public interface Callback {
        void onSuccess(String result);

        void onError(Throwable throwable);
    }

    private final Context context;
    private final String token;

    public SharedPaymentRequest(Context context, String token) {
        this.context = context;
        this.token = token;
    }

    /**
     * With download set, the account's changed rows are fetched into the shared tables first.
     */
    public void fetch(final InvoiceTable payment, final boolean download, final Callback callback) {
        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... voids) {
                try {
                    // Without download nothing is fetched and onSuccess still follows, with the
                    // name as the table holds it.
                    if (download) {
                        String user = GoogleAccountPrefs.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(context));
                        // The current Google mail from the default preferences and the Firebase
                        // token are read on this background thread for each fetch.
                        DatabaseManager.getInstance().syncSharedPayments(payment.getSpec(0), AppUtils.getAndroidId(context),
                                token, user, payment.getRemark(0), null, FirebaseInstanceId.getInstance().getToken());
                    }
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable error) {
                if (error != null)
                    callback.onError(error);
                else
                    callback.onSuccess(payment.getName(0));
            }
        }.execute();
    }
}
