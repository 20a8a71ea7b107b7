/*
 * Shows the records of one category, or of one subcategory, over a date range, with a header
 * giving the name, period, icon and signed total. The intent extras fill single-element arrays
 * that let RecordListAdapter's list-based constructor be reused. Each onResume, and each OK in the
 * record dialog, starts a RecordLoadTask. That task builds a new adapter and total in the
 * background from the filters held in CurveChartActivity's static fields, then swaps the adapter
 * in and redraws the header. An AdManager is created in onCreate and follows the activity's
 * resume, pause and destroy.
 */
package com.jaldavel.android;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldavel.rpt.CurveChartActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdManager;
import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.RecordListAdapter;

public class RecordListReportActivity extends AppCompatActivity{

	private ListView listView;
	private RecordListAdapter adapter;
	String startDate;
	String endDate;
	/**
	 * Stored as a decimal string. It holds the intent's spend amount until the first load replaces
	 * it with the queried sum.
	 */
	private String total = "0";
	AdManager reportController = null;

	// To use same RecordListAdapter, set only one element.
	List<Integer> categoryIds = new ArrayList<Integer>();
	List<Integer> subcategoryIds = new ArrayList<Integer>();

	/**
	 * These placeholder values stay only if reading the extras in onCreate throws; otherwise index
	 * 0 of each array is overwritten.
	 */
	String[] categories={"1"};
	String[] subcategories= {"1"};
	String[] spends = {"300"};
	int[] types = {1};
	String[] icons = {""};


	@Override
	protected void onDestroy(){
		if (reportController != null)
			reportController.destroy();
		super.onDestroy();
	}

	void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setTitle("");
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home: {
				finish();
				return true;
			}

		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_list_report);

		setupActionBar();

		// If the extras are missing or unreadable, the exception is only logged. The ad controller
		// and list are still set up, and the header is not drawn until the first load finishes.
		try {
			Bundle extras = getIntent().getExtras();

			startDate = extras.getString("mStDate");
			endDate = extras.getString("mEnDate");


			icons[0] = extras.getString("mIcon");

			types[0] = extras.getInt("mType");
			categories[0] = extras.getString("mCategory");
			subcategories[0] = extras.getString("mSubcategory");

			spends[0] = extras.getString("mSpend");

			int c = extras.getInt("mCategoryId");
			categoryIds.add(c);

			int s = extras.getInt("mSubcategoryId");
			subcategoryIds.add(s);

			total = spends[0];
			updateHeader();
		} catch (Exception e) {
			Log.d("BarChartActivity onCreate()", e.toString());
		}

		initReportController();
		setupListView();
	}

	void initReportController() {
		reportController = new AdManager(this);
		reportController.init();
	}

	void updateHeader() {
		Resources resources = getResources();
		int colorGreen = resources.getColor(R.drawable.billgreen_free);
		int colorRed = resources.getColor(R.drawable.billred_free);
		TextView total = (TextView) findViewById(R.id.subcategory_amount);

		// Type 20 flips the sign of the total: a total of "300" becomes "0" - "300" = "-300",
		// which then shows in red. This runs on every header update, and each load first replaces
		// this.total with a fresh sum.
		if (this.types[0]==20) {
			this.total=MoneyUtils.subtractDecimal("0",  MoneyUtils.normalizeDecimal(this.total));
		}

		// Only negative totals are red; zero and positive totals are green.
		if (MoneyUtils.compareDecimal(this.total,"0") < 0) {
			total.setTextColor(colorRed);
		} else {
			total.setTextColor(colorGreen);

		}

		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
		total.setText(MoneyUtils.getCurrencySymbolFromDb(db) + " "
				+ NumberFormatter.formatByDecimalSetting(db, this.total));

		TextView category = (TextView) findViewById(R.id.subcategory_name);
		category.setText(this.categories[0] + " - "+ subcategories[0]);

		TextView period = (TextView) findViewById(R.id.period);
		// The two dates are joined by a fullwidth tilde.
		period.setText(MoneyUtils.formatDateString(startDate) + "\uff5e"
				+ MoneyUtils.formatDateString(endDate));

		ImageView icon = (ImageView) findViewById(R.id.category_icon);

		icon.setImageBitmap(MoneyUtils
				.loadAssetBitmap(RecordListReportActivity.this, icons[0]));

	}

	protected void setupListView() {

		listView = (ListView) findViewById(R.id.ListView01);
		adapter = new RecordListAdapter(this);
		// The first adapter only shows the loading state. onPreExecute reinstates it before each
		// load, so the list shows loading while a query runs.
		adapter.setLoading(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				ListView listView = (ListView)findViewById(R.id.ListView01);
				RecordListAdapter adapter = (RecordListAdapter)listView.getAdapter();
				// The dialog works on the records of whatever adapter is currently on the list. A
				// confirmed edit reloads both the list and the total.
				RecordFragment.showRecordDialog( RecordListReportActivity.this, adapter.getRecords(), position, true,  new AppUtils.ConfirmCallback(){

					@Override
					public void onOK() {
						loadData();
					}

					@Override
					public void onCancel() {
					}
				});
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Redraws the visible rows whenever scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE) {
					listView.invalidateViews();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	protected void onResume() {
		if (this.reportController != null)
			this.reportController.resume();
		super.onResume();
		// Loads on every resume, including the first, so changes made on other screens show up on
		// return.
		loadData();
	}

	void loadData() {
		new RecordLoadTask().execute("");

	}

	@Override
	public void onPause() {
		if (this.reportController != null)
			this.reportController.pause();
		super.onPause();
	}

	class RecordLoadTask extends AsyncTask<String, Integer, Void> {
		private RecordListAdapter resultAdapter;

		@Override
		protected Void doInBackground(String... params) {
			try {

				// Cleared first so a failed query leaves the loading adapter in place rather than
				// a previous result.
				resultAdapter = null;
				// With includeZero (transfers included) set, the record type comes from the stored category; the
				// total query still gets types[0] along with the isSpent flag.
				boolean isSpent = CurveChartActivity.includeZero;
				int dTp = RecordListReportActivity.this.types[0];
				if (isSpent)
					dTp = DatabaseManager.getInstance().getCategory(categoryIds.get(0)).getQuantity();

				// Only one category selected.
				if (RecordListReportActivity.this.subcategories[0].equals("")) {

					resultAdapter = new RecordListAdapter(RecordListReportActivity.this, RecordListReportActivity.this.startDate, RecordListReportActivity.this.endDate, CurveChartActivity.filterAccountIds, categoryIds, null,
							CurveChartActivity.filterKeyword, CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds, false, dTp, null, null, false);
					RecordListReportActivity.this.total = DatabaseManager.getInstance()
							.sumAmountWithFilters(startDate, endDate, RecordListReportActivity.this.types[0], isSpent, CurveChartActivity.filterAccountIds, categoryIds, null, CurveChartActivity.filterKeyword, CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds, null, null, CurveChartActivity.reservedOption,
									CurveChartActivity.reservedSetting);
				} else {
					resultAdapter = new RecordListAdapter(RecordListReportActivity.this, RecordListReportActivity.this.startDate, RecordListReportActivity.this.endDate, CurveChartActivity.filterAccountIds, categoryIds, subcategoryIds,
							CurveChartActivity.filterKeyword, CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds, false, dTp, null, null, false);
					RecordListReportActivity.this.total = DatabaseManager.getInstance().sumAmountWithFilters(RecordListReportActivity.this.startDate, RecordListReportActivity.this.endDate, RecordListReportActivity.this.types[0], isSpent,
							CurveChartActivity.filterAccountIds, categoryIds, subcategoryIds, CurveChartActivity.filterKeyword, CurveChartActivity.filterProjectIds, CurveChartActivity.filterPayeeIds, null, null, CurveChartActivity.reservedOption, CurveChartActivity.reservedSetting);
				}

				// Turns off the add-row entry in this report list.
				resultAdapter.setAddRowEnabled(false);
			} catch (Exception e) {
				Log.e("MainView AsynTask", "doInBackground Error:" + e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			applyResult(result);
		}

		@Override
		protected void onPreExecute() {
			listView.setAdapter(adapter);
		}

		protected void applyResult(Void result) {
			if (resultAdapter != null)
				listView.setAdapter(resultAdapter);
			// Runs even after a failed load, so the header then reflects whatever total was last
			// stored.
			updateHeader();
		}
	}
}
