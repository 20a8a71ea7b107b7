package com.jaldavel.fcm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import org.json.JSONObject;

import unnamed.AppState;
import unnamed.DataRepository;
import unnamed.PaymentAccount;
import unnamed.SyncManager;
import unnamed.jf;

/**
 * Same routing as the Firebase service, but the payload arrives as one JSON string.
 */
public abstract class BaseHuaweiMessagingService extends HmsMessageService {

    static class CommentPayload {

        private final String commentMail;
        private boolean pushComment;
        private String commentUserName;
        private String commentContent;
        private String recordHashKey;
        private String ownerMail;
        private String paymentHashKey;

        /**
         * JSONObject.get throws when a key is absent, so every key read here must be present.
         * Otherwise the constructor throws and the whole message is dropped.
         */
        CommentPayload(JSONObject data) throws Exception {

            this.commentMail = (String)data.get("comment_mail");
            String val = (String)data.get("push_comment");
            pushComment = val != null && val.equals("true");

            if (pushComment) {

                commentUserName = (String) data.get("comment_user_name");
                // A missing or empty display name falls back to the part of commentMail before the
                // "@".
                if (commentUserName == null || commentUserName.isEmpty())
                    commentUserName = commentMail.substring(0, commentMail.indexOf("@"));

                commentContent = (String)data.get("comment_content");
                recordHashKey = (String)data.get("record_hash_key");
                ownerMail = (String)data.get("owner_mail");
                paymentHashKey = (String)data.get("payment_hash_key");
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
            JSONObject jsonData = new JSONObject(data);
            // determine push type
            String val = (String) jsonData.get("push_sync");
            if (val != null && val.equals("true")) {
                // push sync
                val = (String) jsonData.get("reason");
                // A missing reason is not possible here because get throws. "other_device"
                // triggers a full sync, and unknown reasons are ignored.
                if (val != null && !val.equals("other_device")) {
                    if (val.equals("shared_payment")) {
                        handleSharedPayment(jsonData);
                    }
                } else {
                    // Both flags are raised before the sync is queued on the main thread.
                    AppState.pendingSync = AppState.pendingRefresh = true;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            SyncManager.sync(getApplicationContext(), DataRepository.getInstance().getSyncUser(),
                                    DataRepository.getInstance().getSyncToken(), createIntentFactory());
                        }
                    });
                }
            } else {
                // push comment
                final CommentPayload payload = new CommentPayload(jsonData);
                if (payload.isPushComment()) {
                    // The comment callback always runs on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            BaseHuaweiMessagingService.this.onCommentReceived(payload);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any parse or cast failure ends handling of this message; nothing is retried.
            Log.e("Huawei Message Received", e.getMessage());
        }

    }

    private void handleSharedPayment(final JSONObject data) {
        new Handler(Looper.getMainLooper()).post(new BaseHuaweiMessagingService$3(this, data));
    }

    protected abstract jf.d createIntentFactory();

    protected abstract void onPaymentResult(PaymentAccount payment, String msg);

    protected abstract void onCommentReceived(CommentPayload payload);

    public static class PaymentInfo {

        @SerializedName("payment_user_email")
        @Expose
        public String paymentUserEmail;

        @SerializedName("payment_hash_key")
        @Expose
        public String paymentHashKey;
    }
}
