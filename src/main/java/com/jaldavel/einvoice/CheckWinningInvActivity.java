/*
 * Free-version period pager screen with a banner ad that is resumed, paused and destroyed with the
 * activity. Tapping a record reaches showRecordDetail, which logs a tracking event and opens a
 * record dialog whose listener supplies the comment screen intent.
 */
package com.jaldavel.einvoice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jaldavel.comment.CommentsActivity;

import unnamed.AppUtils;
import unnamed.BannerAd;
import unnamed.Record;
import unnamed.RecordDialog;
import unnamed.RecordDialogFactory;

public class CheckWinningInvActivity extends BaseCheckWinningInvActivity {
    private BannerAd adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adBanner = new BannerAd();
        // Attached after the base onCreate has set the content view.
        adBanner.attach(this);
    }

    @Override
    public void onResume() {
        if (adBanner != null) {
            adBanner.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void showRecordDetail(final Record record) {
        AppUtils.trackEvent(this, AppUtils.CHECK_WINNING_INVOICE, "show detail record");

        RecordDialogFactory.create(record, new RecordDialog.Listener() {
            @Override
            public Intent createCommentIntent(Context context, Record record,
                                              boolean reply) {
                // The comment screen gets the record's getInPaymentNote value as its hash key and
                // opens the keyboard only when reply is true.
                Intent intent = new Intent(context, CommentsActivity.class);
                intent.putExtra("EXTRA_RECORD_HASH_KEY", record.getInPaymentNote());
                intent.putExtra("EXTRA_SHOW_KEYBOARD", reply);
                return intent;
            }

            @Override
            public void onRecordSaved(Record record) {
            }

            @Override
            public void onRecordUpdated(Record record, RecordDialog recordDialog) {
            }

            @Override
            public void onRecordDeleted(Record record) {
            }

            @Override
            public void onRecordRemoved(Record record, RecordDialog recordDialog) {
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onRecordShared(Record record) {
            }

            @Override
            public void onRecordOpened(Record record) {
            }

            @Override
            public void onCommentCount(int count) {
            }
        }).show(getSupportFragmentManager(), "");
    }

    @Override
    protected boolean isFreeVersion() {
        // Makes the base class load its free layout.
        return true;
    }
}
