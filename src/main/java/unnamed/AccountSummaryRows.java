/*
 * Fills three name/value slots from the payments table: slot i gets payment i's name and its code
 * formatted as currency, and any slot at or past the table's size is set to empty strings.
 */
package unnamed;

import android.content.Context;

public class AccountSummaryRows extends SlotBuffer {

	public AccountSummaryRows(Context context) {
		super(context);
	}

	@Override
	public void reset() {
		InvoiceTable payments = DatabaseManager.getInstance().getAllPayments();
		for (int i = 0; i < 3; i++) {
			if (i >= payments.getSize()) {
				this.names[i] = "";
				this.values[i] = "";
				continue;
			}
			this.names[i] = payments.getName(i);
			this.values[i] = AppUtils.formatCurrency(payments.getCode(i));
		}
	}
}
