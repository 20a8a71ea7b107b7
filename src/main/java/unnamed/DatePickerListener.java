/*
 * Writes a date picked in a DatePickerDialog into Statistic through its static setters, then
 * redraws the date buttons.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.jaldavel.android.Statistic;

/**
 * Stores the picked date (0-based month, as DatePicker gives it) in one end of Statistic's range
 * and redraws its date buttons.
 */
public class DatePickerListener implements DatePickerDialog.OnDateSetListener {
	private final Statistic statistic;
	private final DateField dateField;

	public DatePickerListener(Statistic statistic, DateField dateField) {
		this.statistic = statistic;
		this.dateField = dateField;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		if (dateField == DateField.STARTDATE) {
			Statistic.setStartYear(statistic, year);
			Statistic.setStartMonth(statistic, month);
			Statistic.setStartDay(statistic, day);
		} else {
			Statistic.setEndYear(statistic, year);
			Statistic.setEndMonth(statistic, month);
			Statistic.setEndDay(statistic, day);
		}
		// Called only after all three setters have run, so the buttons never show half of the new
		// date.
		Statistic.refreshDates(statistic);
	}
}
