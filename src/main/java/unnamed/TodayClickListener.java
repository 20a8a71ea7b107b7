/*
 * The clicked view is ignored; every click acts on the layout given at construction.
 */
package unnamed;

import android.view.View;

import com.jaldavel.calendar.CalendarLayout;

/**
 * Calendar header button: calls setTodayViewItem on its CalendarLayout.
 */
public class TodayClickListener implements View.OnClickListener {
    private final CalendarLayout layout;

    public TodayClickListener(CalendarLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.setTodayViewItem();
    }
}
