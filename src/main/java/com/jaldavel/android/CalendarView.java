/*
 * Shows the records of one selected day under a month calendar, and lets the user move between
 * months, pick a day or start adding a record. onCreate wires the views to listener classes that
 * receive this activity, then restoreSavedDate loads the day from default shared preferences, and
 * onStart calls refreshCalendar to rebuild the list for that day using the static filter lists.
 * saveDate writes the day back under the same three keys and sets
 * MainViewFragment.needsInitialSync. Adding a record uses request code 15, which onActivityResult
 * matches to reload the saved day and check budget alerts.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.calendar.CalendarLayout;

import java.util.Calendar;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AnalyticsHelper;
import unnamed.AppUtils;
import unnamed.CalendarDateSelectListener;
import unnamed.CalendarGestureListener;
import unnamed.CalendarItemClickListener;
import unnamed.CalendarScrollListener;
import unnamed.RecordListAdapter2;
import unnamed.RecordType;

public class CalendarView extends ActionBarActivity {
	/**
	 * 
	 * Show time period record in this activity , user can swipe to view record in
	 * different date , or just select a date from the calendar
	 * 
	 */
	private TextView dateTextView;
	/**
	 * Holds the month grid; its refresh and getMonthTitle keep the action bar title in step with
	 * the month shown.
	 */
	private CalendarLayout calendarLayout;
	/**
	 * current day selected
	 */
	public Calendar currentDate;

	private RecordListAdapter2 recordAdapter;
	private ListView listView;
	private GestureDetector gestureDetector;
	/**
	 * record filters
	 */
	public static List<Integer> filterCategoryIds = null;
	/**
	 * These static filters are read each time refreshCalendar builds a new adapter, so a change
	 * shows only after the next refresh.
	 */
	public static List<Integer> filterSubCategoryIds = null;
	public static List<Integer> filterAccountIds = null;
	public static List<Integer> filterTypeIds = null;
	public static String filterKeyword = null;
	/**
	 * preferences to determine whether to show the periodic preview
	 */
	private boolean previewEnabled;

	/**
	 * Every touch reaches the gesture detector first, but its result is ignored and the normal
	 * dispatch result is returned, so the list and calendar still receive the same events.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// pass user's touch event into gesture detector
		gestureDetector.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		dateTextView = (TextView) findViewById(R.id.text_view);
		calendarLayout = (CalendarLayout) findViewById(R.id.calendar_view);
		// add listener for calendar
		calendarLayout.setDateSelectListener(new CalendarDateSelectListener(this));
		// hide buttons on the top
		calendarLayout.setTopButtonsVisibility(View.GONE);
		
		// add listener for record list
		listView = (ListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(new CalendarItemClickListener(this));
		listView.setOnScrollListener(new CalendarScrollListener(this));

		// The gesture listener gets this activity so a swipe can call back into it, for example to
		// change the day or month.
		gestureDetector = new GestureDetector(this, new CalendarGestureListener(this, (byte) 0));
		
		AppUtils.applyTheme(CalendarView.this);
		
		String titleString = getResources().getString(R.string.calendar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(titleString);
		actionBar.setIcon(R.drawable.periodic);
		
		// Loads the day here only; the list itself is filled by refreshCalendar in onStart.
		restoreSavedDate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.calendar, menu);
		return true;
	}
	
	/**
	 * show previous month
	 */
	public final void showPreviousMonth() {
		// The calendar moves first so that getMonthTitle already reports the new month when the
		// title is set.
		calendarLayout.setPrevViewItem();
		getSupportActionBar().setTitle(calendarLayout.getMonthTitle());
	}

	/**
	 * show next month
	 */
	public final void showNextMonth() {
		calendarLayout.setNextViewItem();
		getSupportActionBar().setTitle(calendarLayout.getMonthTitle());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean back;
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		onBackPressed();
		        back = true;
		        break;
	    	case R.id.action_previous_month:
		        back = true;
		        showPreviousMonth();
		        break;
	        case R.id.action_next_month:
	        	back = true;
		        showNextMonth();
		        break;
		    case R.id.action_add_new:
	        	back = true;
		        // Click add new record
	        	onClickAddNewRecord();
				break;
	        default:
	            back = super.onOptionsItemSelected(item);
	    }
	    return back;
	}
	
	/**
	 * Accessor for the record list
	 */
	public static ListView getListView(CalendarView instance) {
		// Static accessor that lets code holding an instance reach the private list view.
		return instance.listView;
	}

	/**
	 * restoreSavedDate() restore the saved date
	 */
	private void restoreSavedDate() {
		/**
		 * Retrieve option from settings
		 */
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preview flag is re-read on every restore, so a settings change applies after the
		// next restore and refresh.
		previewEnabled = preferences.getBoolean("PERIODIC_PREVIEW_KEY", true);
		currentDate = Calendar.getInstance();
		// Each field falls back to today's value, so on first use the calendar opens on today. The
		// month is the zero-based Calendar.MONTH value, matching what saveDate stores, so a stored
		// 0 means January.
		int year = preferences.getInt("save_year", currentDate.get(Calendar.YEAR));
		int month = preferences.getInt("save_month", currentDate.get(Calendar.MONTH));
		int day = preferences.getInt("save_day", currentDate.get(Calendar.DAY_OF_MONTH));
		currentDate.set(year, month, day);
	}

	/**
	 * refreshCalendar() query records of the current date and update list
	 */
	public final void refreshCalendar() {
		String date = AppUtils.formatDate(currentDate);
		dateTextView.setText(AppUtils.toDisplayDate(date));
		// The same formatted date is both start and end, so the adapter covers exactly one day,
		// filtered by the static lists and the preview flag.
		recordAdapter = new RecordListAdapter2(this, date, date, filterCategoryIds, null,
				filterTypeIds, filterKeyword, filterSubCategoryIds, filterAccountIds, previewEnabled,
				0, null, null,false);
		// The header is hidden because every row in this list has the same date, which is already
		// shown in dateTextView.
		recordAdapter.showDateHeader = false;
		listView.setAdapter(recordAdapter);
		calendarLayout.refresh();
		getSupportActionBar().setTitle(calendarLayout.getMonthTitle());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics sessions begin here and are closed in onStop, so each start is paired with a
		// stop.
		AnalyticsHelper.startSession(this, "YOUR_FLURRY_API_KEY");
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.sendEvent(this, AppUtils.CALENDAR_EVENT, "start");
		// Send a screen view.
		AnalyticsHelper.logEvent(this.getClass().getSimpleName() + "_" + AppUtils.screenNameSuffix);
		/**
		 * refresh
		 */
		refreshCalendar();
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Click to add new record
	 */
	public void onClickAddNewRecord() {
		try {
			// Both fields are static and read by other screens, so they are cleared and set before
			// the launch: no record is selected and the type is EXPEND.
			MainViewFragment.selectedRecordId = null;
			AddNewRecord.recordType = RecordType.EXPEND;
			Intent intent = new Intent();
			intent.setClass(CalendarView.this, AddNewRecord.class);
			// Request code 15 is the one onActivityResult checks for.
			startActivityForResult(intent, 15);
		} catch (Exception e) {
			// Any failure to launch is only logged at debug level, and the calendar stays as it
			// was.
			Log.d("XXXXXXXXXXXXXMainViewXXXXXXXXXXXX", e.toString());
		}
	}

	/**
	 * saveDate() save current date
	 */
	public final void saveDate() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		int year = currentDate.get(Calendar.YEAR);
		int month = currentDate.get(Calendar.MONTH);
		int day = currentDate.get(Calendar.DAY_OF_MONTH);
		// Each key is written by its own synchronous commit, so all three are stored before
		// needsInitialSync is set.
		prefs.edit().putInt("save_year", year).commit();
		prefs.edit().putInt("save_month", month).commit();
		prefs.edit().putInt("save_day", day).commit();
		MainViewFragment.needsInitialSync = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 15:
			// Only a successful result reloads the saved day. Alerts are checked only if the
			// returned intent carries extras, using its category and date strings.
			if (resultCode == RESULT_OK) {
				restoreSavedDate();
				Bundle extras = intent.getExtras();
				if (extras != null) {
					String category = extras.getString("category");
					String date = extras.getString("date");
					BudgetManagementActivity.checkAlerts(this,DatabaseManager.getInstance(),category ,date);
				}
			}
			break;
		}
	}

}
