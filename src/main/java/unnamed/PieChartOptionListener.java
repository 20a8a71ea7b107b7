/*
 * Handles a choice in the pie's flow dialog: the index is stored, the pie is reloaded and the
 * dialog closes.
 */
package unnamed;

import android.content.DialogInterface;

import com.jaldavel.rpt.PieChart;

/**
 * The pie chart's flow setting (0 expense, 1 income, 2 both): stores the choice and redraws.
 */
public class PieChartOptionListener implements DialogInterface.OnClickListener {
	private final PieChart pieChart;

	public PieChartOptionListener(PieChart pieChart) {
		this.pieChart = pieChart;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The chosen index is stored before loadData, so the reload and its title use it.
		PieChart.setSelectedSlice(which);
		pieChart.chartView.loadData();
		dialog.dismiss();
	}
}
