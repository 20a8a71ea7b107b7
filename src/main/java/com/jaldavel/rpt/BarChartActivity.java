/*
 * Shows money amounts per subcategory as horizontal bars for a date range, taken from intent
 * extras or defaulting to the current month. Each refresh flips a ViewFlipper to its next
 * BarChartView, which loads rows through DatabaseManager and then draws them. The flow selection
 * and transaction filters it loads with live in static fields of CurveChartActivity, which this
 * screen's settings and filter dialogs also write. Horizontal flings shift the range by a day,
 * week or month. Touching a row opens its record list. Screen size, density and currency symbol
 * are static fields that onCreate sets and the nested views read.
 */
package com.jaldavel.rpt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jaldavel.android.R;
import com.jaldavel.android.RecordListReportActivity;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.InvoiceRecord;
import unnamed.MoneyUtils;
import unnamed.TransactionFilterDialog;

/**
 * Shows a bar chart with the amount of every category and subcategory.
 */

public class BarChartActivity  extends AppCompatActivity  implements GestureDetector.OnGestureListener {
	TextView titleView, dateView, summaryView;
	ScrollView scrollView;
	/**
	 * Date range picker shown in place of the title and date text unless detail mode hides it;
	 * onCreateOptionsMenu checks its visibility to decide whether to add menu items.
	 */
	TitleDate dateSelector;
	/**
	 * Static so the nested view classes can read them. initScreenInfo fills the width and height,
	 * and onCreate then reduces screenHeight by the action bar height.
	 */
	public static int screenWidth;
	public static int screenHeight;
	int dateType = 0;// 0: day; 1: week; 2: month
	/**
	 * Range bounds as yyyyMMdd strings: month index 0 and day 5 of year Y become Y + "01" + "05".
	 * Their integer values order chronologically, which shiftDateRange and the date listener rely
	 * on when comparing them.
	 */
	String startDate, endDate;
	/**
	 * Static so both nested views can print the symbol; loaded in onCreate and set back to null in
	 * onDestroy.
	 */
	private static String currencyName;

	public static float density = 1.0f;
	private GestureDetector gestureDetector;
	/**
	 * Ids given to the menu items in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	final int curveMenuId = 15, settingsMenuId = 1, pieMenuId = 0, flowTypeBothId = 2, filterMenuId = 3, flowTypeIncomeId = 0, flowTypeExpenseId = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before setContentView because inflating the layout constructs the nested views.
		// Their row and margin sizes are computed from density, and BarChartTitleView fixes its
		// header sizes once, when the class is first initialized.
		initScreenInfo();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bar_chart);
        initActionBar();
		currencyName = MoneyUtils.getCurrencySymbolFromDb(DatabaseManager.getInstance().getDatabase());

		/* obtain the reference of views */
		dateSelector = (TitleDate) findViewById(R.id.titleDate);
		titleView = (TextView) findViewById(R.id.title);
		dateView = (TextView) findViewById(R.id.date);
		summaryView = (TextView) findViewById(R.id.summary);
		scrollView = (ScrollView) findViewById(R.id.scroll);

		/* set gesture listener */
		gestureDetector = new GestureDetector(this);
		
		/* subtract the action bar height from the screen height */
		TypedValue tv = new TypedValue();
		int sbHeight = 0;
		// If the theme has no action bar size attribute, sbHeight stays 0 and screenHeight is left
		// as the full display height.
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			sbHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		screenHeight = screenHeight - sbHeight;

		/* reset data displayed in the bar chart */
		BarChartView barChartView = (BarChartView) (((ViewFlipper) findViewById(R.id.vf)).getCurrentView());
		// Empties the view the flipper currently shows, so it draws no rows until onResume calls
		// slideChart to load data.
		barChartView.clearData();
		
		/* start receiving click event */
		scrollView.setLongClickable(true);

		// A start without extras leaves the bundle null. applyDetailMode and readDateExtras catch
		// this themselves, the latter falling back to the current month. The getInt calls here
		// then throw into this catch, leaving dateType at 0 and the flow type unchanged.
		try {
			Bundle intent = getIntent().getExtras();
			applyDetailMode(intent);
			readDateExtras(intent);
			setDateType(intent.getInt("mDateType"));
			setDateType(intent.getInt("mDateType"));
			CurveChartActivity.setFlowType(intent.getInt("mFlowType"));
		}catch(Exception e){
			Log.d("BarChartActivity onCreate()",e.toString());
		}
		// Attached only after readDateExtras has set startDate, because each callback parses
		// startDate as the previous start.
		setDateListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume flips to the next chart view and re-reads the data with the current dates,
		// flow type and filters.
		slideChart(1);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		currencyName = null;
	}
	
	void setDateListener() {
		dateSelector.setListener(new TitleDate.DateChangeListener() {
			@Override
			public void onDatesChanged(int year1, int month1, int day1, int year2, int month2, int day2) {
				// The picker reports 0-based months, so each month gets +1 before the two-digit
				// formatting.
				DecimalFormat df = new DecimalFormat("00");
				int prevDate = MoneyUtils.parseIntSafe(startDate);
				startDate = year1 + df.format(month1 + 1) + df.format(day1);
				endDate = year2 + df.format(month2 + 1) + df.format(day2);
				// The slide direction follows the start date. A start moved from day 10 to day 17
				// compares greater and slides left (1); an equal or earlier start slides right
				// (0).
				if (MoneyUtils.parseIntSafe(startDate) > prevDate) {
					slideChart(1);
				} else {
					slideChart(0);
				}
			}
			@Override
			public void onTitleClicked() {
				// Tapping the picker's title switches to the pie chart for the same range.
				startPieChart();
			}
		});

	}
	
	/**
	 * An mDetail extra equal to 1 hides the picker and shows the fixed title and date text. Any
	 * other value, or a failing read, leaves the layout as inflated.
	 */
	void applyDetailMode(Bundle intent) {
		int isDetail = 0;
		try {
			isDetail = intent.getInt("mDetail");
		} catch (Exception e) {
			isDetail = 0;
		}
		if (isDetail == 1) {
			dateSelector.setVisibility(android.view.View.GONE);
			titleView.setVisibility(android.view.View.VISIBLE);
			dateView.setVisibility(android.view.View.VISIBLE);
		}
	}

	/**
	 * Reads the six date extras, stores them as yyyyMMdd strings and pushes them into the picker.
	 * Months in the extras are 0-based.
	 */
	void readDateExtras(Bundle intent){
		int stYear, stMonth, stDay, enYear, enMonth, enDay;
		try {
			stYear = intent.getInt("mStYear");
			stMonth = intent.getInt("mStMonth");
			stDay = intent.getInt("mStDay");
			enYear = intent.getInt("mEnYear");
			enMonth = intent.getInt("mEnMonth");
			enDay = intent.getInt("mEnDay");
		} catch (Exception e) {
			// The fallback runs from day 1 of the current month through today. Calendar.MONTH is
			// 0-based, like the extras.
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			calendar.setTime(new Date());
			stYear = enYear = calendar.get(Calendar.YEAR);
			stMonth = enMonth = calendar.get(Calendar.MONTH);
			enDay = calendar.get(Calendar.DATE);
			stDay = 1;
		}
		DecimalFormat df = new DecimalFormat("00");
        this.startDate = stYear + df.format(stMonth + 1) + df.format(stDay);
        this.endDate = enYear + df.format(enMonth + 1) + df.format(enDay);
		dateSelector.setDate(stYear, stMonth, stDay, enYear, enMonth, enDay);
	}
	
	/**
	 * Density comes from the window's default display metrics, and the pixel size from the
	 * resources' display metrics.
	 */
	void initScreenInfo() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources resource = getBaseContext().getResources();
		DisplayMetrics dm2 = resource.getDisplayMetrics();
		screenWidth = dm2.widthPixels;
		screenHeight = dm2.heightPixels;
		density = metrics.density;
	}

    /**
     * Colors the action bar, sets the chart title and icon, and enables the up button that
     * onOptionsItemSelected handles as android.R.id.home.
     */
    void initActionBar(){
        MoneyUtils.applyActionBarColor(this);
        String pageId = this.getResources().getString(R.string.bar_chart_title);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setTitle(pageId);
        mActionBar.setIcon(R.drawable.bar_chart);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added only while the date picker is visible, so detail mode offers no chart
		// switch, setting or filter entries.
		if (dateSelector.getVisibility() == android.view.View.VISIBLE) {
			String menuPieChart = this.getResources().getText(R.string.pie_chart_title).toString();
			String menuCurveChart = this.getResources().getText(R.string.curve_chart_title).toString();
			String menuSetting = this.getResources().getText(R.string.setting).toString();
			String menuFacebook = this.getResources().getText(R.string.facebook).toString();

			menu.add(0, pieMenuId, 0, menuPieChart).setIcon(R.drawable.ic_menu_piechart);
			menu.add(0, curveMenuId, 0, menuCurveChart).setIcon(R.drawable.curvechart);
			menu.add(0, settingsMenuId, 0, menuSetting).setIcon(R.drawable.ic_menu_settings);
			menu.add(0, filterMenuId, 0, R.string.filter).setIcon(R.drawable.filter2);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pie and curve switch to the other chart for the same range and close this one. Settings
		// and filter open dialogs. Home closes the screen and returns true without reaching super.
		switch (item.getItemId()) {
			case settingsMenuId:
				showFlowTypeDialog();
				break;
			case pieMenuId:
				startPieChart();
				finish();
				break;
			case curveMenuId:
				startCurveChart();
				finish();
				break;
			case filterMenuId:
				showFilterDialog();
				break;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	protected void showFlowTypeDialog() {
		String flowIncome = getResources().getText(R.string.income).toString();
		String flowExpense = getResources().getText(R.string.expense).toString();
		// The item index is what gets passed to setFlowType: 0 expense, 1 income, 2 both. The
		// current flow type preselects its entry.
		String[] items = new String[] { flowExpense, flowIncome, flowIncome + "&" + flowExpense };
		int current = CurveChartActivity.getFlowType();
		AlertDialog.Builder builder = new AlertDialog.Builder(BarChartActivity.this);
		builder.setTitle(getResources().getText(R.string.curve_setting).toString());
		builder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// After the choice is stored, the chart slides and reloads so the change shows at
				// once.
				CurveChartActivity.setFlowType(item);
				slideChart(1);
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	protected void showFilterDialog(){
		TransactionFilterDialog.FilterListener filterListener = new TransactionFilterDialog.FilterListener() {
			@Override
			public void onOK(){
				// On OK, the dialog's selections are copied into the static CurveChartActivity
				// filter fields that loadData passes to every database query, and then the chart
				// reloads.
				CurveChartActivity.filterAccountChecked = CurveChartActivity.filterDialog.accountChecked;
				CurveChartActivity.filterAccountIds = CurveChartActivity.filterDialog.accountIds;
				CurveChartActivity.filterExpenseCategoryIds = CurveChartActivity.filterDialog.expenseCategoryIds;
				CurveChartActivity.filterIncomeCategoryIds = CurveChartActivity.filterDialog.incomeCategoryIds;
				CurveChartActivity.filterTransferCategoryIds = CurveChartActivity.filterDialog.transferCategoryIds;
				CurveChartActivity.filterCategoryIds = CurveChartActivity.filterDialog.categoryIds;
				CurveChartActivity.filterKeyword = CurveChartActivity.filterDialog.filterRemark;
				CurveChartActivity.filterProjectChecked = CurveChartActivity.filterDialog.projectChecked;
				CurveChartActivity.filterPayeeChecked = CurveChartActivity.filterDialog.payeeChecked;
				CurveChartActivity.filterProjectIds = CurveChartActivity.filterDialog.projectIds;
				CurveChartActivity.filterPayeeIds = CurveChartActivity.filterDialog.payeeIds;
				slideChart(1);
			}
			// Cancelling leaves the previously applied filter values in place.
			@Override
			public void onCancel(){
			}
		};
		CurveChartActivity.filterDialog.showFilterDialog(this,filterListener);
	}

	void startPieChart() {
		Intent intentPieStat = new Intent();
		intentPieStat.setClass(BarChartActivity.this, PieChart.class);
		// startDate is yyyyMMdd: characters 0-4 hold the year, 4-6 the month and 6-8 the day. The
		// month is decremented back to 0-based, so "03" becomes 2.
		intentPieStat.putExtra("mStYear", MoneyUtils.parseIntSafe(startDate.substring(0, 4)));
		intentPieStat.putExtra("mStMonth", MoneyUtils.parseIntSafe(startDate.substring(4, 6)) - 1);
		intentPieStat.putExtra("mStDay", MoneyUtils.parseIntSafe(startDate.substring(6, 8)));
		intentPieStat.putExtra("mEnYear", MoneyUtils.parseIntSafe(endDate.substring(0, 4)));
		intentPieStat.putExtra("mEnMonth", MoneyUtils.parseIntSafe(endDate.substring(4, 6)) - 1);
		intentPieStat.putExtra("mEnDay", MoneyUtils.parseIntSafe(endDate.substring(6, 8)));
		intentPieStat.putExtra("subPieChartFlag", false);
		intentPieStat.putExtra("mFlowType", CurveChartActivity.getFlowType());
		startActivity(intentPieStat);
		finish();
	}

	/**
	 * Passes the same date, flag and flow-type extras as startPieChart, but opens the curve chart.
	 */
	void startCurveChart() {
		Intent intentCurveChart = new Intent();
		intentCurveChart.setClass(BarChartActivity.this, CurveChartActivity.class);
		intentCurveChart.putExtra("mStYear", MoneyUtils.parseIntSafe(startDate.substring(0, 4)));
		intentCurveChart.putExtra("mStMonth", MoneyUtils.parseIntSafe(startDate.substring(4, 6)) - 1);
		intentCurveChart.putExtra("mStDay", MoneyUtils.parseIntSafe(startDate.substring(6, 8)));
		intentCurveChart.putExtra("mEnYear", MoneyUtils.parseIntSafe(endDate.substring(0, 4)));
		intentCurveChart.putExtra("mEnMonth", MoneyUtils.parseIntSafe(endDate.substring(4, 6)) - 1);
		intentCurveChart.putExtra("mEnDay", MoneyUtils.parseIntSafe(endDate.substring(6, 8)));
		intentCurveChart.putExtra("subPieChartFlag", false);
		intentCurveChart.putExtra("mFlowType", CurveChartActivity.getFlowType());
		startActivity(intentCurveChart);
		finish();
	}

	void setDateType(int dateType) {
		this.dateType = dateType;
	}
	
	/**
	 * Moves the range forward (dir 1, measured from endDate) or backward (any other dir, turned
	 * into -1 and measured from startDate), stepping by dateType.
	 */
	void shiftDateRange(int dir){
		String basedDate = (dir == 1) ? endDate : startDate;
		if (dir != 1) {
			dir = -1;
		}
		String newStartDate = "", newEndDate = "";
		switch(dateType){
			case 0:{
				// Day mode sets both bounds to the neighbouring day of the base date.
				newStartDate = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(basedDate), dir * 1);
	            newEndDate = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(basedDate), dir * 1);
				break;
			}
			case 1:{
				// Week mode spans 1 to 7 days away from the base. Going back from a start day D
				// gives D-1 and D-7, which the final swap orders as D-7 through D-1.
				newStartDate = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(basedDate), dir * 1);
		        newEndDate = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(basedDate), dir * 7);
				break;
			}
			case 2:{
				MoneyUtils.DateRange range = null;
				if(dir < 0){
		            // Month mode steps one day outside the current range and asks
		            // getMonthRangeByStartDay for the month period containing that day.
		            range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(startDate), dir)),this);
				}else if(dir > 0){
	                range = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(endDate), dir)),this);
				}else{
					return;
				}
				newStartDate = range.startDate;
				newEndDate = range.endDate;
				break;
			}
		}
		// Orders the pair so that startDate is never after endDate; the backward week case
		// produces them reversed.
		if(MoneyUtils.parseIntSafe(newStartDate) <= MoneyUtils.parseIntSafe(newEndDate)){
			this.startDate = newStartDate;
			this.endDate = newEndDate;
		}else{
			this.startDate = newEndDate;
			this.endDate = newStartDate;			
		}
	}
	
    /**
     * Refreshes the title, date text, picker and summary line. It also fills whichever
     * BarChartView the flipper currently shows, so slideChart calls it after showNext.
     */
    void updateChart(String startDate, String endDate) {
    	String chartTitle = buildChartTitle();
        this.titleView.setText(chartTitle);
        this.dateSelector.setTitle(chartTitle);
        
        this.dateView.setText(MoneyUtils.formatDateString(startDate) + "～" + MoneyUtils.formatDateString(endDate));
        // The picker takes 0-based months, hence -1 on the parsed month digits.
        this.dateSelector.setDate(MoneyUtils.parseIntSafe(startDate.substring(0, 4)),MoneyUtils.parseIntSafe(startDate.substring(4, 6)) - 1,MoneyUtils.parseIntSafe(startDate.substring(6, 8)),MoneyUtils.parseIntSafe(endDate.substring(0, 4)),MoneyUtils.parseIntSafe(endDate.substring(4,6)) - 1,MoneyUtils.parseIntSafe(endDate.substring(6, 8)));

		BarChartView barChartView = (BarChartView) (((ViewFlipper) findViewById(R.id.vf)).getCurrentView());
		// loadData fills the category and amount arrays, and loadDefaultData copies them into the
		// displayed amounts and labels and computes the sums. Reversing the order would display
		// the previous data.
		barChartView.loadData(startDate,endDate);
		barChartView.loadDefaultData();

		// The row count is the shorter of the two arrays, matching the rows onDraw draws.
		int sum = (barChartView.labels.length > barChartView.amounts.length) ? barChartView.amounts.length : barChartView.labels.length;
        this.summaryView.setText(""+this.getResources().getText(R.string.sum)+sum+this.getResources().getText(R.string.classes2)+"     "+this.getResources().getText(R.string.total)+currencyName+" "+barChartView.totalSum);
		barChartView.invalidate();
	}
    
    /**
     * Builds the title from the flows selected in CurveChartActivity.flowSelected, where index 0
     * is expense and 1 is income.
     */
    public String buildChartTitle(){
    	
    	boolean allFlowSelected = true;
		String[] flowArrayEn = new String[]{this.getResources().getText(R.string.expense).toString(), this.getResources().getText(R.string.income).toString()};
    	String titleEn = "";
    	String titleEn2 = null;
    	for(int f = 0; f < flowArrayEn.length && f < CurveChartActivity.flowSelected.length; f++){
    		if(CurveChartActivity.flowSelected[f]) {
    			titleEn += flowArrayEn[f];
    			// With both flows selected, each name is cut to at most three characters and
    			// joined by "&". Names "Expense" and "Income" would give "Exp&Inc".
    			int len = Math.min(flowArrayEn[f].length(), 3);
    			if(titleEn2 != null) {
    				titleEn2 += "&" + flowArrayEn[f].substring(0, len);
    			} else {
    				titleEn2 = flowArrayEn[f].substring(0, len);
    			}
    		}else{
    			allFlowSelected = false;
    		}
    	}
    	// If any flow is unselected, the full names of the selected flows are used instead. With
    	// none selected this is the empty string, so the title starts with a space.
    	if(allFlowSelected == false) {
    		titleEn2 = titleEn;
    	}
		titleEn2 += " " + this.getResources().getText(R.string.bar_chart_title).toString();
    	return  titleEn2;
    }
    
    /**
     * dir 1 animates leftward, any other value rightward.
     */
    public void slideChart(int dir){
    	ViewFlipper vf = (ViewFlipper) findViewById(R.id.vf);
    	if (dir == 1) {
    		vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
    		vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
    	} else {
    		vf.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
    		vf.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
    	}
    	// The outgoing view is captured before showNext, so it can be cleared after updateChart
    	// has filled the incoming one.
    	BarChartView current = (BarChartView) vf.getCurrentView();
    	vf.showNext();
    	updateChart(startDate,endDate);
    	current.clearData();
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every event goes to the gesture detector first, so a fling is recognised wherever it
		// starts.
		gestureDetector.onTouchEvent(ev);
	    Rect rect = new Rect();
	    scrollView.getGlobalVisibleRect(rect);
	    // Only touches inside the scroll view's visible area reach the chart's row selection. All
	    // events then continue to the normal dispatch either way.
	    if (rect.contains((int) ev.getX(), (int) ev.getY())) {
	    	BarChartView barChartView = (BarChartView) (((ViewFlipper) findViewById(R.id.vf)).getCurrentView());
	    	barChartView.handleTouch(ev, scrollView, this);
	    	super.dispatchTouchEvent(ev);
	    } else {
	    	super.dispatchTouchEvent(ev);
	    }
		return false;
	}
	
    /**
     * Draws the fixed two-row header for the item, amount and percent columns above the scrolling
     * bars.
     */
    public static class BarChartTitleView extends View {
    	Context context = null;
    	static int margin;
    	static final int headerHeight;
    	static float labelColumnWidth;
    	static int percentColumnWidth;
    	static {
    		// Sizes are fixed from density the first time the class is used, so initScreenInfo
    		// must have run by then.
    		headerHeight = (int) (20 * BarChartActivity.density);
    		margin = (int) (5 * BarChartActivity.density);
    		labelColumnWidth = 45 * BarChartActivity.density;
    		percentColumnWidth = (int) (55 * BarChartActivity.density);
    	}
    	int titleColor1, titleColor2, titleColor3, titleTextColor, textSize;
    	public BarChartTitleView(Context context) {
			super(context);
			textSize = getResources().getDimensionPixelSize(R.dimen.fontSize15sp);
			loadColors(context);
		}
    	public BarChartTitleView(Context context,AttributeSet attrs) {
			super(context,attrs);
			textSize = getResources().getDimensionPixelSize(R.dimen.fontSize15sp);
			loadColors(context);
		}
    	void loadColors(Context context){
			titleColor1 = context.getResources().getColor(R.drawable.BAR_TITLE01);
			titleColor2 = context.getResources().getColor(R.drawable.BAR_TITLE02);
			titleColor3 = context.getResources().getColor(R.drawable.BAR_TITLE03);
			titleTextColor = context.getResources().getColor(R.drawable.BAR_TITLE_STR);
			this.context = context;
    	}
    	@Override
    	protected void onDraw(Canvas canvas) {
    	    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	    float textHeight = 10 * BarChartActivity.density;
        	textPaint.setColor(titleColor1);
        	Rect rect1 = new Rect();
        	// First a full-width background band of two header heights. Then each column gets an
        	// upper and a lower cell, inset by one density unit so the background shows between
        	// them as divider lines.
        	rect1.set(0, 0, screenWidth, headerHeight * 2);
        	canvas.drawRect(rect1, textPaint);
        	
        	textPaint.setColor(titleColor2);
        	rect1.set(0, (int) (1 * density), (int) labelColumnWidth - (int) (1 * density), headerHeight);
        	canvas.drawRect(rect1, textPaint);
        	textPaint.setColor(titleColor3);
        	rect1.set(0, headerHeight, (int) labelColumnWidth - (int) (1 * density), headerHeight * 2 - (int) (1 * density));
        	canvas.drawRect(rect1, textPaint);

        	textPaint.setColor(titleColor2);
        	rect1.set((int) labelColumnWidth, (int) (1 * density), screenWidth - percentColumnWidth - (int) (1 * density), headerHeight);
        	canvas.drawRect(rect1, textPaint);
        	textPaint.setColor(titleColor3);
        	rect1.set((int) labelColumnWidth, headerHeight, screenWidth - percentColumnWidth - (int) (1 * density), headerHeight * 2 - (int) (1 * density));
        	canvas.drawRect(rect1, textPaint);

        	textPaint.setColor(titleColor2);
        	rect1.set(screenWidth - percentColumnWidth, (int) (1 * density), screenWidth, headerHeight);
        	canvas.drawRect(rect1, textPaint);
        	textPaint.setColor(titleColor3);
        	rect1.set(screenWidth - percentColumnWidth, headerHeight, screenWidth, headerHeight * 2 - (int) (1 * density));
        	canvas.drawRect(rect1, textPaint);

        	textPaint.setColor(titleTextColor);
        	textPaint.setTypeface(Typeface.SERIF);
        	textPaint.setTextAlign(Paint.Align.CENTER);
        	Typeface boldTypeface = Typeface.create("BOLD", Typeface.BOLD);


        	textPaint.setTextSize(textSize);
        	textPaint.setTypeface(boldTypeface);
    		// The amount title carries the currency symbol in brackets.
    		String[] columnTitles = { getContext().getResources().getText(R.string.item).toString(), getContext().getResources().getText(R.string.cost).toString() + "(" + currencyName + ")", "%" };
    		// Each title is centered in its column. With density 2 and width 1080, the label
    		// column spans 0-90, the middle spans 90-968 and the percent column spans 970-1080,
    		// giving centers 45, 529 and 1025.
    		int colWidth1 = (int) (labelColumnWidth / 2.0);
    		int colWidth2 = (int) ((labelColumnWidth + screenWidth - percentColumnWidth - (int) (1 * density)) / 2.0);
    		int colWidth3 = (int) ((screenWidth - percentColumnWidth + screenWidth) / 2.0);
	    	canvas.drawText(columnTitles[0], colWidth1, headerHeight + textHeight / 2.0f, textPaint);
	    	canvas.drawText(columnTitles[1], colWidth2, headerHeight + textHeight / 2.0f, textPaint);
	    	canvas.drawText(columnTitles[2], colWidth3, 0 + textHeight / 2.0f + headerHeight, textPaint);
    	}
    	@Override
    	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		int desiredWidth = widthMeasureSpec;
    		// The height is two header rows.
    		int desiredHeight = 2 * headerHeight;
    		setMeasuredDimension(desiredWidth, desiredHeight);
    	}
    }

    /**
     * Draws one horizontal bar per subcategory row, plus a summary line. It also handles touches:
     * selecting a row, toggling the visible limit, and opening a row's records.
     */
    public static class BarChartView extends View {
    	private Paint[] barPaints;
    	/**
    	 * Displayed rows, parsed with Float.parseFloat in onDraw, so every entry must be numeric.
    	 * These initial values only feed the sums in init; clearData and loadDefaultData replace
    	 * them.
    	 */
    	String[] amounts = new String[] { "90", "100", "85", "86", "87", "60", "30", "48","44", "37", "55", "68", "77", "20", "5", "80", "70", "60", "50","58", "77", "85" };
    	String[] labels = new String[] { "AAA", "BBB", "CCC", "AAA", "BBB", "CCC", "AAA", "BBB","CCC", "AAA", "BBB", "CCC", "AAA", "BBB", "TTT", "ZZZ", "XABC", "AAA", "BBB","CCC", "AAA", "BBB", "TTT", "ZZZ", "XABC"};
		/**
		 * Pixel sizes are computed from the activity's static density when the view is
		 * constructed.
		 */
		final private int rowHeight = (int) (42 * density);
		final private int rowPadding = (int) (12 * density);
    	final private int defaultStyle = 1;
    	int margin = (int) (5 * density);
    	float labelWidth = 45 * density;
    	int percentWidth = (int) (55 * density);
    	/**
    	 * Maximum amount found by loadDefaultData.
    	 */
    	String maxAmount = "100";// reference of maximal value  
    	/**
    	 * totalSum is the type-10 amounts minus all others; otherSum and typeTenSum are each
    	 * flow's plain total.
    	 */
    	String totalSum = "0";
    	String otherSum = "0";
    	String typeTenSum = "0";
    	Paint selectionPaint;
		/**
		 * visibleLimit switches between these two sizes when the label column is touched.
		 */
		final int expandedSize = 25, collapsedSize = 7;
    	/**
    	 * selectedRow is -1 when no row is highlighted.
    	 */
    	int visibleLimit = collapsedSize, selectedRow = -1;
    	double downX = 0, downY = 0;
    	/**
    	 * Parallel arrays indexed by row. loadData rebuilds them all at the same length, and
    	 * openRecordList reads them for the selected row.
    	 */
    	String[] categories = new String[]{"1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2"};
    	String[] subcategories = new String[]{"1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2", "1", "2"};
    	String[] spends = new String[]{"300", "200", "350", "400", "500", "800", "70", "80", "350", "400", "500", "800", "70", "80", "350", "400", "500", "800", "70", "80", "350", "400", "500", "800", "70", "80"};
		/**
		 * Row flow type: loadData writes 20 for expense rows and 10 for income rows.
		 */
		int[] types = new int[]{1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2};
		String[] icons = new String[]{"","","","","","","","","","","","","","","","","","","","","","","",""};
		int[] categoryIds = new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		int[] subcategoryIds = new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG), fillPaint, labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int lineColor = getResources().getColor(R.drawable.ltltgray);
		int textColor = getResources().getColor(R.drawable.BAR_STR);
		int barColor1 = getResources().getColor(R.drawable.BAR1);
		int barColor2 = getResources().getColor(R.drawable.BAR2);
		int barColor3 = getResources().getColor(R.drawable.BAR3);
		int barColor4 = getResources().getColor(R.drawable.BAR4);
		DecimalFormat formatter = new DecimalFormat("0.0");
    	/**
    	 * Decoded icons by name, so each asset is loaded once per view.
    	 */
    	HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    	Context context = null;
    	public BarChartView(Context context) {
			super(context);
			init(context);
		}
    	public BarChartView(Context context,AttributeSet attrs) {
			super(context,attrs);
			init(context);
		}
    	/**
    	 * Builds the paints and computes sums over the initial arrays with the same rules as
    	 * loadDefaultData.
    	 */
    	void init(Context context){
    		this.context = context;
    		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		fillPaint.setStyle(Paint.Style.FILL);
    		selectionPaint = new Paint();
    		selectionPaint.setStyle(Paint.Style.STROKE);
    		selectionPaint.setStrokeWidth(2 * density);
    		selectionPaint.setColor(getResources().getColor(R.drawable.color3));
    		
			// Type-10 rows add to totalSum and all others subtract from it, so totalSum is income
			// minus expense.
			for (int i = 0; i < amounts.length; i++) {
				if(types[i] == 10){
					typeTenSum = MoneyUtils.addDecimal(typeTenSum, amounts[i]);
					totalSum = MoneyUtils.addDecimal(totalSum, amounts[i]);
				}else{
					otherSum = MoneyUtils.addDecimal(otherSum, amounts[i]);
					totalSum = MoneyUtils.subtractDecimal(totalSum, amounts[i]);
				}
			}

        	int font15sp = getResources().getDimensionPixelSize(R.dimen.fontSize15sp);
        	int font20sp = getResources().getDimensionPixelSize(R.dimen.fontSize20sp);
        	Typeface boldTypeface = Typeface.create("BOLD", Typeface.BOLD);

    		textPaint.setTextSize(font15sp);
    		textPaint.setTypeface(boldTypeface);

			textPaint.setColor(textColor);
    		labelPaint.setTextSize(font15sp);
    		labelPaint.setTypeface(boldTypeface);
    		labelPaint.setTextAlign(Paint.Align.CENTER);
    		labelPaint.setColor(textColor);
			// Nine bar paints that differ only in color; drawRow picks one by row modulo 9.
			barPaints = new Paint[9];
			
            barPaints[0] = new Paint();
            barPaints[0].setAntiAlias(true);
            barPaints[0].setStyle(Paint.Style.FILL);
            barPaints[0].setColor(getResources().getColor(R.drawable.color1));
            barPaints[0].setTextSize(font20sp);
            barPaints[0].setTextAlign(Paint.Align.CENTER);
            barPaints[0].setAntiAlias(true);
            barPaints[1] = new Paint(this.barPaints[0]);
            barPaints[1].setColor(getResources().getColor(R.drawable.color2));
            barPaints[2] = new Paint(this.barPaints[0]);
            barPaints[2].setColor(getResources().getColor(R.drawable.color3));

            barPaints[3] = new Paint(this.barPaints[0]);
            barPaints[3].setColor(getResources().getColor(R.drawable.color4));

            barPaints[4] = new Paint(this.barPaints[0]);
            barPaints[4].setColor(getResources().getColor(R.drawable.color5));

            barPaints[5] = new Paint(this.barPaints[0]);
            barPaints[5].setColor(getResources().getColor(R.drawable.color6));

            barPaints[6] = new Paint(this.barPaints[0]);
            barPaints[6].setColor(getResources().getColor(R.drawable.color7));

            barPaints[7] = new Paint(this.barPaints[0]);
            barPaints[7].setColor(getResources().getColor(R.drawable.color8));

            barPaints[8] = new Paint(this.barPaints[0]);
            barPaints[8].setColor(getResources().getColor(R.drawable.color9));

    	}
    	/**
    	 * Empties the displayed rows and resets every sum to "0", so onDraw draws nothing and
    	 * onMeasure reserves room for the summary row only.
    	 */
    	void clearData() {
    		this.amounts = new String[]{};
    		this.labels = new String[]{};
    		this.totalSum = "0";
    		this.otherSum = "0";
    		this.typeTenSum = "0";
    		this.maxAmount = "0";
    	}

		/**
		 * Despite its name, it turns the arrays filled by loadData into display rows. Labels
		 * become category, two spaces, subcategory; the amounts array shares the spends array.
		 */
		void loadDefaultData(){
			this.amounts = this.spends;
			this.labels = new String[this.amounts.length];
    		this.totalSum = "0";
    		this.otherSum = "0";
    		this.typeTenSum = "0";
			this.maxAmount = "0";
			for (int i = 0; i < this.amounts.length; i++) {
				this.labels[i] = this.categories[i] + "  " + this.subcategories[i];
				// Income (type 10) rows add to totalSum and the rest subtract. With an income of
				// 500 and an expense of 300, totalSum is 200, otherSum 300 and typeTenSum 500.
				if(this.types[i] == 10){
					this.typeTenSum = MoneyUtils.addDecimal(this.typeTenSum, this.amounts[i]);
					this.totalSum = MoneyUtils.addDecimal(this.totalSum, this.amounts[i]);
				}else{
					this.otherSum = MoneyUtils.addDecimal(this.otherSum, this.amounts[i]);
					this.totalSum = MoneyUtils.subtractDecimal(this.totalSum, this.amounts[i]);
				}
				// maxAmount is replaced whenever compareDecimal returns -1 for it against the
				// current amount.
				if(MoneyUtils.compareDecimal(this.maxAmount, this.amounts[i]) == -1){
					this.maxAmount = this.amounts[i];
				}
			}
		}

		
		/**
		 * Queries per-category totals and then per-subcategory summaries for each category,
		 * flattening them into rows. Expense rows come first, then income rows, and each block is
		 * sorted by amount in descending order.
		 */
		void loadData(String startDate,String endDate){
	    	DatabaseManager dataManager = DatabaseManager.getInstance();
	        // Rows are gathered in fixed 2000-slot buffers, then copied into arrays of the exact
	        // count at the end.
	        String[] tempCategoires = new String[2000];
	        String[] tempSubCategoires = new String[2000];
	        String[] tempSpends = new String[2000];
	        int[] tempTrackingIds = new int[2000];
	        String[] tempIcons = new String[2000];
	        int[] tempCategoryId = new int[2000];
	        int[] tempSubcategoryId = new int[2000];
	        int totalCount = 0;
	        int prevTotal = 0;

	        boolean includeZero = CurveChartActivity.includeZero;
	        
	        // Index 0 of flowSelected gates expense rows; index 1 gates income rows further down.
	        if(CurveChartActivity.flowSelected[0]){
	            InvoiceRecord[] records = dataManager.getCategoryTotals(startDate,
	                    endDate,includeZero, CurveChartActivity.filterAccountIds,null,CurveChartActivity.filterCategoryIds,
	                    CurveChartActivity.filterKeyword,CurveChartActivity.filterProjectIds,
	                    CurveChartActivity.filterPayeeIds,CurveChartActivity.reservedOption,
	                    CurveChartActivity.reservedSetting);
	            for(int i = 0; i < records.length; i++){
	                String category = records[i].getTitle();
	                // 20 is the flow code passed for expense subcategories; the income query
	                // passes 10.
	                InvoiceRecord[] subRecords = dataManager.getSubcategorySummaries(startDate, endDate,records[i].getSerial(), 20,
	                        CurveChartActivity.filterAccountIds,null,CurveChartActivity.filterCategoryIds,
	                        CurveChartActivity.filterKeyword,
	                        CurveChartActivity.filterProjectIds,
	                        CurveChartActivity.filterPayeeIds,
	                        CurveChartActivity.reservedOption,
	                        CurveChartActivity.reservedSetting);
	                for(int j = 0; j < subRecords.length; j++){
	                    tempCategoires[totalCount + j] = category;
	                    tempSubCategoires[totalCount + j] = subRecords[j].getTitle();
	                    // The subcategory record's code is used as its amount string.
	                    tempSpends[totalCount + j] = subRecords[j].getCode();
	                    tempTrackingIds[totalCount + j] = 20;
	                    tempIcons[totalCount + j] = records[i].getDescription();
	                    tempCategoryId[totalCount + j] = records[i].getSerial();
	                    tempSubcategoryId[totalCount + j] = subRecords[j].getSerial();
	                }
	                totalCount += subRecords.length;
	            }
				// Bubble sort over all expense rows, so subcategories of different categories
				// interleave by amount. All seven parallel buffers are swapped together to keep
				// each row intact.
				if(totalCount > 1){
					for(int i = 0; i < totalCount-1; i++){
				        for(int j = 0; j < totalCount-i-1; j++){
							if(MoneyUtils.parseDoubleSafe(tempSpends[j]) < MoneyUtils.parseDoubleSafe(tempSpends[j+1])){
								String temp1 = tempCategoires[j];
								String temp2 = tempSubCategoires[j];
								String temp3 = tempSpends[j];
								int temp4 = tempTrackingIds[j];
								String temp5 = tempIcons[j];
								int temp6 = tempCategoryId[j];
								int temp7 = tempSubcategoryId[j];
								tempCategoires[j] = tempCategoires[j+1];
								tempSubCategoires[j] = tempSubCategoires[j+1];
								tempSpends[j] = tempSpends[j+1];
								tempTrackingIds[j] = tempTrackingIds[j+1];
								tempIcons[j] = tempIcons[j+1];
								tempCategoryId[j] = tempCategoryId[j+1];
								tempSubcategoryId[j] = tempSubcategoryId[j+1];
								tempCategoires[j+1] = temp1; 
								tempSubCategoires[j+1] = temp2; 
								tempSpends[j+1] = temp3; 
								tempTrackingIds[j+1] = temp4; 
								tempIcons[j+1] = temp5;
								tempCategoryId[j+1] = temp6;
								tempSubcategoryId[j+1] = temp7;
							}
				        }
				    }
				}

	        }
	        
	        // income rows are appended after the expense rows and sorted on their own
	        prevTotal = totalCount;
	        if(CurveChartActivity.flowSelected[1]){
	            InvoiceRecord[] records = dataManager.getCategoryTotals2(startDate,endDate,includeZero, CurveChartActivity.filterAccountIds,null,CurveChartActivity.filterCategoryIds,CurveChartActivity.filterKeyword,CurveChartActivity.filterProjectIds,CurveChartActivity.filterPayeeIds,CurveChartActivity.reservedOption,CurveChartActivity.reservedSetting);
	            for(int i = 0; i < records.length; i++){
	                String category = records[i].getTitle();
	                InvoiceRecord[] subRecords = dataManager.getSubcategorySummaries(startDate, endDate,records[i].getSerial(), 10, CurveChartActivity.filterAccountIds,null,CurveChartActivity.filterCategoryIds,CurveChartActivity.filterKeyword,CurveChartActivity.filterProjectIds,CurveChartActivity.filterPayeeIds,CurveChartActivity.reservedOption,CurveChartActivity.reservedSetting);
	                for(int j = 0; j < subRecords.length; j++){
	                    tempCategoires[totalCount + j] = category;
	                    tempSubCategoires[totalCount + j] = subRecords[j].getTitle();
	                    tempSpends[totalCount + j] = subRecords[j].getCode();
	                    tempTrackingIds[totalCount + j] = 10;
	                    tempIcons[totalCount + j] = records[i].getDescription();
	                    tempCategoryId[totalCount + j] = records[i].getSerial();
	                    tempSubcategoryId[totalCount + j] = subRecords[j].getSerial();
	                }
	                totalCount += subRecords.length;
	            }

				if(totalCount > 1){
					// Same swap sort, but j is confined to the income block, so expense rows
					// already in place are not touched.
					for(int i = prevTotal; i < totalCount-1; i++){
				        for(int j = prevTotal; j < totalCount-(i-prevTotal)-1; j++){
							if(MoneyUtils.parseDoubleSafe(tempSpends[j]) < MoneyUtils.parseDoubleSafe(tempSpends[j+1])){
								String temp1 = tempCategoires[j];
								String temp2 = tempSubCategoires[j];
								String temp3 = tempSpends[j];
								int temp4 = tempTrackingIds[j];
								String temp5 = tempIcons[j];
								int temp6 = tempCategoryId[j];
								int temp7 = tempSubcategoryId[j];
								tempCategoires[j] = tempCategoires[j+1];
								tempSubCategoires[j] = tempSubCategoires[j+1];
								tempSpends[j] = tempSpends[j+1];
								tempTrackingIds[j] = tempTrackingIds[j+1];
								tempIcons[j] = tempIcons[j+1];
								tempCategoryId[j] = tempCategoryId[j+1];
								tempSubcategoryId[j] = tempSubcategoryId[j+1];
								tempCategoires[j+1] = temp1; 
								tempSubCategoires[j+1] = temp2; 
								tempSpends[j+1] = temp3; 
								tempTrackingIds[j+1] = temp4; 
								tempIcons[j+1] = temp5;
								tempCategoryId[j+1] = temp6;
								tempSubcategoryId[j+1] = temp7;
							}
				        }
				    }
				}

	        }

	        // Arrays are sized exactly to totalCount. When no flow is selected or nothing matches,
	        // they are all empty.
	        this.categories = new String[totalCount];
	        this.subcategories = new String[totalCount];
	        this.spends = new String[totalCount];
	        this.types = new int[totalCount];
	        this.icons = new String[totalCount];
	        this.categoryIds = new int[totalCount];
	        this.subcategoryIds = new int[totalCount];
	        
	        for(int i = 0 ; i < totalCount; i++){
	            this.categories[i] = tempCategoires[i];
	            this.subcategories[i] = tempSubCategoires[i];
	            this.spends[i] = tempSpends[i];
	            this.types[i] = tempTrackingIds[i];
	            this.icons[i] = tempIcons[i];
	            this.categoryIds[i] = tempCategoryId[i];
	            this.subcategoryIds[i] = tempSubcategoryId[i];
	        }
	        
		}
		/**
		 * Writes the row count, currency symbol and formatted totalSum centered in the extra row
		 * below the bars.
		 */
		void drawSummary(Canvas canvas, Paint legendPaint) {
			if(labels == null || amounts == null) return;
			int sum = (labels.length > amounts.length) ? amounts.length : labels.length;
			float x = BarChartActivity.screenWidth / 2.0f;
			// The y position is the top of the row after the last bar. With density 1, a row pitch
			// of 47 and 10 rows, y is 475.
			float y = (margin + rowHeight) * sum + margin;
			canvas.drawText(getResources().getText(R.string.sum) + " " + sum + " " + getResources().getText(R.string.classes2) + " " + currencyName + " " + AppUtils.formatCurrency(this.totalSum), x, y + this.rowHeight - margin, labelPaint);
		}

    	/**
    	 * Converts the touch into a row index through the scroll offset and the view's global top.
    	 * Rows past the end clear the selection.
    	 */
    	public void selectRow(double x, double y, ScrollView scrollView) {
    		int offset = scrollView.getScrollY();
    		Rect rect = new Rect();
    		scrollView.getGlobalVisibleRect(rect);
    		// Row = (scrollY + y - top) / (rowHeight + margin). With density 1, scrollY 100, y 300
    		// and top 200, that is 200 / 47 = 4.25, so row 4.
    		double tv = ((double) offset + y - (double) rect.top) / (rowHeight + margin);
    		int row = (int) tv;
    		if (row >= this.subcategories.length) {
    			this.selectedRow = -1;
    			return;
    		}
    		this.selectedRow = row;
    		this.downX = x;
    		this.downY = y;
    		invalidate();
    	}

    	/**
    	 * Cancels the highlight once the finger drifts more than 15 dp on either axis, so
    	 * scrolling the list does not open a row.
    	 */
    	public void checkMove(double x, double y, ScrollView scrollView) {
    		if (this.selectedRow >= 0) {
	    		double sensitive = 15.0f * density;
	    		if (Math.abs(x - this.downX) > sensitive ||Math.abs(y - this.downY) > sensitive) {
	    			this.selectedRow = -1;
	    			invalidate();
	    		}
    		}

    	}

    	/**
    	 * On release, opens RecordListReportActivity for the highlighted row if the finger stayed
    	 * within 15 dp of where it went down.
    	 */
    	public void openRecordList(double x, double y, ScrollView scrollView, BarChartActivity mainActivity) {
    		double sensitive = 15.0f * density;
    		scrollView.getScrollY();
    		// open the record list of the selected row unless the finger moved away
    		if (this.selectedRow >= 0 && Math.abs(x - this.downX) <= sensitive && Math.abs(y - this.downY) <= sensitive) {
	    		Intent intent = new Intent();
	    		intent.putExtra("mStDate", mainActivity.startDate);
	    		intent.putExtra("mEnDate", mainActivity.endDate);
	    		intent.putExtra("mIcon", this.icons[this.selectedRow]);
	    		intent.putExtra("mType", this.types[this.selectedRow]);
	    		intent.putExtra("mCategoryId", this.categoryIds[this.selectedRow]);
	    		intent.putExtra("mSubcategoryId", this.subcategoryIds[this.selectedRow]);
	    		intent.putExtra("mCategory", this.categories[this.selectedRow]);
	    		intent.putExtra("mSubcategory", this.subcategories[this.selectedRow]);
	    		intent.putExtra("mSpend", this.spends[this.selectedRow]);
	    		intent.setClass(context, RecordListReportActivity.class);
	    		context.startActivity(intent);
    		}
    		// The selection is cleared after every release, whether or not a list was opened.
    		this.selectedRow = -1;
    		invalidate();
    	}

    	/**
    	 * Down selects a row or toggles the visible limit, Move may cancel the selection, and Up
    	 * may open the record list. It returns false.
    	 */
    	public boolean handleTouch(MotionEvent ev, ScrollView scrollView, BarChartActivity mainActivity) {
    		double x = ev.getX();
    		double y = ev.getY();

    		switch (ev.getAction()) {
	    		case MotionEvent.ACTION_DOWN:
	    			// Touches in the label column (x up to labelWidth) toggle visibleLimit between
	    			// 7 and 25 instead of selecting a row.
	    			if (x > this.labelWidth) {
	    				selectRow(x, y, scrollView);
	    			} else {
	    				if (this.visibleLimit == this.collapsedSize) {
	    					this.visibleLimit = this.expandedSize;
	    				} else {
	    					this.visibleLimit = this.collapsedSize;
	    				}
	    				invalidate();
	    			}
	    			break;
	    		case MotionEvent.ACTION_UP:
	    			openRecordList(x, y, scrollView, mainActivity);
	    			break;
	    		case MotionEvent.ACTION_MOVE:
	    			checkMove(x, y, scrollView);
	    			break;
	    	}
    		return false;
    	}
    	
		/**
		 * Draws one row: a bar scaled by the row's share of both flows' totals, the label with its
		 * amount, the percentage, a separator line, the selection frame and the icon.
		 */
		void drawRow(Canvas canvas, int row, String label, float pValue, Paint legendPaint) {
			float labelWidth = this.labelWidth;
			float startY = (margin + rowHeight) * row + margin;
			// The share is |amount| divided by expense plus income. Amounts of 300 and 100 give
			// 400, so the 300 row has a share of 0.75.
			float value = Math.abs(pValue / Float.parseFloat(MoneyUtils.addDecimal(otherSum, typeTenSum)));

			Rect rect = new Rect();
			// Bar length is the space left between the label and percent columns, times the share.
			// At 0.75 of 900 available pixels the bar is 675 wide.
			float base = (BarChartActivity.screenWidth - labelWidth - percentWidth - margin * 2) * value;
			rect.set((int) labelWidth + margin, (int) startY + rowHeight - rowPadding - margin, (int) (base + labelWidth), (int) (rowHeight + startY - margin));
			canvas.drawRect(rect, barPaints[row % barPaints.length]);
			// draw label for each amount
			textPaint.setColor(textColor);
			textPaint.setTextAlign(Paint.Align.LEFT);
			// Non-income amounts are printed negated, so expense rows show with a minus sign.
			canvas.drawText(label+" "+(types[row] != 10 ? -pValue : pValue), labelWidth + margin, rowHeight + startY - rowPadding - margin * 2, textPaint);
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// The percentage is truncated, so a share of 0.756 prints as 75%.
			canvas.drawText((int) (100.0f * value) + "%", screenWidth - margin * 5, rowHeight + startY - margin, textPaint);

			textPaint.setColor(lineColor);
			canvas.drawLine(margin, startY + rowHeight, screenWidth - margin, startY + rowHeight, textPaint);
			// layer of selected row
			if (row == this.selectedRow) {
				// The selection frame is drawn slightly above the row and stops 20 dp short of the
				// right edge.
				rect.set((int) (2 * density), (int) startY - (int) (4 * density), screenWidth - (int) (20 * density), (int) (rowHeight + startY));
				canvas.drawRect(rect, selectionPaint);
			}
			// The icon is fitted into a 36 dp square at the left of the row.
			int width = (int) (36 * density);
			rect.set(margin, (int) startY + margin, margin + width, width + ((int) startY + margin));
			// Any failure to load or draw the icon is caught, and the row is drawn without it.
			try {
				Bitmap icon = loadIcon(this.icons[row]);
				canvas.drawBitmap(icon, null, rect, null);
			} catch (Exception e) {
			}
		}

    	/**
    	 * Looks the name up in bitmapCache and loads it from assets on a miss, storing the result
    	 * under that name.
    	 */
    	Bitmap loadIcon(String iconName) {

    		Bitmap result = bitmapCache.get(iconName);
    		if (result == null) {
    			result = MoneyUtils.loadAssetBitmap(this.context,iconName);
    			bitmapCache.put(iconName, result);
    		}
    		return result;
    	}
    	
    	@Override
    	protected void onDraw(Canvas canvas) {
    		Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		legendPaint.setColor(Color.WHITE);

			// Only indexes present in both amounts and labels are drawn.
			for (int i = 0; i < amounts.length && i < labels.length ; i++) {
				drawRow(canvas, i , labels[i], Float.parseFloat(amounts[i]), legendPaint);
			}

    		drawSummary(canvas, legendPaint);
    	}
    	
    	/**
    	 * Height is one row pitch per amount, plus one extra for the summary, plus a margin. Ten
    	 * rows at density 1 give 11 * 47 + 5 = 522.
    	 */
    	@Override
    	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		int desiredWidth = widthMeasureSpec;
    		int desiredHeigth = (amounts.length + 1) * (margin + rowHeight) + margin;
    		setMeasuredDimension(desiredWidth, desiredHeigth);
    	}
    }
    /**
     * Of the gesture callbacks, only onFling acts. The others do nothing beyond returning their
     * fixed values.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }
    
    /**
     * A horizontal fling of more than 70 dp moves the range. The velocity limit of 0 accepts any
     * fling with nonzero horizontal speed.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {
    	
    	final int FLING_MIN_DISTANCE = (int)(70 * density);
    	final int FLING_MIN_VELOCITY = 0;  
    	// Swiping left (the start point lies right of the end point) advances to the next range
    	// and slides left.
    	if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
    		shiftDateRange(1);
    		slideChart(1);
    	} else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
    		// Swiping right goes back to the previous range and slides right.
    		shiftDateRange(0);
    		slideChart(0);
    	}

        return false;
    }    
    
}
