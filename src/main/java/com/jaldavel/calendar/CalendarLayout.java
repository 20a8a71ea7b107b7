/*
 * A month-view calendar widget that stacks a header row over a weekday row and a grid of 6×7 day
 * cells. The header has previous and next arrows around a central year/month button that jumps
 * back to today. init restores the selected date from shared preferences and builds the views. It
 * then moves `first` to the week start before the 1st of the month and calls refreshCells, which
 * fills every cell with its date, flags and two daily totals from DatabaseManager. The navigation
 * methods change month and year, realign `first` and refresh again. The static filter fields are
 * shared by all instances and shape every query.
 */
package com.jaldavel.calendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.jaldavel.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.MoneyUtils;
import unnamed.DayCellClickHandler;
import unnamed.DayCellClickListener;
import unnamed.NextMonthClickListener;
import unnamed.PrevMonthClickListener;
import unnamed.KeyValuePair;
import unnamed.SymbolType;
import unnamed.DatabaseManager;
import unnamed.TodayClickListener;
import unnamed.WeekDayHelper;

/**
 * The Context given to either constructor must be an Activity, because init casts it to read the
 * display metrics.
 */
@SuppressLint("NewApi")
public class CalendarLayout extends LinearLayout {
	
	/**
	 * Loaded from a resource in init and used to fill the outer layout and each row of day cells.
	 */
	private int backgroundColor;

	private Context context;

	// calendar for selected date
	private Calendar clickedDay = Calendar.getInstance();

	// the today
	private Calendar today = Calendar.getInstance();

	// first day shown in the grid
	private Calendar first = Calendar.getInstance();
	// temp
	private Calendar cal = Calendar.getInstance();

	/**
	 * Static, so it is shared and overwritten by every instance's init; buildGrid multiplies
	 * itemHeight by it.
	 */
	private static float density = 1.0f;

	/**
	 * Holds the 42 cells in row-major order, where index i shows the date first + i days;
	 * buildGrid clears it before adding cells.
	 */
	private ArrayList<DateWidgetDayCell> dayList = new ArrayList<DateWidgetDayCell>();

	/**
	 * Holds the weekday header row followed by the six rows of cells; refreshCells invalidates it
	 * after updating the cells.
	 */
	private LinearLayout tapeLayout = null;
	private LinearLayout headerButtonLayout = null;
	/**
	 * Shows the "year/month" text written by alignCalendarToWeekStart; tapping it runs
	 * TodayClickListener.
	 */
	public Button centralButton = null;
	/**
	 * Compared with Calendar.SUNDAY (1) and Calendar.MONDAY in alignCalendarToWeekStart; any other
	 * value leaves the grid unshifted.
	 */
	private int nWeekstart = 1;
	/**
	 * The displayed month (0-based, as in Calendar.MONTH) and year, set by
	 * alignCalendarToWeekStart and stepped by the previous and next methods.
	 */
	private int month = 0;
	private int year = 0;

	/**
	 * These pixel sizes are defaults only: init replaces itemWidth twice, first with 40 * density
	 * and then with the display width / 7.
	 */
	private int itemWidth = 10;
	private int itemHeight = 45;
	private int tapeHeight = 24;
	private int totalWidth = itemWidth * 7;

	/**
	 * Static filters passed unchanged to both getDailyTotals calls in refreshCells, so a change
	 * applies to every instance on its next refresh.
	 */
	public static String keyword = null;
	public static List<Integer> typeIds = null;
	public static List<Integer> categoryIds = null;
	public static List<Integer> accountIds = null;
	public static List<Integer> tagIds = null;

	/**
	 * Static accessor that returns the listener stored on the given layout.
	 */
	public static DateSelectListener getDateSelectListener(CalendarLayout layout) {
		return layout.dateSelectListener;
	}

	public void setDateSelectListener(DateSelectListener dateSelectListener) {
		this.dateSelectListener = dateSelectListener;
	}

	private DateSelectListener dateSelectListener = null;

	/** Told when a day cell is tapped, with the selected date. */
	public interface DateSelectListener {
		void onDateSelected(Calendar date);
	}


	public CalendarLayout(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Used when the view is inflated from XML; like the other constructor, it builds everything
	 * through init.
	 */
	public CalendarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Returns the field object itself rather than a copy, so a change made by the caller alters
	 * the date that refreshCells highlights.
	 */
	public static Calendar getSelectedDate(CalendarLayout layout) {
		return layout.clickedDay;
	}

	/**
	 * Stores the reference only; the matching cell is highlighted on the next refreshCells call.
	 */
	public void setSelectedDate(Calendar clickedDay) {
		this.clickedDay = clickedDay;
	}

	/**
	 * The order matters: sizes need the density, centralButton must exist before
	 * alignCalendarToWeekStart writes its text, and buildGrid must fill dayList before
	 * refreshCells indexes it.
	 */
	private void init(Context context) {
		this.context = context;
		
		this.backgroundColor = this.context.getResources().getColor(
				R.color.second_white);
		
		DisplayMetrics metrics = new DisplayMetrics();

		((Activity) this.context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		density = metrics.density;

		// For example, a density of 2.0 gives itemWidth 80 and tapeHeight 48; itemWidth is
		// overwritten again from the display width below.
		itemWidth = (int) (40 * density);
		tapeHeight = (int) (24 * density);
		totalWidth = itemWidth * 7;
	
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		Calendar cal = Calendar.getInstance();
		// Each saved field falls back to today's value, so with no saved keys the selected date is
		// the current day at the current time of day.
		int nYear = sp.getInt("save_year", cal.get(Calendar.YEAR));
		int nMonth = sp.getInt("save_month", cal.get(Calendar.MONTH));
		int nDay = sp.getInt("save_day", cal.get(Calendar.DAY_OF_MONTH));

		cal.set(nYear, nMonth, nDay);

		this.setSelectedDate(cal);

		LinearLayout calendarLayout = this.createLinearLayout(LinearLayout.VERTICAL);
		calendarLayout.setBackgroundColor(this.backgroundColor);

		// tap
		this.headerButtonLayout = this.createLinearLayout(LinearLayout.HORIZONTAL);

		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();

		Point viewSize = new Point();

		Point size = getDisplaySize(display);
		totalWidth = size.x;
		// Integer division can leave a few pixels unused, e.g. a 1080 px display gives 154 px
		// cells, which add up to 1078 px.
		itemWidth = totalWidth / 7;

		this.tapeLayout = createLinearLayout(LinearLayout.VERTICAL);
		tapeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	
		LinearLayout buttonLayout = this.headerButtonLayout;
		// intViewHeight is reused as the central button's left and right padding; each arrow
		// button is 60 dp wide.
		int intViewHeight = (int) (24 * density);
		int intViewWidth = (int) (60 * density);
		// The central button takes whatever width the two arrows leave, e.g. 1080 - 120 - 120 =
		// 840 px at density 2.
		int nCenterWidth = totalWidth - intViewWidth - intViewWidth;
		
		Button centralButton = new Button(this.context);
		centralButton.setText("");
		LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
				nCenterWidth, LayoutParams.WRAP_CONTENT);
		centralButton.setLayoutParams(buttonParam);
		this.centralButton = centralButton;
		this.centralButton.setPadding(intViewHeight,
				this.centralButton.getPaddingTop(), intViewHeight,
				this.centralButton.getPaddingBottom());
		this.centralButton
				.setBackgroundResource(android.R.drawable.btn_default_small);

		SymbolButton symbolButtonLeft = new SymbolButton(this.context,
				SymbolType.arrowLeft);
		symbolButtonLeft.setLayoutParams(new LinearLayout.LayoutParams(
				intViewWidth, LayoutParams.WRAP_CONTENT));
		symbolButtonLeft
				.setBackgroundResource(android.R.drawable.btn_default_small);
		SymbolButton symbolButtonRight = new SymbolButton(this.context,
				SymbolType.arrowRight);
		symbolButtonRight.setLayoutParams(new LinearLayout.LayoutParams(
				intViewWidth, LayoutParams.WRAP_CONTENT));
		symbolButtonRight
				.setBackgroundResource(android.R.drawable.btn_default_small);
		// Each listener receives this layout, so it can drive the navigation methods.
		symbolButtonLeft.setOnClickListener(new PrevMonthClickListener(this));
		this.centralButton.setOnClickListener(new TodayClickListener(this));
		symbolButtonRight.setOnClickListener(new NextMonthClickListener(this));
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonLayout.addView(symbolButtonLeft); 
		buttonLayout.addView(this.centralButton); 
		buttonLayout.addView(symbolButtonRight); 

		// week header and days
		this.buildGrid(this.tapeLayout);

		// add views
		calendarLayout.addView(this.headerButtonLayout);
		calendarLayout.addView(this.tapeLayout);

		this.addView(calendarLayout);

		// Resets today to the current time; refreshCells compares every cell against it to set the
		// today flag.
		this.today = Calendar.getInstance();
	
		// A selected date of 0 ms (the epoch) makes the grid open on the current month; otherwise
		// it opens on the selected date's month.
		if (clickedDay.getTimeInMillis() == 0) {
			this.first.setTimeInMillis(System.currentTimeMillis());
			this.first.setFirstDayOfWeek(this.nWeekstart);
		} else {
			this.first.setTimeInMillis(clickedDay.getTimeInMillis());
			this.first.setFirstDayOfWeek(this.nWeekstart);
		}

		// Moves first to the 1st of its month and then back to the start of that week, and also
		// sets month, year and the header text.
		this.alignCalendarToWeekStart();

		this.first = this.first;
		// The returned cell is the one that shows the selected date, or null when that date lies
		// outside the 42 days shown.
		DateWidgetDayCell currFocus = this.refreshCells();

		if (currFocus != null)
			currFocus.requestFocus();
	}

	/**
	 * Every helper layout fills the parent's width, wraps its content's height and is centred
	 * horizontally.
	 */
	private LinearLayout createLinearLayout(int nOrientation) {

		LinearLayout.LayoutParams lpLLp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpLLp.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout elLayout = new LinearLayout(this.context);

		elLayout.setLayoutParams(lpLLp); 																				 
		elLayout.setOrientation(nOrientation);

		return elLayout;
	}

	/**
	 * Adds 1 to the 0-based month and does no zero padding, so month index 8 produces a suffix of
	 * "/9".
	 */
	public final String getYMVText() {
		return (String.valueOf(this.year) + "/" + String.valueOf(this.month + 1));
	}

	/**
	 * Display.getSize is not present on older platforms; there the NoSuchMethodError path falls
	 * back to the width and height getters.
	 */
	private static Point getDisplaySize(final Display display) {

		final Point point = new Point();

		try {

			display.getSize(point);

		} catch (NoSuchMethodError ignore) {

			point.x = display.getWidth();

			point.y = display.getHeight();

		}

		return point;

	}

	/**
	 * Takes a View visibility constant and applies it only to the header button row, not to the
	 * grid.
	 */
	public void setTopButtonsVisibility(int toSet) {
		headerButtonLayout.setVisibility(toSet);
	}

	/**
	 * Builds one header row of seven weekday labels, ordered from nWeekstart, and then six rows of
	 * seven cells. All 42 cells share cellClickListener.
	 */
	private void buildGrid(LinearLayout daysLayout) {
		
		LinearLayout weekLayout = this.createLinearLayout(LinearLayout.HORIZONTAL);

		// Each header cell receives a Calendar day-of-week value from WeekDayHelper, shifted by
		// the week start, which DateWidgetDayHeader uses to pick its name and colours.
		for (int i = 0; i < 7; ++i) {

			DateWidgetDayHeader rlLayout = new DateWidgetDayHeader(this.context, this.itemWidth, this.tapeHeight);
			rlLayout.setData(WeekDayHelper.computeWeekdayOffset(i, this.nWeekstart));
			weekLayout.addView(rlLayout);

		}

		weekLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		daysLayout.addView(weekLayout);

		this.dayList.clear();

		for (int week = 0; week < 6; week++) {

			LinearLayout daysRowLayout = this.createLinearLayout(LinearLayout.HORIZONTAL);
			daysRowLayout.setBackgroundColor(this.backgroundColor);

			for (int day = 0; day < 7; day++) {
				DateWidgetDayCell ndItem = new DateWidgetDayCell(this.context, this.itemWidth,
						(int) (this.itemHeight * density));
				ndItem.setItemClick(cellClickListener);
				this.dayList.add(ndItem);
				daysRowLayout.addView(ndItem);
			}
			daysRowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			daysLayout.addView(daysRowLayout);
		}
	}

	/**
	 * Loads two arrays of daily totals for the visible range and stores them in the cells. It then
	 * walks the 42 dates from first, setting each cell's date, its today and weekend flags and its
	 * selection.
	 */
	public final DateWidgetDayCell refreshCells() {

		KeyValuePair[][] np = new KeyValuePair[2][];

		Calendar temp = Calendar.getInstance();
		temp.setTimeInMillis(this.first.getTimeInMillis());
		// The end of the range is first + 42 days, one day past the last cell.
		temp.add(Calendar.DATE, this.dayList.size());
		String strFrom = MoneyUtils.formatYyyyMmdd(first);
		String strTo = MoneyUtils.formatYyyyMmdd(temp);
	

		// Both queries use the same filters and differ only in the numeric argument. The 10 result
		// becomes each cell's income value and the 20 result its expense value.
		np[1] = DatabaseManager.getInstance().getDailyTotals(strFrom, strTo, 10,
				false, categoryIds, null, typeIds, keyword, accountIds, tagIds);

		np[0] = DatabaseManager.getInstance().getDailyTotals(strFrom, strTo, 20,
				false, categoryIds, null, typeIds, keyword, accountIds, tagIds);

		// Reads entry x of both arrays for every cell, so each array must hold at least one entry
		// per cell, in cell order.
		for (int x = 0; x < this.dayList.size(); ++x) {
			this.dayList.get(x).setValue(MoneyUtils.parseDoubleSafe(np[1][x].getValue()),
					MoneyUtils.parseDoubleSafe(np[0][x].getValue()));
		}
		boolean bCurDateExist = false;
		int cdYear = 0;
		int cdMonth = 0;
		int cdDay = 0;

		DateWidgetDayCell retItem = null;

		if (this.clickedDay.getTimeInMillis() != 0) {
			bCurDateExist = true;
			cdYear = this.clickedDay.get(Calendar.YEAR);
			cdMonth = this.clickedDay.get(Calendar.MONTH);
			cdDay = this.clickedDay.get(Calendar.DAY_OF_MONTH);
		}

		// cal is a cursor separate from first, so walking one day per cell leaves the grid start
		// unchanged.
		this.cal.setTimeInMillis(this.first.getTimeInMillis());

		for (int i = 0; i < this.dayList.size(); i++) {
		
			int year = this.cal.get(Calendar.YEAR);
			int month = this.cal.get(Calendar.MONTH);
			int day = this.cal.get(Calendar.DAY_OF_MONTH);
			int nDOW = this.cal.get(Calendar.DAY_OF_WEEK);
			DateWidgetDayCell sItem = this.dayList.get(i);

			boolean isToday = false;
			
			// Compares with the today field, which changes only in init and setTodayViewItem.
			if (this.today.get(Calendar.YEAR) == year
					&& this.today.get(Calendar.MONTH) == month
					&& this.today.get(Calendar.DAY_OF_MONTH) == day)
				isToday = true;
			boolean isWeekend = false;
			if (nDOW == Calendar.SATURDAY || nDOW == Calendar.SUNDAY)
				isWeekend = true;
			// January 1 also gets the weekend flag, which changes its colours in the cell.
			if (month == Calendar.JANUARY && day == 1)
				isWeekend = true;

			// Passes the displayed month so the cell can dim days from the leading and trailing
			// months.
			sItem.setData(year, month, day, isToday, isWeekend, this.month);

			boolean isSelected = false;

			if (bCurDateExist) {

				// At most one of 42 consecutive dates can match, so retItem is that cell or stays
				// null.
				if (cdDay == day && cdMonth == month && cdYear == year)

				{

					isSelected = true;

					retItem = sItem;

				}

			}

			sItem.setSelected(isSelected);

			this.cal.add(Calendar.DATE, 1);

			sItem.invalidate();

		}
		
		this.tapeLayout.invalidate();

		return retItem;

	}// refreshCells

	/**
	 * Records month and year before shifting, because the shift can move first into the previous
	 * month. Example with a Sunday start: a 1st falling on Wednesday (DAY_OF_WEEK 4) gives nDiff =
	 * 3, so first moves back to the Sunday before.
	 */
	private void alignCalendarToWeekStart() {
		
		this.month = this.first.get(Calendar.MONTH);
		this.year = this.first.get(Calendar.YEAR);

		
		this.first.set(Calendar.DAY_OF_MONTH, 1); 
		String strYM = this.getYMVText();
		this.centralButton.setText(strYM);

		if (this.nWeekstart == Calendar.MONDAY) {

			int nDiff = this.first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

			// For a Monday start, a Sunday 1st gives 1 - 2 = -1, which becomes 6 days back to the
			// previous Monday. At most six leading days plus 31 days fit in the 42 cells.
			if (nDiff < 0)
				nDiff = 6;

			this.first.add(Calendar.DAY_OF_WEEK, -nDiff);
		}

		else if (this.nWeekstart == Calendar.SUNDAY) {

			int nDiff = this.first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;

			if (nDiff < 0)
				nDiff = 6;

			this.first.add(Calendar.DAY_OF_WEEK, -nDiff);
		}

	}// alignCalendarToWeekStart

	/**
	 * Steps back one month, wrapping January to December of the previous year, and then realigns
	 * and refreshes the grid. The day is set to 1 first so that first lands on the 1st of the
	 * target month, not on the grid's leading day.
	 */
	public void setPrevViewItem() {

		this.month--;

		if (this.month == -1) {

			this.month = Calendar.DECEMBER;
			this.year--;

		}

		this.first.set(Calendar.DAY_OF_MONTH, 1); 
		this.first.set(Calendar.MONTH, this.month);

		this.first.set(Calendar.YEAR, this.year);

		this.alignCalendarToWeekStart();

		this.refreshCells();

	}// setPrevViewItem

	/**
	 * Refreshes today, which moves the today underline if the date has changed, and shows the
	 * current month. The selected date is left as it is.
	 */
	public void setTodayViewItem() {
		
		this.today.setTimeInMillis(System.currentTimeMillis()); 

		this.today.setFirstDayOfWeek(this.nWeekstart);

		this.first.setTimeInMillis(this.today.getTimeInMillis());		
		this.first.setFirstDayOfWeek(this.nWeekstart);

		this.alignCalendarToWeekStart();

		this.refreshCells();

	}// setTodayViewItem

	/**
	 * Steps forward one month, wrapping December to January of the next year; otherwise it works
	 * like setPrevViewItem.
	 */
	public void setNextViewItem() {

		this.month++;

		if (this.month == 12) {

			this.month = 0;

			this.year++;

		}

		this.first.set(Calendar.DAY_OF_MONTH, 1); 
		this.first.set(Calendar.MONTH, this.month);
		this.first.set(Calendar.YEAR, this.year);

		this.alignCalendarToWeekStart();

		this.refreshCells();

	}// setNextViewItem


	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * init calls buildGrid.
	 */
	private DayCellClickListener cellClickListener = new DayCellClickHandler(this);

}
