/*
 * Background job that checks stored receipts against the current invoice period's winning numbers
 * and posts the outcome as a notification. onHandleIntent first shows a foreground notification.
 * It then runs the check only when no file named after the period key exists in
 * winning_invoice_numbers. The check fetches app info through S3Transfer, then the winning list
 * through the invoice API client, then matches each record of the period and reports the counts.
 */
package com.jaldavel.einvoice;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jaldavel.android.R;
import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.RecordActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.NotificationHelper;
import unnamed.HomeIndexPrefs;
import unnamed.AppInfo;
import unnamed.InvoiceApiClient;
import unnamed.DatabaseManager;
import unnamed.InvoicePeriods;
import unnamed.InvoiceResponse;
import unnamed.PrizeMatcher;
import unnamed.PrizeResult;
import unnamed.Record;
import unnamed.S3Transfer;
import unnamed.WinningNumbers;

public class CheckWinningInvoiceService extends IntentService {

    public CheckWinningInvoiceService() {
        super("CheckWinningInvoiceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("發票對獎中")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Notification id 1 marks work in progress and the result uses id 2, so removing the
        // foreground notification does not remove the result.
        startForeground(1, builder.build());

        Context context = this;
        InvoicePeriods.Period period = InvoicePeriods.of(Calendar.getInstance());
        File numberDir = new File(getFilesDir(), "winning_invoice_numbers");
        // Creates the directory on first run so the file check below has a parent.
        if (!numberDir.exists()) {
            numberDir.mkdirs();
        }
        File numberFile = new File(numberDir, period.getKey() + ".txt");
        // A file already present for this period's key ends the job without fetching anything.
        if (!numberFile.exists()) {
            fetchAndCheck(context, period);
        } else {
            stopForeground(true);
        }
    }

    private void fetchAndCheck(final Context context, final InvoicePeriods.Period period) {
        // Every outcome, whether app id failure, list error or success, ends with
        // stopForeground(true).
        S3Transfer.getInstance(context).downloadKey(context, new S3Transfer.TransferCallback() {
            @Override
            public void onSuccess(final AppInfo appInfo) {
                // The app info from the download is passed on to the winning-list request for the
                // same period key.
                InvoiceApiClient.getInstance().fetchWinningList(
                        context, period.getKey(), appInfo,
                        new InvoiceApiClient.ResultCallback<WinningNumbers>() {
                            @Override
                            public void onSuccess(WinningNumbers results) {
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
            public void onError2(Exception e) {
                stopForeground(true);
            }
        });
    }

    private void checkInvoices(Context context, InvoicePeriods.Period period,
                               WinningNumbers result) {
        // Records dated within the period's start and end are the candidates.
        Record[] records = DatabaseManager.getInstance().getRecordsBetween(
                period.getStart(), period.getEnd());
        List<Record> winningRecords = new ArrayList<>();
        int checked = 0;
        for (Record record : records) {
            // Only records that carry an invoice number (two letters, eight digits) are checked.
            if (record.getReceiptNum() == null || !record.getReceiptNum().matches("[A-Za-z]{2}\\d{8}")) {
                continue;
            }
            // checked counts only records that passed the number format test, e.g. "AB12345678",
            // not every record in the period.
            checked++;
            // Each invoice number is matched, together with the period key, against the fetched
            // winning numbers.
            PrizeResult.PrizeTier prize = PrizeMatcher.match(
                    new InvoiceResponse.Invoice(record.getReceiptNum(), period.getKey()), result).getTier();
            // NONE is not counted as a win.
            if (prize != PrizeResult.PrizeTier.NONE) {
                winningRecords.add(record);
            }
        }
        // Counts the period's invoices and the winners, e.g. 12 checked with 1 winning.
        showNotification(context,
                period.getTitlePrefix() + "發票對獎結果", String.format(Locale.getDefault(),
                        "共對了%d張發票，有%d張發票中獎", checked, winningRecords.size()));
    }

    /**
     * Posts under id 2, so a later run replaces an earlier result notification.
     */
    private void showNotification(Context context, String title, String text) {
        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(buildContentIntent(context))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.notify(2, builder.build());
    }

    /**
     * Tapping opens the home screen with CheckWinningInvActivity on top, so Back returns home.
     * FLAG_ONE_SHOT lets the pending intent be used only once.
     */
    private PendingIntent buildContentIntent(Context context) {
        Intent intent = new Intent(context, CheckWinningInvActivity.class);
        return PendingIntent.getActivities(
                context, 0, new Intent[]{createHomeIntent(context), intent},
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * HomeIndexPrefs index 0 selects RecordActivity as home and any other value selects
     * AccountManagement. NEW_TASK lets this root activity start from outside an activity.
     */
    private Intent createHomeIntent(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, HomeIndexPrefs.getHomeIndex(context) == 0 ?
                RecordActivity.class : AccountManagement.class);
        return intent;
    }
}
