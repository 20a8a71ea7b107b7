/*
 * Sends a password-recovery email request to the server on a background thread and reports the
 * outcome as a toast. onPreExecute runs first on the UI thread: it records the network state and
 * shows a progress dialog that cannot be cancelled. doInBackground then posts the stored recovery
 * address and password as a form to apiBaseUrl plus /recoveryemail and maps the JSON reply to a
 * RecoveryResponse. onPostExecute dismisses the dialog, notifies a BaseHomeActivity host and
 * toasts the response message. The dialog and the network flag are set in onPreExecute and read
 * later, so the task must be started through execute.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.jaldavel.BaseHomeActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryEmailRequester extends AsyncTask<Void, Void, RecoveryEmailRequester.RecoveryResponse> {

    private Activity activity;
    /**
     * Created in onPreExecute and dismissed in showResult; it is null until the task has been
     * executed.
     */
    ProgressDialog progressDialog;
    /** Checked on the UI thread, since the check shows a toast when there is no network. */
    private boolean networkConnected;

    public RecoveryEmailRequester(Activity activity){
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(RecoveryResponse result) {
        showResult(result);
    }

    /**
     * Needs progressDialog from onPreExecute; result is never null, because every path in
     * doInBackground returns an enum constant.
     */
    protected void showResult(RecoveryResponse result) {
        progressDialog.dismiss();
        // Only a BaseHomeActivity host gets the finished callback; any other activity just sees
        // the toast.
        if (activity instanceof BaseHomeActivity) ((BaseHomeActivity) activity).onRecoveryEmailRequestFinished();
        Toaster.showToast(result.message, activity);
    }

    @Override
    protected void onPreExecute() {
        networkConnected = MoneyUtils.isNetworkConnected(activity);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Sending...");
        progressDialog.setIndeterminate(true);
        // The dialog cannot be cancelled, so the user waits until showResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected RecoveryResponse doInBackground(Void... params) {
        RecoveryResponse result = null;

        // Returns before any HTTP client is created when onPreExecute found no network.
        if(!networkConnected){
            return RecoveryResponse.RESPONSE_NO_NETWORK;
        }

        HttpClient httpclient = new DefaultHttpClient();
        // Refreshes the static apiBaseUrl, which is read right after to build the request URL.
        DatabaseManager.getInstance().loadServerUrl();
        HttpPost httppost = new HttpPost(DatabaseManager.apiBaseUrl + "/recoveryemail");

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

            // If no recovery address is stored, the email field falls back to a default address; a
            // missing password becomes an empty string.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("email", sharedPref.getString("passwordRecoveryEmail", "service@recovery.example")));
            nameValuePairs.add(new BasicNameValuePair("password", sharedPref.getString("passwordEditTextPref", "")));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);
            result = parseResponse(response);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return RecoveryResponse.RESPONSE_HTTP_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return RecoveryResponse.RESPONSE_UNKNOWN_FAILURE;
        }

        return result;
    }

    /**
     * Reads the whole body one byte at a time into a growing buffer and decodes it with the
     * platform default charset. It expects a JSON object whose result string is one of two exact
     * phrases.
     */
    private RecoveryResponse parseResponse(HttpResponse response) {
        Log.v(RecoveryEmailRequester.class.getSimpleName(),"start parse result");
        try {
            BufferedInputStream is = new BufferedInputStream(response.getEntity().getContent());
            ByteArrayBuffer baf = new ByteArrayBuffer(20);

            int current;
            while ((current = is.read()) != -1) {
                baf.append((byte) current);
            }

            Log.v(RecoveryEmailRequester.class.getSimpleName(),"got response=>"+new String(baf.toByteArray()));
            JSONObject jObj = new JSONObject(new String(baf.toByteArray()));
            
            // Any other result text falls through to RESPONSE_UNKNOWN_FAILURE; a missing key
            // throws JSONException, which gives the same outcome.
            String res = (String) jObj.get("result");
            if(res.equals("send email ok")){
                return RecoveryResponse.RESPONSE_OK;
            }else if(res.equals("send email failed")){
                return RecoveryResponse.RESPONSE_FAIL;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return RecoveryResponse.RESPONSE_UNKNOWN_FAILURE;
        } catch (IOException e) {
            e.printStackTrace();
            return RecoveryResponse.RESPONSE_UNKNOWN_FAILURE;
        } catch (JSONException e) {
            e.printStackTrace();
            return RecoveryResponse.RESPONSE_UNKNOWN_FAILURE;
        }
        return RecoveryResponse.RESPONSE_UNKNOWN_FAILURE;
    }

    /**
     * Each constant carries the text shown in the toast; OK and FAIL reuse the exact server
     * phrases that parseResponse matches.
     */
    public enum RecoveryResponse{
        RESPONSE_OK("send email ok"),
        RESPONSE_FAIL("send email failed"),
        RESPONSE_HTTP_ERROR("http request failed"),
        RESPONSE_UNKNOWN_FAILURE("unknown failure, try again later"),
        RESPONSE_NO_NETWORK("no network connection"), ;

        protected String message;
        RecoveryResponse(String message){
            this.message = message;
        }

    }
}
