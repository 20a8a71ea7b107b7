/*
 * Income variant of BaseAddNewRecordFragment: it supplies the record type and the green drawables.
 * On reset it toggles the calculator in mode 0 with the sum button text. On a rate change it takes
 * the destination account's currency, or applies the given pair when the main currency is
 * non-empty.
 */
package unnamed;

import com.jaldavel.android.R;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;

public class IncomeRecordFragment extends BaseAddNewRecordFragment {

	@Override
	public void onRecordReset() {
		clickedAmountIndex = 0;
		amountText = sumButton.getText().toString();
		// toggle closes and processes the keypad if it is open, otherwise opens it.
		calculator.toggle(clickedAmountIndex, amountText, record, currencyId, destinationAccount);
	}

	@Override
	public AddNewRecordActivity.RecordType getRecordType() {
		return AddNewRecordActivity.RecordType.INCOME;
	}

	@Override
	protected int getStatusBackground() {
		return R.drawable.shape_corner_bottom_green;
	}

	@Override
	protected int getPriceColor() {
		return R.drawable.billgreen_free;
	}

	@Override
	public void onCurrencyRateChanged(String mainCurrency, String accCurrency) {
		amountText = sumButton.getText().toString();
		// Unlike the expense screen, the lookup here matches the destination account; an unmatched
		// name leaves the currency unchanged.
		if (mainCurrency.equals("")) {
			for (int i = 0; i < paymentList.getSize(); i++) {
				if (paymentList.getName(i).equals(destinationAccount)) {
					setCurrency(paymentList.getBrand(i));
					break;
				}
			}
		} else
			applyCurrency(mainCurrency, accCurrency);
	}
}
