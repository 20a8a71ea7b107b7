/*
 * Receives Firebase push messages and routes them by their data map. A sync push with reason
 * "other_device", or with no reason, sets two MoneyUtils flags and starts a backup sync. A
 * "shared_payment" sync push fetches each listed shared payment. Any message that is not a sync
 * push is parsed as a possible comment. All follow-up work is posted to the main thread through a
 * Handler on the main Looper. Subclasses build notifications and handle payment results and
 * comments through the three abstract methods.
 */
package com.jaldavel.fcm;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import unnamed.MoneyUtils;
import unnamed.GoogleAccountPrefs;
import unnamed.AutoSyncHelper;
import unnamed.DatabaseManager;
import unnamed.InvoiceTable;
import unnamed.SharedPaymentRequest;
import androidx.core.app.NotificationCompat;

public abstract class BaseFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Comment fields read from a push's data map. Only when push_comment is "true" are the fields
     * after the sender mail filled in, otherwise they stay null.
     */
    static class CommentPayload {

        private final String commentMail;
        private boolean pushComment;
        private String commentUserName;
        private String commentContent;
        private String recordHashKey;
        private String ownerMail;
        private String paymentHashKey;

        CommentPayload(Map<String, String> data) {
            // Read for every message, because it also serves as the fallback for the user name.
            this.commentMail = data.get("comment_mail");

            String val = data.get("push_comment");
            // Only the exact string "true" counts, so a missing key or any other value gives
            // false.
            pushComment = val != null && val.equals("true");

            if (pushComment) {
                commentUserName = data.get("comment_user_name");
                if (commentUserName == null || commentUserName.isEmpty())
                    commentUserName = commentMail.substring(0, commentMail.indexOf("@"));

                commentContent = data.get("comment_content");
                recordHashKey = data.get("record_hash_key");
                ownerMail = data.get("owner_mail");
                paymentHashKey = data.get("payment_hash_key");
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

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // determine push type
        String val = data.get("push_sync");
        // A push_sync of "true" marks a sync request, and every other message is tried as a
        // comment.
        if (val != null && val.equals("true")) {
            // push sync
            val = data.get("reason");
            // "shared_payment" has its own path, other named reasons except "other_device" are
            // dropped, and a missing reason or "other_device" falls to the full sync below.
            if (val != null && !val.equals("other_device")) {
                if (val.equals("shared_payment")) {
                    handleSharedPayment(data);
                }
            } else {
                // Both flags are set to true on the receiving thread before the sync is queued.
                MoneyUtils.defaultFlag = MoneyUtils.enabledFlag = true;

                // The sync runs on the main thread with the application context, the Google
                // account from AutoSyncHelper and the shared database and helper. The
                // shared-payment fallback uses the same call.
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
            final CommentPayload payload = new CommentPayload(data);
            // Messages without push_comment "true" are dropped. Valid ones reach onCommentReceived
            // on the main thread.
            if (payload.isPushComment()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        BaseFirebaseMessagingService.this.onCommentReceived(payload);
                    }
                });
            }
        }

    }

    private void handleSharedPayment(final Map<String, String> data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Without a stored Google token the shared-payment push is dropped before
                // payment_info is parsed.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
                        BaseFirebaseMessagingService.this.getBaseContext());
                String tokenId = GoogleAccountPrefs.getGoogleToken(pref);
                if (tokenId == null)
                    return;

                String paymentStr = data.get("payment_info");
                Gson gson = new Gson();
                // payment_info is a JSON array of objects mapped onto PaymentInfo. A missing value
                // makes Gson return null, and both that and an empty array skip the loop.
                final PaymentInfo[] paymentInfos = gson.fromJson(paymentStr, PaymentInfo[].class);
                if (paymentInfos != null && paymentInfos.length > 0) {

                    for (PaymentInfo paymentInfo : paymentInfos) {

                        final InvoiceTable payment = DatabaseManager.getInstance().getSharedPayment(
                                paymentInfo.paymentHashKey, paymentInfo.paymentUserEmail);

                        // The first payment not stored locally starts one sync and ends the
                        // method, so later entries in the array are not fetched. Fetches already
                        // started for earlier entries still run.
                        if (payment.getSize() == 0) {
                            // payment not found locally, run a sync
                            AutoSyncHelper.sendBackupNotification(getApplicationContext(), AutoSyncHelper.getGoogleAccount(getApplicationContext()),
                                    DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                            return;
                        } else {

                            SharedPaymentRequest task = new SharedPaymentRequest(getApplicationContext(), tokenId);
                            // Each found payment gets its own request, and a successful result
                            // goes to onPaymentResult together with that payment.
                            task.fetch(payment, true, new SharedPaymentRequest.Callback() {
                                @Override
                                public void onSuccess(String result) {
                                    onPaymentResult(payment, result);
                                }

                                @Override
                                public void onError(Throwable tr) {

                                }
                            });
                        }
                    }
                }
            }
        });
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
}
