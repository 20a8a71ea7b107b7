/*
 * Maps calendar days to two-month invoice periods numbered by ROC year (the Gregorian year minus
 * 1911) and by the period's second month. A Period can step forward or back, and it formats its
 * publishing key, its label and its first and last days as yyyyMMdd.
 */
package unnamed;

import java.util.Calendar;
import java.util.Locale;

/**
 * The two-month invoice periods (Jan-Feb ... Nov-Dec), counted in ROC years.
 */
public class InvoicePeriods {

    /**
     * The period that holds the given day.
     */
    public static Period of(Calendar calendar) {
        // Calendar.MONTH is 0-based, so the months 0-1 give 2 and 10-11 give 12: for example, (11
        // / 2 + 1) * 2 = 12.
        return new Period(calendar.get(Calendar.YEAR) - 1911, (calendar.get(Calendar.MONTH) / 2 + 1) * 2);
    }

    public static class Period {
        private final int year;
        private final int month;

        /**
         * year is the ROC year and month the period's second (even) month, 2 to 12.
         */
        Period(int year, int month) {
            this.year = year;
            this.month = month;
        }

        public int getYear() {
            return year;
        }

        public int getMonth() {
            return month;
        }

        /**
         * The period count periods later (earlier when negative).
         */
        public Period shift(int count) {
            // The period becomes one running count of six per year, steps are added, and the count
            // is split again. Example: year 113, month 12, count 1 gives 113*6+6-1+1 = 684, which
            // is year 114, month (0+1)*2 = 2. floorDiv and floorMod keep negative steps right
            // across year starts.
            int index = year * 6 + month / 2 - 1 + count;
            return new Period(Math.floorDiv(index, 6), (Math.floorMod(index, 6) + 1) * 2);
        }

        /**
         * ROC year and second month, e.g. "11304": the term the winning list is published under.
         */
        public String getKey() {
            return String.format(Locale.US, "%d%02d", year, month);
        }

        public String getLabel() {
            // month - 1 is the period's first month; for month 4 the label reads months 03-04.
            return String.format(Locale.US, "%d年%02d-%02d月", year, month - 1, month);
        }

        public String getTitlePrefix() {
            return getLabel();
        }

        /**
         * First day of the period as yyyyMMdd, the record date format.
         */
        public String getStart() {
            return String.format(Locale.US, "%d%02d01", year + 1911, month - 1);
        }

        /**
         * Last day of the period as yyyyMMdd.
         */
        public String getEnd() {
            Calendar end = Calendar.getInstance();
            end.clear();
            // The Calendar month argument is 0-based, so month - 1 here selects the period's
            // second month, and getActualMaximum gives its length; for month 2, that is February's
            // 28 or 29 days.
            end.set(year + 1911, month - 1, 1);
            return String.format(Locale.US, "%d%02d%02d", year + 1911, month, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }
}
