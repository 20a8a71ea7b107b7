/*
 * Shares its lists with AccountManagement: reload refills AccountManagement's account and card
 * lists in place and keeps the shared payments itself, and getCount, isEnabled and getView read
 * those lists through resolvePosition. In filter mode reload loads all payments instead, and the
 * tick state lives in AccountManagement.selectedFlags, indexed by row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of AccountManagement's list, in the sections resolvePosition names: the user's accounts, a
 * header and the e-invoice (type 3) accounts when there are any, then a header and the accounts
 * others share with the user. In filter mode (initFilter) it is one flat list of all accounts
 * with a check box each, ticked by AccountManagement.selectedFlags.
 */
public class AccountListAdapter extends BaseAdapter {

	private final AccountManagement am;
	private final Context context;
	private InvoiceTable accountList;
	/**
	 * Set only by initFilter; it decides what accountList holds and how positions map to rows.
	 */
	private boolean filterMode = false;

	public AccountListAdapter(AccountManagement am, Context context) {
		this.am = am;
		this.context = context;
		reload();
	}

	@SuppressWarnings("unchecked")
	public void reload() {
		DatabaseManager db = DatabaseManager.getInstance();
		if (filterMode) {
			accountList = db.getAllPayments();
			return;
		}
		List<InvoiceDetail> accounts = AccountManagement.getAccounts(am);
		List<InvoiceDetail> cards = AccountManagement.getCardAccounts(am);
		// Cleared first so that a repeated reload does not add the accounts twice.
		accounts.clear();
		cards.clear();
		InvoiceTable all = db.getAllPayments();
		for (int i = 0; i < all.getSize(); i++) {
			// A quantity of 3 sends the account to the card list; every other value goes to the
			// main list.
			InvoiceDetail account = all.getItem(i);
			(account.quantity == 3 ? cards : accounts).add(account);
		}
		accountList = db.getSharedPayments();
	}

	public InvoiceTable getAccountList() {
		return accountList;
	}

	/**
	 * Switches to filter mode. Rows without a flag start ticked; the select-all box is ticked
	 * when every row is.
	 */
	public void initFilter(List<Boolean> flags, View dialogView) {
		filterMode = true;
		reload();
		// A null flag list starts empty; a given list is used as it is, so its ticks for the first
		// rows are kept.
		am.selectedFlags = flags == null ? new ArrayList<Boolean>() : flags;
		// Padding with true: two flags for five rows keeps those two and adds three ticked ones.
		while (am.selectedFlags.size() < getCount()) {
			am.selectedFlags.add(true);
		}
		((CheckBox) dialogView.findViewById(R.id.checkbox)).setChecked(!am.selectedFlags.subList(0, getCount()).contains(false));
	}

	public int getCount() {
		if (filterMode) {
			return accountList.getSize();
		}
		int cards = AccountManagement.getCardAccounts(am).size();
		int shared = accountList.getSize();
		// A header counts only for a non-empty section: 4 accounts, 2 cards and no shared accounts
		// give 4 + 3 + 0 = 7 rows.
		return AccountManagement.getAccounts(am).size() + (cards > 0 ? cards + 1 : 0) + (shared > 0 ? shared + 1 : 0);
	}

	public Object getItem(int position) {
		// Rows carry no item object, so the position itself is returned.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows (index 0 in sections 1 and 2) are disabled so they take no clicks; every
		// filter row is enabled.
		return filterMode || am.resolvePosition(position).section == 0 || am.resolvePosition(position).index > 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so each path sets every view state it relies on; the icon hidden for
		// a header is made visible again for an account.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.account_row, parent, false);
		ImageView icon = (ImageView) row.findViewById(R.id.account_icon);
		TextView name = (TextView) row.findViewById(R.id.account_name);
		TextView balance = (TextView) row.findViewById(R.id.account_balance);
		CheckBox check = (CheckBox) row.findViewById(R.id.account_check);
		check.setVisibility(filterMode ? View.VISIBLE : View.GONE);
		InvoiceDetail account;
		if (filterMode) {
			account = accountList.getItem(position);
			check.setChecked(am.selectedFlags.get(position));
		} else {
			ListPosition p = am.resolvePosition(position);
			if (p.section != 0 && p.index == 0) {
				icon.setVisibility(View.GONE);
				balance.setText("");
				name.setText(p.section == 1 ? R.string.e_invoice : R.string.share_account);
				return row;
			}
			account = p.section == 0 ? (InvoiceDetail) AccountManagement.getAccounts(am).get(p.index)
					: p.section == 1 ? (InvoiceDetail) AccountManagement.getCardAccounts(am).get(p.index - 1)
					: accountList.getItem(p.index - 1);
		}
		Bitmap[] icons = AccountManagement.loadIcons(context);
		icon.setVisibility(View.VISIBLE);
		// A quantity outside the icon array falls back to the first icon instead of indexing past
		// its end.
		icon.setImageBitmap(icons[account.quantity >= 0 && account.quantity < icons.length ? account.quantity : 0]);
		name.setText(account.itemName);
		// The balance reads the currency symbol for spec followed by the formatted itemCode.
		balance.setText(MoneyUtils.currencySymbol(account.spec) + " " + MoneyUtils.formatAmount(account.itemCode));
		return row;
	}
}
