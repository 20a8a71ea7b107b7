/*
 * Shows a month calendar as a dialog, either alone or above a time picker, and reports the chosen
 * date through OnDateSelectedListener. The constructor copies the starting time and screen
 * density; onCreate builds one of two views, each creating a six-row grid of 42 day cells, then
 * aligns displayCalendar to the week start before the month's first day and fills the cells with
 * dates and per-day totals from the database. The arrow buttons, the month label and horizontal
 * swipes move the displayed month and refill the grid. The static filter fields are shared by
 * every instance and feed the totals query.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.jaldavel.android.R;
import com.jaldavel.calendar.DateWidgetDayCell;
import com.jaldavel.calendar.DateWidgetDayHeader;
import com.jaldavel.calendar.SymbolButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DateTimePickerDialog extends AlertDialog {
    /**
     * Static, so each instance's updateDensity overwrites the value seen by all of them.
     */
    public static float density = 1.0F;
    /**
     * Passed unchanged to both totals queries in loadDayValues; being static, they are shared
     * across all dialogs.
     */
    public static List<Integer> filterCategories = null, filterAccounts = null, filterPayees = null,
            filterProjects = null, filterTags = null, filterItems = null,
            filterTypes = null;
    public static String filterKeyword = null;
    public static boolean includeTransfers=false, includeForecast=false;
    private Context context;
    public interface OnDateSelectedListener {
        void onDateSelected(Calendar selectedDate);
    }

    private OnDateSelectedListener callback;
	TimePicker timePicker;
    boolean useTimePicker =false;
    /**
     * Filled row by row by addCalendarRows, so cell i shows the date i days after displayCalendar.
     */
    private ArrayList<DateWidgetDayCell> dayCells = new ArrayList<DateWidgetDayCell>();
    /**
     * After alignToWeekStart this holds the first date shown in the grid, which may fall in the
     * previous month, not the first of the displayed month.
     */
    private Calendar displayCalendar = Calendar.getInstance();
    private Calendar todayCalendar = Calendar.getInstance();
    /**
     * Scratch calendar walked forward one day per cell in refreshDayCells.
     */
    private Calendar cellCalendar = Calendar.getInstance();
    /**
     * A time of zero milliseconds is treated throughout as no selection.
     */
    private Calendar selectedCalendar = Calendar.getInstance();
    int backgroundColor;

    LinearLayout gridLayout = null;
    Button titleLeftButton = null;
    Button monthLabel = null;
    Button titleRightButton = null;

    /**
     * Equals Calendar.SUNDAY; only SUNDAY and MONDAY are handled by alignToWeekStart and the
     * header mapping.
     */
    private int firstDayOfWeek = 1;

    /**
     * Month (0 to 11) and year shown in the label, kept apart from displayCalendar so month
     * navigation can wrap them before rebuilding it.
     */
    private int displayMonth = 0;
    private int displayYear = 0;
    private int cellWidth = 10;
    private int headerHeight = 24;
    private int gridWidth;

    /**
     * Every touch is offered to the gesture detector first so flings over the day cells still
     * change month, then dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        this.gestureDetector.onTouchEvent(e);
        return super.dispatchTouchEvent(e);
    }

    private GestureDetector gestureDetector;

    public DateTimePickerDialog(Context context, Calendar currentTime, boolean useTimePicker, OnDateSelectedListener callback) {
        super(context);

        this.context = context;

        // Provisional width from the default cell width; updateDensity replaces it a few lines
        // later.
        gridWidth = cellWidth * 7;
        setSelectedTime(currentTime);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());

        this.updateDensity();

        this.callback = callback;
        this.useTimePicker =useTimePicker;

        backgroundColor = this.context.getResources().getColor(R.color.second_white);
    }

    public void syncTimePicker()
    {
        timePicker.setCurrentHour(selectedCalendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(selectedCalendar.get(Calendar.MINUTE));
    }

    public void setSelectedTime(Calendar time) {
        // Copies the instant, so later changes to the caller's Calendar do not affect the dialog.
        this.selectedCalendar.setTime(time.getTime());
    }

    void updateDensity() {
        DisplayMetrics metrics = new DisplayMetrics();
        // The context must be an Activity; any other context makes this cast throw.
        Activity activity = (Activity) this.context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;

        // At density 2.0: cells 80 px, header 48 px, grid 560 px; the view builders later
        // recompute gridWidth and cellWidth from the screen size.
        this.cellWidth = (int) (40 * this.density);
        this.headerHeight = (int) (24 * this.density);
        this.gridWidth = this.cellWidth * 7;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Refreshed before the view is built, since the builders read density for every size.
        this.updateDensity();
        super.onCreate(savedInstanceState);


        if(this.useTimePicker)
            setContentView(this.createDateTimeView());
        else
            setContentView(this.createDateOnlyView());

        // Must follow setContentView: alignToWeekStart writes monthLabel and refreshDayCells fills
        // dayCells and invalidates gridLayout, all created by the view builders.
        this.displayCalendar = resetDisplayCalendar();
        DateWidgetDayCell initiallySelectedCell = refreshDayCells();

        // Null when no date is selected.
        if (initiallySelectedCell != null) {
            initiallySelectedCell.requestFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private LinearLayout createRow(int orientation) {
        LinearLayout rowLayout = new LinearLayout(context);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.gravity = Gravity.CENTER_HORIZONTAL;
        rowLayout.setLayoutParams(rowParams);
        rowLayout.setOrientation(orientation);
        return rowLayout;
    }



    private Button createButton(String textLabel, int size, int height) {
        Button foundButton = new Button(context);
        foundButton.setText(textLabel);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, height);
        foundButton.setLayoutParams(buttonParams);
        return foundButton;
    }

    private void createNavBar(LinearLayout navLayout) {
        int sidePadding = (int)(24*density);
        int arrowButtonWidth = (int) (60 * density);
        // Both arrow buttons take their width out of the grid width; with the 610 px grid of the
        // createDateOnlyView example at density 2.0, the label gets 610 - 120 - 120 = 370 px.
        int monthLabelWidth = gridWidth - arrowButtonWidth - arrowButtonWidth;
        monthLabel = createButton("", monthLabelWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        monthLabel.setPadding(sidePadding, monthLabel.getPaddingTop(), sidePadding, monthLabel.getPaddingBottom());
        monthLabel.setBackgroundColor(Color.rgb(244, 244, 244));
        SymbolButton previousButton = new SymbolButton(context, SymbolType.arrowLeft);
        previousButton.setLayoutParams(new LinearLayout.LayoutParams(arrowButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        previousButton.setBackgroundColor(Color.rgb(244, 244, 244));
        SymbolButton nextButton = new SymbolButton(context, SymbolType.arrowRight);
        nextButton.setLayoutParams(new LinearLayout.LayoutParams(arrowButtonWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        nextButton.setBackgroundColor(Color.rgb(244, 244, 244));
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPreviousMonth();
            }
        });

        monthLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCurrentMonth();
                // showCurrentMonth has already set the label through updateMonthLabel; this writes
                // today's year and month in the same year/month format.
                String dateDisplayLabel = todayCalendar.get(Calendar.YEAR) + "/" + (todayCalendar.get(Calendar.MONTH) + 1);
                monthLabel.setText(dateDisplayLabel);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNextMonth();
            }
        });
        navLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        navLayout.addView(previousButton);

        navLayout.addView(monthLabel);
        navLayout.addView(nextButton);
    }

    /**
     * Display.getSize is absent on older platforms; the NoSuchMethodError is caught and the
     * deprecated width and height getters are used instead.
     */
    @SuppressWarnings("deprecation")
    private static Point getDisplaySize(final Display display) {
        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    private View createDateOnlyView() {
        LinearLayout mainLayout = createRow(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(backgroundColor);
        LinearLayout navLayout = createRow(LinearLayout.HORIZONTAL);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = getDisplaySize(display);

        // The grid fits the shorter screen side less 20 dp, capped at 315 dp, then less 20 px. At
        // density 2.0 on a 1080 x 1920 screen: min(1040, 1880) = 1040, cap 630, grid 610, cell 610
        // / 7 = 87, so seven cells use 609 px.
        int hh1 = (int) (size.x - density * 20);
        int hh2 = (int) (size.y - density * 20);
        int minHW = Math.min(hh1,
                hh2);
        int defaultWidth = (int) (315 * density);
        int itemWidth = Math.min(defaultWidth, minHW);


        gridWidth = itemWidth-20;
        cellWidth = gridWidth / 7;



        gridLayout = createRow(LinearLayout.VERTICAL);
        gridLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Runs after gridWidth and cellWidth are set, because the nav bar and day cells size
        // themselves from them.
        createNavBar(navLayout);
        addCalendarRows(gridLayout);
        mainLayout.addView(navLayout);

        mainLayout.addView(gridLayout);

        return mainLayout;
    }
    /**
     * Same sizing as createDateOnlyView, but inside an inflated layout that adds a scroll view, a
     * time picker and OK and Cancel buttons; onCreate builds it only when useTimePicker is true.
     */
    private View createDateTimeView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.datetime_picker, null);

        LinearLayout mainLayout = (LinearLayout) view.findViewById(R.id.content);
        mainLayout.setBackgroundColor(backgroundColor);
        view.setBackgroundColor(backgroundColor);
        LinearLayout navLayout = createRow(LinearLayout.HORIZONTAL);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = getDisplaySize(display);

        int hh1 = (int) (size.x - density * 20);
        int hh2 = (int) (size.y - density * 20);
        int minHW = Math.min(hh1,
                hh2);
        int defaultWidth = (int) (315 * density);
        int itemWidth = Math.min(defaultWidth, minHW);


        gridWidth = itemWidth-20;
        cellWidth = gridWidth / 7;



        gridLayout = createRow(LinearLayout.VERTICAL);
        gridLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        createNavBar(navLayout);
        addCalendarRows(gridLayout);
        mainLayout.addView(navLayout);

        mainLayout.addView(gridLayout);

        // Wrapped in a light dialog theme so the picker is styled from that theme.
        timePicker = new TimePicker(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        mainLayout.addView(timePicker);
        // timePicker must exist before this call, which copies the selected hour and minute into
        // it.
        syncTimePicker();

        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.smoothScrollTo(0,0);

        Button okButton = (Button) view.findViewById(R.id.OK);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(useTimePicker) {
                    // getHour and getMinute exist from API 23; earlier versions use the deprecated
                    // getCurrentHour and getCurrentMinute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
                        selectedCalendar.set(Calendar.MINUTE, timePicker.getMinute());
                    } else {
                        selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        selectedCalendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                    }
                }
                // The listener receives the dialog's own selectedCalendar, not a copy.
                callback.onDateSelected(selectedCalendar);
                DateTimePickerDialog.this.dismiss();
            }
        });

        Button cancelButton = (Button)view.findViewById(R.id.Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerDialog.this.dismiss();
            }
        });
        return view;
    }

    private View createDayRow() {
        LinearLayout weekLayout = createRow(LinearLayout.HORIZONTAL);
        weekLayout.setBackgroundColor(backgroundColor);
        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            // Square cells, cellWidth on each side.
            DateWidgetDayCell dayCell = new DateWidgetDayCell(context, cellWidth, cellWidth);
            dayCell.setItemClick(cellClickListener);
            dayCells.add(dayCell);
            weekLayout.addView(dayCell);
        }
        weekLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        return weekLayout;
    }

    private View createWeekHeaderRow() {
        LinearLayout weekHeaderRow = createRow(LinearLayout.HORIZONTAL);

        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            // Maps the column index to a Calendar weekday constant so the headers follow
            // firstDayOfWeek.
            int offset = WeekDayHelper.computeWeekdayOffset(dayIndex,
                    firstDayOfWeek);
            DateWidgetDayHeader dayHeader = new DateWidgetDayHeader(context,
                    cellWidth, headerHeight);
            dayHeader.setData(offset);
            weekHeaderRow.addView(dayHeader);
        }
        weekHeaderRow.setGravity(Gravity.CENTER_HORIZONTAL);
        return weekHeaderRow;
    }

    private void addCalendarRows(LinearLayout parentLayout) {
        View headerView = createWeekHeaderRow();
        parentLayout.addView(headerView);
        // Cleared so the list holds only the 42 cells of this build, in row order, matching the
        // indexes used by loadDayValues and refreshDayCells.
        dayCells.clear();
        for (int rowIndex = 0; rowIndex < 6; rowIndex++) {
            View weekRow = createDayRow();
            parentLayout.addView(weekRow);
        }
    }

    private Calendar resetDisplayCalendar() {
        todayCalendar = Calendar.getInstance();

        // With no selection the grid opens on the current month, otherwise on the selected date's
        // month.
        if (selectedCalendar.getTimeInMillis() == 0) {
            displayCalendar.setTimeInMillis(System.currentTimeMillis());
            displayCalendar.setFirstDayOfWeek(firstDayOfWeek);
        } else {
            displayCalendar.setTimeInMillis(selectedCalendar.getTimeInMillis());
            displayCalendar.setFirstDayOfWeek(firstDayOfWeek);
        }

        alignToWeekStart();

        return displayCalendar;
    }

    private void loadDayValues() {
        // Two queries over the same range differing only in the third argument (10 and 20); the 10
        // result goes to slot 1 and the 20 result to slot 0.
        KeyValuePair[][] dailyTotalsOutput = new KeyValuePair[2][];
        Calendar calculatedDate = Calendar.getInstance();
        calculatedDate.setTimeInMillis(displayCalendar.getTimeInMillis());
        // End date is one day past the last cell, 42 days after the grid's first date.
        calculatedDate.add(Calendar.DATE, dayCells.size());
        String startDateValue = MoneyUtils.formatYyyyMmdd(displayCalendar);
        String endDateValue = MoneyUtils.formatYyyyMmdd(calculatedDate);
        dailyTotalsOutput[1] = DatabaseManager.getInstance().getDailyTotals(startDateValue, endDateValue, 10, false,
                DateTimePickerDialog.filterCategories, null, DateTimePickerDialog.filterTypes, DateTimePickerDialog.filterKeyword,
                DateTimePickerDialog.filterAccounts, DateTimePickerDialog.filterPayees);
        dailyTotalsOutput[0] = DatabaseManager.getInstance().getDailyTotals(startDateValue, endDateValue, 20, false,
                DateTimePickerDialog.filterCategories, null, DateTimePickerDialog.filterTypes, DateTimePickerDialog.filterKeyword,
                DateTimePickerDialog.filterAccounts, DateTimePickerDialog.filterPayees);

        // Each result array is indexed by cell position and must hold at least as many entries as
        // there are cells; the slot 1 value becomes the first argument of setValue and the slot 0
        // value the second.
        for (int cellIndex = 0; cellIndex < dayCells.size(); cellIndex++) {
            dayCells.get(cellIndex).setValue(MoneyUtils.parseDoubleSafe(dailyTotalsOutput[1][cellIndex].getValue()), MoneyUtils.parseDoubleSafe(dailyTotalsOutput[0][cellIndex].getValue()));
        }
    }

    private DateWidgetDayCell refreshDayCells() {
        loadDayValues();
        DateWidgetDayCell matchingCell = null;
        boolean hasSelectedTime = selectedCalendar.getTimeInMillis() != 0;

        int selectedYearValue = selectedCalendar.get(Calendar.YEAR);
        int selectedMonthValue = selectedCalendar.get(Calendar.MONTH);
        int selectedDayValue = selectedCalendar.get(Calendar.DAY_OF_MONTH);

        cellCalendar.setTimeInMillis(displayCalendar.getTimeInMillis());

        for (int cellIndex = 0; cellIndex < dayCells.size(); cellIndex++) {
            int currentYearValue = cellCalendar.get(Calendar.YEAR);
            int currentMonthValue = cellCalendar.get(Calendar.MONTH);
            int currentDayOfMonth = cellCalendar.get(Calendar.DAY_OF_MONTH);
            int currentWeekdayValue = cellCalendar.get(Calendar.DAY_OF_WEEK);

            DateWidgetDayCell cell = dayCells.get(cellIndex);

            boolean isToday = false;
            if ((todayCalendar.get(Calendar.YEAR) == currentYearValue)
                    && (todayCalendar.get(Calendar.MONTH) == currentMonthValue)
                    && (todayCalendar.get(Calendar.DAY_OF_MONTH) == currentDayOfMonth)) {
                isToday = true;
            }

            boolean highlightCell = false;
            if ((currentWeekdayValue == Calendar.SATURDAY)
                    || (currentWeekdayValue == Calendar.SUNDAY)) {
                highlightCell = true;
            }

            // New Year's Day is highlighted like a weekend
            if ((currentMonthValue == Calendar.JANUARY) && (currentDayOfMonth == 1)) {
                highlightCell = true;
            }

            // Passes the shown month alongside the cell's own month; the two differ for the
            // leading and trailing days of neighbouring months.
            cell.setData(currentYearValue, currentMonthValue, currentDayOfMonth, isToday, highlightCell, displayMonth);

            boolean isSelected = false;
            // Selection compares year, month and day only, so the selected time of day does not
            // matter.
            if (hasSelectedTime && (selectedDayValue == currentDayOfMonth)
                    && (selectedMonthValue == currentMonthValue)
                    && (selectedYearValue == currentYearValue)) {
                isSelected = true;
            }

            cell.setSelected(isSelected);

            if (isSelected) {
                matchingCell = cell;
            }

            // Advanced after the cell is filled, so cell i shows the grid's first date plus i
            // days, crossing month ends through Calendar's own carrying.
            cellCalendar.add(Calendar.DAY_OF_MONTH, 1);

            cell.invalidate();
        }

        gridLayout.invalidate();
        return matchingCell;
    }

    private void alignToWeekStart() {
        int leadingDays = 0;
        // Month and year are recorded from the date being aligned before it moves back to the week
        // start, which may lie in the previous month.
        displayMonth = displayCalendar.get(Calendar.MONTH);
        displayYear = displayCalendar.get(Calendar.YEAR);
        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        updateMonthLabel();

        // With a Monday start, a month beginning on Sunday (DAY_OF_WEEK 1) gives -1, which becomes
        // 6; with a Sunday start, a month beginning on Wednesday (4) gives 3 leading days.
        if (firstDayOfWeek == Calendar.MONDAY) {
            leadingDays = displayCalendar.get(Calendar.DAY_OF_WEEK) - 2;
            if (leadingDays < 0) {
                leadingDays = 6;
            }
        }

        if (firstDayOfWeek == Calendar.SUNDAY) {
            leadingDays = displayCalendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (leadingDays < 0) {
                leadingDays = 6;
            }
        }

        // Calendar.add carries into month and year, so the grid start can move into the previous
        // month or year.
        displayCalendar.add(Calendar.DAY_OF_WEEK, -leadingDays);
    }

    private void updateMonthLabel() {
        // Month is stored 0-based, so January prints as 1.
        String dateText = String.valueOf(displayYear) + "/" + String.valueOf(displayMonth + 1);
        monthLabel.setText(dateText);
    }

    private void showPreviousMonth() {
        // Stepping back from January (0) wraps to December (11) of the previous year;
        // showNextMonth wraps the other way.
        displayMonth--;
        if (displayMonth == -1) {
            displayMonth = 11;
            this.displayYear--;
        }

        // Reset day and set month and year
        this.displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        // Together with the day set to 1, this puts displayCalendar on the first of the target
        // month, which alignToWeekStart then moves back to the week start.
        this.displayCalendar.set(Calendar.MONTH, displayMonth);
        this.displayCalendar.set(Calendar.YEAR, displayYear);

        this.alignToWeekStart();

        refreshDayCells();
    }

    private void showCurrentMonth() {
        // Today is refreshed so the today mark and the label reflect the time of the tap.
        this.todayCalendar.setTimeInMillis(System.currentTimeMillis());
        this.todayCalendar.setFirstDayOfWeek(firstDayOfWeek);

        this.displayCalendar.setTimeInMillis(this.todayCalendar.getTimeInMillis());
        this.displayCalendar.setFirstDayOfWeek(firstDayOfWeek);

        this.alignToWeekStart();

        refreshDayCells();
    }

    private void showNextMonth() {
        displayMonth++;
        if (displayMonth == 12) {
            displayMonth = 0;
            displayYear++;
        }

        // Reset day and set month and year
        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        displayCalendar.set(Calendar.MONTH, displayMonth);
        displayCalendar.set(Calendar.YEAR, displayYear);

        this.alignToWeekStart();

        refreshDayCells();
    }

    /**
     * Raw pixel distance and pixels-per-second speed, not scaled by density.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

    final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A fling counts only when its dominant axis moves more than 100 px at more than 100 px
         * per second; right goes to the previous month, left to the next, and vertical flings do
         * nothing. Any exception is printed and the fling ignored, and false is always returned.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbsY = e2.getY() - e1.getY();
                float diffAbsX = e2.getX() - e1.getX();

                if (Math.abs(diffAbsX) > Math.abs(diffAbsY)) {
                    if (Math.abs(diffAbsX) > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffAbsX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffAbsY) > SWIPE_MIN_DISTANCE
                            && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        if (diffAbsY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return false;
        }

        public void onSwipeUp() {}

        public void onSwipeRight() {
            showPreviousMonth();
        }

        public void onSwipeLeft() {
            showNextMonth();
        }

        public void onSwipeDown() {}
    }

    private DayCellClickListener cellClickListener = new DayCellClickListener() {
        // Date-only mode reports and closes on the tap; with the time picker, the date is held
        // until OK combines it with the picked time.
        @Override
        public void onDayCellClick(DateWidgetDayCell clickedCell) {
            selectedCalendar.setTimeInMillis(clickedCell.getDate().getTimeInMillis());
            clickedCell.setSelected(true);
            // Refilling the grid recomputes every cell's selected flag from selectedCalendar,
            // clearing the previous selection.
            refreshDayCells();
            if(!useTimePicker)
            {
                DateTimePickerDialog.this.callback.onDateSelected(selectedCalendar);
                DateTimePickerDialog.this.dismiss();
            }
        }
    };
}
