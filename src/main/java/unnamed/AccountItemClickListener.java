/*
 * Maps a list position to a section and an index through AccountManagement.resolvePosition and
 * starts AccountDetailActivity for it. Section 0 indexes the user's accounts directly, while
 * sections 1 and 2 have a header at index 0, so their accounts sit at index minus one.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.account.AccountDetailActivity;

/**
 * Opens the tapped account in AccountDetailActivity; a shared account opens as shared, with the
 * e-mail it is shared by. Header rows do nothing.
 */
public class AccountItemClickListener implements AdapterView.OnItemClickListener {

	private final AccountManagement am;

	public AccountItemClickListener(AccountManagement am) {
		this.am = am;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListPosition p = am.resolvePosition(position);
		if (p.section != 0 && p.index == 0) {
			return;
		}
		Intent intent = new Intent(am, AccountDetailActivity.class);
		// Shared accounts are read from the adapter's accountList, which holds the shared payments
		// outside filter mode; the e-mail extra comes from getSpec of the same row.
		if (p.section == 2) {
			InvoiceTable shared = AccountManagement.getAdapter(am).getAccountList();
			intent.putExtra("ACCOUNT_ID_KEY", shared.getSerial(p.index - 1));
			intent.putExtra("ACCOUNT_TYPE_KEY", AccountDetailActivity.sharedAccountType);
			intent.putExtra("SHARED_ACCOUNT_EMAIL", shared.getSpec(p.index - 1));
		} else {
			// The first e-invoice account is section 1, index 1, and is read from getCardAccounts
			// at 0.
			InvoiceDetail account = (InvoiceDetail) (p.section == 0 ? AccountManagement.getAccounts(am).get(p.index)
					: AccountManagement.getCardAccounts(am).get(p.index - 1));
			intent.putExtra("ACCOUNT_ID_KEY", account.serialNo);
		}
		am.startActivity(intent);
	}
}
