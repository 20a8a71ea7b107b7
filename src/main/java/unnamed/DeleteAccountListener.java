/*
 * Mirrors DeleteAccountItemListener for an account the user owns, identified by its id instead of
 * a serial number.
 */
package unnamed;

import android.content.Context;

import com.jaldavel.android.R;

/**
 * Confirms deleting one of the user's own accounts; the database hides it when records still use
 * it.
 */
public class DeleteAccountListener implements AppUtils.ConfirmCallback {

	private final Context context;
	private final String accountName;
	private final AccountDialogCallback callback;
	private final int accountId;

	public DeleteAccountListener(Context context, String accountName, AccountDialogCallback callback, int accountId) {
		this.context = context;
		this.accountName = accountName;
		this.callback = callback;
		this.accountId = accountId;
	}

	public void onOK() {
		// The success toast always follows deletePayment.
		DatabaseManager.getInstance().deletePayment(accountId);
		Toaster.showToast(R.string.account_msg_delete_succeed, context);
		if (callback != null) {
			// Reports the name given at construction, with null as the first argument; a null
			// callback is allowed.
			callback.onOK(null, accountName);
		}
	}

	public void onCancel() {
		if (callback != null) {
			callback.onCancel();
		}
	}
}
