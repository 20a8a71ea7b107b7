package com.jaldavel.fcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.json.JSONObject;

import unnamed.DatabaseManager;
import unnamed.GoogleAccountPrefs;
import unnamed.InvoiceTable;
import unnamed.SharedPaymentRequest;
import unnamed.AutoSyncHelper;

/**
 * Shared-payment push, run on the main thread: fetches the result text of each payment named in
 * payment_info and hands it to onPaymentResult through BaseHuaweiMessagingService$3$1. A payment
 * not stored locally triggers one sync instead.
 */
class BaseHuaweiMessagingService$3 implements Runnable {

    final BaseHuaweiMessagingService this$0;
    private final JSONObject data;

    BaseHuaweiMessagingService$3(BaseHuaweiMessagingService this$0, JSONObject data) {
        this.this$0 = this$0;
        this.data = data;
    }

    @Override
    public void run() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this$0.getBaseContext());
        // Without a stored auth token the shared payments cannot be fetched, so the push is dropped.
        String tokenId = GoogleAccountPrefs.getGoogleToken(pref);
        if (tokenId == null)
            return;

        BaseHuaweiMessagingService.PaymentInfo[] paymentInfos = new Gson().fromJson(
                data.optString("payment_info", null), BaseHuaweiMessagingService.PaymentInfo[].class);
        if (paymentInfos == null)
            return;
        for (BaseHuaweiMessagingService.PaymentInfo paymentInfo : paymentInfos) {
            InvoiceTable payment = DatabaseManager.getInstance().getSharedPayment(
                    paymentInfo.paymentHashKey, paymentInfo.paymentUserEmail);
            if (payment.getSize() == 0) {
                // payment not found locally, run a sync
                AutoSyncHelper.sendBackupNotification(this$0.getApplicationContext(), AutoSyncHelper.getGoogleAccount(this$0.getApplicationContext()),
                        DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
                return;
            }
            new SharedPaymentRequest(this$0.getApplicationContext(), tokenId).fetch(payment, true,
                    new BaseHuaweiMessagingService$3$1(this, payment));
        }
    }
}
