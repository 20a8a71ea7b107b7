/*
 * Implemented by DayCellClickHandler, which receives the tapped cell itself.
 */
package unnamed;

import com.jaldavel.calendar.DateWidgetDayCell;

/**
 * Told when a day cell of the month grid is tapped.
 */
public interface DayCellClickListener {
    void onDayCellClick(DateWidgetDayCell cell);
}
