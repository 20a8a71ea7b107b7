/*
 * Transfer variant of BaseAddNewRecordFragment: it supplies the record type and the blue
 * drawables. Its amount text comes from whichever of the sum button and the from-amount button is
 * on screen. That text feeds the calculator toggle on reset, and on a rate change the source
 * account's currency is set or the given pair applied.
 */
package unnamed;

import com.jaldavel.android.R;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;

public class TransferRecordFragment extends BaseAddNewRecordFragment {

	@Override
	public void onRecordReset() {
		// The sum button is used when it is shown; otherwise the from-amount button supplies the
		// text. Both paths use mode 0.
		if (sumButton.isShown()) {
			clickedAmountIndex = 0;
			amountText = sumButton.getText().toString();
		} else {
			clickedAmountIndex = 0;
			amountText = fromAmountButton.getText().toString();
		}
		calculator.toggle(clickedAmountIndex, amountText,record, currencyId, destinationAccount);
	}

	@Override
	public AddNewRecordActivity.RecordType getRecordType() {
		return AddNewRecordActivity.RecordType.TRANSFER;
	}

	@Override
	protected int getStatusBackground() {
		return R.drawable.shape_corner_bottom_blue;
	}

	@Override
	protected int getPriceColor() {
		return R.drawable.billblue;
	}

	@Override
	public void onCurrencyRateChanged(String mainCurrency, String accCurrency) {
		if (sumButton.isShown()) {
			amountText = sumButton.getText().toString();
		} else {
			amountText = fromAmountButton.getText().toString();
		}
		// An empty main currency means the source account's brand is looked up by name; with no
		// match the currency stays as it was.
		if (mainCurrency.equals("")) {
			for (int i = 0; i < paymentList.getSize(); i++) {
				if (paymentList.getName(i).equals(sourceAccount)) {
					setCurrency(paymentList.getBrand(i));
					break;
				}
			}
		} else
			applyCurrency(mainCurrency, accCurrency);
	}
}
