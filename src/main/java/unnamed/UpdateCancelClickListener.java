/*
 * Dismisses first and then tells the callback, if any, through onCancel; without a callback the
 * click only closes the dialog.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Cancel button of the account dialogs. Their buttons no longer dismiss by themselves
 * (AppUtils.replaceDialogHandler), so this closes the dialog.
 */
public class UpdateCancelClickListener implements DialogInterface.OnClickListener {

	private final AccountDialogCallback callback;

	public UpdateCancelClickListener(AccountDialogCallback callback) {
		this.callback = callback;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (callback != null) {
			callback.onCancel();
		}
	}
}
