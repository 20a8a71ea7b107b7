/*
 * Drives the main record screen: three swipeable list pages showing the records of one day, week,
 * month or year around a shared calendar, a gallery of four summary pages, a date bar, and menus
 * for backup, CSV import and export, recovery and cloud transfer. Every change of date, period,
 * filter or data goes through refreshData, which starts a RefreshTask. That task computes the date
 * range on the UI thread, loads the list adapter and summary figures in the background, then
 * rebuilds the summary pages and puts the new adapter on the current page. Fields such as
 * calendar, dimension, the filter lists and the computed totals are shared between the UI handlers
 * and these tasks, and several statics outlive any one fragment instance. Preferences carry the
 * date, period type, summary visibility and OAuth tokens across restarts, while file and network
 * work runs in AsyncTask subclasses that lock orientation and show a progress dialog until they
 * finish.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;
import com.jaldavel.calendar.CalendarLayout;
import com.jaldavel.category.CategoryManagementActivity;
import com.jaldavel.widget.IsAiZanWidgetProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.AutoSyncHelper;
import unnamed.DatePeriods;
import unnamed.DateTimePickerDialog;
import unnamed.GoogleAuthTask;
import unnamed.GoogleAccountPrefs;
import unnamed.InvoiceTable;
import unnamed.MenuItem2;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.PageSelectionListener;
import unnamed.PeriodTypes;
import unnamed.ProgressListener;
import unnamed.Record;
import unnamed.RecordDetailDialog;
import unnamed.RecordListAdapter;
import unnamed.ResourceIdHandler;
import unnamed.SummaryPagerAdapter;
import unnamed.SyncCallback;
import unnamed.TouchEffects;
import unnamed.Toaster;
import unnamed.TransactionFilterDialog;

public class RecordFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance; onClickAddNewRecord sets it to null before it
	 * launches the add-record screen.
	 */
	public static String pendingRecordKey;
	/**
	 * Loaded from COUNT_FUTURE_PREF in loadPreferences and passed to recalculateTotals, but only
	 * on refreshes that force a cache update.
	 */
	public static boolean countFutureRecords = true;
	/**
	 * Static, so the shown or hidden state survives a new fragment instance. toggleSummary flips
	 * it and updateSummaryVisibility writes it to the SUMMARY_VIEW preference.
	 */
	private static boolean summaryViewVisible = true;
	private boolean quickMode = false;
	public static boolean pendingSync = false;
	/**
	 * Row index of the record tapped last in any list page. It is written just before the detail
	 * dialog opens.
	 */
	public static int selectedPosition = 0;
	/**
	 * The date whose period the pages show. Navigation either moves it with Calendar.add or
	 * replaces it outright; saveDate stores it and onResume restores it from the save_year,
	 * save_month and save_day preferences.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * The period type (day, week, month or year). computeDateRange, computeSummary,
	 * formatDateTitle and the previous/next steps all switch on it, so changing it only through
	 * setDimension keeps the preference in step.
	 */
	PeriodTypes.Period dimension = PeriodTypes.Period.DAY;
	/**
	 * Registered in onStart and unregistered in onStop, so a UI-update broadcast triggers a forced
	 * refresh only while the fragment is started.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jaldavel.ACTION_UPDATE_UI")) {
				refreshData(true);
			}
		}
	};
	/**
	 * Index (0 to 2) of the list page that receives freshly loaded records. A swipe moves it
	 * modulo pageTotal. lastPage keeps its value from the previous refresh, so RefreshTask can
	 * tell whether the page changed in between.
	 */
	private int currentPage = 1;
	private int lastPage = 1;
	final int pageTotal = 3;

	private InfinitePageView pageView;
	/**
	 * One ListView per page of the infinite page view, in page order; initViews fills both this
	 * array and listAdapters.
	 */
	private ListView[] listViews = null;
	private ClickableGallery summaryGallery;
	private SummaryPagerAdapter summaryAdapter;
	private TextView summaryPage1Title;
	private TextView summaryPage1Date;
	private TextView summaryPage1Item1;
	private TextView summaryPage1Item2;
	private TextView summaryPage1Item3;
	private TextView summaryPage2Title;
	private TextView summaryPage2Date;
	private TextView summaryPage2Item1;
	private TextView summaryPage2Item2;
	private TextView summaryPage2Item3;
	private TextView summaryPage3Title;
	private TextView summaryPage3Date;
	private TextView summaryPage3Item1;
	private TextView summaryPage3Item2;
	private TextView summaryPage3Item3;
	private TextView summaryPage4Item1Label;
	private TextView summaryPage4Item2Label;
	private TextView summaryPage4Item3Label;
	private TextView summaryPage4Item1;
	private TextView summaryPage4Item2;
	private TextView summaryPage4Item3;
	private ImageView batteryImage;
	private TextView dateTextView;
	private ImageButton previousMonthButton;
	private ImageButton nextMonthButton;
	/**
	 * Placeholder adapters, one per page, created in loading state with no dates. They stay on the
	 * pages that are not current, while the adapter each RefreshTask builds goes on the current
	 * page.
	 */
	private RecordListAdapter[] listAdapters;
	/**
	 * Static handle to the open detail dialog, set by showRecordDialog. RefreshTask.onPostExecute
	 * pushes the reloaded records into it when it is still showing.
	 */
	public static RecordDetailDialog recordListDialog;
	private RefreshTask refreshTask;
	/**
	 * Passed to the sync helpers, so a successful sync forces a full refresh with cache
	 * recalculation.
	 */
	public SyncCallback refreshCallback = new SyncCallback() {
		@Override
		public void onSuccess() {
			refreshData(true);
		}
	};

	/**
	 * Assigned in loadPreferences during onActivityCreated. onResume, setDimension, RefreshTask
	 * and showDateRangeDialog all read this field rather than fetching preferences themselves, so
	 * they depend on that call having run first.
	 */
	SharedPreferences prefs = null;
	/**
	 * Sizes listViews, listAdapters and both summary label arrays. It must match the three pages
	 * the infinite view cycles through, and the three slots shown on the fourth summary page.
	 */
	final int listCount = 3;
	/**
	 * Bounds of the current period as yyyyMMdd strings, written by computeDateRange. They are used
	 * by the list query and the summary titles.
	 */
	String startDate;
	String endDate;
	/**
	 * Day count used to average the expense total. It is set by computeDateRange and read later in
	 * computeSummary.
	 */
	float periodDays;
	String totalIncome;
	/**
	 * Same expense sum as totalExpense, but queried with the cleared flag forced to true;
	 * updateBudgetPage feeds it to the budget summary.
	 */
	String budgetAmount;
	String totalExpense;
	String averageExpense;
	String balanceText;
	/**
	 * Top record of the period from the database. An empty currency code on it means the period
	 * has no record.
	 */
	Record summaryData;
	/**
	 * Name and formatted balance of up to three payment entries for the fourth summary page. Slots
	 * with no entry hold empty strings, never null, once loadSummaryLabels has run.
	 */
	String[] summaryLabels = new String[listCount];
	String[] summaryValues = new String[listCount];
	int recordCount = 0;
	/**
	 * Filter state taken from the filter dialog. These stay null until the dialog is first
	 * confirmed, and the text, category, id, account and project fields are passed to every count,
	 * sum and list query.
	 */
	String filterText = null;
	List<Boolean> filterFlagsA = null;
	List<Boolean> filterFlagsB = null;
	List<Boolean> filterFlagsC = null;
	List<Integer> filterCategoryIds = null;
	List<Integer> filterAccountIds = null;
	List<Integer> filterProjectIds = null;
	/**
	 * Passed to every sum and top-record query. For budgetAmount the first flag is overridden with
	 * true.
	 */
	public boolean includeCleared = false;
	public boolean includeHidden = false;
	TransactionFilterDialog filterHelper = new TransactionFilterDialog();
	List<Integer> filterGroupIds = null;
	List<Integer> filterSubIds = null;
	List<Integer> filterTypeIds = null;
	List<Integer> filterIds = null;

	/**
	 * Handles three returns. Request 15 comes back from the add-record screen and starts auto-sync
	 * plus an optional budget alert check. Request 2 returns an account authorization: on OK it
	 * takes the account name and token, and otherwise it launches the account chooser. When an
	 * account name was obtained, it is stored both in preferences and on the credential, and a
	 * full sync and upload follows, which refreshes the screen on success.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String accountName = null;
		String authtoken = null;
		if (requestCode == 15
				&& resultCode == Activity.RESULT_OK) {
			AutoSyncHelper.syncIfEnabled(getActivity(),
					AutoSyncHelper.getGoogleAccount(getActivity()),
					DatabaseManager.getInstance().getDatabase(),
					DatabaseManager.getInstance().getDatabaseHelper());
			// Extras are optional; the budget alert check runs only when the returning screen
			// supplies them.
			Bundle extras = data.getExtras();
			if (extras != null) {
				String categoryId = extras.getString("category");
				String period = extras.getString("date");
				BudgetManagementActivity.checkAlerts(getActivity(),
						DatabaseManager.getInstance(), categoryId, period);
			}
		}
		// Only request 2 is handled here. The chooser started below uses request code 1, which
		// falls to the default branch when it returns.
		switch (requestCode) {
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				accountName = data.getStringExtra("authAccount");
				authtoken = data.getStringExtra("authtoken");
			} else {
				// Any failure to build the credential or the chooser intent is reported with a
				// toast, and the account stays unset.
				try {
					Intent pre = GoogleAuthTask.buildCredential(getActivity())
							.newChooseAccountIntent();
					startActivityForResult(pre, 1);
				} catch (Exception e) {
					Toaster.showToast("No Support Google Account. Sorry!",
							getActivity());
				}
			}
			break;
		default:
			break;
		}

		// accountName is non-null only when request 2 came back with RESULT_OK.
		if (accountName != null) {
			// Save account name locally
			GoogleAccountPrefs.saveGoogleAccount(
					PreferenceManager.getDefaultSharedPreferences(getActivity()),
					accountName, authtoken);
			// Save account to sync object
			GoogleAuthTask.buildCredential(getActivity()).setSelectedAccountName(accountName);
			AutoSyncHelper.syncAndUpload(getActivity(), refreshCallback,
					DatabaseManager.getInstance().countImages(),
					AutoSyncHelper.getGoogleAccount(getActivity()),
					DatabaseManager.getInstance().getDatabase(),
					DatabaseManager.getInstance().getDatabaseHelper());
		}
	}

	/**
	 * Restores saved UI state. It must run after initViews, because it selects a page on
	 * summaryGallery, and before anything that reads the prefs field.
	 */
	private void loadPreferences() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		summaryViewVisible = prefs.getBoolean("SUMMARY_VIEW", false);
		// The summary starts shown (the flipper's first child), so the flip runs only when the
		// saved state says visible.
		if (summaryViewVisible) {
			updateSummaryVisibility();
		}
		MoneyUtils.dateOrder = prefs.getInt("DATE_FORMAT_KEY", -1);
		countFutureRecords = prefs.getBoolean("COUNT_FUTURE_PREF", true);
		int summaryIndex = prefs.getInt("LAST_SUMMARY_KEY", 0);
		summaryGallery.setSelection(summaryIndex);
		// LAST_DIMENSION_KEY stores an index into this array, in the same order as setDimension
		// writes it; for example, 2 selects MONTH.
		PeriodTypes.Period[] dims = { PeriodTypes.Period.DAY, PeriodTypes.Period.WEEK,
				PeriodTypes.Period.MONTH, PeriodTypes.Period.YEAR };
		int lastDim = prefs.getInt("LAST_DIMENSION_KEY", 0);
		setDimension(dims[lastDim]);
	}

	/**
	 * Builds the three list pages, the four summary pages with their tap handlers, and the toolbar
	 * buttons. It needs getView(), so it is called from onActivityCreated.
	 */
	private void initViews() {

		pageView = (InfinitePageView) getView().findViewById(R.id.infinitePageView1);
		listViews = new ListView[listCount];
		listAdapters = new RecordListAdapter[listCount];
		// The page view reports a move to an edge page (0 or 2). The period then shifts one step
		// and currentPage follows, so the loaded records always land on the page the user swiped
		// to.
		PageSelectionListener iListener = new PageSelectionListener() {
			final int first = 0;
			final int last = 2;

			@Override
			public void onPageChanged(int page) {
				if (page == last) {
					AppUtils.trackEvent(getActivity(),
							MoneyUtils.swipeAction, "record listview swipe");
					nextPeriod();
					// Forward swipe: currentPage 2 becomes (2 + 1) % 3 = 0.
					currentPage = (currentPage + 1) % pageTotal;
					refreshData(false);
				}
				if (page == first) {
					AppUtils.trackEvent(getActivity(),
							MoneyUtils.swipeAction, "record listview swipe");
					previousPeriod();
					// Backward swipe: pageTotal is added before subtracting, so currentPage 0
					// becomes (0 + 3 - 1) % 3 = 2 instead of going negative.
					currentPage = (currentPage + pageTotal - 1) % pageTotal;
					refreshData(false);
				}
			}
		};
		pageView.setListener(iListener);

		// Each page gets its own inflated layout, list and placeholder adapter; the placeholder
		// starts in loading state, so taps are ignored until data arrives.
		for (int i = 0; i < listCount; i++) {
			RelativeLayout listViewItem = (RelativeLayout) View.inflate(getActivity(),
					R.layout.record_list_view, null);
			pageView.addPage(listViewItem);
			listViews[i] = (ListView) listViewItem.findViewById(R.id.ListView01);
			setupListView(listViews[i]);
			listAdapters[i] = new RecordListAdapter(getActivity(), null, null);
			listAdapters[i].setLoading(true);
			listViews[i].setAdapter(listAdapters[i]);
		}

		summaryGallery = (ClickableGallery) getView().findViewById(R.id.myGallery);
		summaryAdapter = new SummaryPagerAdapter(getActivity());
		summaryGallery.setAdapter(summaryAdapter);
		// The page shown is kept so loadPreferences selects it again on the next start.
		summaryGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("LAST_SUMMARY_KEY", position).commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The summary adapter is expected to expose the four page layouts at positions 0 to 3;
		// fields are bound directly to their child views.
		RelativeLayout item1 = (RelativeLayout) summaryAdapter.getItem(0);
		summaryPage1Title = (TextView) item1.findViewById(R.id.summary_page_title);
		summaryPage1Date = (TextView) item1.findViewById(R.id.summary_page_date);
		summaryPage1Item1 = (TextView) item1.findViewById(R.id.summary_page_item1_content);
		summaryPage1Item2 = (TextView) item1.findViewById(R.id.summary_page_item2_content);
		summaryPage1Item3 = (TextView) item1.findViewById(R.id.summary_page_item3_content);
		
		// A press counts as a tap only when the finger moved less than 10 raw pixels horizontally
		// between down and up, so a swipe through the gallery does not open a screen. Returning
		// true consumes every event on the page.
		item1.setOnTouchListener(new View.OnTouchListener() {
						private float downX;

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								downX = event.getRawX();
								break;
							case MotionEvent.ACTION_UP:
								if (Math.abs(downX - event.getRawX()) < 10) {
									AppUtils.trackEvent(getActivity(),
											MoneyUtils.pressAction,
											"summary page1");
									Intent statisticIntent = new Intent();
									statisticIntent
											.setClass(getActivity(),
													Statistic.class);
									startActivity(statisticIntent);
								}
								break;
							}
							return true;
						}
					});
				

		// The second page reuses the same tap test and opens account management.
		RelativeLayout item2 = (RelativeLayout) summaryAdapter.getItem(1);
		summaryPage2Title = (TextView) item2.findViewById(R.id.summary_page_title);
		summaryPage2Date = (TextView) item2.findViewById(R.id.summary_page_date);
		summaryPage2Item1 = (TextView) item2.findViewById(R.id.summary_page_item1_content);
		summaryPage2Item2 = (TextView) item2.findViewById(R.id.summary_page_item2_content);
		summaryPage2Item3 = (TextView) item2.findViewById(R.id.summary_page_item3_content);
		item2.setOnTouchListener(new View.OnTouchListener() {
			private float downX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if (Math.abs(downX - event.getRawX()) < 10) {
						AppUtils.trackEvent(getActivity(),
								MoneyUtils.pressAction, "summary page2");
						openAccountManagement();
					}
					break;
				}
				return true;
			}
		
		});

		// The third page is the budget page: its battery image is made visible and a tap opens
		// budget management.
		RelativeLayout item3 = (RelativeLayout) summaryAdapter.getItem(2);
		summaryPage3Title = (TextView) item3.findViewById(R.id.summary_page_title);
		summaryPage3Date = (TextView) item3.findViewById(R.id.summary_page_date);
		summaryPage3Item1 = (TextView) item3.findViewById(R.id.summary_page_item1_content);
		summaryPage3Item2 = (TextView) item3.findViewById(R.id.summary_page_item2_content);
		summaryPage3Item3 = (TextView) item3.findViewById(R.id.summary_page_item3_content);
		batteryImage = (ImageView) item3.findViewById(R.id.summary_page_battery);
		batteryImage.setVisibility(View.VISIBLE);
		item3.setOnTouchListener(new View.OnTouchListener() {
			private float downX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if (Math.abs(downX - event.getRawX()) < 10) {
						AppUtils.trackEvent(getActivity(),
								MoneyUtils.pressAction, "summary page3");
						Intent i = new Intent();
						i.setClass(getActivity(), BudgetManagementActivity.class);
						startActivity(i);
					}
					break;
				}
				return true;
			}
		});

		
		// The fourth page shows the payment entries. Its labels are also bound because
		// updateSummaryPage4 rewrites them, and a tap opens account management.
		RelativeLayout item4 = (RelativeLayout) summaryAdapter.getItem(3);
		summaryPage4Item1Label = (TextView) item4
				.findViewById(R.id.summary_page_item1_label);
		summaryPage4Item2Label = (TextView) item4
				.findViewById(R.id.summary_page_item2_label);
		summaryPage4Item3Label = (TextView) item4
				.findViewById(R.id.summary_page_item3_label);
		summaryPage4Item1 = (TextView) item4.findViewById(R.id.summary_page_item1_content);
		summaryPage4Item2 = (TextView) item4.findViewById(R.id.summary_page_item2_content);
		summaryPage4Item3 = (TextView) item4.findViewById(R.id.summary_page_item3_content);
		
		item4.setOnTouchListener(new View.OnTouchListener() {
			private float downX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					break;
				case MotionEvent.ACTION_UP:
					if (Math.abs(downX - event.getRawX()) < 10) {
						AppUtils.trackEvent(getActivity(),
								MoneyUtils.pressAction, "summary page4");
						openAccountManagement();
					}
					break;
				}
				return true;
			}
		});

		ImageButton hideSummaryButton = (ImageButton) getView().findViewById(R.id.hideOverview);
		ImageButton filterButton = (ImageButton) getView().findViewById(R.id.filter);
		ImageButton addNewButton = (ImageButton) getView().findViewById(R.id.addNew);

		hideSummaryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"hideOverview");
				toggleSummary(v);
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"filter");
				showFilterDialog(v);
			}
		});

		addNewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"addNew");
				onAddNewClick(v);
			}
		});
		
	}

	/**
	 * Shows the sort dialog from settings; any preference click there triggers a refresh without
	 * cache recalculation.
	 */
	public void openSettings() {

		Preference.OnPreferenceClickListener settingsMethod = new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				refreshData(false);
				return true;
			}

		};
		SettingsActivity.showSortDialog(getActivity(), settingsMethod);
	}

	void openAccountManagement() {
		Intent aml = new Intent(getActivity(), AccountManagement.class);
		startActivity(aml);
	}

	/**
	 * Redraws all four summary pages from the fields computeSummary filled. The isAdded guard
	 * matters because it runs when a task completes, which can be after the fragment is detached.
	 */
	protected void refreshViews() {
		if (this.isAdded()) {
			updateSummaryTitles();
			updateSummaryPage1();
			updateSummaryPage2();
			updateBudgetPage();
			updateSummaryPage4();
		}
	}

	/**
	 * For week, month and year, the three page titles are cleared and replaced by a range built
	 * from startDate and endDate with weekday names, shaped like start(day)～end(day). For a single
	 * day the fixed titles return and the date comes from formatDateTitle.
	 */
	protected void updateSummaryTitles() {
		
		String periodTitle;

		if (dimension != PeriodTypes.Period.DAY) {
			summaryPage1Title.setText("");
			summaryPage2Title.setText("");
			summaryPage3Title.setText("");
			String startDateObj = MoneyUtils.formatDateString(startDate);
			final Calendar startCal = MoneyUtils.parseCalendar(startDate);

			String startDayName = MoneyUtils
					.dayNameOf(
							startCal,
							getActivity().getResources().getStringArray(
									R.array.week_day));
			String endDateObj = MoneyUtils.formatDateString(endDate);
			final Calendar endCal = MoneyUtils.parseCalendar(endDate);

			String endDayName = MoneyUtils
					.dayNameOf(
							endCal,
							getActivity().getResources().getStringArray(
									R.array.week_day));

			periodTitle = startDateObj + "(" + startDayName + ")" + "～"
					+ endDateObj + "(" + endDayName + ")";
		} else {
			summaryPage1Title.setText(R.string.expense_overview);
			summaryPage2Title.setText(R.string.cash_flow);
			summaryPage3Title.setText(R.string.budget);
			periodTitle = formatDateTitle();
		}
		summaryPage1Date.setText(periodTitle);
		summaryPage2Date.setText(periodTitle);
		summaryPage3Date.setText(periodTitle);

		summaryPage3Date.invalidate();
	}

	/**
	 * Shows total expense, average expense and the top record of the period, each prefixed with
	 * the database currency symbol.
	 */
	private void updateSummaryPage1() {
		DatabaseManager syncMngr = DatabaseManager.getInstance();
		SQLiteDatabase database = syncMngr.getDatabase();
		String currencySymbol = MoneyUtils.getCurrencySymbolSpaced(database);
		summaryPage1Item1.setText(currencySymbol
				+ NumberFormatter.formatByDecimalSetting(database, totalExpense));
		summaryPage1Item2.setText(currencySymbol
				+ NumberFormatter
						.formatByDecimalSetting(database, averageExpense));

		// An empty currency code on summaryData is taken as "no record in this period".
		if (summaryData.getCurrencyCode().equals("")) {
			summaryPage1Item3.setText(R.string.mainView_listView_no_record);
		} else {
			summaryPage1Item3.setText(summaryData.getCategoryPath()
					+ " "
					+ summaryData.getCurrencyName()
					+ NumberFormatter.formatByDecimalSetting(database,
							summaryData.getAmount()));
		}
	}

	/**
	 * Runs in RefreshTask.doInBackground and fills recordCount, the income, expense and budget
	 * sums, summaryData, averageExpense and balanceText for the current dimension and filters. It
	 * relies on computeDateRange having set periodDays beforehand, which RefreshTask does in
	 * onPreExecute.
	 */
	private void computeSummary() {
		DatabaseManager syncMngr = DatabaseManager.getInstance();
		// formatYyyyMmdd yields yyyyMMdd, so the first four characters are the year and the first
		// six are year plus month. The month string feeds only the record count; the month sums
		// take the full day.
		String year = MoneyUtils.formatYyyyMmdd(calendar).substring(0, 4);
		String month = MoneyUtils.formatYyyyMmdd(calendar).substring(0, 6);
		String day = MoneyUtils.formatYyyyMmdd(calendar);

		loadSummaryLabels();
		switch (dimension) {
		case YEAR:
			recordCount = syncMngr.countRecordsInYear(year, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds);
			totalIncome = syncMngr.sumIncomeForYear(year, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			totalExpense = syncMngr.sumExpenseForYear(year, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			// Identical to the expense query above except that the cleared flag is fixed to true.
			budgetAmount = syncMngr.sumExpenseForYear(year, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, true, includeHidden);
			summaryData = syncMngr.getTopRecordForYear(year, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			break;
		case MONTH:
			recordCount = syncMngr.countRecordsInMonth(month, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds);
			totalIncome = syncMngr.sumIncomeForPeriodFiltered(day,
					filterCategoryIds, null, filterIds, filterText,
					filterAccountIds, filterProjectIds, includeCleared,
					includeHidden);
			totalExpense = syncMngr.sumExpenseForPeriodFiltered(day,
					filterCategoryIds, null, filterIds, filterText,
					filterAccountIds, filterProjectIds, includeCleared,
					includeHidden);
			budgetAmount = syncMngr.sumExpenseForPeriodFiltered(day,
					filterCategoryIds, null, filterIds, filterText,
					filterAccountIds, filterProjectIds, true, includeHidden);
			summaryData = syncMngr.getTopRecordForMonth(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			break;
		case WEEK:
			recordCount = syncMngr.countRecordsInRange(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds);
			totalIncome = syncMngr.sumIncomeForPeriodAlt(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			totalExpense = syncMngr.sumExpenseForPeriodAlt(day,
					filterCategoryIds, null, filterIds, filterText,
					filterAccountIds, filterProjectIds, includeCleared,
					includeHidden);
			budgetAmount = syncMngr.sumExpenseForPeriodAlt(day,
					filterCategoryIds, null, filterIds, filterText,
					filterAccountIds, filterProjectIds, true, includeHidden);
			summaryData = syncMngr.getTopRecordForRange(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			break;
		case DAY:
			recordCount = syncMngr.countRecordsOnDate(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds);
			totalIncome = syncMngr.sumIncomeOnDate(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			totalExpense = syncMngr.sumExpenseOnDate(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			budgetAmount = syncMngr.sumExpenseOnDate(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, true, includeHidden);
			summaryData = syncMngr.getTopRecordForDay(day, filterCategoryIds,
					null, filterIds, filterText, filterAccountIds,
					filterProjectIds, includeCleared, includeHidden);
			break;
		}
		// Both derived figures are computed on the numeric strings the queries return. balanceText
		// is the income minus expense that updateDateText shows under the date.
		averageExpense = MoneyUtils.divideToPlain(totalExpense,
				String.valueOf(periodDays));
		balanceText = MoneyUtils.subtractPlain(String.valueOf(totalIncome),
				String.valueOf(totalExpense));
	}

	/**
	 * Sets startDate, endDate and periodDays for the current dimension. For the current year,
	 * month or week, periodDays counts only the days elapsed so far, including today, so the
	 * average is not diluted by days still to come.
	 */
	private void computeDateRange() {
		String year = MoneyUtils.formatYyyyMmdd(calendar).substring(0, 4);
		String day = MoneyUtils.formatYyyyMmdd(calendar);
		String today = MoneyUtils.formatYyyyMmdd(Calendar.getInstance());
		MoneyUtils.DateRange range;
		switch (dimension) {
		case YEAR:
			startDate = year + "0101";
			// In the current year periodDays is today's day of year, for example 40 on the 40th
			// day; any other year uses its full length of 365 or 366.
			if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
					Calendar.YEAR)) {
				periodDays = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			} else {
				periodDays = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			endDate = year + "1231";
			break;
		case MONTH:
			// The month range comes from a helper that takes the configured start day of the
			// month, so startDate need not be the 1st. The current-month test, though, compares
			// the calendar's year and month only.
			range = MoneyUtils.getMonthRangeByStartDay(
					MoneyUtils.parseIntSafe(day), this.getActivity());
			startDate = range.startDate;
			endDate = range.endDate;
			if (calendar.get(Calendar.YEAR) == Calendar.getInstance().get(
					Calendar.YEAR)
					&& calendar.get(Calendar.MONTH) == Calendar.getInstance()
							.get(Calendar.MONTH)) {
				// 当月
				periodDays = MoneyUtils.daysBetween(startDate,
						MoneyUtils.todayYyyyMmdd()) + 1;
			} else {
				// 非当月
				periodDays = MoneyUtils.daysBetween(startDate, endDate) + 1;
			}
			break;
		case WEEK:
			range = MoneyUtils.getWeekRange(MoneyUtils.parseIntSafe(day),
					getActivity());
			startDate = range.startDate;
			endDate = range.endDate;
			// Because yyyyMMdd values compare correctly as integers, today lies inside the week
			// when startDate <= today <= endDate.
			if (MoneyUtils.parseIntSafe(today) >= MoneyUtils
					.parseIntSafe(range.startDate)
					&& MoneyUtils.parseIntSafe(today) <= MoneyUtils
							.parseIntSafe(range.endDate)) {
				// 当周
				periodDays = MoneyUtils.daysBetween(startDate,
						MoneyUtils.todayYyyyMmdd()) + 1;
				break;
			} else {
				// 非当周
				periodDays = 7;
			}
			break;
		// A single day: start and end are the same day and the average divides by 1.
		case DAY:
			startDate = day;
			endDate = day;
			periodDays = 1;
			break;
		}
	}

	/**
	 * Cash-flow page: income, expense and their difference, recomputed here with the same
	 * subtraction that computeSummary uses for balanceText.
	 */
	private void updateSummaryPage2() {
		DatabaseManager syncMngr = DatabaseManager.getInstance();
		SQLiteDatabase database = syncMngr.getDatabase();
		String currencySymbol = MoneyUtils.getCurrencySymbolSpaced(database);
		summaryPage2Item1.setText(currencySymbol
				+ NumberFormatter.formatByDecimalSetting(database, totalIncome));
		summaryPage2Item2.setText(currencySymbol
				+ NumberFormatter
						.formatByDecimalSetting(database, totalExpense));
		String balance = MoneyUtils.subtractPlain(String.valueOf(totalIncome),
				String.valueOf(totalExpense));
		summaryPage2Item3.setText(currencySymbol
				+ NumberFormatter.formatByDecimalSetting(database, balance));
	}

	/**
	 * The budget comes from the totalExpenseBudget preference as a decimal string that defaults to
	 * "0". Below the threshold, the page prompts the user to set a budget; otherwise a DatePeriods
	 * summary for the current dimension fills the three lines and chooses the battery image.
	 */
	private void updateBudgetPage() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String budgetAmountString = prefs.getString(
				"totalExpenseBudget", "0");

		DatabaseManager syncMngr = DatabaseManager.getInstance();
		SQLiteDatabase database = syncMngr.getDatabase();
		String currencySymbol = MoneyUtils.getCurrencySymbolSpaced(database);

		// A budget of "0" compares as -1 against "0.0001", so an unset or zero budget shows the
		// prompt and an empty battery.
		if (MoneyUtils.compareDecimal(budgetAmountString, "0.0001") == -1) {
			summaryPage3Item1.setText(R.string.summaryPage_set_budget);
			summaryPage3Item2.setText(currencySymbol
					+ NumberFormatter.formatByDecimalSetting(database,
							budgetAmount));
			summaryPage3Item3.setText("" + getResources().getText(R.string.summaryPage_no_record));
			batteryImage.setImageResource(R.drawable.battery0);
		} else {
			DatePeriods bPeriods = new DatePeriods(database, budgetAmountString);
			DatePeriods.PeriodSummary summary = bPeriods.getSummary(dimension, budgetAmount);
			summaryPage3Item1.setText(currencySymbol + summary.periodTotal);
			summaryPage3Item2.setText(currencySymbol + summary.grandTotal);
			summaryPage3Item3.setText(currencySymbol + summary.comparedTotal);
			batteryImage.setImageResource(batteryDrawableFor(summary.difference));
		}
	}

	/**
	 * Fills the three summary slots from the payment table. When a row's currency code has no
	 * symbol, the helper returns null and the symbol stored in the database is used instead.
	 */
	private void loadSummaryLabels() {
		DatabaseManager syncMngr = DatabaseManager.getInstance();
		SQLiteDatabase database = syncMngr.getDatabase();
		InvoiceTable dao = syncMngr.getAllPayments();
		for (int i = 0; i < listCount; i++) {
			// With fewer than three rows, for example one, slots 1 and 2 get empty strings;
			// updateSummaryPage4 can then call indexOf on them safely.
			if (i >= dao.getSize()) {
				summaryLabels[i] = "";
				summaryValues[i] = "";
				continue;
			}
			String code = dao.getBrand(i);
			String currencyName = MoneyUtils.currencySymbol(code);
			summaryLabels[i] = dao.getName(i);
			if (currencyName == null) {
				currencyName = MoneyUtils.getCurrencySymbolFromDb(database);
			}
			summaryValues[i] = currencyName
					+ " "
					+ NumberFormatter.formatByDecimalSetting(database,
							dao.getCode(i));
		}
	}

	/**
	 * Each slot is styled as expense when its formatted value contains a minus sign and as income
	 * otherwise. An empty slot therefore takes the income style.
	 */
	private void updateSummaryPage4() {
		if (summaryValues[0].indexOf("-") >= 0) {
			summaryPage4Item1.setTextAppearance(getActivity(),
					R.style.SummaryPageItemExpenseStyle);
		} else {
			summaryPage4Item1.setTextAppearance(getActivity(),
					R.style.SummaryPageItemIncomeStyle);
		}
		summaryPage4Item1.setText(summaryValues[0]);
		summaryPage4Item1Label.setText(summaryLabels[0]);

		if (summaryValues[1].indexOf("-") >= 0) {
			summaryPage4Item2.setTextAppearance(getActivity(),
					R.style.SummaryPageItemExpenseStyle);
		} else {
			summaryPage4Item2.setTextAppearance(getActivity(),
					R.style.SummaryPageItemIncomeStyle);
		}
		summaryPage4Item2.setText(summaryValues[1]);
		summaryPage4Item2Label.setText(summaryLabels[1]);

		if (summaryValues[2].indexOf("-") >= 0) {
			summaryPage4Item3.setTextAppearance(getActivity(),
					R.style.SummaryPageItemExpenseStyle);
		} else {
			summaryPage4Item3.setTextAppearance(getActivity(),
					R.style.SummaryPageItemIncomeStyle);
		}
		summaryPage4Item3.setText(summaryValues[2]);
		summaryPage4Item3Label.setText(summaryLabels[2]);
	}

	/**
	 * Maps a decimal string to one of six battery levels by lower bounds. For example, "0.6" is at
	 * least 0.55 but below 0.75, so it gets battery60, and anything below 0.05, including
	 * negatives, gets battery0.
	 */
	static int batteryDrawableFor(String percent) {
		if (MoneyUtils.compareDecimal(percent, "0.95") >= 0) {
			return R.drawable.battery100;
		} else if (MoneyUtils.compareDecimal(percent, "0.75") >= 0) {
			return R.drawable.battery80;
		} else if (MoneyUtils.compareDecimal(percent, "0.55") >= 0) {
			return R.drawable.battery60;
		} else if (MoneyUtils.compareDecimal(percent, "0.35") >= 0) {
			return R.drawable.battery40;
		} else if (MoneyUtils.compareDecimal(percent, "0.05") >= 0) {
			return R.drawable.battery20;
		} else {
			return R.drawable.battery0;
		}
	}

	/**
	 * Resets the calendar to now and saves it at once, so the next onResume restores today.
	 */
	void resetToToday() {
		calendar = Calendar.getInstance();
		saveDate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (RelativeLayout) inflater.inflate(
				R.layout.main_view_fragment, container, false);
	}

	/**
	 * Order matters: initViews creates the views that initDateControls and loadPreferences use,
	 * and loadPreferences assigns prefs, which onResume reads next.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews();
		initDateControls();

		loadPreferences();
		
		// Marks the first resume after creation; onResume sees the flag, forces a full refresh and
		// clears it.
		MoneyUtils.enabledFlag = true;
		
	}

	/**
	 * Flips the visibility flag and applies it; updateSummaryVisibility also persists the new
	 * value.
	 */
	public void toggleSummary(View view) {
		summaryViewVisible = !summaryViewVisible;
		updateSummaryVisibility();
	}
	
	/**
	 * Both branches advance the flipper with showNext. When the summary is shown, the push-up
	 * animations are set before the flip. When it is hidden, the flip happens first and the
	 * push-down animations are set for the next flip. The button icon follows the state and the
	 * flag is committed to SUMMARY_VIEW.
	 */
	private void updateSummaryVisibility() {
		ViewFlipper updown =  (ViewFlipper) getView().findViewById(R.id.updown);
		if (summaryViewVisible) {
			
			Animation push_up_out = AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_up_out);
			Animation push_up_in = AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_up_in);
		
			updown.setOutAnimation(push_up_out);
			updown.setInAnimation(push_up_in);
			updown.showNext();
			
			ImageButton hideSummaryButton = (ImageButton) getView().findViewById(R.id.hideOverview);
			hideSummaryButton.setImageResource(R.drawable.navigate_up);
		} else {
			updown.showNext();
			
			Animation push_down_out = AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_down_in);
			Animation push_down_in = AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_down_out);
			updown.setOutAnimation(push_down_out);
			updown.setInAnimation(push_down_in);
			
			ImageButton hideSummaryButton = (ImageButton) getView().findViewById(R.id.hideOverview);
			hideSummaryButton.setImageResource(R.drawable.navigate_down);
		}
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("SUMMARY_VIEW", summaryViewVisible).commit();
	}

	/**
	 * Wires item taps and scroll handling on one page's list. The adapter is read from the
	 * AdapterView at tap time, so the handler works with whichever adapter RefreshTask has
	 * installed.
	 */
	private void setupListView(final ListView lv) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {
				RecordListAdapter adapter = (RecordListAdapter) av.getAdapter();
				// A placeholder adapter in loading state ignores taps, so no detail dialog opens
				// over stale or missing data.
				if (adapter.getLoading()) {
					return;
				}
				// The adapter's last row opens the add-record screen; every other row opens the
				// detail dialog at that position.
				if (position == adapter.getCount() - 1) {
					onClickAddNewRecord();
				} else {
					selectedPosition = position;
					showRecordDetail(position);
					
				}
			}
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, all visible rows are redrawn.
				if (scrollState == SCROLL_STATE_IDLE) {
					lv.invalidateViews();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Stores the calendar's year, zero-based month and day as three separate preference commits;
	 * onResume reads them back with calendar.set, which also uses a zero-based month.
	 */
	void saveDate() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		sp.edit().putInt("save_year", year).commit();
		sp.edit().putInt("save_month", month).commit();
		sp.edit().putInt("save_day", day).commit();
	}

	/**
	 * Saves the date and which flipper child is showing. When widgets are enabled, it also pushes
	 * an update to every widget of the provider class, so the widgets reflect the latest data once
	 * the app is in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		saveDate();
		
		ViewFlipper updown = (ViewFlipper) getView().findViewById(R.id.updown); 
		prefs.edit().putInt(
				"SUMMARY_PAGE_HIDE_TOGGLE_KEY",
				updown.getDisplayedChild())
				.commit();

		// update widget when app goes to the background
		if (prefs.getBoolean("WIDGET_ENABLE", false)) {
			AppWidgetManager widgetManager = AppWidgetManager
					.getInstance(getActivity());
			int[] allWidgetIds = widgetManager
					.getAppWidgetIds(new ComponentName(getActivity(), IsAiZanWidgetProvider.class));
			// An installed provider of this class replaces the ids found above; the last match
			// wins.
			for (AppWidgetProviderInfo widgetInfo : widgetManager
					.getInstalledProviders()) {
				if (widgetInfo.provider.getClassName().contentEquals(
						IsAiZanWidgetProvider.class.getName())) {
					allWidgetIds = widgetManager.getAppWidgetIds(widgetInfo.provider);
				}
			}
			Context context = getActivity();
			IsAiZanWidgetProvider widgetProvider = new IsAiZanWidgetProvider();
			widgetProvider.onUpdate(context, widgetManager, allWidgetIds);
		}
	}

	/**
	 * Starts a new RefreshTask on each call, but only while the fragment is attached. refreshTask
	 * keeps only the latest one, and forceUpdateCache decides whether stored totals are
	 * recalculated.
	 */
	void refreshData(boolean forceUpdateCache) {
		if(this.isAdded()){
			refreshTask = new RefreshTask(forceUpdateCache);
			refreshTask.execute("");
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();

		// prefs is already set because loadPreferences runs in onActivityCreated, before the first
		// onResume.
		quickMode = prefs.getBoolean("QUICK_MODE", false);
		AppUtils.debugEnabled = prefs.getBoolean("vibrateFeedbackKey", true);

		// Rebuilds the calendar from the saved date, with now as the default for any missing part.
		// Changes made since the last saveDate, such as a tap on the date text, are replaced by
		// the saved value here.
		calendar = Calendar.getInstance();
		int year = prefs.getInt("save_year", calendar.get(Calendar.YEAR));
		int month = prefs.getInt("save_month", calendar.get(Calendar.MONTH));
		int day = prefs.getInt("save_day", calendar.get(Calendar.DAY_OF_MONTH));
		calendar.set(year, month, day);
		
		// Only the first resume after onActivityCreated forces a refresh with cache recalculation;
		// later resumes leave the lists as they are.
		if (MoneyUtils.enabledFlag) {
			MoneyUtils.defaultFlag = true;
			refreshData(true);
			MoneyUtils.enabledFlag = false;
		}
		// The activity's launch intent may carry the OAuth callback URI, so each resume checks it.
		Intent intent = getActivity().getIntent();
		handleOAuthIntent(intent);
	}

	/**
	 * Completes the OAuth round trip that startOAuthAuthorize began. When the intent data starts
	 * with the callback prefix, the verifier is exchanged for an access token, and the token and
	 * secret are saved. The RECORD_GOOGLE_METHOD flag, set before authorization, then chooses
	 * between an upload and a download. OAuth failures are printed and nothing further happens.
	 */
	void handleOAuthIntent(Intent intent) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		Uri uri = intent.getData();
		if (uri != null
				&& uri.toString().startsWith("andromoney:///")) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			try {
				AppUtils.oAuthProvider.retrieveAccessToken(AppUtils.anonymousConsumer,
						verifier);
				prefs.edit()
						.putString("ACCESS_TOKEN",
								AppUtils.anonymousConsumer.getToken())
						.putString("ACCESS_SECRET",
								AppUtils.anonymousConsumer.getTokenSecret()).commit();

				// restoreFromGoogle stores true for this flag and restoreDatabaseFromGoogle stores
				// false, so the screen resumes the action the user started before authorizing.
				if (prefs.getBoolean(
						"RECORD_GOOGLE_METHOD", true)) {
					ResourceIdHandler handler = fetchGoogleDocsFeed();
					if (handler == null) {
						return;
					}
					// If the remote feed already has entries, the upload first asks for
					// confirmation to overwrite; otherwise it uploads straight away.
					if (handler.hasEntries()) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.mainView_reminder_title)
								.setMessage(
										R.string.mainView_confirm_overwrite_file)
								.setNegativeButton(R.string.CANCEL, null)
								.setPositiveButton(R.string.OK,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												new UploadTask(null)
														.execute();
											}
										}).show();
					} else {
						new UploadTask(null).execute();
					}
				} else {
					new DownloadTask().execute();
				}
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a consumer signed with the stored token and secret. Before authorization both
	 * preferences are absent, so null is passed for each.
	 */
	private CommonsHttpOAuthConsumer buildOAuthConsumer() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String token = prefs.getString("ACCESS_TOKEN", null);
		String secret = prefs
				.getString("ACCESS_SECRET", null);
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
		consumer.setTokenWithSecret(token, secret);
		return consumer;
	}

	/**
	 * Gets a request token with the callback prefix that handleOAuthIntent recognizes and opens
	 * the returned authorization URL in a viewer. Control comes back through the activity intent
	 * on a later resume. Errors are printed only.
	 */
	private void startOAuthAuthorize() {
		String authUrl;
		try {
			authUrl = AppUtils.oAuthProvider.retrieveRequestToken(
					AppUtils.anonymousConsumer, "andromoney:///");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		}

	}


	// /////////////////////////////////////////// Calendar Methods

	private void initDateControls() {
		// Called during onActivityCreated. resetToToday saves today, so the onResume that follows
		// restores today rather than the date saved before.
		resetToToday();
		dateTextView = (TextView) getView().findViewById(R.id.date_text_view);
		previousMonthButton = (ImageButton) getView().findViewById(R.id.previous_month);
		nextMonthButton = (ImageButton) getView().findViewById(R.id.next_month);

		ImageView previousMonthImage = (ImageView) getView().findViewById(
				R.id.previous_month_image);
		ImageView nextMonthImage = (ImageView) getView().findViewById(R.id.next_month_image);

		TouchEffects.attachPressImage(previousMonthButton, previousMonthImage,
				R.drawable.forward_button_active);
		TouchEffects.attachPressImage(nextMonthButton, nextMonthImage,
				R.drawable.backward_button_active);

		// A tap jumps back to today without saving; onPause saves the date later. A long press
		// opens the date picker.
		dateTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"date");
				AppUtils.showUsageTip(getActivity(), AppUtils.UsageTip.TIP_MAINVIEW_CALENDAR);
				calendar = Calendar.getInstance();
				refreshData(false);
			}
		});
		dateTextView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"long press date");
				showDatePicker();
				return true;
			}
		});

		// The arrow buttons move one period (day, 7 days, month or year) and refresh without cache
		// recalculation.
		nextMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"next date");
				nextPeriod();
				refreshData(false);
			}
		});
		previousMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.trackEvent(getActivity(), MoneyUtils.pressAction,
						"previous date");
				previousPeriod();
				refreshData(false);
			}
		});
	}

	/**
	 * Opens a date picker seeded with the calendar; the chosen date replaces the calendar object
	 * and a refresh follows.
	 */
	public void showDatePicker() {
		DateTimePickerDialog dateTimePicker = new DateTimePickerDialog(
				getActivity(), calendar, false,
				new DateTimePickerDialog.OnDateSelectedListener() {
					@Override
					public void onDateSelected(Calendar selectedDate) {
						calendar = selectedDate;
						refreshData(false);
					}
				});
		dateTimePicker.show();
	}

	/**
	 * Copies the current filter lists and text into static fields on the calendar layout and the
	 * calendar activity before starting it, so the calendar view applies the same filters. The
	 * lists are assigned by reference, not copied.
	 */
	public void openCalendarView() {
		Intent intent = new Intent();
		CalendarLayout.typeIds = CalendarViewActivity.holidayDays = filterIds;
		CalendarLayout.tagIds = CalendarViewActivity.incomeDays = filterProjectIds;
		CalendarLayout.categoryIds = CalendarViewActivity.markedDays = filterCategoryIds;
		CalendarLayout.accountIds = CalendarViewActivity.expenseDays = filterAccountIds;
		CalendarLayout.keyword = CalendarViewActivity.selectionFilter = filterText;
		intent.setClass(getActivity(), CalendarViewActivity.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Builds the date label for the current dimension: month name and year, the year alone, a week
	 * number and year, or for a day the startDate text with its weekday. The day case reads
	 * startDate, so computeDateRange must have run first.
	 */
	String formatDateTitle() {
		String formatedDate;
		String[] months = getResources().getStringArray(R.array.month);
		int monthIndex = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// The week number is the day of year divided by 7, plus 1; for example, day 10 gives 10 /
		// 7 = 1, so week 2.
		int week = (calendar.get(Calendar.DAY_OF_YEAR) / 7) + 1;
		switch (dimension) {
		case MONTH:
			formatedDate = months[monthIndex] + "  " + year;
			break;
		case YEAR:
			formatedDate = year + "";
			break;
		case WEEK:
			formatedDate = String.format(getResources().getString(
					R.string.week_format), week)
					+ "  " + year;
			break;
		default:
			formatedDate = MoneyUtils.formatDateString(startDate) + " ("
					+ MoneyUtils.dayNameOf(calendar, getActivity().getResources()
							.getStringArray(R.array.week_day)) + ")";
			break;

		}
		return formatedDate;
	}
	
	/**
	 * Writes the period label and, on a second line, the period balance under the date, then
	 * refreshes the summary titles. It runs after computeSummary, which fills balanceText.
	 */
	private void updateDateText() {
		SQLiteDatabase mDatabase = DatabaseManager.getInstance()
				.getDatabase();
		dateTextView.setText(formatDateTitle()
				+ '\n'
				+ MoneyUtils.getCurrencySymbolSpaced(mDatabase)
				+ NumberFormatter.formatByDecimalSetting(mDatabase,
						balanceText));
		updateSummaryTitles();
	}

	/**
	 * Calendar.add normalizes the result. Stepping back one month from the 31st of a month whose
	 * previous month has 30 days lands on the 30th, and the day does not roll over into the next
	 * month.
	 */
	public void previousPeriod() {
		switch (dimension) {
		case DAY:
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			break;
		case WEEK:
			calendar.add(Calendar.DAY_OF_MONTH, -7);
			break;
		case MONTH:
			calendar.add(Calendar.MONTH, -1);
			break;
		case YEAR:
			calendar.add(Calendar.YEAR, -1);
			break;
		}
	}

	/**
	 * Mirror of previousPeriod; the same day clamping applies when moving forward by a month.
	 */
	public void nextPeriod() {
		switch (dimension) {
		case DAY:
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			break;
		case WEEK:
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			break;
		case MONTH:
			calendar.add(Calendar.MONTH, 1);
			break;
		case YEAR:
			calendar.add(Calendar.YEAR, 1);
			break;
		}
	}

	/**
	 * Opens the detail dialog on the records of the current page's adapter; confirming there
	 * forces a full refresh.
	 */
	public void showRecordDetail(int index) {
		RecordListAdapter adapter = (RecordListAdapter) (listViews[currentPage].getAdapter());
		showRecordDialog(getActivity(), adapter.getRecords(), index, true,
				new AppUtils.ConfirmCallback() {
					@Override
					public void onOK() {
						refreshData(true);
					}

					@Override
					public void onCancel() {
					}
				});
	}
	
	/**
	 * Opens nothing when models is null or position is past the end. The dialog is kept in the
	 * static field so later refreshes can update it in place.
	 */
	public static void showRecordDialog(FragmentActivity activity, Record[] models,
			int position, boolean showButtons,
			AppUtils.ConfirmCallback c) {
		if (models != null && position < models.length) {
			recordListDialog = RecordDetailDialog.newInstance(models, position,
					showButtons, c);
			recordListDialog.show(
					activity.getSupportFragmentManager(), "");
		}
	}

	public void onAddNewClick(View v) {
		onClickAddNewRecord();
	}

	/**
	 * Launches the add-record screen in expense mode with request code 15.
	 */
	void onClickAddNewRecord() {
		try {
			pendingRecordKey = null;
			Intent intent = new Intent(getActivity(), AddNewRecordActivity.class);
			intent.putExtra(
					"EXTRA_SERIALIZABLE_TYPE_DIM",
					AddNewRecordActivity.RecordType.EXPEND);
			// onActivityResult checks request code 15 to run auto-sync and the budget alert check
			// when this screen returns OK.
			startActivityForResult(intent, 15);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps menu ids to screens and data actions. Id 4 opens the data menu only when external
	 * storage is available, ids 30 to 33 back up, restore, export or import files, and 34 to 36
	 * cover remote transfer and recovery. Unknown ids do nothing.
	 */
	public void handleMenuAction(int itemId) {
		Intent settingsIntent;

		switch (itemId) {
		case 1:
			settingsIntent = new Intent();
			settingsIntent.setClass(getActivity(), SettingsActivity.class);
			startActivity(settingsIntent);
			break;
		case 2:
			settingsIntent = new Intent();
			settingsIntent.setClass(getActivity(), Statistic.class);
			startActivity(settingsIntent);
			break;
		case 5:
			settingsIntent = new Intent();
			settingsIntent.setClass(getActivity(), AboutUsActivity.class);
			startActivity(settingsIntent);
			break;
		case 7:
			Intent categoryEditIntent = new Intent();
			categoryEditIntent.setClass(getActivity(),
					CategoryManagementActivity.class);
			startActivity(categoryEditIntent);
			break;
		case 8:
			openAccountManagement();
			break;
		case 10:
			settingsIntent = new Intent();
			settingsIntent.setClass(getActivity(),
					BudgetManagementActivity.class);
			startActivity(settingsIntent);
			break;
		case 101:
			settingsIntent = new Intent();
			settingsIntent.setClass(getActivity(), HelpActivity.class);
			startActivity(settingsIntent);
			break;
		case 4:
			if (AppUtils.checkExternalStorage(getActivity())) {
				showOptionsMenu();
			}
			break;
		case 30:
			// The app and temp directories are created before the backup file is written into
			// them.
			MoneyUtils.appDirFile.mkdir();
			MoneyUtils.tempDirFile.mkdir();
			exportOrBackup(AppUtils.backupDatabaseFile, 1, -1);
			break;
		case 31:
			restoreFromFile(AppUtils.backupDatabaseFile);
			break;
		case 32:
			MoneyUtils.appDirFile.mkdir();
			// The CSV export asks for a target format. The chosen position (0, 1 or 2) is passed
			// as the format argument, with action 0, which means CSV export.
			final File csvFile = MoneyUtils.csvFile;
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.db_csv_title)
					.setItems(R.array.db_csv_os_software,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item) {
									switch (item) {
									case 0:
										exportOrBackup(csvFile, 0, 0);
										break;
									case 1:
										exportOrBackup(csvFile, 0, 1);
										break;
									case 2:
										exportOrBackup(csvFile, 0, 2);
										break;
									}
								}
							}).show();
			break;
		case 33:
			confirmRestoreFile(MoneyUtils.csvFile);
			break;
		case 34:
			restoreFromGoogle();
			break;
		case 35:
			restoreDatabaseFromGoogle();
			break;
		case 36:

			showRecoveryDialog();
			break;
		}
	}

	/**
	 * Builds the data menu from icon entries carrying ids 29, 30, 31, 32, 33, 36 and 46. A choice
	 * is dispatched on the item's id, not on its position, so entries can be reordered safely.
	 */
	public void showOptionsMenu() {
		List<MenuItem2> list = new ArrayList<MenuItem2>();

		list.add(new MenuItem2(getString(R.string.sync_database), loadIcon(R.drawable.sync),
				29));
		list.add(new MenuItem2(getString(
				R.string.mainView_optionsMenu_backup_to_sd),
				loadIcon(R.drawable.backup), 30));
		list.add(new MenuItem2(getString(
				R.string.mainView_optionsMenu_restore_from_sd),
				loadIcon(R.drawable.restore), 31));
		list.add(new MenuItem2(getString(
				R.string.mainView_optionsMenu_export_to_file),
				loadIcon(R.drawable.export_csv), 32));
		list.add(new MenuItem2(getString(
				R.string.mainView_optionsMenu_import_from_file),
				loadIcon(R.drawable.import_csv), 33));
		list.add(new MenuItem2(getString(
				R.string.mainView_optionsMenu_recovery_from_backup),
				loadIcon(R.drawable.arrow_cycle), 36));
		list.add(new MenuItem2(getString(R.string.import_from_andromoney),
				loadIcon(R.drawable.widget_icon), 46));

		final MenuItem2[] items = new MenuItem2[list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = list.get(i);

		}
		MenuAdapter adapter = new MenuAdapter(getActivity(), items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getText(
				R.string.mainView_optionsMenu_export_submenu_title).toString());

		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any choice first makes sure the app, temp and backup directories exist,
						// so the actions below can write into them.
						if (!MoneyUtils.appDirFile.exists()) {
							MoneyUtils.appDirFile.mkdir();
						}
						if (!MoneyUtils.tempDirFile.exists()) {
							MoneyUtils.tempDirFile.mkdir();
						}
						if (!MoneyUtils.backupDirFile.exists()) {
							MoneyUtils.backupDirFile.mkdir();
						}

						switch (items[which].getId()) {
						case 29:
							AutoSyncHelper.syncAndUpload(getActivity(),
									refreshCallback,
									DatabaseManager.getInstance().countImages(),
									AutoSyncHelper.getGoogleAccount(getActivity()),
									DatabaseManager.getInstance().getDatabase(),
									DatabaseManager.getInstance().getDatabaseHelper());
							break;
						case 30:
							// This submenu and the others below are dispatched on click position,
							// not on the ids given to their items. In the export submenu, for
							// example, several items share the same id.
							final MenuItem2[] saveMenuItems = {
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_backup_to_local_sd),
											loadIcon(R.drawable.sdcard),
											0),
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_upload_to_dropbox),
											loadIcon(R.drawable.dropbox),
											1),
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_upload_to_gdrive),
											loadIcon(R.drawable.google_drive),
											2),
									new MenuItem2(
											getString(R.string.email_db),
											loadIcon(R.drawable.email_open),
											3) };
							MenuAdapter saveAdapter = new MenuAdapter(
									getActivity(), saveMenuItems);
							new AlertDialog.Builder(getActivity())
									.setTitle(
											R.string.mainView_optionsMenu_backup_to_sd)
									.setSingleChoiceItems(saveAdapter, -1,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int item) {
													switch (item) {
													case 0:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"save to SD");
														exportOrBackup(
																AppUtils.backupDatabaseFile,
																1,
																-1);
														break;
													case 1:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"save to Dropbox");
														break;
													case 2:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"save to GoogleDrive");
														uploadCsvToGoogle();
														break;
													case 3:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"email db");
														exportOrBackup(
																AppUtils.databaseFile,
																2,
																-1);
														break;
													}
													dialog.dismiss();
												}
											}).show();
							break;
						case 33:
							final MenuItem2[] rebuildMenuItems = {
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_download_from_local_sd),
											loadIcon(R.drawable.sdcard),
											0),
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_download_from_google),
											loadIcon(R.drawable.google),
											1) };
							MenuAdapter rebuildAdapter = new MenuAdapter(
									getActivity(), rebuildMenuItems);
							new AlertDialog.Builder(getActivity())
									.setTitle(
											R.string.mainView_optionsMenu_import_from_file)
									.setSingleChoiceItems(rebuildAdapter, -1,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int item) {
													switch (item) {
													case 0:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"restore from csv");
														confirmRestoreFile(MoneyUtils.csvFile);
														break;
													case 1:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"restore from google docs");
														// Action 4 goes to the drive backup screen without a
														// confirmation dialog, because requestGoogleAction
														// skips the prompt for that action.
														requestGoogleAction(
																4,
																R.string.mainView_confirm_overwrite_all_data);
														break;
													}
													dialog.dismiss();
												}
											}).show();
							break;
						case 36:
							AppUtils.trackEvent(getActivity(),
									MoneyUtils.pressAction,
									"restore from auto-backup");
							showRecoveryDialog();
							break;
						case 31:
							final MenuItem2[] restoreMenuItems = {
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_restore_from_local_sd),
											loadIcon(R.drawable.sdcard),
											0),
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_download_from_dropbox),
											loadIcon(R.drawable.dropbox),
											1),
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_download_from_gdrive),
											loadIcon(R.drawable.google_drive),
											2) };
							MenuAdapter restoreAdapter = new MenuAdapter(
									getActivity(), restoreMenuItems);
							new AlertDialog.Builder(getActivity())
									.setTitle(
											R.string.mainView_optionsMenu_restore_from_sd)
									.setSingleChoiceItems(restoreAdapter, -1,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int item) {
													switch (item) {
													case 0:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"restore from SD");
														// Restores the database from the fixed backup path
														// after a confirmation; the photo directory is left
														// alone because no second file is passed.
														restoreFromFile(AppUtils.backupDatabaseFile);
														break;
													case 1:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"restore from Dropbox");
														break;
													case 2:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"restore from GoogleDrive");
														downloadCsvFromGoogle();
														break;
													}
													dialog.dismiss();
												}
											}).show();
							break;
						case 32:
							final File exportDir = MoneyUtils.csvFile;
							final MenuItem2[] exportMenuItems = {
									new MenuItem2(getString(R.string.windows_excel),
											loadIcon(R.drawable.sdcard),
											0),
									new MenuItem2(getString(R.string.mac_number),
											loadIcon(R.drawable.sdcard),
											0),
									new MenuItem2(getString(R.string.mac_excel),
											loadIcon(R.drawable.sdcard),
											0),
									new MenuItem2(
											getString(R.string.mainView_optionsMenu_upload_to_google),
											loadIcon(R.drawable.google),
											1),
									new MenuItem2(
											getString(R.string.email_csv),
											loadIcon(R.drawable.email_open),
											1) };
							MenuAdapter exportAdapter = new MenuAdapter(
									getActivity(), exportMenuItems);
							new AlertDialog.Builder(getActivity())
									.setTitle(
											R.string.mainView_optionsMenu_export_to_file)
									.setSingleChoiceItems(exportAdapter, -1,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int item) {
													switch (item) {
													case 0:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"csv win excel");
														exportOrBackup(exportDir,
																0,
																0);
														break;
													case 1:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"csv mac numbers");
														exportOrBackup(exportDir,
																0,
																1);
														break;
													case 2:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"csv mac excel");
														exportOrBackup(exportDir,
																0,
																2);
														break;
													case 3:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"csv google docs");
														requestGoogleAction(
																3,
																R.string.mainView_confirm_overwrite_file);
														break;
													case 4:
														AppUtils.trackEvent(
																getActivity(),
																MoneyUtils.pressAction,
																"email csv");
														emailCsv();
														break;
													}
													dialog.dismiss();
												}
											}).show();
							break;
						case 46:
							AppUtils.trackEvent(getActivity(),
									MoneyUtils.pressAction,
									"restore from andromoney");
							showImportFromAndromoney();
							break;
						}

						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	/**
	 * Shows the filter dialog. On OK, every list and the remark are copied from the helper into
	 * this fragment's filter fields and a refresh follows, so the next RefreshTask queries with
	 * them.
	 */
	public void showFilterDialog(View view) {

		TransactionFilterDialog.FilterListener l = new TransactionFilterDialog.FilterListener() {
			@Override
			public void onOK() {
				filterFlagsA = filterHelper.accountChecked;
				filterFlagsB = filterHelper.projectChecked;
				filterFlagsC = filterHelper.payeeChecked;
				filterCategoryIds = filterHelper.accountIds;
				filterAccountIds = filterHelper.projectIds;
				filterProjectIds = filterHelper.payeeIds;
				filterSubIds = filterHelper.expenseCategoryIds;
				filterGroupIds = filterHelper.incomeCategoryIds;
				filterTypeIds = filterHelper.transferCategoryIds;
				filterIds = filterHelper.categoryIds;
				filterText = filterHelper.filterRemark;
				refreshData(false);
			}

			@Override
			public void onCancel() {
			}
		};
		filterHelper.showFilterDialog(getActivity(), l);
	}

	/**
	 * Every menu item is reported as handled, whatever handleMenuAction does with its id.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		handleMenuAction(item.getItemId());
		return true;
	}
	
	/**
	 * Imports a CSV file after the user chooses between replacing all data (position 0) and
	 * keeping both (position 1); the choice becomes ImportTask's overwrite flag. A missing file
	 * only shows a toast.
	 */
	private void confirmRestoreFile(final File importFile) {
		if (!importFile.exists()) {
			Toaster.showToast(R.string.mainVIew_toast_cant_find_csv_file,
					getActivity());
			return;
		}
		
		MenuItem2[] items = {
				new MenuItem2(getString(R.string.overwrite_all),
						null, 0),
				new MenuItem2(getString(R.string.keep_both),
						null, 0)};
		MenuAdapter adapter = new MenuAdapter(getActivity(), items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_confirm_overwrite_all_data);
		
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						
						case 0:
							new ImportTask(true).execute(importFile);
							break;
						case 1:
							new ImportTask(false).execute(importFile);
							break;
						}
						dialog.dismiss();
					}
				});
		
		builder.show();
	}

	private void restoreFromFile(final File importFile) {
		confirmRestoreFiles(importFile, null);
	}

	/**
	 * Confirms before a full database restore from importFile. When backedUpPhotoDir is given,
	 * RestoreTask also replaces the photo directory with it.
	 */
	private void confirmRestoreFiles(final File importFile,
			final File backedUpPhotoDir) {
		if (!importFile.exists()) {
			Toaster.showToast(R.string.mainView_toast_cant_find_backup_file,
					getActivity());
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_reminder_title)
				.setMessage(R.string.mainView_confirm_overwrite_all_data)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (backedUpPhotoDir == null) {
									new RestoreTask().execute(importFile);
								} else {
									new RestoreTask().execute(importFile,
											backedUpPhotoDir);
								}
							}
						}).show();
	}

	/**
	 * Offers a single entry, which leads to the same CSV confirmation as the import menu.
	 */
	private void showImportFromAndromoney() {
		MenuItem2[] items = {
				new MenuItem2("DB:"
						+ getString(R.string.mainView_optionsMenu_restore_from_local_sd),
						loadIcon(R.drawable.restore), 0) };
		MenuAdapter adapter = new MenuAdapter(getActivity(), items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_optionsMenu_import_from_file);
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							confirmRestoreFile(MoneyUtils.csvFile);
							break;
						}
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Lists the backup slots 1 to 5 that have a file, preferring the CSV file over the database
	 * file for the same slot. A rollback entry is appended when a recovery file was written today.
	 */
	private void showRecoveryDialog() {
		List<String> labels = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		final int[] backupIndexes = new int[5];
		int c = 0;
		for (int i = 1; i <= 5; i++) {
			// 优先查找同名备份csv文件
			String backupCsv = AppUtils.backupCsvName(i);
			File backupCsvFile = new File(MoneyUtils.appDirFile, backupCsv);
			File targetFile;
			if (backupCsvFile.exists()) {
				targetFile = backupCsvFile;
			} else {
				// 同名备份csv文件不存在,查找同名备份andromoney文件
				String backupDb = AppUtils.backupDbName(i);
				File backupDbFile = new File(MoneyUtils.appDirFile, backupDb);
				if (backupDbFile.exists()) {
					targetFile = backupDbFile;
				} else {
					continue;
				}
			}
			// backupIndexes maps list position to slot number. If only slots 1 and 3 exist, it
			// holds [1, 3], the labels sit at positions 0 and 1, and any rollback entry is at
			// position 2.
			backupIndexes[c++] = i;
			Long lm = targetFile.lastModified();
			String date = MoneyUtils.formatDateString(sdf.format(new Date(lm)));
			labels.add(getResources().getText(R.string.mainView_backup)
					.toString()
					+ i
					+ ""
					+ "   ["
					+ date
					+ "]");
		}
		boolean hasRollback = false;
		if (hasBackupToday()) {
			labels.add(getResources().getText(
					R.string.mainView_optionsMenu_recovery_rollback)
					.toString());
			hasRollback = true;
		}
		String[] backupFiles = new String[labels.size()];
		for (int i = 0; i < backupFiles.length; i++) {
			backupFiles[i] = labels.get(i);
		}

		// index is the label count, so index - 1 is the last entry; it is the rollback entry only
		// when rollback is true.
		final int index = labels.size();
		final boolean rollback = hasRollback;
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_optionsMenu_recovery_from_backup)
				.setItems(backupFiles, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (which == index - 1 && rollback) {
								if (AppUtils.recoveryCsvFile.exists()) {
									confirmRestoreFile(AppUtils.recoveryCsvFile);
								} else {
									restoreFromFile(AppUtils.recoveryDatabaseFile);
								}
							} else {
								// Without a rollback from today, the current database is first
								// saved as the recovery file and any old recovery CSV is deleted,
								// so the restore can be undone later the same day.
								if (!rollback) {
									// 将当前账本记录到恢复文件
									if (AppUtils.recoveryCsvFile.exists()) {
										AppUtils.recoveryCsvFile.delete();
									}
									DatabaseManager.getInstance()
											.backupTo(
													AppUtils.recoveryDatabaseFile);
								}

								// 优先查找同名备份csv文件
								String backupCsv = AppUtils.backupCsvName(backupIndexes[which]);
								File backupCsvFile = new File(
										MoneyUtils.appDirFile, backupCsv);
								if (backupCsvFile.exists()) {
									confirmRestoreFile(backupCsvFile);
								} else {
									// 同名备份csv文件不存在,查找同名备份andromoney文件
									String backupDb = AppUtils.backupDbName(backupIndexes[which]);
									restoreFromFile(new File(
											MoneyUtils.appDirFile, backupDb));
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println(e);
							Log.e("xxxxxException!!!", e.toString());
						}
					}
				}).show();
	}

	/**
	 * True when either recovery file was last modified on today's calendar date; both are compared
	 * as yyyy-MM-dd strings in the default time zone.
	 */
	private boolean hasBackupToday() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		if (AppUtils.recoveryCsvFile.exists()) {
			String todayDate = sdf.format(Calendar.getInstance().getTime());
			Long lm = AppUtils.recoveryCsvFile.lastModified();
			String recoveryDate = sdf.format(new Date(lm));
			if (recoveryDate.equals(todayDate)) {
				return true;
			}
		}
		if (AppUtils.recoveryDatabaseFile.exists()) {
			String todayDate = sdf.format(Calendar.getInstance().getTime());
			Long lm = AppUtils.recoveryDatabaseFile.lastModified();
			String recoveryDate = sdf.format(new Date(lm));
			if (recoveryDate.equals(todayDate)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queries the remote document list for an exact title match with a signed GET request and
	 * parses the XML into a ResourceIdHandler. It returns null on any status other than 200 and on
	 * any signing, network or parse exception, so every caller checks for null.
	 */
	private ResourceIdHandler fetchGoogleDocsFeed() {
		HttpGet get = new HttpGet(
				"https://docs.google.com/feeds/default/private/full?title=AndroMoney&title-exact=true");
		get.addHeader("Host", "docs.google.com");
		get.addHeader("GData-Version", "3.0");
		CommonsHttpOAuthConsumer consumer = buildOAuthConsumer();
		try {
			consumer.sign(get);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			Log.w("dev ==>", String.valueOf(response.getStatusLine()
					.getStatusCode()));
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				ResourceIdHandler handler = new ResourceIdHandler();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// never load external entities from the response
				xr.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId,
							String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				xr.setContentHandler(handler);
				InputSource inputSource = new InputSource(is);
				xr.parse(inputSource);
				return handler;
			}
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * action selects the job: 0 starts the CSV export chooser with the given format, 1 writes a
	 * database backup to targetFile and shows a toast, and 2 writes the backup and opens a share
	 * chooser. An existing file requires confirmation for actions 0 and 1; action 2 never asks.
	 */
	private void exportOrBackup(final File targetFile, final int action,
			final int format) {
		if (targetFile.exists() && action != 2) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.mainView_reminder_title)
					.setMessage(R.string.mainView_confirm_overwrite_file)
					.setNegativeButton(R.string.CANCEL, null)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (action == 0) {
										showExportChooser(
												0,
												format);
										return;
									}
									if (action == 1) {
										DatabaseManager.getInstance()
												.backupTo(targetFile);
										Toaster.showToast(
												R.string.mainView_toast_backup_to_sd_ok,
												getActivity());
										return;
									}
								}
							}).show();
		} else {
			if (action == 0) {
				showExportChooser(0, format);
				return;
			}
			if (action == 1) {
				DatabaseManager.getInstance().backupTo(targetFile);
				Toaster.showToast(R.string.mainView_toast_backup_to_sd_ok,
						getActivity());
				return;
			}
			if (action == 2) {
				DatabaseManager.getInstance().backupTo(targetFile);
				shareFile(targetFile);
				return;
			}
		}
	}
	
	void shareFile(File file) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AndroMoney DB");
		Log.d("File Path", file.getPath());
		Uri uri = Uri.parse("file://" + file.getPath());
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		shareIntent.setType("application/x-adb");
		startActivity(Intent.createChooser(shareIntent, getActivity().getResources().getString(
				R.string.app_name)));
	}

	/**
	 * Starts analytics tracking for the activity and registers updateReceiver; onStop undoes both,
	 * so every registration is paired with an unregistration.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this.getActivity()).activityStart(this.getActivity());
		AppUtils.trackEvent(getActivity(), MoneyUtils.startAction, "onStart");
		IntentFilter filter = new IntentFilter(
				"com.jaldavel.ACTION_UPDATE_UI");
		getActivity().registerReceiver(updateReceiver, filter);
	}

	@Override
	public void onStop() {
		EasyTracker.getInstance(this.getActivity()).activityStop(this.getActivity());
		getActivity().unregisterReceiver(updateReceiver);
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * While a refresh runs, a listener that consumes every event blocks swipes on the page view,
	 * so currentPage cannot move under a running task. Passing true removes the listener.
	 */
	private void setSummaryTouchEnabled(boolean enabled) {
		if (enabled) {
			pageView.setOnTouchListener(null);
		} else {
			pageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
		}
	}

	/**
	 * Loads one refresh. onPreExecute runs on the UI thread, blocks swipes and computes the date
	 * range. doInBackground builds the new list adapter and the summary figures. onPostExecute
	 * installs the adapter on the current page, redraws the summaries and unblocks swipes.
	 */
	class RefreshTask extends AsyncTask<String, Void, Void> {
		private RecordListAdapter adapter;
		private boolean forceReload;

		public RefreshTask(boolean forceUpdateCache) {
			forceReload = forceUpdateCache;
		}

		@Override
		protected void onPreExecute() {
			setSummaryTouchEnabled(false);

			// The date range is computed here, on the UI thread, before the background step reads
			// startDate, endDate and periodDays.
			computeDateRange();

			// release current adapters
			for (int i = 0; i < listCount; i++) {
				ListView tmpListView = listViews[i];
				RecordListAdapter oldAdapter = (RecordListAdapter) tmpListView.getAdapter();
				if (oldAdapter != null) {
					oldAdapter.cancelLoad();
				}
				View listViewItem = pageView.getChildAt(i);
				if (listViewItem != null) {
					ListView listView = (ListView) listViewItem.findViewById(R.id.ListView01);
					if (i == pageView.getCurrentItem() && lastPage == currentPage) {
						listView.setAdapter(listAdapters[i]);
					}
				}
			}

			// Recording the page now means the next refresh can tell whether a swipe happened in
			// between.
			lastPage = currentPage;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				DatabaseManager syncMngr = DatabaseManager
						.getInstance();
				// A positive count from insertAllRecords sets the shared defaultFlag.
				int count = syncMngr.insertAllRecords();
				if (count > 0) {
					MoneyUtils.defaultFlag = true;
				}
				adapter = null;
				boolean suffixPreviewEnabled = prefs.getBoolean(
						"PERIODIC_PREVIEW_KEY", true);
				adapter = new RecordListAdapter(getActivity(), startDate, endDate,
						filterCategoryIds, null, filterIds, filterText,
						filterAccountIds, filterProjectIds,
						suffixPreviewEnabled, 0, null, null, false);
				// Stored totals are recalculated only for forced refreshes, such as those after
				// sync, import, restore, a broadcast or the first resume.
				if (forceReload) {
					syncMngr.recalculateTotals(countFutureRecords);
				}
				computeSummary();
			} catch (Exception e) {
				Log.e("MainView AsynTask", "doInBackground Error:"
						+ e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Skipped entirely when the fragment was detached while loading.
			if(RecordFragment.this.isAdded()){
				refreshViews();
				updateDateText();
				for (int i = 0; i < listCount; i++) {
					if (i == currentPage) {
						listViews[i].setAdapter(adapter);
					} else {
						listViews[i].setAdapter(listAdapters[i]);
					}
				}
				// An open detail dialog receives the reloaded records, so edits made through it
				// show up without reopening it.
				if (recordListDialog != null
						&& recordListDialog.getDialog() != null
						&& recordListDialog.getDialog().isShowing()) {
					recordListDialog.updateRecords(adapter.getRecords());
				}
				setSummaryTouchEnabled(true);
	
				MoneyUtils.enabledFlag = false;
			}
		}
	}



	/**
	 * Menu list adapter with a view holder. Each row shows the title with three leading spaces and
	 * an optional icon scaled to 34 dp square. When showRadio is false, the arrow is hidden and a
	 * radio button is checked at checkedPosition.
	 */
	public static class MenuAdapter extends ArrayAdapter<MenuItem2> {

		public boolean showRadio = true;
		public int checkedPosition = 0;

		public MenuAdapter(Context context, MenuItem2[] items) {
			super(context, R.layout.menu_item, items);
			inflater = LayoutInflater.from(context);
		}

		private LayoutInflater inflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MenuViewHolder holder;
			// A new row is inflated and its holder stored as the view tag; a recycled row reuses
			// the holder from its tag.
			if (convertView == null) {
				view = inflater.inflate(R.layout.menu_item, null);
				holder = new MenuViewHolder();
				holder.label = (TextView) view.findViewById(R.id.name);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (MenuViewHolder) view.getTag();
			}
			MenuItem2 o = getItem(position);
			holder.label.setText("   " + o.getTitle());
			Drawable icon = o.getIcon();
			if (icon != null) {
				icon.setBounds(
						0,
						0,
						(int) AppUtils.dpToPx(34.0F,
								getContext()),
						(int) AppUtils.dpToPx(34.0F,
								getContext()));
				holder.label.setCompoundDrawables(icon, null, null, null);
			}

			if (!showRadio) {
				view.findViewById(R.id.arrow).setVisibility(View.GONE);
				view.findViewById(R.id.radio).setVisibility(View.VISIBLE);

				if (checkedPosition == position) {
					((RadioButton) view.findViewById(R.id.radio)).setChecked(true);
				} else {
					((RadioButton) view.findViewById(R.id.radio))
							.setChecked(false);
				}
			}
			return view;
		}

		static class MenuViewHolder {
			TextView label;
		}
	}
	
	/**
	 * Imports a CSV file in the background with a horizontal progress bar and orientation locked.
	 * When it finishes, orientation is unlocked, a full refresh is forced and a success or
	 * format-error toast is shown.
	 */
	class ImportTask extends AsyncTask<File, Integer, Void> {

		ProgressDialog progressDialog;
		boolean importSucceeded = false;
		boolean overwrite = true;
		
		public ImportTask(boolean overwrite) {
			this.overwrite = overwrite;
		}
		
		@Override
		protected void onPreExecute() {
			MoneyUtils.lockScreenOrientation(getActivity());
			String message = getActivity().getResources()
					.getString(R.string.db_task_input_record);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setTitle(R.string.mainView_optionsMenu_import_from_file);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress arrives as (total, processed). Zero or negative values are ignored, so the
			// bar keeps its last max and position.
			if (progress[0] > 0) {
				progressDialog.setMax(progress[0]);
			}
			if (progress[1] > 0) {
				progressDialog.setProgress(progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			refreshData(true);
			if (importSucceeded) {
				Toaster.showToast(
						R.string.mainView_toast_import_from_sd_ok,
						getActivity());

			} else {
				Toaster.showToast(
						R.string.file_format_error,
						getActivity());

			}
		}

		/**
		 * importCsv reports progress through the listener, which republishes it to the UI thread;
		 * its boolean result selects the final toast.
		 */
		protected Void doImport(File... paths) {
			ProgressListener progressListener = new ProgressListener() {
				@Override
				public void onProgress(int total, int process) {
					publishProgress(total, process);
				}
			};
			importSucceeded = DatabaseManager.getInstance()
					.importCsv(paths[0], progressListener, overwrite);
			return null;
		}

		@Override
		protected Void doInBackground(File... paths) {
			return doImport(paths);
		}
	}
	
	/**
	 * Restores the database from paths[0]. When a second path is given, the photos directory is
	 * deleted and replaced by a copy of paths[1]; copy errors are logged but do not stop the
	 * success toast.
	 */
	class RestoreTask extends AsyncTask<File, Integer, Void> {

		ProgressDialog progressDialog;

		private RestoreTask() {
		}

		@Override
		protected void onPreExecute() {
			MoneyUtils.lockScreenOrientation(getActivity());
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getActivity().getResources()
					.getString(R.string.db_task_restore_title));
			progressDialog.setMessage(getActivity().getResources()
					.getString(R.string.db_task_restore_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			refreshData(true);
			Toaster.showToast(
					R.string.mainView_toast_restore_from_sd_ok,
					getActivity());
		}

		@Override
		protected Void doInBackground(File... paths) {
			DatabaseManager.getInstance().restoreBackup(paths[0]);
			if (paths.length > 1) {
				try {
					File photosDir = new File(AppUtils.photosDir);
					if (photosDir.exists()) {
						FileUtils.deleteDirectory(photosDir);
					}
					FileUtils.copyDirectory(paths[1], photosDir);
				} catch (Exception e) {
					Log.e("CopyDirectory", e.toString());
					e.printStackTrace();
				}

			}
			return null;
		}
	}

	/**
	 * Downloads the remote spreadsheet found by fetchGoogleDocsFeed into the database with a
	 * progress bar. The result is false when the feed cannot be fetched or has no entries, which
	 * selects the "not found" toast.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

		ProgressDialog progressDialog;

		private DownloadTask() {
		}

		@Override
		protected void onPreExecute() {
			MoneyUtils.lockScreenOrientation(getActivity());
			String message = getActivity().getResources()
					.getString(R.string.mainView_optionsMenu_download_from_google);
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(R.string.db_task_restore_title);
			progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (progress[0] > 0) {
				progressDialog.setMax(progress[0]);
			}
			if (progress[1] > 0) {
				progressDialog.setProgress(progress[1]);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			if (result) {
				refreshData(true);
				Toaster.showToast(
						R.string.mainView_toast_download_from_google_documents_ok,
						getActivity());
			}else {
				Toaster.showToast(
						R.string.mainVIew_toast_cant_find_csv_file_in_google_documents,
						getActivity());
			}

		}

		protected Boolean doDownload(Void... args) {
			ResourceIdHandler handler = fetchGoogleDocsFeed();
			if (handler == null || !handler.hasEntries()) {
				return false;
			} else {
				ProgressListener progressListener = new ProgressListener() {
					@Override
					public void onProgress(int total, int process) {
						publishProgress(total, process);
					}
				};
				DatabaseManager.getInstance().importFromGoogleSpreadsheet(
						handler.getResourceId().split(":")[1], buildOAuthConsumer(),
						progressListener);
				return true;
			}
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			return doDownload(args);
		}
	}

	/**
	 * Sets the period type and saves its index in the DAY, WEEK, MONTH, YEAR order that
	 * loadPreferences reads back. It uses the prefs field, so it must not run before
	 * loadPreferences assigns it.
	 */
	private void setDimension(PeriodTypes.Period dim) {
		dimension = dim;
		PeriodTypes.Period[] dimsArray = { PeriodTypes.Period.DAY, PeriodTypes.Period.WEEK,
				PeriodTypes.Period.MONTH, PeriodTypes.Period.YEAR };
		for (int i = 0; i < dimsArray.length; i++) {
			if (dim == dimsArray[i]) {
				prefs.edit().putInt("LAST_DIMENSION_KEY", i)
						.commit();
			}
		}
	}

	/**
	 * Each select method switches the period type and refreshes without cache recalculation,
	 * keeping the current calendar date.
	 */
	public void selectYear() {
		setDimension(PeriodTypes.Period.YEAR);
		refreshData(false);
	}

	public void selectMonth() {
		setDimension(PeriodTypes.Period.MONTH);
		refreshData(false);
	}

	public void selectWeek() {
		setDimension(PeriodTypes.Period.WEEK);
		refreshData(false);
	}

	public void selectDay() {
		setDimension(PeriodTypes.Period.DAY);
		refreshData(false);
	}

	public Drawable loadIcon(int resId) {
		return AppUtils.getScaledDrawable(resId,
				getActivity());
	}

	/**
	 * Asks for a CSV format and then opens the export chooser with action 1. The resulting
	 * BackupTask writes the export file and offers it in a share chooser.
	 */
	void emailCsv() {
		final File exportDir = MoneyUtils.csvFile;

		final MenuItem2[] emailMenuItems = {
				new MenuItem2(
						getString(R.string.windows_excel),
						loadIcon(R.drawable.email_open),
						0),
				new MenuItem2(
						getString(R.string.mac_number),
						loadIcon(R.drawable.email_open),
						0),
				new MenuItem2(
						getString(R.string.mac_excel),
						loadIcon(R.drawable.email_open),
						0) };
		MenuAdapter adapter = new MenuAdapter(getActivity(), emailMenuItems);

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.email_csv)
				.setSingleChoiceItems(adapter, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								switch (item) {
								case 0:
									showExportChooser(1, 0);
									break;
								case 1:
									showExportChooser(1, 1);
									break;
								case 2:
									showExportChooser(1, 2);
									break;
								}
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Needs network. Without stored OAuth credentials, it records that the upload path should
	 * follow and starts authorization, which handleOAuthIntent finishes on a later resume. With
	 * credentials, it fetches the remote feed in the background and uploads, asking first when the
	 * feed already has entries.
	 */
	void restoreFromGoogle() {
		if (!MoneyUtils.isNetworkConnected(getActivity())) {
			return;
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		if (prefs.getString("ACCESS_TOKEN", null) == null
				|| prefs.getString(
						"ACCESS_SECRET", null) == null) {
			prefs.edit()
					.putBoolean("RECORD_GOOGLE_METHOD", true)
					.commit();
			startOAuthAuthorize();
		} else {
			new AsyncTask<Void, Void, ResourceIdHandler>() {
				@Override
				protected ResourceIdHandler doInBackground(Void... params) {
					return fetchGoogleDocsFeed();
				}

				@Override
				protected void onPostExecute(ResourceIdHandler handler) {
					// A failed fetch returns null, and a detached fragment cannot show dialogs; in
					// either case the upload is not started.
					if (handler == null || !RecordFragment.this.isAdded()) {
						return;
					}
					if (handler.hasEntries()) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.mainView_reminder_title)
								.setMessage(R.string.mainView_confirm_overwrite_file)
								.setNegativeButton(R.string.CANCEL, null)
								.setPositiveButton(R.string.OK,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												new UploadTask(null).execute();
											}
										}).show();
					} else {
						new UploadTask(null).execute();
					}
				}
			}.execute();
		}
	}

	void uploadCsvToGoogle() {
		requestGoogleAction(1,
				R.string.mainView_optionsMenu_upload_to_gdrive);

	}
	
	/**
	 * Needs network and Play services; if the services are missing, their error dialog is shown
	 * with request code 100. Action 4 opens the drive backup screen at once, and any other action
	 * (1 upload, 2 download, 3 CSV upload from the export menu) asks for confirmation with the tip
	 * text first. The action is passed through a static field set before the screen starts.
	 */
	void requestGoogleAction(final int action, int tip) {

		if (!MoneyUtils.isNetworkConnected(getActivity())) {
			return;
		}

		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());
		if (errorCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
					getActivity(), 100);
			if (dialog != null) {
				dialog.show();
			}
		} else if (action == 4) {
			Intent settingsIntent = new Intent();
			GoogleDriveBackupActivity.syncMode = action;
			settingsIntent.setClass(getActivity(),
					GoogleDriveBackupActivity.class);
			startActivity(settingsIntent);
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.mainView_reminder_title)
					.setMessage(tip)
					.setNegativeButton(R.string.CANCEL, null)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent settingsIntent = new Intent();
									GoogleDriveBackupActivity.syncMode = action;
									settingsIntent.setClass(getActivity(),
											GoogleDriveBackupActivity.class);
									startActivity(settingsIntent);
								}
							}).show();
		}
	}

	/**
	 * Asks for confirmation, then downloads with stored credentials. Without them, it records that
	 * the download path should follow and starts authorization instead.
	 */
	void restoreDatabaseFromGoogle() {
		if (!MoneyUtils.isNetworkConnected(getActivity())) {
			return;
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_reminder_title)
				.setMessage(R.string.mainView_confirm_overwrite_all_data)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences prefs = PreferenceManager
										.getDefaultSharedPreferences(getActivity());
								if (prefs.getString(
										"ACCESS_TOKEN", null) == null
										|| prefs
												.getString(
														"ACCESS_SECRET",
														null) == null) {
									prefs.edit()
											.putBoolean(
													"RECORD_GOOGLE_METHOD",
													false).commit();
									startOAuthAuthorize();
								} else {
									new DownloadTask().execute();
								}

							}
						}).show();
	}

	void downloadCsvFromGoogle() {
		requestGoogleAction(2,
				R.string.mainView_confirm_overwrite_all_data);
	}

	/**
	 * Lets the user export everything or a date range. action becomes BackupTask's mode and format
	 * its parameter; the range choice goes through showDateRangeDialog first.
	 */
	public void showExportChooser(final int action, final int format) {
		MenuItem2[] items = {
				new MenuItem2(getString(R.string.all),
						loadIcon(R.drawable.periodic), 0),
				new MenuItem2(getString(R.string.date_range),
						loadIcon(R.drawable.periodic), 0) };
		MenuAdapter adapter = new MenuAdapter(getActivity(), items);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_optionsMenu_export_to_file);

		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0:
							new BackupTask(action, null).execute(format);
							break;
						case 1:
							showDateRangeDialog(action, format);
							break;
						}
						dialog.dismiss();
					}
				});

		builder.show();
	}

	/**
	 * Seeds the two pickers from the last range stored as yyyyMMdd strings. The month is shifted
	 * between the picker's zero-based value and the stored one-based digits; for example, stored
	 * digits 03 give picker month 2. A stored value shorter than eight characters is ignored.
	 */
	public void showDateRangeDialog(final int action, final int format) {
		String startDateStr = prefs.getString("CSV_ST_DATE_KEY",
				null);
		String endDatestr = prefs.getString("CSV_EN_DATE_KEY", null);
		LayoutInflater inflater = LayoutInflater
				.from(getActivity());
		View dateRangeView = inflater.inflate(R.layout.date_picker, null);
		final DatePicker fromDate = (DatePicker) dateRangeView
				.findViewById(R.id.from);
		final DatePicker toDate = (DatePicker) dateRangeView
				.findViewById(R.id.to);

		if (startDateStr != null && startDateStr.length() >= 8) {
			fromDate.updateDate(
					MoneyUtils.parseIntSafe(startDateStr.substring(0, 4)),
					MoneyUtils.parseIntSafe(startDateStr.substring(4, 6)) - 1,
					MoneyUtils.parseIntSafe(startDateStr.substring(6, 8)));
		}
		if (endDatestr != null && endDatestr.length() >= 8) {
			toDate.updateDate(
					MoneyUtils.parseIntSafe(endDatestr.substring(0, 4)),
					MoneyUtils.parseIntSafe(endDatestr.substring(4, 6)) - 1,
					MoneyUtils.parseIntSafe(endDatestr.substring(6, 8)));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dateRangeView).setTitle(
				getResources().getText(R.string.app_name).toString());
		builder.setNegativeButton(R.string.CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int fromYear = fromDate.getYear();
						int fromMonth = fromDate.getMonth() + 1;
						int fromDayOfMonth = fromDate.getDayOfMonth();
						int toYear = toDate.getYear();
						int toMonth = toDate.getMonth() + 1;
						int toDayOfMonth = toDate.getDayOfMonth();

						// Encodes a date as year * 10000 + month * 100 + day, so a picker month
						// index of 2 with day 5 contributes 300 + 5 = 305. The two strings are
						// saved for the next time the dialog opens and form the export range.
						String startDate = ""
								+ (fromYear * 10000 + fromMonth * 100 + fromDayOfMonth);
						String endDate = ""
								+ (toYear * 10000 + toMonth * 100 + toDayOfMonth);
						MoneyUtils.DateRange range = new MoneyUtils.DateRange(startDate, endDate);
						prefs
								.edit()
								.putString("CSV_ST_DATE_KEY",
										startDate).commit();
						prefs.edit()
								.putString("CSV_EN_DATE_KEY",
										endDate).commit();
						new BackupTask(action, range).execute(format);
					}
				});
		builder.create().show();
	}

	/**
	 * Writes a CSV export in the background. Mode 0 writes the regular CSV file, and mode 1 writes
	 * the separate export file and then offers it in a share chooser. A null dateRange means all
	 * records, and the single Integer parameter is the format chosen in the menus.
	 */
	class BackupTask extends AsyncTask<Integer, Void, Void> {

		ProgressDialog progressDialog;
		private int mode = 0;
		String exportError = null;
		MoneyUtils.DateRange dateRange;

		public BackupTask(int mode, MoneyUtils.DateRange dateRange) {
			this.mode = mode;
			this.dateRange = dateRange;
		}

		@Override
		protected void onPreExecute() {
			MoneyUtils.lockScreenOrientation(getActivity());
			showProgressDialog();
		}

		void showProgressDialog() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setTitle(R.string.mainView_optionsMenu_export_to_file);
			progressDialog.setMessage(getActivity().getResources().getString(
					R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			// 防止异常
			try {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				progressDialog.dismiss();
				progressDialog = null;
				if (exportError != null) {
					Toaster.showToast(exportError, getActivity());
				} else {
					Toaster.showToast(
							R.string.mainView_toast_export_csv_to_sd_ok,
							getActivity());
				}
			} catch (Exception e) {
			}
			if (mode == 1 && exportError == null) {
				Intent shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"AndroMoney CSV");
				Log.d("File Path", AppUtils.exportCsvFile.getPath());

				Uri uri = Uri.parse("file://"
						+ AppUtils.exportCsvFile.getPath());
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				shareIntent.setType("text/plain");
				String title = getActivity().getResources().getString(
						R.string.app_name);

				startActivity(Intent.createChooser(shareIntent, title));
			}
		}

		protected Void doBackup(Integer... params) {
			try {
				// The two modes write to different files. Exceptions are logged and shown in
				// place of the success toast.
				if (mode == 0) {
					DatabaseManager.getInstance().exportCsv(
							MoneyUtils.csvFile, params[0], dateRange);
				}
				if (mode == 1) {
					DatabaseManager.getInstance().exportCsv(
							AppUtils.exportCsvFile, params[0], dateRange);
				}
			} catch (Exception e) {
				Log.e("BackupTask AsynTask", "doInBackground Error:"
						+ e.toString());
				exportError = e.toString();
			}
			return null;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			return doBackup(params);
		}
	}

	/**
	 * Uploads to the remote document service with the stored credentials and an optional date
	 * range; callers here pass null. It always ends with the success toast.
	 */
	class UploadTask extends AsyncTask<Void, Void, Void> {

		MoneyUtils.DateRange dateRange;
		ProgressDialog progressDialog;

		public UploadTask(MoneyUtils.DateRange dateRange) {
			this.dateRange = dateRange;
		}

		@Override
		protected void onPreExecute() {
			MoneyUtils.lockScreenOrientation(getActivity());
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(getActivity().getResources().getString(R.string.please_wait));
			progressDialog
					.setMessage(getActivity().getResources()
							.getString(
									R.string.mainView_optionsMenu_upload_to_google)
							+ "...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			progressDialog.dismiss();
			Toaster.showToast(
					R.string.mainView_toast_upload_to_google_documents_ok,
					getActivity());

		}

		protected Void doUpload(Void... nothings) {
			// The feed is fetched again inside the background step and passed as is, so
			// uploadToGoogleDocs can receive null when the fetch fails.
			CommonsHttpOAuthConsumer consumer = buildOAuthConsumer();
			DatabaseManager
					.getInstance()
					.uploadToGoogleDocs(consumer, fetchGoogleDocsFeed(),
							dateRange);
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return doUpload(params);
		}
	}
}
