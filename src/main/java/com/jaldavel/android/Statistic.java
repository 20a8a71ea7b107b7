/*
 * Statistics screen activity that keeps a date range and a flow type (expense, income or both) and
 * passes them to chart screens. onCreate wires the chart buttons and the transfer checkbox to
 * listener objects, highlights the expense button and sets the range to the first day of the
 * current month through today. Public click handlers taking a View log a tracking event, then
 * change the flow type, open a date picker or show the filter dialog. Static accessors such as the
 * date setters, refreshDates and putFilterExtras let outside listeners read and change the private
 * fields, redraw the date buttons and copy the filter into an Intent. Lifecycle callbacks start
 * and stop analytics sessions and forward pause, resume and destroy to an optional helper.
 */
package com.jaldavel.android;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.rpt.CurveChartActivity;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AdManager;
import unnamed.TrendsHelper;
import unnamed.AnalyticsHelper;
import unnamed.PieChartClickListener;
import unnamed.StatusClickListener;
import unnamed.TrendsClickListener;
import unnamed.InclTransferCheckListener;
import unnamed.DatePickerListener;
import unnamed.FilterDialogCallback;
import unnamed.DateField;
import unnamed.FlowType;
import unnamed.AppUtils;
import unnamed.MoneyUtils;

public class Statistic extends ActionBarActivity {

    /**
     * Date range bounds; months are zero-based as Calendar uses them, so updateDateButtons adds
     * one before formatting.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    /**
     * Must be one of the flowTypes entries, since putFilterExtras and setFlowType look it up there
     * by identity.
     */
    private FlowType flowType = FlowType.EXPEND;
    private Button startDateBtn;
    private Button endDateBtn;
    private Button expendBtn;
    private Button incomeBtn;
    private Button expenseAndIncomeBtn;


    private Button pieChartBtn;
    private Button statusBtn;
    private TrendsHelper trendsHelper;
    private Button trendsBtn;
    /**
     * Created only when AppUtils.enabledByDefault is true; otherwise it stays null and the
     * lifecycle methods skip it.
     */
    private AdManager statusChartHelper = null;
    /**
     * Set to this in onCreate; showDatePicker builds its dialog with it.
     */
    public Context context;
    /**
     * Order matters: index i matches the i-th button in setFlowType and is the integer sent as
     * mFlowType by putFilterExtras.
     */
    private FlowType[] flowTypes = new FlowType[]{FlowType.EXPEND, FlowType.INCOME,
            FlowType.EXPEND_INCOME};
    /**
     * Pads month and day to two digits, e.g. 3 becomes "03".
     */
    private DecimalFormat dateFormat = new DecimalFormat("00");
    private CheckBox inclTransferCheckBox;
    
    
    public Statistic() {
        super();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        this.setContentView(R.layout.statistic);

        pieChartBtn = (Button) findViewById(R.id.pieChart_button);
        statusBtn = (Button) findViewById(R.id.status_button);
        trendsBtn= (Button) findViewById(R.id.trends_button);
         
        inclTransferCheckBox = (CheckBox) findViewById(R.id.incl_transfer);
        pieChartBtn.setOnClickListener(new PieChartClickListener(this));
        statusBtn.setOnClickListener(new StatusClickListener(this));
        trendsBtn.setOnClickListener(new TrendsClickListener(this));
        
        // The checkbox starts from a static flag on CurveChartActivity, so its state is shared
        // with that class rather than kept per screen.
        inclTransferCheckBox.setChecked(CurveChartActivity.includeZero);
        inclTransferCheckBox.setOnCheckedChangeListener(new InclTransferCheckListener(this));
        
        startDateBtn = (Button) findViewById(R.id.startDateBtn);
        endDateBtn = (Button) findViewById(R.id.endDateBtn);

        expendBtn = (Button) findViewById(R.id.expendBtn);
        incomeBtn = (Button) findViewById(R.id.incomeBtn);
        expenseAndIncomeBtn = (Button) findViewById(R.id.expenseAndIncomeBtn);
        // Must run after the three flow buttons are looked up, since setFlowType recolours them.
        setFlowType(FlowType.EXPEND);

        // Default range is the first of the current month to today: on the 15th day of the third
        // month, both years match, both months are 2, startDay is 1 and endDay is 15.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date currentDate = new Date();
        calendar.setTime(currentDate);

        this.startYear = calendar.get(Calendar.YEAR);
        this.endYear = startYear;
        this.startMonth = calendar.get(Calendar.MONTH);
        this.endMonth = startMonth;
        this.startDay = 1;
        this.endDay =  calendar.get(Calendar.DAY_OF_MONTH);
        // Needs the date fields and both date buttons set first.
        updateDateButtons();

        MoneyUtils.applyActionBarColor(this);

        Resources res = getResources();
        String title = res.getString(R.string.mainView_optionsMenu_statistics);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.bar_chart);
        
        // Exactly one of the two helpers is created depending on the flag; only statusChartHelper
        // takes part in pause, resume and destroy.
        if (!AppUtils.enabledByDefault) {
            trendsHelper = new TrendsHelper();
            int id = trendsHelper.state;
            trendsHelper.init();
            
        } else {
            statusChartHelper = new AdManager(this);
            statusChartHelper.init();
        }
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch(item.getItemId()) {
            // The action bar Up button, enabled in onCreate, behaves like Back.
            case android.R.id.home: {
                this.onBackPressed();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Lets outside listeners, which cannot call the private method, refresh the button labels
     * after changing the dates.
     */
    public static void refreshDates(Statistic statistic) {
        statistic.updateDateButtons();
    }

    private void updateDateButtons() {
        // Builds a compact year-month-day string before formatting; year Y, month index 0 and day
        // 5 give Y followed by "01" and "05".
        String stDate = MoneyUtils.formatDateString(startYear+(dateFormat.format(startMonth+1))+(dateFormat.format(startDay)));
        startDateBtn.setText(stDate);
        String enDate = MoneyUtils.formatDateString(endYear+(dateFormat.format(endMonth+1))+(dateFormat.format(endDay)));
        endDateBtn.setText(enDate);
    }

    @Override
    protected void onDestroy() {
        if (statusChartHelper != null)
            statusChartHelper.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (statusChartHelper != null)
            statusChartHelper.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
    	// Read on every resume so a change made elsewhere applies when the screen returns; the
    	// default of true lets the sensor rotate the screen.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean OrientationFlag = prefs.getBoolean("SCREEN_ORIENTATION_KEY",true);
        if(OrientationFlag)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else
        {
        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        
        
        if (statusChartHelper != null)
            statusChartHelper.resume();
        
      
        super.onResume();
    }

    /**
     * The flow type is sent as its index in flowTypes, falling back to 0 if not found; months stay
     * zero-based and mDateType is always 2.
     */
    public static void putFilterExtras(Statistic statistic, Intent intent) {
        int flowTypeIndex = 0;
        // Scans the three flowTypes entries; INCOME, for example, yields index 1.
        for (int i = 0; i < 3; i++) {
            if (statistic.flowType == statistic.flowTypes[i]) {
                flowTypeIndex = i;
                break;
            }
        }

        intent.putExtra("mFlowType", flowTypeIndex);
        intent.putExtra("mStYear", statistic.startYear);
        intent.putExtra("mStMonth", statistic.startMonth);
        intent.putExtra("mStDay", statistic.startDay);
        intent.putExtra("mEnYear", statistic.endYear);
        intent.putExtra("mEnMonth", statistic.endMonth);
        intent.putExtra("mEnDay", statistic.endDay);
        intent.putExtra("mDateType", 2);
    }

    /**
     * The matching button gets a light yellow background and coloured text, the others white with
     * gray text; this relies on btns and flowTypes sharing the same order.
     */
    private void setFlowType(FlowType flowType) {
        this.flowType = flowType;
        Button[] btns = new Button[] {expendBtn, incomeBtn, expenseAndIncomeBtn};
        for (int i = 0; i < btns.length; i++) {
            if (flowType == flowTypes[i]) {
                btns[i].setBackgroundDrawable(new ColorDrawable(this.getResources()
                        .getColor(R.color.light_yellow)));
                btns[i].setTextColor(this.getResources().getColor(R.drawable.lgblue));
            } else {
                btns[i].setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                btns[i].setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Shows the dialog for picking the start or end date.
     *
     * @param dateField which date field, start date or end date, is picked
     */
    private void showDatePicker(DateField dateField) {
        int year = this.startYear;
        int month = this.startMonth;
        int day = this.startDay;
        // Any field other than ENDDATE opens on the start values.
        if (dateField == DateField.ENDDATE) {
            year = this.endYear;
            month = this.endMonth;
            day = this.endDay;
        }

        // The listener is built with this activity and the picked field; the dialog opens on that
        // field's current values, with the month zero-based as DatePickerDialog expects.
        DatePickerListener listener = new DatePickerListener(this, dateField);
        DatePickerDialog dpd = new DatePickerDialog(context, listener, year, month, day);
        if (dateField == DateField.STARTDATE) {
            dpd.setTitle("From");
        } else {
            dpd.setTitle("To");
        }
        dpd.show();
    }

    public static void doNothing(Statistic o) {
    }

    /**
     * These handlers match the View-taking signature of android:onClick methods and log a tracking
     * event before acting.
     */
    public void clickStartDateBtn(View v) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "startdate");
        showDatePicker(DateField.STARTDATE);
    }

    public void clickEndDateBtn(View v) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "endate");
        showDatePicker(DateField.ENDDATE);
    }

    public void clickExpendButton(View v) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "expense");
        setFlowType(FlowType.EXPEND);
    }

    public void clickIncomeButton(View v) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "income");
        setFlowType(FlowType.INCOME);
    }

    public void clickExpenseAndIncomeBtn(View v) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "both");
        setFlowType(FlowType.EXPEND_INCOME);
    }

    /**
     * Uses the shared static filter dialog held by CurveChartActivity, with a callback bound to
     * this activity.
     */
    public void showFilterDialog(View src) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "show filter");
        FilterDialogCallback filterDialogCallback = new FilterDialogCallback(this);
        CurveChartActivity.filterDialog.showFilterDialog(this, filterDialogCallback);
    }

    /**
     * These setters do not touch the buttons, so refreshDates must run afterwards for the labels
     * to change.
     */
    public static void setStartYear(Statistic o, int y) {
        o.startYear = y;
    }
    public static void setStartDay(Statistic o, int e) {
        o.startDay = e;
    }
    public static void setStartMonth(Statistic o, int e) {
        o.startMonth = e;
    }
    public static int getEndYear(Statistic o) {
        return o.endYear;
    }
    public static void setEndYear(Statistic o, int e) {
        o.endYear = e;
    }
    public static int getEndMonth(Statistic o) {
        return o.endMonth;
    }
    public static void setEndMonth(Statistic o, int e) {
        o.endMonth = e;
    }
    public static int getEndDay(Statistic o) {
        return o.endDay;
    }
    public static void setEndDay(Statistic o, int e) {
        o.endDay = e;
    }
    /**
     * Starts analytics sessions and logs a visit tagged with the class name and app version;
     * onStop ends both sessions, so the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsHelper.startSession(this, "YOUR_ANALYTICS_API_KEY");
        AnalyticsHelper.logEvent(this.getClass().getSimpleName() + "_" + AppUtils.versionName);
        EasyTracker.getInstance(this).activityStart(this);
        AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
    }
    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.endSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }
}
