/*
 * Adds a banner ad to the comment record list and opens a record dialog when a record is tapped.
 * The ad is attached after the base onCreate, paused and resumed with the activity, and released
 * in onDestroy before the base class tears down. Ad setup runs even when the base class has shown
 * its empty state.
 */
package com.jaldavel.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaldavel.android.R;

import unnamed.BannerAd;
import unnamed.CommentRecordItem;
import unnamed.Record;
import unnamed.RecordDialog;
import unnamed.RecordDialogFactory;

public class CommentRecordWithAdActivity extends BaseCommentRecordActivity {
	private BannerAd adController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		adController = new BannerAd();
		adController.attach(this);
	}
	
	/**
	 * Nulling the controller makes a repeated call skip destroy. The ad container is hidden only
	 * when the layout has one.
	 */
	protected void releaseAd() {
		if (adController != null) {
			adController.destroy();
			adController = null;
		}
		
		View adView = findViewById(R.id.ad_layout);
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (adController != null) {
			adController.resume();
		}
	}
	
	@Override
	public void onPause() {
		if (adController != null) {
			adController.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		releaseAd();
		super.onDestroy();
	}

	@Override
	public void onRecordSelected(CommentRecordItem record) {
		RecordDialogFactory.create(record.getRecord(), new RecordDialog.Listener() {
			@Override
			public void onDismissed() {
				// Dismissing the dialog re-queries the list so it reflects any change made while
				// the dialog was open.
				invalidateRecords();
			}

			@Override
			public Intent createCommentIntent(Context context, Record record, boolean startKeyboard) {
				// The comments screen receives the record's getInPaymentNote value as its record
				// key, plus whether to open the keyboard.
				Intent intent = new Intent(context, CommentsActivity.class);
				intent.putExtra("EXTRA_RECORD_HASH_KEY", record.getInPaymentNote());
				intent.putExtra("EXTRA_SHOW_KEYBOARD", startKeyboard);

				return intent;
			}

			@Override
			public void onRecordSaved(Record record) {}

			@Override
			public void onRecordOpened(Record record) {}

			@Override
			public void onRecordDeleted(Record record) {}

			@Override
			public void onRecordShared(Record record) {}

			@Override
			public void onCommentCount(int userCount) {}

			@Override
			public void onRecordUpdated(Record record, RecordDialog dialog) {}

			@Override
			public void onRecordRemoved(Record record, RecordDialog dialog) {}
		}).show(getSupportFragmentManager(), "");
	}
}
