/*
 * Handles a day tap for one CalendarLayout.
 */
package unnamed;

import com.jaldavel.calendar.CalendarLayout;
import com.jaldavel.calendar.DateWidgetDayCell;

import java.util.Calendar;

/**
 * Selects the tapped day in a CalendarLayout, redraws the grid and tells the layout's listener.
 */
public class DayCellClickHandler implements DayCellClickListener {
    private final CalendarLayout layout;

    public DayCellClickHandler(CalendarLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onDayCellClick(DateWidgetDayCell cell) {
        Calendar selected = CalendarLayout.getSelectedDate(layout);
        // Copies the tapped cell's time into the Calendar that getSelectedDate returns; that same
        // object is what the listener receives.
        selected.setTimeInMillis(cell.getDate().getTimeInMillis());
        cell.setSelected(true);
        // Cells are redrawn before the listener runs, so the grid already shows the new selection.
        layout.refreshCells();
        CalendarLayout.DateSelectListener listener = CalendarLayout.getDateSelectListener(layout);
        // The layout may have no listener, in which case only the grid changes.
        if (listener != null) {
            listener.onDateSelected(selected);
        }
    }
}
