/*
 * Launches BarChartActivity from the Statistic screen. Statistic.putFilterExtras first copies the
 * screen's current filter into the intent, so the chart opens with that selection.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.jaldavel.android.Statistic;
import com.jaldavel.rpt.BarChartActivity;

/**
 * Opens the bar (status) chart for the range and flow chosen on Statistic.
 */
public class StatusClickListener implements View.OnClickListener {
	private final Statistic statistic;

	public StatusClickListener(Statistic statistic) {
		this.statistic = statistic;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(statistic, BarChartActivity.class);
		Statistic.putFilterExtras(statistic, intent);
		statistic.startActivity(intent);
	}
}
