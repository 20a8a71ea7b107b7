/*
 * Moves the calendar back one item when its header button is tapped, by delegating straight to the
 * CalendarLayout it was given.
 */
package unnamed;

import android.view.View;

import com.jaldavel.calendar.CalendarLayout;

/**
 * Calendar header button: calls setPrevViewItem on its CalendarLayout.
 */
public class PrevMonthClickListener implements View.OnClickListener {
    private final CalendarLayout layout;

    public PrevMonthClickListener(CalendarLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.setPrevViewItem();
    }
}
