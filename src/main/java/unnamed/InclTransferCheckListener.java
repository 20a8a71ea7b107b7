/*
 * Copies the checkbox state into the static CurveChartActivity.includeZero, which the charts read
 * later.
 */
package unnamed;

import android.widget.CompoundButton;

import com.jaldavel.android.Statistic;
import com.jaldavel.rpt.CurveChartActivity;

/**
 * Statistic's "include transfers" box: the charts read the choice from CurveChartActivity.
 */
public class InclTransferCheckListener implements CompoundButton.OnCheckedChangeListener {

	public InclTransferCheckListener(Statistic statistic) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The state is static and shared, so it affects every chart until the box is changed
		// again.
		CurveChartActivity.includeZero = isChecked;
	}
}
