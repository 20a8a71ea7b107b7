/*
 * Collects the ticked accounts from the adapter's account list and passes them to the filter
 * listener.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * OK button of the account filter dialog: hands back the ticks with the ids and names of the
 * ticked accounts. At least one account must be ticked.
 */
public class FilterOkClickListener implements View.OnClickListener {

	private final AccountManagement am;
	private final AccountFilterDialog.FilterListener callback;
	private final Dialog dialog;

	public FilterOkClickListener(AccountManagement am, AccountFilterDialog.FilterListener callback, Dialog dialog) {
		this.am = am;
		this.callback = callback;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		InvoiceTable accounts = AccountManagement.getAdapter(am).getAccountList();
		List<Integer> ids = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		// selectedFlags is read by the same index as the account list, so both must hold the
		// accounts in the same order; the ids are the accounts' serials.
		for (int i = 0; i < accounts.getSize(); i++) {
			if (am.selectedFlags.get(i)) {
				ids.add(accounts.getSerial(i));
				names.add(accounts.getName(i));
			}
		}
		// With nothing ticked, a toast asks for one account and the dialog stays open.
		if (ids.isEmpty()) {
			Toaster.showToast(R.string.select_one, dialog.getContext());
			return;
		}
		// The whole flag list goes back, together with the ids and names of the ticked accounts in
		// list order.
		callback.onOK(am.selectedFlags, ids, names);
		dialog.dismiss();
	}
}
