/*
 * Hosts two bar chart pages in a ViewFlipper under a ScrollView, plus a two-row column header
 * view. onCreate stores screen size, density and the currency symbol in statics that the views
 * read, and builds a yyyyMMdd start and end date from intent extras or the current month. onResume
 * calls flipChart, which loads the range into the next page and clears the page before it. A
 * horizontal fling moves the range with shiftDateRange and then flips. Menu items switch to the
 * pie or curve chart, pick the flow type or open a filter, and touches inside the scroll view go
 * to the current page's handleTouch.
 */
package com.jaldavel.rpt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AnalyticsTracker;
import unnamed.MoneyUtils;
import unnamed.BarChartConfigListener;
import unnamed.BarChartDateListener;
import unnamed.BarChartDialogListener;
import unnamed.MoneyUtils.DateRange;
import unnamed.DatabaseManager;

public class BarChart extends ActionBarActivity implements
		GestureDetector.OnGestureListener {

	/**
	 * Eight-digit yyyyMMdd strings; the substring(0,4), (4,6) and (6,8) calls in this class depend
	 * on that layout.
	 */
	public String startDate;
	public String endDate;
	/**
	 * Static so the chart views can read it while drawing; onCreate reduces screenHeight by the
	 * action bar height.
	 */
	public static int screenWidth;
	private static int screenHeight;
	private TitleDate titleDateView;
	private TextView titleView;
	private TextView dateView;
	private TextView summaryView;
	private ScrollView scrollView;
	static String currencySymbol;
	private GestureDetector gestureDetector;
	/**
	 * Stays 1 until onCreate reads the display density.
	 */
	public static float density = 1;

	/**
	 * Chooses how shiftDateRange steps: cases 0, 1 and 2 are handled, and any other value leaves
	 * the range as it is.
	 */
	private int dateType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		DisplayMetrics metrics;
		metrics = getBaseContext().getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Set before setContentView, because the view fields computed from BarChart.density take
		// their values when the layout is inflated.
		density = dm.density;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bar_chart);
		MoneyUtils.lockScreenOrientation(BarChart.this);

		String title = getResources().getString(R.string.bar_chart_title);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(title);
		actionBar.setIcon(R.drawable.bar_chart);

		DatabaseManager syncHelper = DatabaseManager.getInstance();
		currencySymbol = MoneyUtils.getCurrencySymbolFromDb(syncHelper.getDatabase());

		titleDateView = (TitleDate) findViewById(R.id.titleDate);
		titleView = (TextView) findViewById(R.id.title);
		dateView = (TextView) findViewById(R.id.date);
		summaryView = (TextView) findViewById(R.id.summary);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		gestureDetector = new GestureDetector(this);

		int h = 0;
		TypedValue tv = new TypedValue();
		// Subtracts the action bar height when the theme resolves it; otherwise h stays 0.
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
			h = TypedValue.complexToDimensionPixelSize(tv.data, getResources()
					.getDisplayMetrics());
		}
		screenHeight -= h;

		BarChart$BarChartView chart = (BarChart$BarChartView) ((ViewFlipper) findViewById(R.id.vf))
				.getCurrentView();

		// Empties the page that is showing, which still holds its starting rows, before onResume
		// loads real data.
		chart.clearData();
		scrollView.setLongClickable(true);

		try {
			Bundle bundle = getIntent().getExtras();

			int mDetail = 0;
			try {
				mDetail = bundle.getInt("mDetail");
			} catch (Exception e) {
			}

			// Detail mode swaps the date picker title for plain title and date text;
			// onCreateOptionsMenu then adds no items.
			if (mDetail == 1) {
				titleDateView.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
				dateView.setVisibility(View.VISIBLE);
			}

			int stYear;
			int stMonth;
			int stDay;
			int enYear;
			int enMonth;
			int enDay;
			// Bundle.getInt returns 0 for an absent key, so this fallback runs only when there are
			// no extras at all and bundle is null.
			try{
				stYear = bundle.getInt("mStYear");
				stMonth = bundle.getInt("mStMonth");
				stDay  = bundle.getInt("mStDay");
				enYear  = bundle.getInt("mEnYear");
				enMonth  = bundle.getInt("mEnMonth");
				enDay  = bundle.getInt("mEnDay");
			}catch (Exception e) {
				// no range given: from the first of the current month up to today
				Calendar c = Calendar.getInstance(Locale.CHINA);
				c.setTime(new Date());
				stYear = enYear = c.get(Calendar.YEAR);
				stMonth = enMonth = c.get(Calendar.MONTH);
				stDay = 1;
				enDay = c.get(Calendar.DAY_OF_MONTH);
			}
			
			DecimalFormat df = new DecimalFormat("00");
			// Months are 0-based, hence +1; month 0 and day 5 append "01" and "05" to the year.
			startDate = "" + stYear + df.format(stMonth + 1) + df.format(stDay);
			endDate = "" + enYear + df.format(enMonth + 1) + df.format(enDay);
			titleDateView.setDate(stYear, stMonth, stDay, enYear, enMonth, enDay);

			// With no extras this throws and the outer catch logs it, so dateType stays 0 and the
			// flow type is left unchanged.
			dateType = bundle.getInt("mDateType");
			
			dateType = bundle.getInt("mDateType");
			CurveChart.setSelectedIndex(bundle.getInt("mFlowType"));
		} catch (Exception e) {
			Log.d("BarChart onCreate()", e.toString());
		}

		titleDateView.setListener(new BarChartDateListener(BarChart.this));
	}

	@Override
	protected void onResume() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		// Follows the sensor unless the preference is false; an absent preference counts as true.
		if (settings.getBoolean("SCREEN_ORIENTATION_KEY", true) == true) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
		super.onResume();
		// Reloads the chart on every resume, so data edited elsewhere shows on return.
		flipChart(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The symbol is static, so it is cleared together with this activity.
		currencySymbol = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0, 15, 1 and 3 added here are the cases handled in onOptionsItemSelected.
		if (titleDateView.getVisibility() == View.VISIBLE) {
			String sBarChart = getResources().getText(R.string.pie_chart_title)
					.toString();
			String sCurveChart = getResources().getText(
					R.string.curve_chart_title).toString();
			String sSetting = getResources().getText(R.string.setting)
					.toString();
			getResources().getText(R.string.facebook).toString();

			menu.add(0, 0, 0, sBarChart).setIcon(R.drawable.ic_menu_piechart);
			menu.add(0, 15, 0, sCurveChart).setIcon(R.drawable.curvechart);
			menu.add(0, 1, 0, sSetting).setIcon(R.drawable.ic_menu_settings);
			menu.add(0, 3, 0, R.string.filter).setIcon(R.drawable.filter2);
		}
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// launchPieChart already calls finish, so finish runs twice here.
			launchPieChart();
			finish();
			break;

		case 1: {
			Resources r = getResources();
			String incomeStr = r.getText(R.string.income).toString();
			String expStr = r.getText(R.string.expense).toString();

			// Choice order expense, income, both; the selected position comes from CurveChart, and
			// BarChartDialogListener receives the pick.
			final String[] supportFlowType = new String[] { expStr, incomeStr,
					incomeStr + "&" + expStr };

			int selectedPos = CurveChart.getSelectedIndex();

			AlertDialog.Builder d = new AlertDialog.Builder(BarChart.this);
			d.setTitle(getResources().getText(R.string.curve_setting)
					.toString());
			d.setSingleChoiceItems(supportFlowType, selectedPos,
					new BarChartDialogListener(this));
			AlertDialog ad = d.create();
			ad.show();
		}
			break;

		case 3: {
			BarChartConfigListener listener = new BarChartConfigListener(this);
			CurveChart.filterHelper.showFilterDialog(BarChart.this, listener);
		}
			break;

		case android.R.id.home:
			finish();
			return (true);

		case 15: {
			Intent intent = new Intent();
			intent.setClass(this, CurveChart.class);
			// Months go back to the 0-based form expected by the extras read in onCreate; for
			// example "03" becomes 2.
			intent.putExtra("mStYear",
					MoneyUtils.parseIntSafe(this.startDate.substring(0, 4)));
			intent.putExtra("mStMonth",
					MoneyUtils.parseIntSafe(this.startDate.substring(4, 6)) - 1);
			intent.putExtra("mStDay",
					MoneyUtils.parseIntSafe(this.startDate.substring(6, 8)));
			intent.putExtra("mEnYear",
					MoneyUtils.parseIntSafe(this.endDate.substring(0, 4)));
			intent.putExtra("mEnMonth",
					MoneyUtils.parseIntSafe(this.endDate.substring(4, 6)) - 1);
			intent.putExtra("mEnDay",
					MoneyUtils.parseIntSafe(this.endDate.substring(6, 8)));
			intent.putExtra("subPieChartFlag", false);
			intent.putExtra("mFlowType", CurveChart.getSelectedIndex());

			startActivity(intent);
			finish();
			finish();
		}
			break;

		default:
			return (super.onOptionsItemSelected(item));
		}

		return (super.onOptionsItemSelected(item));
	}

	/**
	 * Opens the pie chart with the same range split into year, 0-based month and day, plus the
	 * current flow type, then closes this activity.
	 */
	public final void launchPieChart() {
		Intent intent = new Intent();
		intent.setClass(this, PieChart.class);
		intent.putExtra("mStYear",
				MoneyUtils.parseIntSafe(this.startDate.substring(0, 4)));
		intent.putExtra("mStMonth",
				MoneyUtils.parseIntSafe(this.startDate.substring(4, 6)) - 1);
		intent.putExtra("mStDay",
				MoneyUtils.parseIntSafe(this.startDate.substring(6, 8)));
		intent.putExtra("mEnYear",
				MoneyUtils.parseIntSafe(this.endDate.substring(0, 4)));
		intent.putExtra("mEnMonth",
				MoneyUtils.parseIntSafe(this.endDate.substring(4, 6)) - 1);
		intent.putExtra("mEnDay",
				MoneyUtils.parseIntSafe(this.endDate.substring(6, 8)));
		intent.putExtra("subPieChartFlag", false);
		intent.putExtra("mFlowType", CurveChart.getSelectedIndex());

		startActivity(intent);
		finish();
	}

	// moves the date range forward (dir == 1) or backward (any other value)
	private void shiftDateRange(int dir) {
		String b, e , days;
		int shiftDays = 1;
		if (dir == 1) {
			days = endDate;
		} else {
			days = startDate;
			shiftDays = -shiftDays;
		}

		switch (dateType) {
		case 0: {
			b = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(days), shiftDays * 1);
			e = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(days), shiftDays * 1);
		}
			break;

		case 1: {
			b = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(days), shiftDays * 1);
			e = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(days), shiftDays * 7);
		}
			break;

		case 2: {
			DateRange r;
			if (shiftDays < 0) {
				r = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(startDate), shiftDays)), this);
			}
			else if((shiftDays >0)){
				r = MoneyUtils.getMonthRangeByStartDay(MoneyUtils.parseIntSafe(MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(endDate), shiftDays)), this);
			}
			else
			{
				return;
			}
			
			b = r.startDate;
			e = r.endDate;
		}
			break;

		default:
			b = "";
			e = "";
			break;
		}
		int ib = MoneyUtils.parseIntSafe(b);
		int ie = MoneyUtils.parseIntSafe(e);
		// Keeps startDate no later than endDate whichever direction produced b and e.
		if (ib <= ie) {
			startDate = b;
			endDate = e;
		} else {
			startDate = e;
			endDate = b;
		}
	}

	/**
	 * dir 1 slides the pages left and any other value slides them right. The old page is captured
	 * before showNext so it can be cleared after the new page is loaded. loadRecords must run
	 * before populateItems, because populateItems reads the arrays that loadRecords fills.
	 */
	public final void flipChart(int dir) {
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.vf);

		if (dir == 1) {
			vf.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			vf.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
		} else {
			vf.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			vf.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
		}

		BarChart$BarChartView chart0 = (BarChart$BarChartView) vf.getCurrentView();
		vf.showNext();

		String b = startDate;
		String e = endDate;
		
		String[] typeStr = { getResources().getText(R.string.expense)
				.toString(), getResources().getText(R.string.income).toString() };

		String title = "";
		boolean selectAll = true;
		String shortTitle = null;
		// Each selected type adds its full name to title and up to three characters to shortTitle.
		// When both are selected, the joined short form is used instead. Example: both selected
		// gives the first three characters of each name joined by "&".
		for (int i = 0; i < typeStr.length && i < CurveChart.selectedFlags.length; ++i) {
			if (CurveChart.selectedFlags[i]) {
				title += typeStr[i];
				int titleLen = Math.min(typeStr[i].length(),3);
				if (shortTitle != null) {
					shortTitle += "&";
					shortTitle += typeStr[i].substring(0, titleLen);
				} else {
					shortTitle = typeStr[i].substring(0, titleLen);
				}
			} else {
				selectAll = false;
			}
		}

		if (selectAll) {
			title = shortTitle;
		}

		title += " "
				+ getResources().getText(R.string.bar_chart_title).toString();
		titleView.setText(title);
		titleDateView.setTitle(title);
		
		dateView.setText(MoneyUtils.formatDateString(b) + "～" + MoneyUtils.formatDateString(e));
		titleDateView.setDate(MoneyUtils.parseIntSafe(b.substring(0, 4)), MoneyUtils
				.parseIntSafe(b.substring(4, 6)) - 1, MoneyUtils
				.parseIntSafe(b.substring(6, 8)), MoneyUtils.parseIntSafe(e
				.substring(0, 4)),
				MoneyUtils.parseIntSafe(e.substring(4, 6)) - 1, MoneyUtils
						.parseIntSafe(e.substring(6, 8)));
		
		BarChart$BarChartView chart1 = (BarChart$BarChartView) ((ViewFlipper) findViewById(R.id.vf))
				.getCurrentView();
		chart1.loadRecords(b, e);
		chart1.populateItems();
		// Uses the same shorter-array count that the chart's summary line uses.
		int count = chart1.itemLabels.length > chart1.amounts.length ? chart1.amounts.length
				: chart1.itemLabels.length;

		summaryView.setText("" + getResources().getText(R.string.sum) + count
				+ getResources().getText(R.string.classes2) + "     "
				+ getResources().getText(R.string.total) + currencySymbol + " "
				+ chart1.totalAmount);

		// The new page is redrawn before the old page's arrays are emptied.
		chart1.invalidate();
		chart0.clearData();
	}

	/**
	 * Every event goes to the gesture detector first, so flings count anywhere on screen. The
	 * chart gets only events inside the scroll view's global rectangle, compared with the event's
	 * window coordinates. The method always returns false.
	 */
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		Rect r = new Rect();
		scrollView.getGlobalVisibleRect(r);
		int x0 = (int) event.getX();
		int y0 = (int) event.getY();
		if (r.contains(x0, y0)) {
			BarChart$BarChartView chart = (BarChart$BarChartView) ((ViewFlipper) findViewById(R.id.vf))
					.getCurrentView();
			chart.handleTouch(event, scrollView, this);
			super.dispatchTouchEvent(event);
		} else {
			super.dispatchTouchEvent(event);
		}
		return false;
	}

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
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Threshold is 70 dp, for example 140 px at density 2; any nonzero horizontal velocity
		// qualifies.
		final int FLING_MIN_DISTANCE = (int) (70 * density);

		// Swiping from right to left moves the range forward and pushes the pages left; the
		// opposite swipe moves it back.
		if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > 0) {
			shiftDateRange(1);
			flipChart(1);
		} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > 0) {
			shiftDateRange(-1);
			flipChart(0);
		}

		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		AnalyticsTracker.onActivityStop(this);
		super.onStop();
	}

	/**
	 * Draws a two-row header with three columns: a 45 dp item column, a cost column, and a 55 dp
	 * percent column that match the chart's label width and right margin. Its static sizes are
	 * computed from BarChart.density when the class is initialized.
	 */
	public static class BarChartTitleView extends View  {

		private static final int rowHeight = (int) (20 * BarChart.density);
		private static float labelColumnWidth = 45 * BarChart.density;
		private static int valueColumnWidth = (int) (55 * BarChart.density);
		private int firstColor, secondColor, thirdColor, textColor;
		private int textSize = (int) (getResources().getDimensionPixelSize(R.dimen.fontSize15sp));
		
		public BarChartTitleView(Context context) {
			super(context);
			loadColors(context);
		}

		public BarChartTitleView(Context context, AttributeSet attrs) {
			super(context, attrs);
			loadColors(context);
		}

		private void loadColors(Context context) {
			this.firstColor = context.getResources().getColor(
					R.drawable.BAR_TITLE01);
			this.secondColor = context.getResources().getColor(
					R.drawable.BAR_TITLE02);
			this.thirdColor = context.getResources().getColor(
					R.drawable.BAR_TITLE03);
			this.textColor = context.getResources().getColor(
					R.drawable.BAR_TITLE_STR);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
			final float margin = 10 * BarChart.density;

			pt.setColor(firstColor);
			Rect r = new Rect();
			// The full background is drawn first; each later cell is inset by 1 dp, so the first
			// colour shows through as grid lines.
			r.set(0, 0, BarChart.screenWidth, rowHeight * 2);
			canvas.drawRect(r, pt);

			pt.setColor(secondColor);
			r.set(0, (int) (1 * BarChart.density), (int) labelColumnWidth
					- (int) (1 * BarChart.density),
					rowHeight);
			canvas.drawRect(r, pt);

			pt.setColor(thirdColor);
			r.set(0, rowHeight, (int) labelColumnWidth
					- (int) (1 * BarChart.density), rowHeight * 2
					- (int) (1 * BarChart.density));
			canvas.drawRect(r, pt);

			pt.setColor(secondColor);
			r.set((int) labelColumnWidth, (int) (1 * BarChart.density),
					BarChart.screenWidth - valueColumnWidth - (int) (1 * BarChart.density),
					rowHeight);
			canvas.drawRect(r, pt);

			pt.setColor(thirdColor);
			r.set((int) labelColumnWidth, rowHeight, BarChart.screenWidth
					- valueColumnWidth - (int) (1 * BarChart.density), rowHeight * 2
					- (int) (1 * BarChart.density));
			canvas.drawRect(r, pt);

			pt.setColor(secondColor);
			r.set(BarChart.screenWidth - valueColumnWidth,
					(int) (1 * BarChart.density), BarChart.screenWidth,
					rowHeight);
			canvas.drawRect(r, pt);

			pt.setColor(thirdColor);
			r.set(BarChart.screenWidth - valueColumnWidth, rowHeight,
					BarChart.screenWidth, rowHeight * 2 - (int) (1 * BarChart.density));
			canvas.drawRect(r, pt);

			pt.setColor(textColor);
			pt.setTypeface(Typeface.SERIF);
			pt.setTextAlign(Paint.Align.CENTER);
			Typeface bold = Typeface.create("BOLD", Typeface.BOLD);
			pt.setTextSize(textSize);
			pt.setTypeface(bold);
			
			String s1 = getContext().getResources().getText(R.string.item)
					.toString();
			String s2 = getContext().getResources().getText(R.string.cost)
					.toString() + "(" + BarChart.currencySymbol + ")";
			String s3 = "%";
			String strings[] = new String[] { s1, s2, s3 };

			// Each heading is centred horizontally in its column, with the baseline just below the
			// first row.
			canvas.drawText(strings[0], (int) (labelColumnWidth / 2),
					rowHeight + margin / 2, pt);
			canvas.drawText(strings[1], (int) ((labelColumnWidth + BarChart.screenWidth
					- valueColumnWidth - (int) (1 * BarChart.density)) / 2),
					rowHeight + margin / 2, pt);
			canvas.drawText(strings[2],
					(int) ((BarChart.screenWidth - valueColumnWidth + BarChart.screenWidth) / 2),
					rowHeight + margin / 2, pt);
		}

		/**
		 * Height is always two rows, whatever height is offered.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(widthMeasureSpec, rowHeight * 2);
		}
	}
}
