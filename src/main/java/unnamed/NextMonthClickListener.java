/*
 * Each tap triggers one setNextViewItem call on the CalendarLayout given at construction. The
 * listener keeps no state and makes no checks of its own.
 */
package unnamed;

import android.view.View;

import com.jaldavel.calendar.CalendarLayout;

/**
 * Calendar header button: calls setNextViewItem on its CalendarLayout.
 */
public class NextMonthClickListener implements View.OnClickListener {
    private final CalendarLayout layout;

    public NextMonthClickListener(CalendarLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.setNextViewItem();
    }
}
