package com.jaldavel.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.facebook.stetho.R;
import com.jaldavel.android.account.AccountDetailActivity;
import com.jaldavel.comment.CommentsActivity;
import com.jaldavel.home.HomeAccountActivity;
import com.jaldavel.home.HomeRecordActivity;

import unnamed.AppState;
import unnamed.CommentScreenTracker;
import unnamed.DataRepository;
import unnamed.LayoutPreference;
import unnamed.NotificationHelper;
import unnamed.PaymentAccount;
import unnamed.RecordItem;
import unnamed.UserManager;
import unnamed.jf;
import unnamed.ji;
import unnamed.pz;

public class MyHuaweiMessagingService extends BaseHuaweiMessagingService {

    @Override
    protected jf.d createIntentFactory() {
        return NotificationHelper.createBuilder(getApplicationContext());
    }

    @Override
    protected void onPaymentResult(PaymentAccount payment, String msg) {

        // An empty or missing result produces no notification.
        if (msg == null || msg.isEmpty())
            return;

        Context context = getApplicationContext();
        String resultStr = context.getString(R.style.Base_Widget_AppCompat_ActionButton);
        String accName = payment.hashKey;

        // A summary notification is posted together with the detailed one.
        Notification summary = NotificationHelper.createBuilder(context)
                .a((CharSequence) resultStr)
                .b((CharSequence) msg)
                .a(createAccountIntent(context, payment))
                .d(true)
                .b(accName)
                .d(0)
                .b(0)
                .b();

        Notification notification = NotificationHelper.createBuilder(context)
                .a((CharSequence) resultStr)
                .b((CharSequence) msg)
                .a(new jf.f().a(resultStr).b(msg))
                .a(createAccountIntent(context, payment))
                .b(accName)
                .d(0)
                .f(true)
                .d(true)
                .b();

        ji notificationManager = ji.a(context);
        // The summary id is the current time cut to 32 bits. Each post at a different millisecond
        // gets a new id, and the value may be negative.
        notificationManager.a((int)System.currentTimeMillis(), summary);
        // Keyed by payment id, so a newer result for the same payment replaces the older
        // notification.
        notificationManager.a(payment.id, notification);
    }

    @Override
    protected void onCommentReceived(final CommentPayload payload) {

        UserManager.User user = UserManager.getUser(getBaseContext());
        // With no signed-in user, comment pushes are ignored.
        if (user == null)
            return;

        // Comments the user wrote themselves raise nothing.
        if (user.email.equals(payload.getCommentMail()))
            return;

        final int notificationID;
        final String recordHashKey = payload.getRecordHashKey();
        final String paymentHash;
        final RecordItem record;

        // the notification id range depends on whether the user owns the record
        if (user.email.equals(payload.getOwnerMail())) {

            record = DataRepository.getInstance().findRecord(recordHashKey, false);
            if (record == null)
                return;

            // For id 5 this gives 2147483642. Ids for owned records count down from
            // Integer.MAX_VALUE.
            notificationID = Integer.MAX_VALUE - record.getId();
            // No payment hash means the comment intent carries no shared-payment extras.
            paymentHash = null;
        } else {
            paymentHash = payload.getPaymentHashKey();

            record = DataRepository.getInstance().findRecord(recordHashKey, true);
            if (record == null)
                return;

            // For id 5 this gives -2147483643. Non-negative ids for shared records stay in the
            // negative range, apart from the owner range.
            notificationID = record.getId() + Integer.MIN_VALUE;
        }

        // if user is at the comment panel, refresh the list
        // otherwise, raise comment notification
        if (CommentScreenTracker.isShowing() && recordHashKey.equals(AppState.commentRecordHashKey)) {
            // The open comment screen for this record refreshes instead of a notification being
            // raised.
            Intent intent = new Intent("com.jaldavel.ACTION_UPDATE_COMMENT");
            pz.a(MyHuaweiMessagingService.this).a(intent);
        } else {
            showCommentNotification(getBaseContext(),
                    payload.getCommentUserName(), payload.getCommentContent(),
                    recordHashKey, payload.getOwnerMail(), paymentHash, notificationID, record);
        }
    }

    private void showCommentNotification(final Context context,
                                         String commentUserName,
                                         String commentContent,
                                         final String recordHashKey,
                                         final String ownerMail,
                                         final String paymentHash,
                                         final int notificationID,
                                         final RecordItem record) {

        Notification summary = NotificationHelper.createBuilder(context)
                .a((CharSequence) commentUserName)
                .b((CharSequence) commentContent)
                .a(createCommentIntent(context, recordHashKey, ownerMail, paymentHash, notificationID))
                .d(true)
                .b(recordHashKey)
                .d(0)
                .b(0)
                .b();

        Notification notification = NotificationHelper.createBuilder(context)
                .a((CharSequence) commentUserName)
                .b((CharSequence) commentContent)
                .a(new jf.f().a(commentUserName).b(commentContent))
                .a(createCommentIntent(context, recordHashKey, ownerMail, paymentHash, notificationID))
                .b(recordHashKey)
                .d(0)
                .f(true)
                .d(true)
                .b();

        ji notificationManager = ji.a(context);
        notificationManager.a((int)System.currentTimeMillis(), summary);
        // Keyed by notificationID, so later comments on the same record replace the earlier
        // notification.
        notificationManager.a(notificationID, notification);
    }

    private PendingIntent createCommentIntent(Context context,
                                              String recordHashKey,
                                              String ownerMail,
                                              String paymentHash,
                                              int notificationID) {

        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("EXTRA_RECORD_HASH_KEY", recordHashKey);
        if (paymentHash != null) {
            intent.putExtra("EXTRA_PAYMENT_USER_EMAIL", ownerMail);
            intent.putExtra("EXTRA_PAYMENT_HASH_KEY", paymentHash);
        }

        // The home screen is placed beneath CommentsActivity, so Back from comments returns home.
        Intent backIntent = createHomeIntent(context);

        // notificationID is used as the request code, so each record gets its own PendingIntent.
        // FLAG_ONE_SHOT lets it be used only once.
        return PendingIntent.getActivities(context,
                notificationID,
                new Intent[]{backIntent, intent},
                PendingIntent.FLAG_ONE_SHOT
        );
    }

    private PendingIntent createAccountIntent(Context context, PaymentAccount payment) {

        Intent intent = new Intent(context, AccountDetailActivity.class);
        intent.putExtra("ACCOUNT_ID_KEY", payment.id);
        intent.putExtra("SHARED_ACCOUNT_EMAIL", payment.sharedEmail);
        intent.putExtra("EXTRA_SHARED_ACCOUNT_HASH_KEY", payment.hashKey);
        intent.putExtra("ACCOUNT_TYPE_KEY", AccountDetailActivity.TYPE_SHARED_ACCOUNT);

        Intent backIntent = createHomeIntent(context);

        // The payment id is the request code, keeping the intents for different payments apart.
        return PendingIntent.getActivities(context,
                payment.id,
                new Intent[]{backIntent, intent},
                PendingIntent.FLAG_ONE_SHOT
        );
    }

    private Intent createHomeIntent(Context context) {

        Intent intent = new Intent();
        // This is the first intent of the stack passed to getActivities, so it starts a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int dualLayoutAPI = LayoutPreference.getHomeLayout(context);
        // A layout value of 0 selects HomeRecordActivity; any other value selects
        // HomeAccountActivity.
        if (dualLayoutAPI == 0)
            intent.setClass(context, HomeRecordActivity.class);
        else
            intent.setClass(context, HomeAccountActivity.class);

        return intent;
    }
}
