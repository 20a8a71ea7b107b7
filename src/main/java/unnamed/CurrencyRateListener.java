/*
 * Stores a picked currency code as AccountManagement's static currency code, then shows that
 * code's symbol on the button.
 */
package unnamed;

import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.CurrencyButton;

/**
 * Currency choice in the account dialog: it becomes the currency the account and its initial
 * amount are saved in. An account that already has records keeps its currency.
 */
public class CurrencyRateListener implements CurrencyButton.CurrencyRateListener {

	private final boolean isEditable;
	private final CurrencyButton currencyButton;

	public CurrencyRateListener(boolean isEditable, CurrencyButton currencyButton) {
		this.isEditable = isEditable;
		this.currencyButton = currencyButton;
	}

	public void onRateChanged(String currencyCode, String rate) {
		// The rate is not used. A null or empty code, or an account that is not editable, leaves
		// the stored code unchanged.
		if (isEditable && currencyCode != null && currencyCode.length() > 0) {
			AccountManagement.setCurrencyCode(currencyCode);
		}
		// Runs in every case, so the button always shows the symbol of the code currently stored.
		currencyButton.setText(MoneyUtils.currencySymbol(AccountManagement.getCurrencyCode()));
	}
}
