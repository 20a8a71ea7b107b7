package com.jaldavel.einvoice;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.jaldavel.android.R;
import com.jaldavel.home.HomeAccountActivity;
import com.jaldavel.home.HomeRecordActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.AppHelper;
import unnamed.HomeMode;
import unnamed.Invoice;
import unnamed.InvoiceDatabase;
import unnamed.InvoiceMatcher;
import unnamed.InvoicePeriods;
import unnamed.InvoiceRecord;
import unnamed.TokenFetcher;
import unnamed.WinningInvoiceApi;
import unnamed.WinningResult;
import unnamed.ey;
import unnamed.fb;

/**
 * Checks the stored invoices of the current period against the winning list, one intent at a time
 * on the IntentService worker thread, under a foreground notification.
 */
public class CheckWinningInvoiceService extends IntentService {

    public CheckWinningInvoiceService() {
        super("CheckWinningInvoiceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ey.d builder = AppHelper.newNotificationBuilder(this)
                .a(getString(R.string.app_name))
                .b("發票對獎中")
                .d(true)
                .b(0);
        // The progress notification uses id 1 and the result uses id 2, so stopForeground(true)
        // removes only the progress one.
        startForeground(1, builder.b());

        Context context = this;
        InvoicePeriods.Period period = InvoicePeriods.of(Calendar.getInstance());
        File numberDir = new File(getFilesDir(), "winning_invoice_numbers");
        if (!numberDir.exists()) {
            numberDir.mkdirs();
        }
        // If a number file for the period key exists, no fetch is made and the progress
        // notification is removed at once.
        File numberFile = new File(numberDir, period.getKey() + ".txt");
        if (!numberFile.exists()) {
            fetchAndCheck(context, period);
        } else {
            stopForeground(true);
        }
    }

    private void fetchAndCheck(final Context context, final InvoicePeriods.Period period) {
        // Every outcome, whether token failure, list failure, error or success, ends with
        // stopForeground(true).
        TokenFetcher.getInstance(context).fetchToken(context, new TokenFetcher.Callback() {
            @Override
            public void onToken(final String token) {
                WinningInvoiceApi.fetchWinningList(
                        context, period.getKey(), WinningInvoiceApi.getAppId(context), token,
                        new WinningInvoiceApi.Listener<WinningResult>() {
                            @Override
                            public void onFailure(String msg) {
                                stopForeground(true);
                            }

                            @Override
                            public void onSuccess(WinningResult results) {
                                checkInvoices(context, period, results);
                                stopForeground(true);
                            }

                            @Override
                            public void onError(String msg) {
                                stopForeground(true);
                            }
                        });
            }

            @Override
            public void onFailure(String msg) {
                stopForeground(true);
            }
        });
    }

    private void checkInvoices(Context context, InvoicePeriods.Period period,
                               WinningResult result) {
        InvoiceRecord[] records = InvoiceDatabase.getInstance().queryRecords(
                period.getStart(), period.getEnd());
        List<InvoiceRecord> winningRecords = new ArrayList<>();
        for (InvoiceRecord record : records) {
            Invoice.Prize prize = InvoiceMatcher.create(
                    result, record.getInvoiceCode(), period.getKey(), record.getDateKey()).match();
            // NONE and EXCLUSIVE are not counted as wins.
            if (prize != Invoice.Prize.NONE && prize != Invoice.Prize.EXCLUSIVE) {
                winningRecords.add(record);
            }
        }
        // Counts every record of the period and the winners, e.g. 12 checked with 1 winning.
        showNotification(context,
                period.getTitlePrefix() + "發票對獎結果", String.format(Locale.getDefault(),
                        "共對了%d張發票，有%d張發票中獎", records.length, winningRecords.size()));
    }

    private void showNotification(Context context, String title, String text) {
        ey.d builder = AppHelper.newNotificationBuilder(context)
                .a(title)
                .b(text)
                .a(buildContentIntent(context))
                .d(true)
                .b(0);

        fb manager = fb.a(context);
        manager.a(2, builder.b());
    }

    private PendingIntent buildContentIntent(Context context) {
        Intent intent = new Intent(context, CheckWinningInvActivity.class);
        // Opens the results screen above the home screen, so Back lands on home. FLAG_ONE_SHOT
        // lets the notification's intent be used once.
        return PendingIntent.getActivities(
                context, 0, new Intent[]{createHomeIntent(context), intent},
                PendingIntent.FLAG_ONE_SHOT);
    }

    private Intent createHomeIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Home mode 0 opens the record home; any other value opens the account home.
        intent.setClass(context, HomeMode.current(context) == 0 ?
                HomeRecordActivity.class : HomeAccountActivity.class);
        return intent;
    }
}
