/*
 * Gets OAuth tokens for a Google account through GoogleAccountCredential. buildCredential serves
 * the account picker with Drive and email scopes. fetchToken asks for the email scope only and
 * returns null on failure. Recoverable auth errors go to handleAuthError, which shows the matching
 * UI on the activity's thread. As an AsyncTask it calls fetchToken off the main thread using its
 * two fields.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.Arrays;

public class GoogleAuthTask extends AsyncTask {
    /**
     * Both must be set before execute, since doSync passes them straight to fetchToken.
     */
    Activity activity;
    String accountName;

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask hands over an Object array, which is cast to Void[] for doSync.
        return doSync((Void[]) params);
    }

    /**
     * Asks for Drive and email scopes for the account picker. The token comes from the stand-in
     * sign-in, since GoogleAuthUtil needs Play services.
     */
    public static GoogleAccountCredential buildCredential(Context context) {
        // The scope string is "oauth2:" followed by space-separated scope URLs, the form
        // GoogleAccountCredential expects.
        return new GoogleAccountCredential(context, "oauth2: https://www.googleapis.com/auth/drive"
                + " https://www.googleapis.com/auth/userinfo.email") {
            @Override
            public String getToken() throws IOException, GoogleAuthException {
                return GoogleSignInStandIn.getToken(getContext(), getSelectedAccountName(), getScope());
            }
        };
    }

    /**
     * The fetched token is not kept, and the task's result is always null.
     */
    protected Void doSync(Void... params) {

        try {
            fetchToken(activity, accountName);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Only the email scope is asked for here. The token comes from the stand-in sign-in, since
     * GoogleAuthUtil needs Play services. Returns the token, or null on any failure.
     */
    public static String fetchToken(Activity activity, String name) {
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity,
                    Arrays.asList("https://www.googleapis.com/auth/userinfo.email"));
            credential.setSelectedAccountName(name);
            String token = GoogleSignInStandIn.getToken(activity, name,
                    credential.getScope());

            return token;
        } catch (UserRecoverableAuthException userRecoverableException) {
            handleAuthError(activity, userRecoverableException);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GoogleAuthException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread because the caller may be on the task's background thread, and dialogs
     * and activity starts need the UI thread. Other exception types show nothing. Both branches
     * use request code 2.
     */
    public static void handleAuthError(final Activity activity,
                                       final Exception exception) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (exception instanceof GooglePlayServicesAvailabilityException) {
                        int statusCode = ((GooglePlayServicesAvailabilityException) exception)
                                .getConnectionStatusCode();

                        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                                statusCode, activity, 2);
                        dialog.show();
                    } else if (exception instanceof UserRecoverableAuthException) {

                        Intent intent = ((UserRecoverableAuthException) exception)
                                .getIntent();
                        activity.startActivityForResult(intent, 2);
                    }
                } catch (Exception e) {
                }
            }
        });

    }
}
