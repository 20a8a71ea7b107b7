/*
 * OK applies the chosen filters through CurveChartActivity's static method; cancel leaves the
 * current filters as they are.
 */
package unnamed;

import com.jaldavel.android.Statistic;
import com.jaldavel.rpt.CurveChartActivity;

/**
 * Statistic's filter dialog: on OK the choices become the charts' filters.
 */
public class FilterDialogCallback implements TransactionFilterDialog.FilterListener {

	public FilterDialogCallback(Statistic statistic) {
	}

	@Override
	public void onOK() {
		CurveChartActivity.applyFilterDialog();
	}

	@Override
	public void onCancel() {
	}
}
