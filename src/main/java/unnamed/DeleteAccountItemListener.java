/*
 * Serves as the callback of a confirm dialog: OK deletes the account and reports back, cancel only
 * reports back.
 */
package unnamed;

import android.content.Context;

import com.jaldavel.android.R;

/**
 * Confirms removing an account another user shares with this one (the shared section of the
 * account list).
 */
public class DeleteAccountItemListener implements AppUtils.ConfirmCallback {

	private final Context context;
	private final InvoiceDetail account;
	private final AccountDialogCallback callback;

	public DeleteAccountItemListener(Context context, InvoiceDetail account, AccountDialogCallback callback) {
		this.context = context;
		this.account = account;
		this.callback = callback;
	}

	public void onOK() {
		// The shared account is deleted by its serial number.
		DatabaseManager.getInstance().deleteSharedPayment(account.serialNo);
		Toaster.showToast(R.string.account_msg_delete_succeed, context);
		if (callback != null) {
			// No account object is passed back, only the account's name; with a null callback both
			// reports are skipped.
			callback.onOK(null, account.itemName);
		}
	}

	public void onCancel() {
		if (callback != null) {
			callback.onCancel();
		}
	}
}
