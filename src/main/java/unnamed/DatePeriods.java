/*
 * Turns a monthly average, held as a decimal string, into yearly, daily and weekly figures,
 * formats them through the database's decimal setting, and compares any of the four against a
 * given daily average. All three derived figures are cached, so setBaseDate must run again
 * whenever the monthly value changes.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public class DatePeriods {
	private String firstDate;
	private String secondDate;
	private String thirdDate;
	private String baseDate;

	private final SQLiteDatabase database;

	public DatePeriods(SQLiteDatabase database, String monthAverage) {
		this.database = database;

		setBaseDate(monthAverage);
	}

	// first: yearly (monthly x 12)
	// second: daily (yearly / 365)
	// third: weekly (daily x 7)

	public void setBaseDate(String monthAverage) {
		// Order matters: the daily figure is divided from the yearly one and the weekly one
		// multiplied from the daily one, e.g. "300" gives 3600, then 3600 divided by 365, then
		// that times 7.
		firstDate = MoneyUtils.multiplyPlain(monthAverage, "12");
		baseDate = monthAverage;
		secondDate = MoneyUtils.divideToPlain(firstDate, "365");
		thirdDate = MoneyUtils.multiplyPlain(secondDate, "7");
	}

	public String getFirstTotal() {
		return NumberFormatter.formatByDecimalSetting(database, firstDate);
	}

	public String getSecondTotal() {
		return NumberFormatter.formatByDecimalSetting(database, secondDate);
	}

	public String getThirdTotal() {
		return NumberFormatter.formatByDecimalSetting(database, thirdDate);
	}

	public PeriodSummary getSummary(PeriodTypes.Period period, String todayAverage) {
		PeriodSummary output = new PeriodSummary();

		String periodAverage = null;

		switch (period) {
		case YEAR:
			periodAverage = firstDate;
			break;
		case MONTH:
			periodAverage = baseDate;
			break;
		case WEEK:
			periodAverage = thirdDate;
			break;
		case DAY:
			periodAverage = secondDate;
			break;
		}

		output.periodTotal = NumberFormatter.formatByDecimalSetting(database, periodAverage);
		output.grandTotal = NumberFormatter.formatByDecimalSetting(database, todayAverage);

		// For example a period average of 100 and a today value of 80 give a compared total of 20
		// and a difference of 20 divided by 100.
		String adversity = MoneyUtils.subtractPlain(periodAverage, todayAverage);
		output.comparedTotal = NumberFormatter.formatByDecimalSetting(database, adversity);

		output.difference = MoneyUtils.divideToPlain(adversity, periodAverage);

		return output;
	}

	public static class PeriodSummary {
		public String periodTotal;
		public String grandTotal;
		public String comparedTotal;
		public String difference;
	}
}
