/*
 * Launches CurveChartActivity from the Statistic screen. Statistic.putFilterExtras first copies
 * the screen's current filter into the intent, so the chart starts with that selection.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.jaldavel.android.Statistic;
import com.jaldavel.rpt.CurveChartActivity;

/**
 * Opens the curve (trends) chart for the range and flow chosen on Statistic.
 */
public class TrendsClickListener implements View.OnClickListener {
	private final Statistic statistic;

	public TrendsClickListener(Statistic statistic) {
		this.statistic = statistic;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(statistic, CurveChartActivity.class);
		Statistic.putFilterExtras(statistic, intent);
		statistic.startActivity(intent);
	}
}
