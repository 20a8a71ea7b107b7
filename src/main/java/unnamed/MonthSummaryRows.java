/*
 * Fills three slots with income, expense and a balance of income minus expense, each formatted as
 * currency. It uses the database sums for today's date string. Unlike the budget rows, it passes
 * false as the first boolean flag to the expense sum.
 */
package unnamed;

import android.content.Context;

import com.jaldavel.android.R;

import java.util.Calendar;

public class MonthSummaryRows extends SlotBuffer {

	public MonthSummaryRows(Context context) {
		super(context);
	}

	@Override
	public void reset() {
		String today = MoneyUtils.formatYyyyMmdd(Calendar.getInstance());
		this.names[0] = this.context.getResources().getString(R.string.income).toString();
		String income = DatabaseManager.getInstance().sumIncomeForPeriodFiltered(today, null, null, null, null, null, null, false, false);
		this.values[0] = AppUtils.formatCurrency(income);
		this.names[1] = this.context.getResources().getString(R.string.expense).toString();
		String expense = DatabaseManager.getInstance().sumExpenseForPeriodFiltered(today, null, null, null, null, null, null, false, false);
		this.values[1] = AppUtils.formatCurrency(expense);
		this.names[2] = this.context.getResources().getString(R.string.balance).toString();
		this.values[2] = AppUtils.formatCurrency(MoneyUtils.subtractDecimal(income, expense));
	}
}
