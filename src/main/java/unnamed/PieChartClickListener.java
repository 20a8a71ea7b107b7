/*
 * A tap starts the PieChart activity with the range and flow chosen on the Statistic screen.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.jaldavel.android.Statistic;
import com.jaldavel.rpt.PieChart;

/**
 * Opens the pie chart for the range and flow chosen on Statistic.
 */
public class PieChartClickListener implements View.OnClickListener {
	private final Statistic statistic;

	public PieChartClickListener(Statistic statistic) {
		this.statistic = statistic;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(statistic, PieChart.class);
		// The filter extras are copied into the intent before the activity starts.
		Statistic.putFilterExtras(statistic, intent);
		statistic.startActivity(intent);
	}
}
