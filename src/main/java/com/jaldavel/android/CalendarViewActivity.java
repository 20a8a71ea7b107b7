/*
 * Shows a month calendar above a list of the records for one selected day, and lets the user page
 * through months and add or open records. Tapping a date in the CalendarLayout stores that date in
 * the default SharedPreferences and calls refreshView, which builds a new RecordListAdapter for
 * that day and redraws the calendar cells and the action bar title. Month paging works from two
 * action bar items and from horizontal swipes, which GestureHandler detects through the
 * dispatchTouchEvent override. The list is refreshed on every onStart, and also by the update
 * broadcast, which is only registered between onStart and onStop. The add-record screen is started
 * for request code 15, and onActivityResult acts only on that code.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.calendar.CalendarLayout;

import java.util.Calendar;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.AutoSyncHelper;
import unnamed.MoneyUtils;
import unnamed.RecordListAdapter;

public class CalendarViewActivity extends AppCompatActivity{

	private TextView headerText;
	private ListView listView;
	private RecordListAdapter recordAdapter;
	/**
	 * These public static lists are passed to the adapter in refreshView as they are at that
	 * moment (markedDays, holidayDays, expenseDays, incomeDays), so any change to them shows only
	 * after the next refresh.
	 */
	public  static List<Integer> markedDays= null;
	public  static List<Integer> expenseDays = null;
	public  static List<Integer> incomeDays = null;
	public  static List<Integer> transferDays = null;
	public  static List<Integer> savingDays = null;
	public  static List<Integer> planDays = null;
    public  static List<Integer> debtDays = null;
    public  static List<Integer> holidayDays = null;
	/**
	 * Handed unchanged to every new RecordListAdapter as its filter argument; null until something
	 * assigns it.
	 */
	public  static String selectionFilter = null;
	private CalendarLayout calendarLayout;
    /**
     * Read from preferences in loadSelectedDate (default true) and passed to the adapter on each
     * refresh.
     */
    boolean periodicPreview;
	private GestureDetector gestureDetector;
    /**
     * The day whose records are listed; set by loadSelectedDate and replaced by the calendar's
     * date callback.
     */
    Calendar selectedDate;
	
	/**
	 * Every touch goes to the gesture detector first so swipes are seen anywhere in the activity,
	 * even over the list; its result is ignored, so normal dispatch to the child views still
	 * happens.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
	    gestureDetector.onTouchEvent(me);
	    return super.dispatchTouchEvent(me); 
	}

    /**
     * Views are bound before loadSelectedDate, and nothing is drawn from selectedDate here; the
     * first refresh runs in onStart, which follows onCreate, so selectedDate is set by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar);

        bindHeaderText();
        setupCalendar();
        setupListView();
        initGestureDetector();
        setupActionBar();
        loadSelectedDate();
    }
    
    void initGestureDetector()
    {
    	gestureDetector = new GestureDetector(this, new GestureHandler());
    }

    //------------------------------------------------------------
   	// action bar
   	//------------------------------------------------------------

    void bindHeaderText()
    {
        headerText = (TextView) findViewById(R.id.text_view);
    }

    @Override
   	public boolean onCreateOptionsMenu(Menu menu) {
   		// Inflate the menu; this adds items to the action bar if it is present.
   		getMenuInflater().inflate(R.menu.calendar, menu);
   		return true;
   	}

       /**
        * Home-as-up is handled in onOptionsItemSelected as a back press; the resource title shown
        * here is replaced by the calendar layout's text on the first refresh.
        */
       void setupActionBar()
       {
           MoneyUtils.applyActionBarColor(this);
           String titleText = getResources().getString(R.string.calendar);
           ActionBar ab = getSupportActionBar();
           ab.setDisplayHomeAsUpEnabled(true);
           ab.setHomeButtonEnabled(true);
           ab.setTitle(titleText);
           ab.setIcon(R.drawable.periodic);
       }

       /**
        * Moves only the calendar's displayed month and retitles the action bar from the layout;
        * selectedDate and the list stay as they are.
        */
       void goToPreviousMonth()
       {
           calendarLayout.setPrevViewItem();
           getSupportActionBar().setTitle(calendarLayout.getYMVText());
       }

       void goToNextMonth()
       {
           calendarLayout.setNextViewItem();
           getSupportActionBar().setTitle(calendarLayout.getYMVText());
       }

       @Override
       public boolean onOptionsItemSelected(MenuItem item) {

           // Each handled item returns true; any other id goes to the superclass.
           switch (item.getItemId()) {
               case android.R.id.home:
                   onBackPressed();
                   break;

               case R.id.action_previous_month:
                   goToPreviousMonth();
                   break;

               case R.id.action_next_month:
                   goToNextMonth();
                   break;

               case R.id.action_add_new:
                   onClickAddNewRecord();
                   break;

               default:
                   return super.onOptionsItemSelected(item);
           }

           return true;
       }

       /**
        * Each missing preference falls back to the matching field of today, so the first run opens
        * on today's date; the month is stored zero-based, as Calendar.MONTH returns it and
        * saveSelectedDate writes it.
        */
       void loadSelectedDate()
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        periodicPreview = mPrefs.getBoolean("PERIODIC_PREVIEW_KEY", true);

        selectedDate = Calendar.getInstance();
        int year = mPrefs.getInt("save_year", selectedDate.get(Calendar.YEAR));
        int month = mPrefs.getInt("save_month", selectedDate.get(Calendar.MONTH));
        int date = mPrefs.getInt("save_day", selectedDate.get(Calendar.DATE));
        // Only year, month and day are set, so the time of day stays that of
        // Calendar.getInstance().
        selectedDate.set(year, month, date);
    }


	
    //------------------------------------------------------------
	// calendar
	//------------------------------------------------------------

    protected  void setupCalendar()
    {
        calendarLayout = (CalendarLayout) findViewById(R.id.calendar_view);
        // The order matters: the new date is stored, persisted, and only then used by refreshView.
        calendarLayout.setDateSelectListener(new CalendarLayout.DateSelectListener() {
            @Override
            public void onDateSelected(Calendar date) {
                selectedDate = date;
                saveSelectedDate();
                refreshView();
            }
        });

        // The layout's own navigation buttons are hidden; months are paged through the action bar
        // items and swipes instead.
        calendarLayout.setTopButtonsVisibility(View.GONE);
   	}
        
	//------------------------------------------------------------
	// listview
	//------------------------------------------------------------

    protected  void setupListView()
    {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                ListView lv = (ListView) findViewById(R.id.list_view);
                RecordListAdapter ad = (RecordListAdapter) (lv.getAdapter());

                // The last adapter position opens the add-record screen; any other position opens
                // the record dialog for that index in the adapter's record list.
                if (position == ad.getCount() - 1)
                    onClickAddNewRecord();
                else {
                    RecordFragment.showRecordDialog(CalendarViewActivity.this, ad.getRecords(), position, true, new AppUtils.ConfirmCallback() {
                        @Override
                        public void onOK() {
                            // After the dialog is confirmed the flag is set and the list is
                            // rebuilt, so edits or deletions show at once.
                            MoneyUtils.enabledFlag = true;
                            refreshView();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });

        listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Rows are redrawn once scrolling stops.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            listView.invalidateViews();
                        }
                    }
                }
        );
    }

    /**
     * Formats selectedDate once and passes the same string as both date arguments, so start and
     * end are one day; a fresh adapter is created on every call, with showDate turned off before
     * it is attached.
     */
    void refreshView()
    {
        String currentDate1 = MoneyUtils.formatYyyyMmdd(selectedDate);
        headerText.setText(MoneyUtils.formatDateString(currentDate1));
        recordAdapter = new RecordListAdapter(this, currentDate1, currentDate1, markedDays, null, holidayDays, selectionFilter, expenseDays, incomeDays, periodicPreview ,0,null,null,false);
        recordAdapter.showDate = false;
        listView.setAdapter(recordAdapter);
        // The calendar cells and the action bar title are refreshed after the list, from the
        // layout's current state.
        calendarLayout.refreshCells();
        getSupportActionBar().setTitle(calendarLayout.getYMVText());
    }

	//------------------------------------------------------------
	// broadcast receiver
	//------------------------------------------------------------
	
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context contex, Intent intent) {
	    	String action = intent.getAction();
	    	   // Only the one action this receiver is registered for triggers a refresh.
	    	   if(action.equals("com.jaldavel.ACTION_UPDATE_UI"))
	    	      refreshView();
	    }
	};
	
	//------------------------------------------------------------
	// add new record
	//------------------------------------------------------------
	
    void onClickAddNewRecord() 
    {
        // pendingRecordKey is cleared before launch, and request code 15 is the one
        // onActivityResult checks; any exception is only logged.
        try {
        	RecordFragment.pendingRecordKey = null;
            final Intent i = new Intent(this, AddNewRecordActivity.class);
            i.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM", AddNewRecordActivity.RecordType.EXPEND);
            startActivityForResult(i, 15);
        } catch (Exception e) {
            Log.d("XXXXXXXXXXXXXMainViewXXXXXXXXXXXX", e.toString());
        }
    }

	//------------------------------------------------------------
	// calendar date
	//------------------------------------------------------------
		
	void saveSelectedDate() {
	    // Writes year, month and day of month to the keys loadSelectedDate reads, committing each
	    // edit synchronously, then sets the shared flag.
	    SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    int year =  selectedDate.get(Calendar.YEAR);
	    int month =  selectedDate.get(Calendar.MONTH);
	    int day =  selectedDate.get(Calendar.DAY_OF_MONTH);
	    mPrefs.edit().putInt("save_year", year).commit();
	    mPrefs.edit().putInt("save_month", month).commit();
	    mPrefs.edit().putInt("save_day", day).commit();
        MoneyUtils.enabledFlag = true;
	}
		
	//------------------------------------------------------------
	// survival
	//------------------------------------------------------------
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    			
		super.onActivityResult(requestCode, resultCode, data);
	    // Only a successful result for request 15 acts: sync is offered, the date is reread from
	    // preferences, and budget alerts are checked with the category and date extras when extras
	    // exist.
	    if(requestCode == 15 && resultCode == Activity.RESULT_OK){
	    	AutoSyncHelper.syncIfEnabled(this, AutoSyncHelper.getGoogleAccount(this),
	    			DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
	    	loadSelectedDate();

	    	String category, date;
	    	Bundle extras = data.getExtras();        	
	    	if (extras != null) {
	    		category = extras.getString("category");
	    		date = extras.getString("date");
	    		BudgetManagementActivity.checkAlerts(this, DatabaseManager.getInstance(), category, date);
	    	}
	    }	    
	}

    /**
     * The receiver registered here is unregistered in onStop, keeping the pair balanced;
     * refreshView runs on every start so changes made while the activity was stopped appear.
     */
    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
        registerReceiver(updateReceiver, new IntentFilter("com.jaldavel.ACTION_UPDATE_UI"));
        refreshView();
    }

    @Override
    public void onStop() {
        unregisterReceiver(updateReceiver);
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    /**
     * Turns fling gestures into month paging: right swipe goes to the previous month, left swipe
     * to the next, while vertical swipes do nothing.
     */
    final class GestureHandler extends GestureDetector.SimpleOnGestureListener
	{
        @Override
        public boolean onDown(MotionEvent event) { 
            return true;
        }
         
        public void onSwipeRight()
        {        	
    	    goToPreviousMonth();
        }
        
        public void onSwipeLeft()
        {
    	    goToNextMonth();
        }
          
        public void onSwipeDown()
        {
        	
        }
         
        public void onSwipeUp()
        {
        	
        }
		/**
		 * Example: diffX 150, diffY 40, velocityX 300 is horizontal, passes both 100 thresholds,
		 * and being positive calls onSwipeRight, the previous month; diffX -80 is below the
		 * threshold and does nothing. Any exception is printed and the result is always false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) 
		{
		    try 
		    { 	
		    	float diffY = e2.getY() - e1.getY();
		        float diffX = e2.getX() - e1.getX();
		        
		    	if (Math.abs(diffX) > Math.abs(diffY)) 
		    	{		            
		    		if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F)
		    		{
		    			if (diffX > 0) 
		    			{
		    				onSwipeRight();
		    			}//end if
		    			else 
		    			{
		    				onSwipeLeft();
		    			}//end else
		    		} //end if
		        } //end if
		        else
		        { 		 
		        	if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) 
		            {		                
		               	if (diffY > 0) 
		            	{ 
		                    onSwipeDown();
		            	}//end if 
		                else 
		                {	                	
		                	onSwipeUp();
		                }//end else
		            } //end if
		        } //end else	            
		    }//end try	             
		    catch (Exception e) {e.printStackTrace();}
		    
		    return false;
		}
		
	}//end GestureHandler
}
