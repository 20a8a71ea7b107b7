/*
 * Reports the cancel to the filter listener, then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.jaldavel.android.AccountManagement;

/**
 * Cancel button of the account filter dialog.
 */
public class FilterCancelClickListener implements View.OnClickListener {

	private final AccountFilterDialog.FilterListener callback;
	private final Dialog dialog;

	public FilterCancelClickListener(AccountManagement am, AccountFilterDialog.FilterListener callback, Dialog dialog) {
		this.callback = callback;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		// The callback runs while the dialog is still showing, before the dismiss.
		callback.onCancel();
		dialog.dismiss();
	}
}
