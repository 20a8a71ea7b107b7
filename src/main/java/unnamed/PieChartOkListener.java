/*
 * On OK, the dialog's filter choices are applied and the pie is reloaded; cancel changes nothing.
 */
package unnamed;

import com.jaldavel.rpt.CurveChartActivity;
import com.jaldavel.rpt.PieChart;

/**
 * The pie chart's filter dialog: on OK the choices become the charts' filters and the pie is
 * read again.
 */
public class PieChartOkListener implements TransactionFilterDialog.FilterListener {
	private final PieChart pieChart;

	public PieChartOkListener(PieChart pieChart) {
		this.pieChart = pieChart;
	}

	@Override
	public void onOK() {
		// The filters must be applied first, because loadData reads them from CurveChartActivity's
		// statics.
		CurveChartActivity.applyFilterDialog();
		pieChart.chartView.loadData();
	}

	@Override
	public void onCancel() {
	}
}
