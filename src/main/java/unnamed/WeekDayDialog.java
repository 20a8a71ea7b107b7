/*
 * Holds only a nested listener interface, which WeekDayDialogFragment calls with the built period.
 */
package unnamed;

/** The week-day period choice's callback. */
public class WeekDayDialog {

    public interface OnWeekDaySelectedListener {
        void onWeekDaySelected(PeriodInfo period);
    }
}
