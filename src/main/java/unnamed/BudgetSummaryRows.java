/*
 * Fills three slots with a budget summary: the expense budget read from default shared
 * preferences, the expense sum the database returns for today's date string, and a balance of
 * budget minus expense, each formatted as currency.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jaldavel.android.R;

import java.util.Calendar;

public class BudgetSummaryRows extends SlotBuffer {

	public BudgetSummaryRows(Context context) {
		super(context);
	}

	@Override
	public void reset() {
		String today = MoneyUtils.formatYyyyMmdd(Calendar.getInstance());
		// A missing preference falls back to "0", which the check below treats as no budget set.
		String expenseBudget = MoneyUtils.toPlainDecimal(PreferenceManager.getDefaultSharedPreferences(this.context).getString("totalExpenseBudget",
				"0"));
		this.names[0] = this.context.getResources().getString(R.string.budget).toString();
		this.values[0] = AppUtils.formatCurrency(expenseBudget);
		// Any budget below 0.0001, including the "0" default, replaces the amount with the
		// set-budget prompt. Slot 2's balance is still computed from the raw budget value.
		if (MoneyUtils.compareDecimal(expenseBudget, "0.0001") == -1)
			this.values[0] = this.context.getResources().getString(R.string.summaryPage_set_budget).toString();
		this.names[1] = this.context.getResources().getString(R.string.expense).toString();
		String expense = DatabaseManager.getInstance().sumExpenseForPeriodFiltered(today, null, null, null, null, null, null, true, false);
		this.values[1] = AppUtils.formatCurrency(expense);
		this.names[2] = this.context.getResources().getString(R.string.balance).toString();
		this.values[2] = AppUtils.formatCurrency(MoneyUtils.subtractDecimal(expenseBudget, expense));
	}
}
