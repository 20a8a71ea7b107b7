package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates from picker values.
 */
public class DateUtils {

    /** The start of the given day; month is 0-based as DatePicker gives it. */
    public static Date create(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight in the default time zone. The
        // default Calendar is lenient, so month 12 rolls into January of the next year.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }
}
