/*
 * Turns shared-payment results and comments from Huawei pushes into grouped notifications. Each
 * event posts two notifications: a group summary tagged with a group key, and an untagged big-text
 * detail notification, both using the same numeric id. A tap opens the target screen on top of the
 * chosen home screen through a one-shot, immutable PendingIntent. Comments by the current user are
 * skipped. When the comments screen already shows the record, a local broadcast refreshes it
 * instead of notifying.
 */
package com.jaldavel.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordActivity;
import com.jaldavel.android.account.AccountDetailActivity;
import com.jaldavel.comment.CommentsActivity;

import unnamed.MoneyUtils;
import unnamed.DatabaseManager;
import unnamed.HomeIndexPrefs;
import unnamed.NotificationHelper;
import unnamed.InvoiceTable;
import unnamed.Record;
import unnamed.SyncHelper;

public class MyHuaweiMessagingService extends BaseHuaweiMessagingService {

    @Override
    protected NotificationCompat.Builder createIntentFactory() {
        return NotificationHelper.createBuilder(getApplicationContext());
    }

    @Override
    protected void onPaymentResult(InvoiceTable payment, String msg) {

        // A null or empty result text posts nothing.
        if (msg == null || msg.isEmpty())
            return;

        Context context = getApplicationContext();
        String resultStr = context.getString(R.string.share_account);
        // The payment's remark at row 0 serves as both the notification group key and the
        // summary's tag.
        String accName = payment.getRemark(0);

        Notification summary = NotificationHelper.createBuilder(context)
                .setContentTitle(resultStr)
                .setContentText(msg)
                .setContentIntent(createAccountIntent(context, payment))
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(accName)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setNumber(0)
                .build();

        // The detail notification repeats the summary's title, text and tap target, adds the
        // big-text style, and alerts only once when it is replaced.
        Notification notification = NotificationHelper.createBuilder(context)
                .setContentTitle(resultStr)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(resultStr).bigText(msg))
                .setContentIntent(createAccountIntent(context, payment))
                .setGroup(accName)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The summary is tagged with the account key and uses the payment id, so each post
        // replaces the previous summary.
        notificationManager.notify(accName, payment.getSerial(0), summary);
        // Posted without a tag, so despite the shared id it does not collide with the tagged
        // summary. A later result for the same payment replaces this detail.
        notificationManager.notify(payment.getSerial(0), notification);
    }

    @Override
    protected void onCommentReceived(final CommentPayload payload) {

        // Without SyncHelper info there is no user to compare against, so the comment is ignored.
        SyncHelper.Info user = SyncHelper.getInfo(getBaseContext());
        if (user == null)
            return;

        // Comments written by this user raise nothing.
        if (user.userId.equals(payload.getCommentMail()))
            return;

        final int notificationID;
        final String recordHashKey = payload.getRecordHashKey();
        final String paymentHash;
        final Record record;

        // the notification id range depends on whether the user owns the record
        if (user.userId.equals(payload.getOwnerMail())) {

            // The owner looks the record up with false as the second argument, and a sharer looks
            // it up with true. If no record is found, no notification is raised.
            record = DatabaseManager.getInstance().findRecord(recordHashKey, false);
            if (record == null)
                return;

            // Owner ids count down from Integer.MAX_VALUE, e.g. record id 5 gives 2147483642,
            // which stays non-negative for non-negative record ids.
            notificationID = Integer.MAX_VALUE - record.getId();
            paymentHash = null;
        } else {
            // Only the sharer path keeps the payment hash. The owner path leaves it null, so the
            // comment intent carries no payment extras.
            paymentHash = payload.getPaymentHashKey();

            record = DatabaseManager.getInstance().findRecord(recordHashKey, true);
            if (record == null)
                return;

            // Sharer ids count up from Integer.MIN_VALUE, e.g. record id 5 gives -2147483643. For
            // record ids from 0 to Integer.MAX_VALUE these stay negative, so they never meet the
            // owner range.
            notificationID = record.getId() + Integer.MIN_VALUE;
        }

        // if user is at the comment panel (CommentsActivity holds the record key while it is
        // visible), refresh the list
        // otherwise, raise comment notification
        if (recordHashKey.equals(MoneyUtils.commentRecordHashKey)) {
            // Sent through LocalBroadcastManager, so the broadcast stays inside this app and
            // carries no extras.
            Intent intent = new Intent("com.jaldavel.ACTION_UPDATE_COMMENT");
            LocalBroadcastManager.getInstance(MyHuaweiMessagingService.this).sendBroadcast(intent);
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
                                         final Record record) {

        Notification summary = NotificationHelper.createBuilder(context)
                .setContentTitle(commentUserName)
                .setContentText(commentContent)
                .setContentIntent(createCommentIntent(context, recordHashKey, ownerMail, paymentHash, notificationID))
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setGroup(recordHashKey)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setNumber(0)
                .build();

        Notification notification = NotificationHelper.createBuilder(context)
                .setContentTitle(commentUserName)
                .setContentText(commentContent)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(commentUserName).bigText(commentContent))
                .setContentIntent(createCommentIntent(context, recordHashKey, ownerMail, paymentHash, notificationID))
                .setGroup(recordHashKey)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Uses the same tag and id scheme as payment results: the summary is tagged by record key,
        // and the untagged detail shares the per-record id, so a newer comment replaces the older
        // detail.
        notificationManager.notify(recordHashKey, notificationID, summary);
        notificationManager.notify(notificationID, notification);
    }

    private PendingIntent createCommentIntent(Context context,
                                              String recordHashKey,
                                              String ownerMail,
                                              String paymentHash,
                                              int notificationID) {

        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("EXTRA_RECORD_HASH_KEY", recordHashKey);
        // Payment extras are added only for comments on a shared record, and owner comments carry
        // just the record key.
        if (paymentHash != null) {
            intent.putExtra("EXTRA_PAYMENT_USER_EMAIL", ownerMail);
            intent.putExtra("EXTRA_PAYMENT_HASH_KEY", paymentHash);
        }

        Intent backIntent = createHomeIntent(context);

        // The home intent lies beneath CommentsActivity, so Back from the comments returns to the
        // home screen. Using notificationID as the request code keeps each record's PendingIntent
        // separate.
        return PendingIntent.getActivities(context,
                notificationID,
                new Intent[]{backIntent, intent},
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private PendingIntent createAccountIntent(Context context, InvoiceTable payment) {

        Intent intent = new Intent(context, AccountDetailActivity.class);
        intent.putExtra("ACCOUNT_ID_KEY", payment.getSerial(0));
        intent.putExtra("SHARED_ACCOUNT_EMAIL", payment.getSpec(0));
        intent.putExtra("EXTRA_SHARED_ACCOUNT_HASH_KEY", payment.getRemark(0));
        intent.putExtra("ACCOUNT_TYPE_KEY", AccountDetailActivity.sharedAccountType);

        Intent backIntent = createHomeIntent(context);

        // The payment id serves as the request code, keeping one PendingIntent per account.
        return PendingIntent.getActivities(context,
                payment.getSerial(0),
                new Intent[]{backIntent, intent},
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private Intent createHomeIntent(Context context) {

        Intent intent = new Intent();
        // This intent forms the bottom of the launched back stack and starts it in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int dualLayoutAPI = HomeIndexPrefs.getHomeIndex(context);
        // A layout value of 0 selects the records home (RecordActivity); any other value selects
        // the accounts home (AccountManagement).
        if (dualLayoutAPI == 0)
            intent.setClass(context, RecordActivity.class);
        else
            intent.setClass(context, AccountManagement.class);

        return intent;
    }
}
