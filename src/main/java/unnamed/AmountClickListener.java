/*
 * Pre-fills CalculatorDialog with the field's current text and, on OK, replaces the field's text
 * with the dialog's result; a cancel leaves the field unchanged.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * Opens the calculator keypad on an amount field and writes the result back into it.
 */
public class AmountClickListener implements View.OnClickListener {

	private final Context context;
	private final EditText amountView;

	public AmountClickListener(Context context, EditText amountView) {
		this.context = context;
		this.amountView = amountView;
	}

	public void onClick(View v) {
		// A new dialog is made on every click, seeded with the field's text at that moment.
		new CalculatorDialog(context, amountView.getText().toString(), new AppUtils.InputCallback() {
			public boolean onOK(String input) {
				amountView.setText(input);
				return true;
			}

			public void onCancel() {
			}
		});
	}
}
