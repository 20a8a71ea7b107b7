/*
 * Handles Huawei push messages the same way the Firebase service does, except that the message
 * data arrives as one JSON string and is parsed into a JSONObject first. Sync pushes either start
 * a backup sync or fetch shared payments, other messages become comments, and all follow-up work
 * is posted to the main thread. Shared-payment work is split in two: SharedPaymentPush holds the
 * service and the parsed data, and SharedPaymentCallback routes each fetched result back to the
 * service's onPaymentResult. Any exception thrown while parsing or dispatching inside
 * onMessageReceived is caught and logged.
 */
package com.jaldavel.fcm;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

import unnamed.GoogleAccountPrefs;
import unnamed.MoneyUtils;
import unnamed.DatabaseManager;
import unnamed.InvoiceTable;
import unnamed.AutoSyncHelper;
import unnamed.SharedPaymentRequest;

public abstract class BaseHuaweiMessagingService extends HmsMessageService {

    /**
     * Comment fields read from the parsed JSON. Fields other than the sender mail are filled only
     * when push_comment is "true".
     */
    static class CommentPayload {

        private final String commentMail;
        private boolean pushComment;
        private String commentUserName;
        private String commentContent;
        private String recordHashKey;
        private String ownerMail;
        private String paymentHashKey;

        /**
         * An absent key reads as null (JSONObject.opt), as in the Firebase copy's data map.
         */
        CommentPayload(JSONObject data) throws Exception {

            // The raw value is cast to String, so a non-string JSON value such as a number or
            // boolean throws ClassCastException. The catch in onMessageReceived then logs it and
            // the message is dropped.
            this.commentMail = (String)data.opt("comment_mail");
            String val = (String)data.opt("push_comment");
            pushComment = val != null && val.equals("true");

            if (pushComment) {

                commentUserName = (String) data.opt("comment_user_name");
                if (commentUserName == null || commentUserName.isEmpty())
                    commentUserName = commentMail.substring(0, commentMail.indexOf("@"));

                commentContent = (String)data.opt("comment_content");
                recordHashKey = (String)data.opt("record_hash_key");
                ownerMail = (String)data.opt("owner_mail");
                paymentHashKey = (String)data.opt("payment_hash_key");
            }
        }

        public String getCommentMail() {
            return commentMail;
        }

        public boolean isPushComment() {
            return pushComment;
        }

        public String getCommentUserName() {
            return commentUserName;
        }

        public String getCommentContent() {
            return commentContent;
        }

        public String getRecordHashKey() {
            return recordHashKey;
        }

        public String getOwnerMail() {
            return ownerMail;
        }

        public String getPaymentHashKey() {
            return paymentHashKey;
        }
    }

    public void onMessageReceived(RemoteMessage message) {
        String data = message.getData();

        try {
            // A malformed data string throws JSONException, which the catch below handles.
            JSONObject jsonData = new JSONObject(data);
            // determine push type
            String val = (String) jsonData.opt("push_sync");
            if (val != null && val.equals("true")) {
                // push sync
                val = (String) jsonData.opt("reason");
                // A missing reason or "other_device" triggers a full sync, and unknown reasons are
                // ignored.
                if (val != null && !val.equals("other_device")) {
                    if (val.equals("shared_payment")) {
                        handleSharedPayment(jsonData);
                    }
                } else {
                    // Flags are set on the receiving thread before the sync is queued on the main
                    // thread.
                    MoneyUtils.defaultFlag = MoneyUtils.enabledFlag = true;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            AutoSyncHelper.sendBackupNotification(getApplicationContext(), AutoSyncHelper.getGoogleAccount(getApplicationContext()),
                                    DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                        }
                    });
                }
            } else {
                // push comment
                final CommentPayload payload = new CommentPayload(jsonData);
                // Only comments with push_comment "true" are passed on, on the main thread.
                if (payload.isPushComment()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            BaseHuaweiMessagingService.this.onCommentReceived(payload);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged, under this tag, and the push is then
            // discarded.
            Log.e("Huawei Message Received", e.getMessage());
        }

    }

    private void handleSharedPayment(final JSONObject data) {
        // Captures the service and the parsed data, and the actual work runs later on the main
        // thread in SharedPaymentPush.run.
        new Handler(Looper.getMainLooper()).post(new SharedPaymentPush(this, data));
    }

    protected abstract NotificationCompat.Builder createIntentFactory();

    protected abstract void onPaymentResult(InvoiceTable payment, String msg);

    protected abstract void onCommentReceived(CommentPayload payload);

    /**
     * Gson target for one payment_info entry, with public fields bound by their serialized names.
     */
    public static class PaymentInfo {

        @SerializedName("payment_user_email")
        @Expose
        public String paymentUserEmail;

        @SerializedName("payment_hash_key")
        @Expose
        public String paymentHashKey;
    }

    /**
     * Shared-payment push, run on the main thread: fetches the result text of each payment named in
     * payment_info and hands it to onPaymentResult through SharedPaymentCallback. A payment
     * not stored locally triggers one sync instead.
     */
    static class SharedPaymentPush implements Runnable {

        /**
         * Read by SharedPaymentCallback to reach the service's onPaymentResult.
         */
        final BaseHuaweiMessagingService service;
        private final JSONObject data;

        SharedPaymentPush(BaseHuaweiMessagingService service, JSONObject data) {
            this.service = service;
            this.data = data;
        }

        @Override
        public void run() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service.getBaseContext());
            // Without a stored Google token nothing is fetched or synced.
            String tokenId = GoogleAccountPrefs.getGoogleToken(pref);
            if (tokenId == null)
                return;

            // optString with a null fallback gives null when payment_info is absent. Gson returns
            // null for null input, which the next check turns into an early return, and an empty
            // array runs no iterations.
            BaseHuaweiMessagingService.PaymentInfo[] paymentInfos = new Gson().fromJson(
                    data.optString("payment_info", null), BaseHuaweiMessagingService.PaymentInfo[].class);
            if (paymentInfos == null)
                return;
            for (BaseHuaweiMessagingService.PaymentInfo paymentInfo : paymentInfos) {
                InvoiceTable payment = DatabaseManager.getInstance().getSharedPayment(
                        paymentInfo.paymentHashKey, paymentInfo.paymentUserEmail);
                // The first payment not stored locally starts one sync and ends the run, so later
                // entries are skipped.
                if (payment.getSize() == 0) {
                    // payment not found locally, run a sync
                    AutoSyncHelper.sendBackupNotification(service.getApplicationContext(), AutoSyncHelper.getGoogleAccount(service.getApplicationContext()),
                            DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                    return;
                }
                // One request per payment, each with a callback that holds that payment, so every
                // result is paired with the account it was fetched for.
                new SharedPaymentRequest(service.getApplicationContext(), tokenId).fetch(payment, true,
                        new SharedPaymentCallback(this, payment));
            }
        }
    }

    /**
     * Forwards a successful fetch to the service, together with the payment the request was
     * started for.
     */
    static class SharedPaymentCallback implements SharedPaymentRequest.Callback {

        final InvoiceTable account;
        final SharedPaymentPush push;

        SharedPaymentCallback(
                SharedPaymentPush push,
                final InvoiceTable account) {
            this.push = push;
            this.account = account;
        }

        @Override
        public void onSuccess(String s) {
            // The result string goes through unchanged, and the subclass shown here posts nothing
            // for a null or empty string.
            push.service.onPaymentResult(account, s);
        }

        @Override
        public void onError(Throwable throwable) {

        }
    }
}
