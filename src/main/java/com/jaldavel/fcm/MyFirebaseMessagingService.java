/*
 * Forwards Firebase push events to the notification code of MyHuaweiMessagingService, so both push
 * providers raise the same notifications. Each call wraps this service in a fresh Notifier whose
 * base context is this service, so the Huawei code's Context calls reach a live context. Comment
 * pushes are repacked into a JSONObject under the Huawei field names and handed over as a
 * BaseHuaweiMessagingService.CommentPayload.
 */
package com.jaldavel.fcm;

import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

import unnamed.InvoiceTable;

/**
 * The Firebase push service: it raises the same notifications and broadcasts as the Huawei one,
 * through MyHuaweiMessagingService's code running on this service's context.
 */
public class MyFirebaseMessagingService extends BaseFirebaseMessagingService {

    /**
     * Exists only to call attachBaseContext, which ContextWrapper keeps protected.
     */
    private static class Notifier extends MyHuaweiMessagingService {
        Notifier(Context base) {
            attachBaseContext(base);
        }
    }

    @Override
    protected NotificationCompat.Builder createIntentFactory() {
        return new Notifier(this).createIntentFactory();
    }

    @Override
    protected void onPaymentResult(InvoiceTable payment, String msg) {
        new Notifier(this).onPaymentResult(payment, msg);
    }

    @Override
    protected void onCommentReceived(CommentPayload payload) {
        try {
            JSONObject data = new JSONObject().put("push_comment", "true")
                    .put("comment_mail", payload.getCommentMail())
                    .put("comment_user_name", payload.getCommentUserName())
                    .put("comment_content", payload.getCommentContent())
                    .put("record_hash_key", payload.getRecordHashKey())
                    .put("owner_mail", payload.getOwnerMail())
                    .put("payment_hash_key", payload.getPaymentHashKey());
            new Notifier(this).onCommentReceived(new BaseHuaweiMessagingService.CommentPayload(data));
        } catch (Exception e) {
            Log.e("Firebase Message Received", e.getMessage());
        }
    }
}
