/*
 * Checks the typed name against the old one and copies the dialog fields into an InvoiceDetail.
 * AccountManagement then adds or updates the account, and the dialog is dismissed and the name
 * reported to the callback. Early returns leave the dialog open and report nothing.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.R;

/**
 * OK button of the account dialog (add_new_account). Reads the fields into the account (a new one
 * when account is null), checks the name, then adds or updates it with its initial amount in the
 * dialog's currency. A read-only dialog just closes. The dialog stays open while the name is
 * invalid (its buttons do not dismiss by themselves).
 */
public class UpdateAccountClickListener implements DialogInterface.OnClickListener {

	private final boolean readonly;
	private final View dialogView;
	private final InvoiceDetail account;
	private final Context context;
	private final EditText billDateView, payDateView, remarkView;
	private final AccountDialogCallback callback;

	public UpdateAccountClickListener(boolean readonly, View dialogView, InvoiceDetail account, Context context,
			EditText billDateView, EditText payDateView, EditText remarkView, AccountDialogCallback callback) {
		this.readonly = readonly;
		this.dialogView = dialogView;
		this.account = account;
		this.context = context;
		this.billDateView = billDateView;
		this.payDateView = payDateView;
		this.remarkView = remarkView;
		this.callback = callback;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (readonly) {
			dialog.dismiss();
			if (callback != null) {
				callback.onCancel();
			}
			return;
		}
		String name = ((EditText) dialogView.findViewById(R.id.account_name)).getText().toString().trim();
		// A new account has no old name, so the name is checked against the empty string instead.
		String oldName = account == null ? "" : account.itemName;
		if (!AccountManagement.validateName(oldName, name, context)) {
			return;
		}
		// The fields below overwrite the edited account in place, or fill the new item.
		InvoiceDetail item = account != null ? account : new InvoiceDetail(0, name, "0", null);
		item.itemName = name;
		// The InvoiceDetail fields carry the account data: the spinner position goes in quantity,
		// the parsed bill-date text in price, the pay-date text in sequence and the remark in
		// unit.
		item.quantity = ((Spinner) dialogView.findViewById(R.id.spinnner)).getSelectedItemPosition();
		item.price = MoneyUtils.parseIntSafe(billDateView.getText().toString().trim());
		item.sequence = MoneyUtils.parseIntSafe(payDateView.getText().toString().trim());
		item.unit = remarkView.getText().toString();
		// A checked inclTotal stores 0 and an unchecked one stores 1.
		item.stock = ((CheckBox) dialogView.findViewById(R.id.inclTotal)).isChecked() ? 0 : 1;
		item.spec = AccountManagement.getCurrencyCode();
		String amount = ((EditText) dialogView.findViewById(R.id.amount)).getText().toString().trim();
		// An empty amount field is sent as "0".
		amount = amount.length() == 0 ? "0" : amount;
		if (account == null) {
			AccountManagement.addAccount(item, amount, context);
		} else {
			AccountManagement.updateAccount(item, oldName, amount, context);
		}
		dialog.dismiss();
		if (callback != null) {
			// onOK gets null first and the new name second.
			callback.onOK(null, name);
		}
	}
}
