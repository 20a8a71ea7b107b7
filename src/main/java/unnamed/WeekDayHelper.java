/*
 * Static helpers for the calendar grid: weekday header labels indexed by Calendar day constants,
 * cell text and background colours, and the mapping from a header column to a weekday. The label
 * table is built on first use from the first caller's context and kept for the life of the
 * process.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;

import com.jaldavel.android.R;

import java.util.Calendar;

public class WeekDayHelper {
	private static String[] weekDayNames = null;

	private static String[] loadWeekDayNames(Context context) {
		// Indexed by Calendar constants 1 to 7, so slots 0, 8 and 9 stay null; the built-in labels
		// are all replaced by the resource array, which must hold at least seven entries starting
		// with Sunday.
		String[] output = new String[10];
		output[Calendar.SUNDAY] = "日";
		output[Calendar.MONDAY] = "一";
		output[Calendar.TUESDAY] = "二";
		output[Calendar.WEDNESDAY] = "三";
		output[Calendar.THURSDAY] = "四";
		output[Calendar.FRIDAY] = "五";
		output[Calendar.SATURDAY] = "六";

		String[] inputWeekDays = context.getResources().getStringArray(
				R.array.week_day);

		output[Calendar.SUNDAY] = inputWeekDays[0];
		output[Calendar.MONDAY] = inputWeekDays[1];
		output[Calendar.TUESDAY] = inputWeekDays[2];
		output[Calendar.WEDNESDAY] = inputWeekDays[3];
		output[Calendar.THURSDAY] = inputWeekDays[4];
		output[Calendar.FRIDAY] = inputWeekDays[5];
		output[Calendar.SATURDAY] = inputWeekDays[6];

		return output;
	}

	public static String getWeekDayName(int input, Context context) {
		if (weekDayNames == null) {
			weekDayNames = loadWeekDayNames(context);
		}

		return weekDayNames[input];
	}

	public static int getDimTextColor(boolean selected) {
		int output = Color.rgb(63, 63, 63);

		return output;
	}

	public static int getBrightTextColor(boolean selected) {
		int output = Color.WHITE;

		return output;
	}

	public static int getCellTextColor(boolean selected, boolean dim) {
		int output = Color.rgb(63, 63, 63);

		// Selected cells get a red-orange text colour; all others keep the dark grey.
		if (selected) {
			output = Color.rgb(255, 86, 68);
		}

		return output;
	}

	public static int getCellBackgroundColor(boolean selected, boolean dim) {
		int output = Color.WHITE;

		if (dim) {
			output = Color.rgb(187, 255, 221);
		}

		return output;
	}

	public static int computeWeekdayOffset(int offset, int startDay) {
		// Monday start: columns 0 to 5 map to Monday through Saturday and column 6 gives 8, which
		// wraps to Sunday; Sunday start maps column i to i plus 1; any other start day yields -1.
		int output = -1;

		if (startDay == Calendar.MONDAY) {
			output = offset + 2;
			if (output > 7) {
				output = Calendar.SUNDAY;
			}
		}

		if (startDay == Calendar.SUNDAY) {
			output = offset + 1;

		}

		return output;
	}
}
