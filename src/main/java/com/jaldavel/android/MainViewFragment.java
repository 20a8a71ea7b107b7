/*
 * Drives the main record screen. It builds three record-list pages inside an InfinitePageView,
 * four summary pages in a gallery (overview, cash flow, budget, accounts) and the year, month,
 * week and day switcher. computeDateRange sets the shared date range, budget and day count from
 * selectedDate and viewDimension. loadSummaryTotals then fills the totals; it divides by
 * periodDays, which only computeDateRange sets, so the range has to be computed first.
 * refreshSummary and updateCalendarButton render those fields, and most taps go through helper
 * listener classes that get this fragment and call back into its static accessors and public
 * methods. Preferences keep the selected date, dimension, summary layout and sync tokens across
 * pauses, and onResume finishes pending OAuth and Dropbox authorisations before it starts any sync
 * task.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jaldavel.calendar.CalendarLayout;
import com.jaldavel.category.CategoryManagementActivity;
import com.jaldavel.widget.IsAiZanWidgetProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import unnamed.DropboxAccessToken;
import unnamed.DropboxAppKeys;
import unnamed.DropboxAccessType;
import unnamed.SessionHolder;
import unnamed.DatabaseBackup;
import unnamed.MoneyUtils;
import unnamed.Toaster;
import unnamed.ActivityCallback;
import unnamed.AnalyticsHelper;
import unnamed.RecordType;
import unnamed.ButtonStyler;
import unnamed.RecordActionCallback;
import unnamed.SummaryPagerAdapter;
import unnamed.FilterManager;
import unnamed.GoogleAccountHelper;
import unnamed.PhotoClickListener;
import unnamed.DetailModifyListener;
import unnamed.DetailCopyListener;
import unnamed.SummaryTouchListener1;
import unnamed.DetailSplitListener;
import unnamed.DetailRealizeListener;
import unnamed.DetailPreviousListener;
import unnamed.DetailNextListener;
import unnamed.DetailDeleteListener;
import unnamed.DetailPageChangeListener;
import unnamed.PeriodicDeleteListener;
import unnamed.ExportOsChoiceListener;
import unnamed.OptionsSubmenuListener;
import unnamed.FilterCallback;
import unnamed.SummaryTouchListener2;
import unnamed.ImportChoiceListener;
import unnamed.RestoreConfirmListener;
import unnamed.DbImportChoiceListener;
import unnamed.RecoveryChoiceListener;
import unnamed.ExportConfirmListener;
import unnamed.ActivityCallbackImpl;
import unnamed.YearButtonListener;
import unnamed.MonthButtonListener;
import unnamed.WeekButtonListener;
import unnamed.DayButtonListener;
import unnamed.SettingsCallback;
import unnamed.BackgroundLoadThread;
import unnamed.RecordItemClickListener;
import unnamed.RecordScrollListener;
import unnamed.DeleteRecordListener;
import unnamed.OverwriteDriveListener;
import unnamed.PageChangeListener;
import unnamed.CalendarClickListener2;
import unnamed.CalendarLongClickListener2;
import unnamed.NextMonthListener;
import unnamed.PreviousMonthListener;
import unnamed.CalendarDateListener;
import unnamed.DetailDialogListener;
import unnamed.DropboxUploadTask;
import unnamed.SyncTask;
import unnamed.DropboxDownloadTask;
import unnamed.DriveSyncTask;
import unnamed.FlipTouchListener;
import unnamed.OptionsMenuListener;
import unnamed.EmailCsvListener;
import unnamed.OverwriteConfirmListener;
import unnamed.SummaryTouchListener3;
import unnamed.DropboxUploadListener;
import unnamed.GoogleDriveBackupListener;
import unnamed.OverwriteAllListener;
import unnamed.ConfirmOverwriteListener;
import unnamed.ExportTypeListener;
import unnamed.DateRangeCancelListener;
import unnamed.DateRangeOkListener;
import unnamed.SummaryTouchListener4;
import unnamed.HideOverviewListener;
import unnamed.FilterClickListener;
import unnamed.AddNewClickListener;
import unnamed.OptionsMenuItem;
import unnamed.RefreshReceiver;
import unnamed.MenuAdapter;
import unnamed.SummaryLoadTask;
import unnamed.ViewDimension;
import unnamed.RecordListAdapter2;
import unnamed.DropboxApiSession;
import unnamed.BudgetPeriod;
import unnamed.CalendarDialog;
import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.GoogleDocsFeed;
import unnamed.InvoiceTable;
import unnamed.RecordItem;

public class MainViewFragment extends Fragment {
	/**
	 * Lazily built cache for dimensionSwitchTable(); it stays null until the first call fills it.
	 */
	private static int[] dimensionSwitchTable;
	private RefreshReceiver refreshReceiver;
	public static String selectedRecordId;
	/**
	 * Set to true on every onActivityCreated. onResume consumes it by starting one data load and
	 * clearing it, so a plain resume does not reload.
	 */
	public static boolean needsInitialSync = true;
	/**
	 * Current period granularity. Every switch on it goes through dimensionSwitchTable(), so case
	 * 1 is year, 2 month, 3 week and 4 day. The value is restored from LAST_DIMENSION_KEY in
	 * onActivityCreated.
	 */
	private ViewDimension viewDimension = ViewDimension.DAY;

	/**
	 * Read from COUNT_FUTURE_PREF in onActivityCreated, defaulting to true. It is static, so other
	 * classes can read it without a fragment reference.
	 */
	public static boolean countFutureRecords = true;

	public static int defaultPageCount = 10;

	/**
	 * Access type given to the DropboxApiSession built in onActivityCreated, with or without a
	 * stored access token.
	 */
	private static DropboxAccessType dropboxAccessType = DropboxAccessType.APP_FOLDER;

	private Button calendarButton;
	private ImageButton nextMonthButton;
	private ImageButton previousMonthButton;
	private Button yearButton;
	private Button monthButton;
	private Button weekButton;
	private Button dayButton;

	private TextView overviewTitleView;
	private TextView overviewDateView;
	private TextView overviewItem1View;
	private TextView overviewItem2View;
	private TextView overviewItem3View;

	private TextView cashFlowTitleView;
	private TextView cashFlowDateView;
	private TextView cashFlowItem1View;
	private TextView cashFlowItem2View;
	private TextView cashFlowItem3View;

	private TextView budgetTitleView;
	private TextView budgetDateView;
	private TextView budgetItem1View;
	private TextView budgetItem2View;
	private TextView budgetItem3View;

	private TextView summaryLabel1View;
	private TextView summaryLabel2View;
	private TextView summaryLabel3View;
	private TextView summaryValue1View;
	private TextView summaryValue2View;
	private TextView summaryValue3View;

	private ImageView batteryImageView;

	private ClickableGallery summaryGallery;

	/**
	 * Holds the three record-list pages added in onActivityCreated; createDetailDialog reads its
	 * middle child (index 1) as the page on screen.
	 */
	private InfinitePageView pageView;
	private SummaryPagerAdapter summaryAdapter;
	/**
	 * Both arrays have three entries, one per page of pageView, filled in the same loop so that
	 * index i refers to the same page in each.
	 */
	private RecordListAdapter2[] recordAdapters;
	private View adLayouts[];

	public static boolean isRefreshing = false;

	/**
	 * Index into the current adapter's records of the record shown in the detail dialog. The
	 * realize and delete buttons read it when clicked, and refreshDetailPage reads it to rebind
	 * pages, so paging listeners must update it before either runs.
	 */
	public static int selectedPosition = 0;

	/**
	 * Day count used for the average in loadSummaryTotals. computeDateRange sets it to 1 for a
	 * day, 7 for a past week, the days elapsed so far for the current week or month, and the days
	 * of the year for a year.
	 */
	private float periodDays;

	/**
	 * Amounts are kept as decimal strings and combined only through AppUtils string arithmetic
	 * (subtract, divide, multiply, compare), so no float rounding enters the totals.
	 */
	private String incomeTotal;
	private String expenseTotal;
	private String periodTotal;
	private String budgetAmount;
	private String averageAmount;
	private String netAmount;

	// Maps ViewDimension ordinals to the switch cases used below (1 year, 2 month, 3 week, 4 day).
	private static int[] dimensionSwitchTable() {
		// Uses the static cache when it exists; otherwise builds the table once and stores it.
		int[] array = dimensionSwitchTable;
		if (array == null) {
			array = new int[ViewDimension.allValues().length];
			// Each entry sits in its own try, so a constant missing at run time (NoSuchFieldError)
			// leaves its slot at 0. A 0 matches no case, so it falls to the default branch where a
			// switch has one and does nothing where it has none.
			try {
				array[ViewDimension.DAY.ordinal()] = 4;
			} catch (NoSuchFieldError localNoSuchFieldError1) {
			}
			try {
				array[ViewDimension.MONTH.ordinal()] = 2;
			} catch (NoSuchFieldError localNoSuchFieldError2) {
			}
			try {
				array[ViewDimension.WEEK.ordinal()] = 3;
			} catch (NoSuchFieldError localNoSuchFieldError3) {
			}
			try {
				array[ViewDimension.YEAR.ordinal()] = 1;
			} catch (NoSuchFieldError localNoSuchFieldError4) {
			}
			// Stored only after all entries are set. Two threads calling this for the first time
			// would each build an identical array, and the last assignment wins.
			dimensionSwitchTable = array;
		}
		return array;
	}

	/**
	 * These static accessors expose private state to the helper classes that receive this
	 * fragment, such as the page-change and touch listeners.
	 */
	public static InfinitePageView getPageView(MainViewFragment f) {
		return f.pageView;
	}

	public static void setLeftPageIndex(MainViewFragment f, int index) {
		f.leftPageIndex = index;
	}

	public static int getLeftPageIndex(MainViewFragment f) {
		return f.leftPageIndex;
	}

	public static void setRightPageIndex(MainViewFragment f, int index) {
		f.rightPageIndex = index;
	}

	public static int getRightPageIndex(MainViewFragment f) {
		return f.rightPageIndex;
	}

	public static ListView[] getRecordListViews(MainViewFragment f) {
		return f.recordListViews;
	}

	public static RecordListAdapter2[] getRecordAdapters(MainViewFragment f) {
		return f.recordAdapters;
	}

	/**
	 * Top record of the period from the getTopRecordFor* query for the current dimension.
	 * refreshSummary treats an empty currency code on it as "no record".
	 */
	private RecordItem summaryRecord;

	/**
	 * Created in onActivityCreated, which the fragment lifecycle runs before onResume; onResume
	 * reads the session from it to finish Dropbox authorisation.
	 */
	public SessionHolder<DropboxApiSession> dropboxSession;

	/**
	 * Eight-digit date strings, year first, as shown by year + "0101" and year + "1231" in
	 * computeDateRange. They bound the period titles and are read by updateHeaderTexts.
	 */
	public String startDate;
	public String endDate;
	public List<Boolean> checkedFilterA;
	public List<Boolean> checkedFilterB;
	public List<Boolean> checkedFilterC;
	public List<Integer> tagFilterA;
	public List<Integer> tagFilterB;
	public List<Integer> tagFilterC;
	private boolean quickMode = false;

	public Calendar selectedDate = Calendar.getInstance();

	/**
	 * Page indices read and written only through the static accessors above, by code that tracks
	 * which of the three pages lies to each side.
	 */
	private int leftPageIndex = 1;
	private int rightPageIndex = 1;

	private ListView[] recordListViews = null;

	/**
	 * Replaced by a new SummaryLoadTask on each startDataLoad call instead of being executed
	 * again.
	 */
	private SummaryLoadTask dataLoaderTask = new SummaryLoadTask(this,
			(byte) 0);
	private boolean quickModeInitialized = false;
	public ActivityCallback activityCallback = new ActivityCallbackImpl(this);

	public SharedPreferences prefs = null;

	/**
	 * summaryValues holds account names and summaryLabels holds the currency-and-amount text.
	 * bindSummaryValues puts the amounts into the value views and the names into the label views.
	 * Both arrays have exactly three slots; unused slots hold empty strings.
	 */
	private String[] summaryValues = new String[3];
	private String[] summaryLabels = new String[3];
	/**
	 * These filters are passed unchanged to every DatabaseManager query in loadSummaryTotals and
	 * copied into the calendar screen's static fields by openCalendarView.
	 */
	public String currencyFilter = null;
	public List<Integer> categoryFilter = null;
	public List<Integer> payeeFilter = null;
	public List<Integer> accountFilter = null;

	private boolean hasPendingSync = false;
	private boolean hasPendingBackup = false;

	public FilterManager filterManager = new FilterManager();

	public List<Integer> projectFilter = null;

	/**
	 * Handles results by request code. 15 is the add-record screen, 16 account management, and 1
	 * and 2 account selection. The 15 and 16 checks run before the switch, so each is handled
	 * independently of the account codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The value read from the "date" extra is passed as the second argument, alongside the
		// category, to the budget alert check for that category.
		if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				String category = extras.getString("category");
				String amount = extras.getString("date");

				BudgetManagementActivity.checkAlerts(getActivity(),
						DatabaseManager.getInstance(), category, amount);
			}
		}

		// The account screen may have changed balances, so the three account rows are reloaded
		// from the database and rebound without a full data load.
		if (requestCode == 16) {
			loadSummaryValues();
			bindSummaryValues();
		}

		String account = null;
		String token = null;

		// Code 1 carries only an account name. Code 2 also carries an auth token; a non-OK code-2
		// result opens the account chooser again as request 1, so the user can pick another
		// account.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
			} else {
				// If the chooser intent cannot be built or started, a toast is shown and account
				// stays null, so nothing is saved below.
				try {
					Intent intent = GoogleAccountHelper.getCredential(getActivity())
							.newChooseAccountIntent();
					startActivityForResult(intent, 1);
				} catch (Exception e) {
					Toaster
							.showToast("No Support Google Account. Sorry!", getActivity());
				}

			}
			break;
		}

		// A selected account is saved with its token (null after code 1), made the credential's
		// active account, and then handed to DatabaseBackup with activityCallback so it can
		// continue its work.
		if (account != null) {
			GoogleDriveBackup.saveAccount(
					PreferenceManager.getDefaultSharedPreferences(getActivity()),
					account, token);
			GoogleAccountHelper.getCredential(getActivity()).setSelectedAccountName(
					account);
			DatabaseBackup.onAccountSelected(getActivity(), activityCallback);
		}
	}

	/**
	 * Opens settings with a SettingsCallback bound to this fragment.
	 */
	final void launchSettings() {
		SettingsCallback settingAction = new SettingsCallback(this);
		SettingsActivity.open(getActivity(), settingAction);
	}

	/**
	 * Started through the activity rather than the fragment, so the result arrives at the activity
	 * as request 16.
	 */
	public final void openAccountManagement() {
		Intent i = new Intent();
		i.setClass(getActivity(), AccountManagement.class);
		getActivity().startActivityForResult(i, 16);
	}

	/**
	 * Renders the totals that loadSummaryTotals already stored into the overview, cash-flow and
	 * budget pages. It returns early when the fragment is not attached, because getResources would
	 * then throw.
	 */
	public final void refreshSummary() {
		if (isAdded() == false) {
			return;
		}

		updateHeaderTexts();
		DatabaseManager accountDb = DatabaseManager.getInstance();

		String prefix = AppUtils.getMainCurrencyPrefix(accountDb);
		overviewItem1View.setText(prefix + AppUtils.formatAmount(periodTotal));
		overviewItem2View.setText(prefix + AppUtils.formatAmount(averageAmount));

		// An empty currency code is the marker for a period with no top record; otherwise the line
		// shows category, currency symbol and amount.
		if (summaryRecord.getCurrencyCode().equals("") == true) {
			overviewItem3View.setText(getResources().getString(
					R.string.mainView_listView_no_record));
		} else {
			overviewItem3View.setText(summaryRecord.getCategory() + " "
					+ summaryRecord.getCurrencySymbol() + AppUtils.formatAmount(summaryRecord.getAmount()));
		}

		// Page 2: Cash flow
		DatabaseManager db2 = DatabaseManager.getInstance();
		prefix = AppUtils.getMainCurrencyPrefix(db2);

		// Cash flow shows income, expense and their difference. For example, income 500 and
		// expense 300 show a net of 200, from AppUtils.subtract(incomeTotal, periodTotal).
		cashFlowItem1View.setText(prefix + AppUtils.formatAmount(incomeTotal));
		cashFlowItem2View.setText(prefix + AppUtils.formatAmount(periodTotal));
		cashFlowItem3View.setText(prefix
				+ AppUtils.formatAmount(AppUtils.subtract(incomeTotal, periodTotal)));

		// Page 3: Budget
		DatabaseManager db1 = DatabaseManager.getInstance();
		prefix = AppUtils.getMainCurrencyPrefix(db1);

		// A budget below 0.0001, such as the default "0", counts as unset. The page then prompts
		// for a budget, still shows the expense, and shows the empty battery.
		if (AppUtils.compare(budgetAmount, "0.0001") == -1) {
			budgetItem1View.setText(R.string.summaryPage_set_budget);
			budgetItem2View
					.setText(prefix + AppUtils.formatAmount(expenseTotal));
			budgetItem3View.setText(getResources().getText(
					R.string.summaryPage_no_record)
					+ "");
			batteryImageView.setImageResource(R.drawable.battery0);
		} else {
			budgetItem1View.setText(prefix
					+ AppUtils.formatAmount(budgetAmount));
			budgetItem2View.setText(prefix + AppUtils.formatAmount(expenseTotal));

			// Remaining budget is budget minus expenseTotal; it goes negative once spending
			// exceeds the budget.
			String diff = AppUtils.subtract(budgetAmount, expenseTotal);
			budgetItem3View.setText(prefix + AppUtils.formatAmount(diff));

			// The battery level is remaining over budget. For example, budget 1000 and expense 300
			// give 700 and a ratio of 0.7, which batteryIconFor maps to battery60; an overspent
			// budget gives a negative ratio and battery0.
			String p = AppUtils.divide(diff, budgetAmount);
			batteryImageView.setImageResource(batteryIconFor(p));
		}

		bindSummaryValues();
	}

	/**
	 * Puts the same date line on all three summary pages. Outside the day view the page titles are
	 * blanked and the line shows start and end with weekday names joined by a wave dash. In the
	 * day view the titles appear and the line comes from buildPeriodTitle.
	 */
	private void updateHeaderTexts() {
		String title;
		// Year, month and week all take this branch, so their header always shows the computed
		// start-to-end range rather than a named period.
		if (viewDimension != ViewDimension.DAY) {
			overviewTitleView.setText("");
			cashFlowTitleView.setText("");
			budgetTitleView.setText("");
			title = AppUtils.formatDate(startDate)
					+ "("
					+ AppUtils.getWeekdayName(getActivity(),
							AppUtils.toCalendar(startDate)) + ")"
					+ "\uff5e"
					+ AppUtils.formatDate(endDate)
					+ "("
					+ AppUtils.getWeekdayName(getActivity(),
							AppUtils.toCalendar(endDate))
					+ ")";
		} else {
			overviewTitleView.setText(R.string.expense_overview);
			cashFlowTitleView.setText(R.string.cash_flow);
			budgetTitleView.setText(R.string.budget);
			title = buildPeriodTitle();
		}

		overviewDateView.setText(title);
		cashFlowDateView.setText(title);
		budgetDateView.setText(title);

		budgetDateView.invalidate();
	}

	/**
	 * Runs the queries for the current dimension and stores the results in the fragment.
	 * periodTotal and expenseTotal come from the same expense query, differing only in the first
	 * boolean flag (false and true). The same filter lists go to every call, with null in the
	 * third filter position. It reads periodDays, so computeDateRange must run first.
	 */
	public static void loadSummaryTotals(MainViewFragment main) {
		DatabaseManager accountDb = DatabaseManager.getInstance();

		// For the eight-digit date string, year is its first four digits and month its first six;
		// month is used only by the month case.
		String year = AppUtils.toDateString(main.selectedDate).substring(0, 4);
		String month = AppUtils.toDateString(main.selectedDate).substring(0, 6);
		String date = AppUtils.toDateString(main.selectedDate);

		main.loadSummaryValues();

		// Each case first loads the period's records, then sums income, sums expense twice, and
		// fetches the top record, all with the same filters.
		switch (dimensionSwitchTable()[main.viewDimension
				.ordinal()]) {
		case 1:
			accountDb.loadYearRecords(year, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter);
			main.incomeTotal = accountDb.sumIncomeForYear(year, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			main.periodTotal = accountDb.sumExpenseForYear(year, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			main.expenseTotal = accountDb.sumExpenseForYear(year, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, true, false);
			main.summaryRecord = accountDb.getTopRecordForYear(year, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			break;
		case 2:
			accountDb.loadMonthRecords(month,  main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter);
			main.incomeTotal = accountDb.sumIncomeForPeriodFiltered(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			main.periodTotal = accountDb.sumExpenseForPeriodFiltered(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			main.expenseTotal = accountDb.sumExpenseForPeriodFiltered(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, true, false);
			main.summaryRecord = accountDb.getTopRecordForMonth(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			break;
		case 3:
			accountDb.loadWeekRecords(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter);
			main.incomeTotal = accountDb.sumIncomeForPeriodAlt(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			main.periodTotal = accountDb.sumExpenseForPeriodAlt(date,
					main.categoryFilter, null, main.projectFilter,
					main.currencyFilter, main.payeeFilter,
					main.accountFilter, false, false);
			main.expenseTotal = accountDb.sumExpenseForPeriodAlt(date,
					main.categoryFilter, null, main.projectFilter,
					main.currencyFilter, main.payeeFilter,
					main.accountFilter, true, false);
			main.summaryRecord = accountDb.getTopRecordForRange(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			break;
		case 4:
			accountDb.loadDayRecords(date,  main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter);
			main.incomeTotal = accountDb.sumIncomeOnDate(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			main.periodTotal = accountDb.sumExpenseOnDate(date,
					main.categoryFilter, null, main.projectFilter,
					main.currencyFilter, main.payeeFilter,
					main.accountFilter, false, false);
			main.expenseTotal = accountDb.sumExpenseOnDate(date,
					main.categoryFilter, null, main.projectFilter,
					main.currencyFilter, main.payeeFilter,
					main.accountFilter, true, false);
			main.summaryRecord = accountDb.getTopRecordForDay(date, main.categoryFilter,
					null, main.projectFilter, main.currencyFilter,
					main.payeeFilter, main.accountFilter, false, false);
			break;
		}

		// The average divides the expense total by the day count as a string. For example, 300
		// over a past week is divide("300", "7.0"), since String.valueOf on a float keeps the
		// decimal point. Net is income minus the same expense total.
		main.averageAmount = AppUtils.divide(main.periodTotal,
				String.valueOf(main.periodDays));
		main.netAmount = AppUtils.subtract(String.valueOf(main.incomeTotal),
				String.valueOf(main.periodTotal));
	}

	/**
	 * Sets startDate, endDate, periodDays and budgetAmount for the selected date and dimension.
	 * The stored budget is scaled per dimension: year by 12, week by 84/365 (12 times 7 over 365)
	 * and day by 12/365, while month keeps it unchanged. For example, 1000 gives 12000 a year,
	 * about 230.14 a week and about 32.88 a day.
	 */
	public static void computeDateRange(MainViewFragment main) {
		String year = AppUtils.toDateString(main.selectedDate).substring(0, 4);
		String month = AppUtils.toDateString(main.selectedDate).substring(0, 6);
		String date = AppUtils.toDateString(main.selectedDate);

		// The preference defaults to "0" when unset and is normalised before any scaling, so each
		// case starts from the same base value.
		main.budgetAmount = AppUtils.normalizeAmount(PreferenceManager
				.getDefaultSharedPreferences(main.getActivity()).getString(
						"totalExpenseBudget", "0"));

		String today = AppUtils.toDateString(Calendar.getInstance());

		switch (dimensionSwitchTable()[main.viewDimension
				.ordinal()]) {
		case 1:

			// A year always spans January 1 to December 31, whatever day inside it is selected.
			main.startDate = year + "0101";
			main.budgetAmount = AppUtils.multiply(main.budgetAmount, "12");

			// The current year averages over the days elapsed so far (the day of year today); any
			// other year uses its full length, 365 or 366.
			if (main.selectedDate.get(Calendar.YEAR) == Calendar.getInstance()
					.get(Calendar.YEAR)) {
				main.periodDays = Calendar.getInstance().get(
						Calendar.DAY_OF_YEAR);
			} else {
				main.periodDays = main.selectedDate
						.getActualMaximum(Calendar.DAY_OF_YEAR);
			}

			main.endDate = year + "1231";

			break;
		case 2:
			// The month range comes from AppUtils.getMonthPeriod rather than calendar month
			// bounds, so start and end follow whatever period that helper returns for the date.
			BudgetPeriod bg = AppUtils.getMonthPeriod(
					AppUtils.parseInt(date), main.getActivity());
			main.startDate = bg.start;
			main.endDate = bg.end;

			// When the selected month is today's month, only days up to today count: start to
			// today plus one, so a period that started today counts 1. Other months count start to
			// end inclusive.
			if (main.selectedDate.get(Calendar.YEAR) == Calendar.getInstance()
					.get(Calendar.YEAR)
					&& main.selectedDate.get(Calendar.MONTH) == Calendar
							.getInstance().get(Calendar.MONTH)) {
				main.periodDays = AppUtils.daysBetween(main.startDate,
						AppUtils.today()) + 1;
			} else {
				main.periodDays = AppUtils.daysBetween(main.startDate,
						main.endDate) + 1;
			}
			break;
		case 3:
			// The budget is scaled before the range is computed, and only in the week and day
			// cases.
			main.budgetAmount = AppUtils.divide(
					AppUtils.multiply(main.budgetAmount, "84"), "365");

			BudgetPeriod bg1 = AppUtils.getWeekPeriod(
					AppUtils.parseInt(date), main.getActivity());
			main.startDate = bg1.start;
			main.endDate = bg1.end;

			// The dates are compared as integers, which orders eight-digit year-first strings
			// correctly. If today lies inside the week, the elapsed days plus one are counted,
			// otherwise the full 7.
			if (AppUtils.parseInt(today) >= AppUtils.parseInt(bg1.start)
					&& AppUtils.parseInt(today) <= AppUtils.parseInt(bg1.end)) {
				main.periodDays = AppUtils.daysBetween(main.startDate,
						AppUtils.today()) + 1;
			} else {
				main.periodDays = 7;
			}
			break;
		case 4:
			// A day range starts and ends on the selected date, so periodDays is 1 and the average
			// equals the day's expense.
			main.budgetAmount = AppUtils.divide(
					AppUtils.multiply(main.budgetAmount, "12"), "365");

			main.startDate = date;
			main.endDate = date;

			main.periodDays = 1;
			break;
		}
	}

	/**
	 * Fills the three account rows from getAllPayments. Rows past the table size get empty
	 * strings, so bindSummaryValues can always read three slots.
	 */
	private void loadSummaryValues() {
		DatabaseManager accountDb = DatabaseManager.getInstance();
		InvoiceTable summary = accountDb.getAllPayments();
		int accountCount = summary.getSize();

		// Only the first three accounts are shown; for example, with five accounts rows 3 and 4
		// are ignored, and with one account slots 1 and 2 are blank.
		for (int i = 0; i < 3; i++) {
			if (i >= accountCount) {
				summaryValues[i] = "";
				summaryLabels[i] = "";
				continue;
			}
			String currencyId = summary.getBrand(i);
			String currency = AppUtils.getCurrencySymbol(currencyId);

			summaryValues[i] = summary.getName(i);
			// When the account's currency code has no symbol, the main currency symbol is used, so
			// the label always has a prefix.
			if (currency == null) {
				currency = AppUtils.getMainCurrencySymbol(DatabaseManager.getInstance());
			}
			String label = currency + " "
					+ MoneyUtils.formatAmount(summary.getCode(i));
			summaryLabels[i] = label;
		}
	}

	/**
	 * Binds the three account rows. A minus sign anywhere in the amount text selects the expense
	 * style, otherwise the income style; empty rows therefore get the income style.
	 */
	private void bindSummaryValues() {
		DatabaseManager.getInstance();

		// The style is applied before the text, and each row is checked separately, so positive
		// and negative balances can appear together.
		if (summaryLabels[0].indexOf("-") >= 0) {
			summaryValue1View.setTextAppearance(getActivity(),
					R.style.SummaryPageItemExpenseStyle);
		} else {
			summaryValue1View.setTextAppearance(getActivity(),
					R.style.SummaryPageItemIncomeStyle);
		}
		summaryValue1View.setText(summaryLabels[0]);
		summaryLabel1View.setText(summaryValues[0]);

		if (summaryLabels[1].indexOf("-") >= 0) {
			summaryValue2View.setTextAppearance(getActivity(),
					R.style.SummaryPageItemExpenseStyle);
		} else {
			summaryValue2View.setTextAppearance(getActivity(),
					R.style.SummaryPageItemIncomeStyle);
		}
		summaryValue2View.setText(summaryLabels[1]);
		summaryLabel2View.setText(summaryValues[1]);

		if (summaryLabels[2].indexOf("-") >= 0) {
			summaryValue3View.setTextAppearance(getActivity(),
					R.style.SummaryPageItemExpenseStyle);
		} else {
			summaryValue3View.setTextAppearance(getActivity(),
					R.style.SummaryPageItemIncomeStyle);
		}
		summaryValue3View.setText(summaryLabels[2]);
		summaryLabel3View.setText(summaryValues[2]);
	}

	/**
	 * Maps a remaining-budget ratio to a battery drawable by taking the first threshold the ratio
	 * reaches. For example, 0.95 or more gives battery100, 0.6 gives battery60, 0.05 gives
	 * battery20, and anything below 0.05, including negative ratios, gives battery0.
	 */
	public static int batteryIconFor(String p) {
		if (AppUtils.compare(p, "0.95") >= 0) {
			return R.drawable.battery100;
		} else if (AppUtils.compare(p, "0.75") >= 0) {
			return R.drawable.battery80;
		} else if (AppUtils.compare(p, "0.55") >= 0) {
			return R.drawable.battery60;
		} else if (AppUtils.compare(p, "0.35") >= 0) {
			return R.drawable.battery40;
		} else if (AppUtils.compare(p, "0.05") >= 0) {
			return R.drawable.battery20;
		} else {
			return R.drawable.battery0;
		}
	}

	/**
	 * Inflates the layout with attachToRoot false, because the fragment manager attaches the
	 * returned view to the container itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout mainLayout = (RelativeLayout) inflater.inflate(
				R.layout.main_view_fragment, container, false);
		return mainLayout;
	}

	/**
	 * Builds the whole screen once the activity exists. It starts the background loader, creates
	 * the three list pages and the four summary pages, wires buttons, restores the saved
	 * preferences and dimension, shows first-run or upgrade messages, sets a default currency,
	 * opens quick entry if enabled, and prepares the Dropbox session.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// start background loading
		new BackgroundLoadThread(this).start();

		pageView = (InfinitePageView) getView().findViewById(
				R.id.infinitePageView1);
		// Three pages only; InfinitePageView cycles them, and the loop below fills every array at
		// the same index.
		recordListViews = new ListView[3];
		recordAdapters = new RecordListAdapter2[3];
		adLayouts = new View[3];

		PageChangeListener pageChangeListener = new PageChangeListener(this);
		pageView.setListener(pageChangeListener);

		// Each page gets its own ListView, ad layout, click and scroll listeners, and a
		// summary-mode adapter that starts with no records.
		for (int i = 0; i < 3; i++) {

			RelativeLayout pageLayout = (RelativeLayout) View.inflate(
					getActivity(), R.layout.record_list_view, null);
			pageView.addPage(pageLayout);

			recordListViews[i] = (ListView) pageLayout
					.findViewById(R.id.ListView01);

			adLayouts[i] = pageLayout.findViewById(R.id.ad_layout);

			ListView view = recordListViews[i];
			view.setOnItemClickListener(new RecordItemClickListener(
					this, view));

			view.setOnScrollListener(new RecordScrollListener(this,
					view));

			recordAdapters[i] = new RecordListAdapter2(getActivity(),
					null, null);
			recordAdapters[i].setSummaryMode(true);
			// resetSelection is static, so calling it inside the loop resets the same shared
			// selection on each pass.
			RecordListAdapter2.resetSelection();
			recordListViews[i].setAdapter(recordAdapters[i]);
		}

		summaryGallery = (ClickableGallery) getView().findViewById(
				R.id.myGallery);

		// The summary adapter's items are fixed: 0 overview, 1 cash flow, 2 budget, 3 accounts.
		// Every page uses the same view ids, so the index passed to getItem alone decides which
		// fields receive which views.
		summaryAdapter = new SummaryPagerAdapter(getActivity());
		summaryGallery.setAdapter(summaryAdapter);

		// overview
		RelativeLayout summaryPage = (RelativeLayout) summaryAdapter.getItem(0);

		overviewTitleView = (TextView) summaryPage
				.findViewById(R.id.summary_page_title);
		overviewDateView = (TextView) summaryPage
				.findViewById(R.id.summary_page_date);
		overviewItem1View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item1_content);
		overviewItem2View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item2_content);
		overviewItem3View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item3_content);

		summaryPage.setOnTouchListener(new SummaryTouchListener1(
				this));

		// cash flow
		summaryPage = (RelativeLayout) summaryAdapter.getItem(1);

		cashFlowTitleView = (TextView) summaryPage
				.findViewById(R.id.summary_page_title);
		cashFlowDateView = (TextView) summaryPage
				.findViewById(R.id.summary_page_date);
		cashFlowItem1View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item1_content);
		cashFlowItem2View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item2_content);
		cashFlowItem3View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item3_content);

		summaryPage.setOnTouchListener(new SummaryTouchListener2(
				this));

		// budget
		summaryPage = (RelativeLayout) summaryAdapter.getItem(2);

		budgetTitleView = (TextView) summaryPage
				.findViewById(R.id.summary_page_title);
		budgetDateView = (TextView) summaryPage
				.findViewById(R.id.summary_page_date);
		budgetItem1View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item1_content);
		budgetItem2View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item2_content);
		budgetItem3View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item3_content);
		// Only the budget page shows the battery image; refreshSummary sets its level.
		batteryImageView = (ImageView) summaryPage
				.findViewById(R.id.summary_page_battery);
		batteryImageView.setVisibility(View.VISIBLE);

		summaryPage.setOnTouchListener(new SummaryTouchListener3(
				this));

		// accounts
		summaryPage = (RelativeLayout) summaryAdapter.getItem(3);

		summaryLabel1View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item1_label);
		summaryLabel2View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item2_label);
		summaryLabel3View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item3_label);
		summaryValue1View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item1_content);
		summaryValue2View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item2_content);
		summaryValue3View = (TextView) summaryPage
				.findViewById(R.id.summary_page_item3_content);
		summaryPage.setOnTouchListener(new SummaryTouchListener4(
				this));

		ImageButton hideOverviewButton = (ImageButton) getView().findViewById(
				R.id.hideOverview);

		ImageButton filterButton = (ImageButton) getView().findViewById(R.id.filter);
		ImageButton addNewButton = (ImageButton) getView().findViewById(R.id.addNew);

		hideOverviewButton.setOnClickListener(new HideOverviewListener(
				this));
		filterButton.setOnClickListener(new FilterClickListener(this));
		addNewButton.setOnClickListener(new AddNewClickListener(this));

		yearButton = (Button) getView().findViewById(R.id.yearBtn);
		monthButton = (Button) getView().findViewById(R.id.monthBtn);
		weekButton = (Button) getView().findViewById(R.id.weekBtn);
		dayButton = (Button) getView().findViewById(R.id.dayBtn);

		yearButton.setOnClickListener(new YearButtonListener(this));
		monthButton.setOnClickListener(new MonthButtonListener(this));
		weekButton.setOnClickListener(new WeekButtonListener(this));
		dayButton.setOnClickListener(new DayButtonListener(this));

		// The date is reset to today and saved, so the restore in onResume also yields today after
		// the activity is recreated.
		selectedDate = Calendar.getInstance();
		saveSelectedDate();

		getView().findViewById(R.id.addNewAccountDateSwitcher);

		calendarButton = (Button) getView().findViewById(R.id.calendar);
		previousMonthButton = (ImageButton) getView().findViewById(
				R.id.previous_month);
		nextMonthButton = (ImageButton) getView().findViewById(R.id.next_month);

		ButtonStyler.applyPressedStyle(calendarButton, null,
				getResources().getColor(R.drawable.lightwhite));
		ButtonStyler.applyPressedStyle(
				previousMonthButton,
				(ImageView) getView()
						.findViewById(R.id.previous_month_image),
				R.drawable.forward_button_active);
		ButtonStyler.applyPressedStyle(nextMonthButton,
				(ImageView) getView().findViewById(R.id.next_month_image),
				R.drawable.backward_button_active);

		calendarButton.setOnClickListener(new CalendarClickListener2(
				this));
		calendarButton
				.setOnLongClickListener(new CalendarLongClickListener2(
						this));
		nextMonthButton.setOnClickListener(new NextMonthListener(this));
		previousMonthButton
				.setOnClickListener(new PreviousMonthListener(this));

		ButtonStyler.applyTabStyle(getView().findViewById(R.id.yearBtn));
		ButtonStyler.applyTabStyle(getView().findViewById(R.id.monthBtn));
		ButtonStyler.applyTabStyle(getView().findViewById(R.id.weekBtn));
		ButtonStyler.applyTabStyle(getView().findViewById(R.id.dayBtn));
		yearButton = (Button) getView().findViewById(R.id.yearBtn);
		monthButton = (Button) getView().findViewById(R.id.monthBtn);
		weekButton = (Button) getView().findViewById(R.id.weekBtn);
		dayButton = (Button) getView().findViewById(R.id.dayBtn);

		getView().findViewById(R.id.yearPadding);
		getView().findViewById(R.id.monthPadding);
		getView().findViewById(R.id.weekPadding);
		getView().findViewById(R.id.dayPadding);

		// prefs must be set before setViewDimension below, which writes LAST_DIMENSION_KEY through
		// it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		quickModeInitialized = prefs.getBoolean("QUICK_MODE", false);
		// The static field is overwritten from SUMMARY_VIEW; the flipper is toggled only when it
		// is true, so a stored false leaves the default child showing.
		hasSummaryExpanded = prefs.getBoolean("SUMMARY_VIEW", false);
		if (hasSummaryExpanded == true) {
			toggleSummaryView();
		}
		// -1 is the value used when no date format has been chosen.
		AppUtils.dateFormat = prefs.getInt("DATE_FORMAT_KEY", -1);
		countFutureRecords = prefs.getBoolean("COUNT_FUTURE_PREF", true);

		int lastSummary = prefs.getInt("LAST_SUMMARY_KEY", 0);
		summaryGallery.setSelection(lastSummary);

		// This order (day, week, month, year) must match the button order in setViewDimension,
		// which stores the index it finds.
		ViewDimension[] l_viewDimension = { ViewDimension.DAY,
				ViewDimension.WEEK, ViewDimension.MONTH, ViewDimension.YEAR };
		viewDimension = l_viewDimension[prefs.getInt("LAST_DIMENSION_KEY", 0)];
		setViewDimension(viewDimension);

		// The intro screen is shown once; the flag is committed as false right after it is
		// started.
		if (prefs.getBoolean("FIRST_LAUNCH_V_1_0_8", true)) {
			AboutUsActivity.showIntro = true;
			Intent i = new Intent();
			i.setClass(getActivity(), AboutUsActivity.class);
			startActivity(i);
			prefs.edit().putBoolean("FIRST_LAUNCH_V_1_0_8", false).commit();
		}

		String lastLaunchDate = AppUtils.today();
		prefs.edit().putString("LAST_LAUNCH_DATE_KEY", lastLaunchDate)
				.commit();

		// The upgrade message appears whenever the stored version name differs from the installed
		// one, including on first install where the stored value is "". Any lookup failure is
		// ignored, so no message is shown.
		try {
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			String lastLaunchVersion = prefs.getString(
					"LAST_LAUNCH_VERSION_KEY", "");
			prefs.getBoolean("SHOW_CALENDAR_KEY", true);

			if (!lastLaunchVersion.equals(packageInfo.versionName)) {
				prefs.edit()
						.putString("LAST_LAUNCH_VERSION_KEY",
								packageInfo.versionName).commit();

				AppUtils.showMessageDialog(
						getActivity(),
						getResources().getString(R.string.app_name),
						getResources().getString(R.string.upgrade_message));
			}
		} catch (Exception e) {
		}

		DatabaseManager db = DatabaseManager.getInstance();
		MainViewFragment.initDefaultCurrency(db, getActivity());

		// Quick mode opens the add-record screen at once as an expense, with the selection
		// cleared, using request 15 like onClickAddNewRecord.
		if (quickModeInitialized) {
			MainViewFragment.selectedRecordId = null;
			AddNewRecord.recordType = RecordType.EXPEND;
			Intent i = new Intent();
			i.setClass(getActivity(), AddNewRecord.class);
			getActivity().startActivityForResult(i, 15);
		}

		// The session is built with an access token only when both stored key and secret exist;
		// otherwise it starts without one and must be authorised before use.
		DropboxAppKeys dbAppKeys = new DropboxAppKeys("DROPBOX_APP_KEY",
				"DROPBOX_APP_SECRET");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String dbAccessKey = prefs.getString("DROPBOX_ACCESS_KEY", null);
		String dbAccessSecret = prefs.getString("DROPBOX_ACCESS_SECRET", null);

		String[] dbKeys = null;
		if (dbAccessKey != null && dbAccessSecret != null) {
			dbKeys = new String[] { dbAccessKey, dbAccessSecret };
		}

		DropboxApiSession dbApiSession;
		if (dbKeys != null) {
			DropboxAccessToken dbAccessToken = new DropboxAccessToken(
					dbKeys[0], dbKeys[1]);
			dbApiSession = new DropboxApiSession(dbAppKeys,
					dropboxAccessType, dbAccessToken);
		} else {
			dbApiSession = new DropboxApiSession(dbAppKeys,
					dropboxAccessType);
		}
		dropboxSession = new SessionHolder<DropboxApiSession>(
				dbApiSession);

		// Guarantees the next onResume starts a data load, even when this instance was created
		// again.
		needsInitialSync = true;

		applyPendingCategoryBudgets();
		
		AppUtils.onAppStart(getActivity());
	}

	/**
	 * Reads category names stored under CATEGORY_BUDGET_KEY joined by "||", runs a budget alert
	 * check for each with today's date, then clears the key so each check runs once.
	 */
	private void applyPendingCategoryBudgets() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		}
		String pendingCategories = prefs.getString("CATEGORY_BUDGET_KEY", "");
		if (pendingCategories.equals("") == false) {
			// split takes a regex, so both bars are escaped. For example, "A||B" gives two checks,
			// for "A" and "B".
			String[] categories = pendingCategories.split("\\|\\|");
			for (int i = 0; i < categories.length; i++) {
				BudgetManagementActivity.checkAlerts(getActivity(),
						DatabaseManager.getInstance(), categories[i],
						AppUtils.toDateString(Calendar.getInstance()));
			}
			prefs.edit().putString("CATEGORY_BUDGET_KEY", "").commit();
		}
	}

	/** Sets a default main currency from the location or locale when none is set yet. */
	public static void initDefaultCurrency(DatabaseManager accountDb, Context context) {
		String currency = accountDb.getMainCurrency();
		if (null == currency) {
			// A missing location provider, a null last location, a geocoder failure or an empty
			// address list all throw here and drop into the locale fallback.
			try {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Location location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();

				Geocoder gcd = new Geocoder(context, Locale.getDefault());

				List<Address> addresses = gcd.getFromLocation(latitude,
						longitude, 1);

				Address address = addresses.get(0);
				Currency c = Currency.getInstance(address.getLocale());
				Log.e("main", "try =" + c.getCurrencyCode());
				currency = c.getCurrencyCode();
			} catch (Exception e) {
				// If even the default locale has no currency, USD is used.
				try {
					Currency c = Currency.getInstance(Locale.getDefault());
					Log.e("main", "catch =" + c.getCurrencyCode());
					currency = c.getCurrencyCode();
				} catch (Exception ee) {
					currency = "USD";
				}
			}

			// A code the database does not know is replaced by USD, so changeMainCurrency always
			// gets a code found in the currency table or USD.
			if (currency == null) {
				currency = "USD";
			} else {
				if (accountDb.findCurrency(currency) == null) {
					currency = "USD"; // use USD instead, if unable to find the
										// currency
				}
			}

			// The chosen code is written both to the database and to the main-currency preference,
			// and a toast names it and asks the user to adjust it.
			accountDb.changeMainCurrency(currency);
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString(
							context.getResources().getString(
									R.string.MAIN_CURRENCY_KEY), currency)
					.commit();

			Toaster
					.showToast(context.getResources().getString(
							R.string.currency_set_default_main)
							+ currency
							+ context
									.getResources()
									.getString(
											R.string.currency_remind_adjust_main),
							context);
		}
	}

	/**
	 * Static, so every instance shares it. It starts true, is replaced from SUMMARY_VIEW in
	 * onActivityCreated, and onClick_resize flips it before each toggle.
	 */
	private static boolean hasSummaryExpanded = true;

	/**
	 * Flips the stored state first; toggleSummaryView then shows the other flipper child and saves
	 * the new value.
	 */
	public void onClick_resize(View v) {
		hasSummaryExpanded = !hasSummaryExpanded;
		toggleSummaryView();
	}

	/**
	 * Shows the flipper's other child, swaps the arrow icon, and persists hasSummaryExpanded under
	 * SUMMARY_VIEW.
	 */
	private void toggleSummaryView() {
		ViewFlipper vf = (ViewFlipper) getView()
				.findViewById(R.id.updown);

		// When expanding, the push-up animations are set before showNext, so this flip uses them.
		if (hasSummaryExpanded) {

			vf.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_up_out));
			vf.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_up_in));
			vf.showNext();
			((ImageButton) getView().findViewById(R.id.hideOverview))
					.setImageResource(R.drawable.navigate_up);

		} else {
			// When collapsing, showNext runs first with whatever animations are already set, and
			// the push-down ones set afterwards apply to the next flip.
			vf.showNext();

			vf.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_down_in));
			vf.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
					R.anim.push_down_out));

			((ImageButton) getView().findViewById(R.id.hideOverview))
					.setImageResource(R.drawable.navigate_down);
		}
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("SUMMARY_VIEW", hasSummaryExpanded).commit();
	}

	/**
	 * Asks for confirmation; DeleteRecordListener carries the database, record and callback, so
	 * the deletion happens only on OK.
	 */
	public static void confirmDeleteRecord(Context context,
			DatabaseManager accountDb, RecordItem record,
			RecordActionCallback callback) {

		DeleteRecordListener deleteListener = new DeleteRecordListener(
				accountDb, record, context, callback);

		AppUtils.showConfirmDialog(context, null, context.getResources()
				.getText(R.string.mainView_confirm_delete).toString(),
				deleteListener);
	}

	/**
	 * Stores year, month and day separately. Calendar.MONTH is zero-based, and onResume restores
	 * it with the same convention, so no adjustment is needed.
	 */
	private void saveSelectedDate() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		int year = selectedDate.get(Calendar.YEAR);
		int month = selectedDate.get(Calendar.MONTH);
		int day = selectedDate.get(Calendar.DATE);
		prefs.edit().putInt("save_year", year).commit();
		prefs.edit().putInt("save_month", month).commit();
		prefs.edit().putInt("save_day", day).commit();
	}

	/**
	 * Saves the selected date and the flipper's displayed child, then pushes an update to the
	 * home-screen widgets when WIDGET_ENABLE is set.
	 */
	@Override
	public void onPause() {
		super.onPause();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		saveSelectedDate();
		// getView() must be non-null here; onPause runs only after the view was created in this
		// lifecycle.
		ViewFlipper flipper = (ViewFlipper) getView().findViewById(R.id.updown);
		prefs.edit()
				.putInt("SUMMARY_PAGE_HIDE_TOGGLE_KEY",
						flipper.getDisplayedChild()).commit();
		// Widget ids are first looked up by the provider's component name, then replaced by the ids
		// of any installed provider of that class. When several match, the last one in the list
		// wins. The provider's onUpdate is then called directly with those ids.
		if (prefs.getBoolean("WIDGET_ENABLE", false)) {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(getActivity());
			int[] appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(getActivity(), IsAiZanWidgetProvider.class));
			List<AppWidgetProviderInfo> installedProviders = appWidgetManager
					.getInstalledProviders();
			for (AppWidgetProviderInfo providerInfo : installedProviders) {
				if (providerInfo.provider.getClassName().contentEquals(
						IsAiZanWidgetProvider.class.getName())) {
					appWidgetIds = appWidgetManager
							.getAppWidgetIds(providerInfo.provider);
				}
			}
			IsAiZanWidgetProvider helloWorldWidgetProvider = new IsAiZanWidgetProvider();
			helloWorldWidgetProvider.onUpdate(getActivity(), appWidgetManager,
					appWidgetIds);
		}
	}

	/**
	 * Starts a new summary load unless the fragment is detached, since the load reads its activity
	 * and resources.
	 */
	public final void startDataLoad() {
		if (isAdded() == false) {
			return;
		}
		// A new task object is built on every call rather than executing the field's previous task
		// again.
		dataLoaderTask = new SummaryLoadTask(this, (byte) 0);
		dataLoaderTask.execute("");
	}

	/**
	 * Applies the orientation, quick mode and vibration preferences, restores the saved date, runs
	 * the first data load, and completes any OAuth or Dropbox authorisation that brought the user
	 * back.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		boolean disableRotation = prefs.getBoolean(
				"SCREEN_ORIENTATION_KEY", true);

		// A true SCREEN_ORIENTATION_KEY (the default) lets the sensor pick the orientation; false
		// requests NOSENSOR.
		if (disableRotation) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		quickMode = prefs.getBoolean("QUICK_MODE", false);

		// set vibration
		AppUtils.vibrateFeedback = prefs.getBoolean("vibrateFeedbackKey", true);

		// Starts from today and overwrites the fields with the saved ones; missing keys fall back
		// to today's values, and month stays zero-based as saved.
		selectedDate = Calendar.getInstance();
		int year = prefs
				.getInt("save_year", selectedDate.get(Calendar.YEAR));
		int month = prefs.getInt("save_month", selectedDate
				.get(Calendar.MONTH));
		int day = prefs.getInt("save_day",
				selectedDate.get(Calendar.DATE));
		selectedDate.set(year, month, day);

		// Only the first resume after creation loads data; the flag is cleared right after.
		if (needsInitialSync) {
			AccountManagement.needsReload = true;
			startDataLoad();
			needsInitialSync = false;
		}

		// OAuth callback
		Intent intent = getActivity().getIntent();

		SharedPreferences prefs_google = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// A browser return to the callback URI used in launchDropboxAuthPage carries the verifier;
		// it is exchanged for an access token and secret, which are stored for
		// createOAuthConsumer.
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith("andromoney:///")) {
			String verifier = uri.getQueryParameter("oauth_verifier");

			try {
				// Each OAuth exception is only printed, so a failed exchange leaves the stored
				// tokens unchanged and starts no sync.
				AppUtils.oauthProvider
						.retrieveAccessToken(AppUtils.oauthConsumer, verifier);

				prefs_google
						.edit()
						.putString("ACCESS_TOKEN",
								AppUtils.oauthConsumer.getToken())
						.putString(
								"ACCESS_SECRET",
								AppUtils.oauthConsumer.getTokenSecret())
						.commit();

				// RECORD_GOOGLE_METHOD picks the follow-up action. When true, the remote feed is
				// checked; when false, SyncTask runs.
				if (prefs_google.getBoolean("RECORD_GOOGLE_METHOD", true)) {
					GoogleDocsFeed feeds = fetchGoogleDocsFeed();
					// An existing remote file asks before overwriting, a feed with no file starts
					// the drive sync at once, and a null feed (failed request) does nothing.
					if (feeds != null && feeds.hasFile()) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.mainView_reminder_title)
								.setMessage(
										R.string.mainView_confirm_overwrite_file)
								.setNegativeButton(R.string.CANCEL, null)
								.setPositiveButton(R.string.OK,
										new OverwriteDriveListener(this))
								.show();
					} else if (feeds != null) {
						new DriveSyncTask(this, null).execute();
					}
				} else {
					new SyncTask(this, (byte) 0).execute();
				}
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			}
		}

		getActivity().getIntent();

		// Dropbox
		DropboxApiSession dbApi = dropboxSession.getSession();

		// After Dropbox authorisation the session completes it and its access key and secret are
		// stored, so the next onActivityCreated builds an authorised session.
		if (DropboxApiSession.isAuthSuccessful()) {
			try {
				dbApi.completeAuth();

				DropboxAccessToken accessToken = dbApi.getAccessToken();
				String dbAccessKey = accessToken.key;
				String dbAccessSecret = accessToken.secret;

				// Store keys in prefs
				SharedPreferences prefs1 = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor edit = prefs1.edit();
				edit.putString("DROPBOX_ACCESS_KEY", dbAccessKey);
				edit.putString("DROPBOX_ACCESS_SECRET", dbAccessSecret);
				edit.commit();

				// A non-zero RECORD_DROPBOX_KEY marks a pending action; it is reset to 0 before
				// the task starts, so it runs once. Method 0 downloads and 1 uploads; any other
				// value does nothing.
				if (prefs.getInt("RECORD_DROPBOX_KEY", 0) != 0) {
					prefs.edit().putInt("RECORD_DROPBOX_KEY", 0).commit();
					int dbMethod = prefs.getInt("RECORD_DROPBOX_METHOD_KEY", 0);
					if (dbMethod == 0) {
						new DropboxDownloadTask(this, (byte) 0).execute();
					} else if (dbMethod == 1) {
						new DropboxUploadTask(this, "andromoney.db").execute();
					}
				}
			} catch (IllegalStateException e) {
				Log.i("DbAuthLog", "Error authenticating", e);
			}
		}
	}

	/**
	 * Static bridge for helper classes; builds a consumer signed with the stored tokens.
	 */
	public static OAuthConsumer getOAuthConsumer(MainViewFragment r) {
		return r.createOAuthConsumer();
	}

	/**
	 * Builds a consumer from the stored ACCESS_TOKEN and ACCESS_SECRET; both are null until
	 * onResume has stored them.
	 */
	private OAuthConsumer createOAuthConsumer() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String key_google = prefs.getString("ACCESS_TOKEN", null);
		String secret_google = prefs.getString("ACCESS_SECRET", null);
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
		consumer.setToken(key_google, secret_google);
		return consumer;
	}

	public static void startDropboxAuth(MainViewFragment mainView) {
		mainView.launchDropboxAuthPage();
	}

	/**
	 * Requests a token from AppUtils.oauthProvider with the callback URI that onResume checks for,
	 * then opens the returned authorisation URL in a viewer. The flow continues in onResume;
	 * failures are only printed.
	 */
	private void launchDropboxAuthPage() {

		try {

			String authUrl = AppUtils.oauthProvider.retrieveRequestToken(
					AppUtils.oauthConsumer, "andromoney:///");

			Intent authIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(authUrl));
			startActivity(authIntent);

		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a date picker starting at selectedDate; CalendarDateListener receives the chosen date.
	 */
	public final void showCalendarDialog() {
		CalendarDialog calendarDialog = new CalendarDialog(getActivity(),
				selectedDate, false, new CalendarDateListener(this));
		calendarDialog.show();
	}

	/**
	 * Copies the current filters into the static fields of CalendarView and CalendarLayout before
	 * starting the screen. payeeFilter goes to filterSubCategoryIds, projectFilter to
	 * filterTypeIds and currencyFilter to filterKeyword.
	 */
	public final void openCalendarView() {
		Intent intent = new Intent();

		CalendarView.filterAccountIds = accountFilter;
		CalendarView.filterCategoryIds = categoryFilter;
		CalendarView.filterSubCategoryIds = payeeFilter;
		CalendarView.filterTypeIds = projectFilter;
		CalendarView.filterKeyword = currencyFilter;

		CalendarLayout.filterAccountIds = CalendarView.filterAccountIds;
		CalendarLayout.filterCategoryIds = CalendarView.filterCategoryIds;
		CalendarLayout.filterSubCategoryIds = CalendarView.filterSubCategoryIds;
		CalendarLayout.filterTypeIds = CalendarView.filterTypeIds;
		CalendarLayout.filterKeyword = CalendarView.filterKeyword;

		intent.setClass(getActivity(), CalendarView.class);
		getActivity().startActivity(intent);
	}

	/**
	 * Returns the label for the selected period: the year, the month name with the year, a week
	 * number with the year, or the start date with its weekday.
	 */
	private String buildPeriodTitle() {
		String str = "";
		String[] months = getResources().getStringArray(R.array.month);

		int month = selectedDate.get(Calendar.MONTH);
		int year = selectedDate.get(Calendar.YEAR);
		int date = selectedDate.get(Calendar.DATE);

		// The week number is the day of year divided by 7 (integer) plus 1. For example, days 1 to
		// 6 give week 1 and day 7 gives week 2, so it does not follow calendar weeks.
		int week = selectedDate.get(Calendar.DAY_OF_YEAR) / 7 + 1;
		switch (dimensionSwitchTable()[viewDimension
				.ordinal()]) {
		case 1:
			str = year + "";
			break;
		case 2:
			str = months[month] + "  " + year + "";
			break;
		case 3:
			str = String.format(getResources().getString(R.string.week_format),
					week) + "  " + year + "";
			break;
		// The day case and an unmatched 0 both land here. It uses startDate, so computeDateRange
		// must already have run for the current date.
		default:
			str = AppUtils.formatDate(startDate) + " ("
					+ AppUtils.getWeekdayName(getActivity(), selectedDate) + ")";
			break;
		}
		return str;
	}

	/**
	 * The calendar button shows two lines, the period title and the net amount with the main
	 * currency prefix, and then the summary headers are refreshed.
	 */
	public static void updateCalendarButton(MainViewFragment r) {
		r.calendarButton.setText(r.buildPeriodTitle()
				+ '\n'
				+ AppUtils.getMainCurrencyPrefix(DatabaseManager.getInstance())
				+ AppUtils.formatAmount(r.netAmount));
		r.updateHeaderTexts();
	}

	/**
	 * Only moves selectedDate by one period (a year, a month, 7 days or 1 day); the caller must
	 * start a reload to show it.
	 */
	public final void movePrevious() {
		switch (dimensionSwitchTable()[viewDimension
				.ordinal()]) {
		case 1:
			selectedDate.add(Calendar.YEAR, -1);
			break;
		case 2:
			selectedDate.add(Calendar.MONTH, -1);
			break;
		case 3:
			selectedDate.add(Calendar.DATE, -7);
			break;
		default:
			selectedDate.add(Calendar.DATE, -1);
		}
	}

	public final void moveNext() {
		switch (dimensionSwitchTable()[viewDimension
				.ordinal()]) {
		case 1:
			selectedDate.add(Calendar.YEAR, 1);
			break;
		case 2:
			selectedDate.add(Calendar.MONTH, 1);
			break;
		case 3:
			selectedDate.add(Calendar.DATE, 7);
			break;
		default:
			selectedDate.add(Calendar.DATE, 1);
		}
	}

	/**
	 * The preference is written with the negated value before the field flips, so the stored and
	 * in-memory states end up equal; the toggle button and toast follow the new state.
	 */
	public void onClick_toggleQuickMode(View v) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("QUICK_MODE", !quickMode).commit();
		quickMode = !quickMode;

		StringBuilder msg = new StringBuilder();
		if (!quickMode) {
			ButtonStyler.setOff(getView().findViewById(
					R.id.InstantExpenseToggleButton));
		} else {
			ButtonStyler.setOn(getView().findViewById(
					R.id.InstantExpenseToggleButton));
		}

		if (quickMode == true) {
			msg.append(getActivity().getString(R.string.mainView_fastMode_start));
		} else {
			msg.append(getActivity().getString(R.string.mainView_fastMode_stop));
		}

		Toaster.showToast(msg.toString(), getActivity());
	}

	/**
	 * Opens the detail dialog for selectedPosition in the list of the middle page (child 1).
	 * showRecordDetail shows the dialog itself, and this method returns null.
	 */
	public final Dialog createDetailDialog(int id) {
		View page = pageView.getChildAt(1);
		if (page != null) {
			ListView listView = (ListView) page.findViewById(R.id.ListView01);
			RecordListAdapter2 adapter = (RecordListAdapter2) listView
					.getAdapter();

			showRecordDetail(getActivity(), adapter, selectedPosition, true, new DetailDialogListener(this));

		}
		return null;
	}

	/**
	 * Fills one detail page from a record, showing position + 1 of listCount in the title. A null
	 * record shows the loading image, blank fields and disabled buttons.
	 */
	private static void bindDetailView(final Context context,
			DatabaseManager accountDb, View detailView, RecordItem record,
			boolean enabled, int position, int listCount) {

		Button copyButton = (Button) detailView.findViewById(R.id.copy);
		Button splitButton = (Button) detailView.findViewById(R.id.split);
		Button realizeButton = (Button) detailView.findViewById(R.id.realize);
		Button modifyButton = (Button) detailView
				.findViewById(R.id.modify_record);
		ImageButton deleteButton = (ImageButton) detailView
				.findViewById(R.id.delet_record);

		ImageView imageView = (ImageView) detailView
				.findViewById(R.id.detail_photo);
		TextView titleView = (TextView) detailView
				.findViewById(R.id.title_text);
		TextView dateView = (TextView) detailView
				.findViewById(R.id.detail_date);

		TextView itemView = (TextView) detailView
				.findViewById(R.id.detail_amount);
		TextView categoryView = (TextView) detailView
				.findViewById(R.id.detail_category);
		TextView paymentView = (TextView) detailView
				.findViewById(R.id.detail_payment);
		TextView projectView = (TextView) detailView
				.findViewById(R.id.detail_project);
		TextView payeeView = (TextView) detailView
				.findViewById(R.id.detail_payee);
		TextView periodView = (TextView) detailView
				.findViewById(R.id.detail_period);
		TextView remarkView = (TextView) detailView
				.findViewById(R.id.detail_remark);
		TextView payeeTitle = (TextView) detailView.findViewById(R.id.title_payee);

		String detail = context.getResources()
				.getText(R.string.mainView_contextMenu_detail).toString();


		// The position is shown one-based, so index 0 of 5 reads 1/5.
		titleView.setText(detail + " \uff0d " + (position + 1) + "/" + listCount);

		// A null record here means the adapter slot has not been loaded yet.
		if (record == null) {
			BitmapDrawable temp = (BitmapDrawable) context.getResources()
					.getDrawable(R.drawable.loading);
			temp.setAntiAlias(true);
			imageView.setImageDrawable(temp);

			dateView.setText("");
			itemView.setText("");
			categoryView.setText("");
			paymentView.setText("");
			projectView.setText("");
			payeeView.setText("");
			periodView.setText("");
			remarkView.setText("");

			modifyButton.setEnabled(false);
			deleteButton.setEnabled(false);
			copyButton.setEnabled(false);
			splitButton.setEnabled(false);
			realizeButton.setEnabled(false);
		} else {
			
			ImageView noAccountImage = (ImageView) detailView
					.findViewById(R.id.detail_image_no_account);

			ImageView notCountedImage = (ImageView) detailView
					.findViewById(R.id.detail_image_no_budget);
			// The no-account image shows for records without an account. The not-counted image
			// shows only for type 20 records that are not counted in the budget.
			if (record.hasAccount() == true) {
				noAccountImage.setVisibility(View.GONE);
			} else {
				noAccountImage.setVisibility(View.VISIBLE);
			}

			if (record.isCountedInBudget() == true || record.getType() != 20) {
				notCountedImage.setVisibility(View.GONE);
			} else {
				notCountedImage.setVisibility(View.VISIBLE);
			}

			// The payee row's title follows the record type: 20 payee, 10 payer, 30 fee.
			if(record.getType() == 20){
				payeeTitle.setText(context.getResources().getText(R.string.payee));
			}
			if(record.getType() == 10){
				payeeTitle.setText(context.getResources().getText(R.string.payer));
			}
			if(record.getType() == 30){
				payeeTitle.setText(context.getResources().getText(R.string.fee));
			}

			// record photo
			String photoPath = AppUtils.photoDir
					+ "/" + record.getPhotoId() + ".jpg";
			// A record photo lives in AppUtils.photoDir named by photo id with .jpg. When it
			// exists it is shown scaled and tapping it opens it; otherwise the record's icon is
			// shown.
			File imageFile = new File(photoPath);

			imageView.setOnClickListener(null);

			if (imageFile.exists()) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				Bitmap tempBitmap = AppUtils.loadScaledBitmap(photoPath,
						context, 1);
				imageView.setImageBitmap(tempBitmap);

				imageView.setOnClickListener(new PhotoClickListener(context,
						photoPath));
			} else {
				imageView.setImageBitmap(AppUtils.getIconBitmap(context, record.getIcon()));
			}

			dateView.setText(record.formatDate(context));

			String prefix0 = record.getCurrencySymbol() + AppUtils.formatAmount(record.getAmount());

			// When the record's currency differs from the main currency, a second line shows the
			// amount converted into the main currency.
			String accountCurrency = AppUtils.getMainCurrencyCode(accountDb);
			if (!record.getCurrencyCode().equals(accountCurrency)) {
				itemView.setText(prefix0
						+ "\n"
						+ (AppUtils.getCurrencySymbol(accountCurrency) + AppUtils.formatMainAmount(record.getMainAmount())));
			} else {
				itemView.setText(prefix0);
			}

			categoryView.setText(record.getCategory());
			paymentView.setText(record.getPayment());

			periodView.setText(record.formatPeriod(context));
			remarkView.setText(record.getRemark());

			if (record.getProject() != null) {
				projectView.setText(record.getProject());
			}

			// For type 30 the payee row shows the linked source record's currency and amount, or
			// stays blank when the source id is 0 or the record is gone.
			if (record.getType() == 30) {
				RecordItem fromRecord = accountDb.getRecord(record.getSourceId());
				if (record.getSourceId() != 0 && fromRecord != null) {
					payeeView.setText(AppUtils.getCurrencySymbol(fromRecord.getCurrencyCode())
							+ " " + fromRecord.getAmount());
				} else {
					payeeView.setText("");
				}
			} else {
				if (record.getPayee() != null) {
					payeeView.setText(record.getPayee());
				} else {
					payeeView.setText("");
				}
			}

			// Id 0 marks a record that only exists as a periodic occurrence: it can be realised
			// but not modified, copied, split or deleted. Stored records show those buttons, with
			// split hidden for type 30.
			boolean canEarseRecord = true;
			if (record.getId() == 0) {
				canEarseRecord = false;
				modifyButton.setVisibility(View.GONE);
				copyButton.setVisibility(View.GONE);
				splitButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				realizeButton.setVisibility(View.VISIBLE);
			} else {
				modifyButton.setVisibility(View.VISIBLE);
				copyButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				if (record.getType() == 30) {
					splitButton.setVisibility(View.GONE);
				} else {
					splitButton.setVisibility(View.VISIBLE);
				}
				realizeButton.setVisibility(View.GONE);
			}

			modifyButton.setEnabled(canEarseRecord);
			deleteButton.setEnabled(canEarseRecord);
			copyButton.setEnabled(canEarseRecord);
			splitButton.setEnabled(canEarseRecord);
			realizeButton.setEnabled(!canEarseRecord);
			if(record.getPeriodic() == null){
				realizeButton.setEnabled(false);
			}
			modifyButton.setEnabled(enabled);
			deleteButton.setEnabled(enabled);
			copyButton.setEnabled(enabled);
			splitButton.setEnabled(enabled);
			realizeButton.setEnabled(enabled);
		}
	}

	/**
	 * Realises the periodic occurrence on the record's date when the record has no id yet; stored
	 * records are left as they are.
	 */
	public static void applyRecordChange(RecordItem record,
			DatabaseManager accountDb) {
		if (record.getId() == 0) {
			accountDb.realizePeriodicRecord(record.getPeriodic().id,
					record.getDateString());
		}
	}

	/**
	 * Shows a dialog that pages through the adapter's records starting at the given index. It
	 * returns at once when the adapter or its records are missing or the index is out of range,
	 * and otherwise sets the static selection before building pages.
	 */
	public static void showRecordDetail(final Context context,
			RecordListAdapter2 adapter, int drawerState, boolean enabled, RecordActionCallback callback) {

		if (adapter == null || adapter.records == null
				|| drawerState >= adapter.records.length) {
			return;
		}

		DatabaseManager accountDb = DatabaseManager
				.getInstance();

		// The static selection is updated here because the realize and delete buttons and
		// refreshDetailPage read it rather than a captured index.
		RecordItem record = adapter.records[drawerState];
		MainViewFragment.selectedPosition = drawerState;
		MainViewFragment.selectedRecordId = adapter.getRecordId(drawerState);

		LayoutInflater inflater = LayoutInflater.from(context);

		LinearLayout pageLayout = (LinearLayout) inflater.inflate(
				R.layout.view_page, null);
		InfinitePageView pageView = (InfinitePageView) pageLayout
				.findViewById(R.id.infinitePageView1);

		// The dialog is final so the anonymous listeners below can dismiss it through the helper
		// listeners.
		final Dialog dialog = new Dialog(context,
				R.style.FullHeightDialog);

		dialog.setCanceledOnTouchOutside(true);

		// previous, current and next record, wrapping around the list
		int pages[] = new int[] { drawerState - 1, drawerState,
				drawerState + 1 };
		// Out-of-range neighbours wrap. For example, with 5 records and index 0 the pages are 4,
		// 0, 1; index 4 gives 3, 4, 0; a single record gives 0, 0, 0.
		for (int i = 0; i < 3; i++) {

			if (pages[i] >= adapter.records.length) {
				pages[i] = 0;
			}

			if (pages[i] < 0) {
				pages[i] = adapter.records.length - 1;
			}

			// A new detail view is inflated for each of the three pages and bound to its wrapped
			// index before it is added.
			View detailView = inflater.inflate(R.layout.detail_file, null);
			bindDetailView(context, accountDb, detailView, adapter.records[pages[i]], enabled, pages[i],
					adapter.records.length);

			pageView.addPage(detailView);

			Button bT = (Button) detailView.findViewById(R.id.modify_record);
			ImageButton bTNext = (ImageButton) detailView.findViewById(R.id.next);
			ImageButton bTPrevious = (ImageButton) detailView.findViewById(R.id.previous);
					
					bT.setEnabled(enabled);
					bT.setOnClickListener(new DetailModifyListener(context,
							dialog));

			bT = (Button) detailView.findViewById(R.id.copy);
			bT.setEnabled(enabled);
			bT.setOnClickListener(new DetailCopyListener(context, dialog));

			bT = (Button) detailView.findViewById(R.id.split);
			bT.setEnabled(enabled);
			bT.setOnClickListener(new DetailSplitListener(context, dialog));

			bT = (Button) detailView.findViewById(R.id.realize);

			bT.setEnabled(enabled);
			// The realize and delete listeners use the record shown when clicked.
			final DatabaseManager fAccountDb = accountDb;
			final RecordListAdapter2 fAdapter = adapter;
			final RecordActionCallback fCallback = callback;
			bT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new DetailRealizeListener(context,
							fAdapter.records[MainViewFragment.selectedPosition],
							fAccountDb, dialog, fCallback).onClick(v);
				}
			});

			// The previous and next buttons get the adapter, database and pageView so they can
			// move the selection and rebind pages.
			bTPrevious.setOnClickListener(new DetailPreviousListener(adapter, context, accountDb, pageView, enabled));
			
			bTNext.setOnClickListener(new DetailNextListener(adapter,context, pageView, accountDb, enabled));
			
			ImageButton deleteButton = (ImageButton) detailView.findViewById(R.id.delet_record);
			deleteButton.setEnabled(enabled);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new DetailDeleteListener(context, fAccountDb,
							fAdapter.records[MainViewFragment.selectedPosition],
							fCallback, dialog).onClick(v);
				}
			});
		}

		// The page-change listener gets the same arguments, so swiping and the arrow buttons
		// rebind through the same state.
		pageView.setListener(new DetailPageChangeListener(adapter, context,
				accountDb, pageView, enabled));

		dialog.setContentView(pageLayout);
		dialog.show();
	}

	/**
	 * Rebinds the pages around pageIndex after a move, using the static selectedPosition, which
	 * the caller must have updated. Forward rebinds the next page, backward the previous one, and
	 * reset both plus the current one.
	 */
	public static void refreshDetailPage(final Context context,
			DatabaseManager accountDb, RecordListAdapter2 adapter,
			InfinitePageView drawer, int pageIndex, boolean reset,
			boolean forward, boolean enabled) {

		View pageView = drawer.getChildAt(pageIndex);

		TextView dateView = (TextView) pageView
				.findViewById(R.id.detail_date);

		// Neighbours of the current child wrap modulo 3. For example, pageIndex 0 has coming 1 and
		// previous 2, and pageIndex 2 has coming 0 and previous 1.
		int coming = (pageIndex + 1 + 3) % 3;
		int previous = (pageIndex - 1 + 3) % 3;

		// set coming page
		if (reset || forward) {
			// The record after the selection wraps to 0 past the end, as in showRecordDetail.
			View myPageView = drawer.getChildAt(coming);

			int index = MainViewFragment.selectedPosition + 1;
			if (index >= adapter.records.length) {
				index = 0;
			}
			bindDetailView(context, accountDb, myPageView, adapter.records[index], enabled, index,
					adapter.records.length);
		}

		// set previous page
		if (reset || !forward) {
			// The record before the selection wraps to the last one below 0.
			View myPageView = drawer.getChildAt(previous);
			int index = MainViewFragment.selectedPosition - 1;
			if (index < 0) {
				index = adapter.records.length - 1;
			}
			bindDetailView(context, accountDb, myPageView, adapter.records[index], enabled, index,
					adapter.records.length);
		}

		// set current page
		selectedRecordId = adapter.getRecordId(MainViewFragment.selectedPosition);
		// The current page is rebound on reset, or when its date is still blank from the
		// null-record placeholder.
		if (reset || dateView.getText().equals("")) {
			bindDetailView(context, accountDb, pageView, adapter.records[MainViewFragment.selectedPosition], enabled, selectedPosition,
					adapter.records.length);
		}
	}

	/**
	 * Shows the periodic-delete confirmation; the listener carries the periodic id, list position
	 * and callback.
	 */
	public static void confirmDeletePeriodic(Context context,
			DatabaseManager accountDb, int periodicId, int position, RecordActionCallback callback) {

		String title = context.getResources().getText(R.string.periodic)
				.toString();
		String message = context.getResources().getText(
				R.string.delete_periodic_msg).toString();
		PeriodicDeleteListener deleteListener = new PeriodicDeleteListener(
				position, accountDb, periodicId, callback);

		AppUtils.showPeriodicConfirmDialog(context, title, message, deleteListener, 1);
	}

	public void onClick_AddAcountButton(View v) {
		onClickAddNewRecord();
	}

	/**
	 * Clears the static selection and sets the expense type before opening the add screen as
	 * request 15, which onActivityResult handles. Any start failure is only logged.
	 */
	public void onClickAddNewRecord() {
		try {
			MainViewFragment.selectedRecordId = null;
			AddNewRecord.recordType = RecordType.EXPEND;

			Intent i = new Intent();
			i.setClass(getActivity(), AddNewRecord.class);
			getActivity().startActivityForResult(i, 15);
		} catch (Exception e) {
			Log.d("XXXXXXXXXXXXXMainViewXXXXXXXXXXXX", e.toString());
		}
	}

	/**
	 * Runs a menu id from the main menu, the data submenu or the options menu. Ids 1, 2, 4, 5, 7,
	 * 8, 10 and 101 open screens or the submenu; 30 to 36 run backup, restore, CSV, remote sync
	 * and recovery actions. Unknown ids do nothing.
	 */
	public void onMenu(int id) {
		Intent i = new Intent();

		switch (id)
		{
			case 1: {
				i.setClass(getActivity(), SettingsTabActivity.class);
				startActivity(i);
			}
				break;
	
			case 2: {
				i.setClass(getActivity(), Statistic.class);
				startActivity(i);
			}
				break;
	
			case 4: {
				// The data submenu opens only when AppUtils.checkStorage approves the storage.
				if (AppUtils.checkStorage(getActivity())) {
					showOptionsSubmenu();
				}
			}
				break;
	
			case 10: {
				i.setClass(getActivity(), BudgetManagementActivity.class);
				startActivity(i);
			}
				break;
	
			case 7: {
				i = new Intent();
				i.setClass(getActivity(),
						CategoryManagementActivity.class);
				startActivity(i);
			}
				break;
	
			case 8: {
				openAccountManagement();
			}
				break;
	
			// Makes sure the backup folders exist, then exports the database with destination 1
			// (database file) and backup type -1; an existing file is confirmed first.
			case 30: {
				AppUtils.backupDir.mkdir();
				AppUtils.backupSubDir.mkdir();
				handleExportDestination(AppUtils.backupFile, 1, -1);
			}
				break;
	
			case 31: {
				restoreBackupFile(AppUtils.backupFile);
			}
				break;
			// CSV export first asks for the target spreadsheet software; ExportOsChoiceListener
			// continues with the CSV file.
			case 32: {
				AppUtils.backupDir.mkdir();
				new AlertDialog.Builder(getActivity())
				.setTitle(R.string.db_csv_title)
				.setItems(
						R.array.db_csv_os_software,
						new ExportOsChoiceListener(this,
								AppUtils.csvFile)).show();
			}
				break;
	
			case 33: {
				showImportCsvDialog(AppUtils.csvFile);
			}	
				break;
			case 34: {
				// Without a network the action stops here.
				if (AppUtils.checkNetwork(getActivity()) == false) {
					return;
				}
	
				SharedPreferences prefs_google = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				String key = prefs_google.getString("ACCESS_TOKEN", null);
				String secret = prefs_google.getString("ACCESS_SECRET", null);
	
				// Missing tokens start the authorisation flow and record the method so onResume
				// runs the remote check after the browser returns.
				if (key == null || secret == null) {
					prefs_google.edit()
							.putBoolean("RECORD_GOOGLE_METHOD", true).commit();
					launchDropboxAuthPage();
				} else {
					// With tokens, an existing remote file needs confirmation, a feed with no file
					// syncs at once, and a failed request does nothing.
					GoogleDocsFeed feeds = fetchGoogleDocsFeed();
					if (feeds != null && feeds.hasFile()) {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.mainView_reminder_title)
								.setMessage(
										R.string.mainView_confirm_overwrite_file)
								.setNegativeButton(R.string.CANCEL, null)
								.setPositiveButton(R.string.OK,
										new OverwriteConfirmListener(this))
								.show();
					} else if (feeds != null) {
						new DriveSyncTask(this, null).execute();
					}
				}
			}
				break;
			case 35: {
					if (AppUtils.checkNetwork(getActivity()) == false) {
						return;
					}
		
					// Overwriting all local data needs confirmation; OverwriteAllListener does the
					// work on OK.
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.mainView_reminder_title)
							.setMessage(
									R.string.mainView_confirm_overwrite_all_data)
							.setNegativeButton(R.string.CANCEL, null)
							.setPositiveButton(R.string.OK,
									new OverwriteAllListener(this)).show();
					break;
	
			}
	
		case 36: {
				showRecoveryDialog();
				break;
			}
		case 101: {
			i.setClass(getActivity(), HelpActivity.class);
			startActivity(i);
		}
			break;
		case 5: {
			i.setClass(getActivity(), AboutUsActivity.class);
			startActivity(i);
		}
			break;
		}
	}

	/**
	 * Builds the data submenu. Each item carries the id that OptionsSubmenuListener reads from
	 * itemList, so the list order must match the adapter order.
	 */
	private void showOptionsSubmenu() {
		List<OptionsMenuItem> itemList = new ArrayList<OptionsMenuItem>();

		itemList.add(new OptionsMenuItem(getString(R.string.sync_database), getMenuIcon(R.drawable.sync), 29));
		itemList.add(new OptionsMenuItem(getString(R.string.mainView_optionsMenu_backup_to_sd),
				getMenuIcon(R.drawable.backup), 30));
		itemList.add(new OptionsMenuItem(getString(R.string.mainView_optionsMenu_restore_from_sd),
				getMenuIcon(R.drawable.restore), 31));
		itemList.add(new OptionsMenuItem(getString(R.string.mainView_optionsMenu_export_to_file),
				getMenuIcon(R.drawable.export_csv), 32));
		itemList.add(new OptionsMenuItem(getString(R.string.mainView_optionsMenu_import_from_file),
				getMenuIcon(R.drawable.import_csv), 33));
		itemList.add(new OptionsMenuItem(getString(R.string.mainView_optionsMenu_recovery_from_backup),
						getMenuIcon(R.drawable.arrow_cycle), 36));

		itemList.add(new OptionsMenuItem(getString(R.string.import_from_andromoney), getMenuIcon(R.drawable.widget_icon), 46));
		// The list is copied into an array because MenuAdapter takes an array; both keep the same
		// order.
		OptionsMenuItem[] items = new OptionsMenuItem[itemList.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = itemList.get(i);
		}
		MenuAdapter optionsMenuAdapter = new MenuAdapter(getActivity(), items);
		AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
		builder2.setTitle(getResources()
				.getText(R.string.mainView_optionsMenu_export_submenu_title)
				.toString());
		// No row is preselected (-1); the listener gets the same list used to build the adapter.
		builder2.setSingleChoiceItems(optionsMenuAdapter, -1, new OptionsSubmenuListener(this, itemList));

		AlertDialog dialog = builder2.create();
		dialog.show();
	}

	public void showFilterDialog(View v) {
		FilterCallback callback = new FilterCallback(this);
		this.filterManager.showFilterDialog(getActivity(), callback);
	}

	/**
	 * Forwards the item id to onMenu(int) and always reports the event as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		super.onOptionsItemSelected(paramMenuItem);
		int id = paramMenuItem.getItemId();
		onMenu(id);
		return true;
	}

	public static void importCsvFile(MainViewFragment r, File inputFile) {
		r.showImportCsvDialog(inputFile);
	}

	/**
	 * Stops with a toast when the CSV file is missing; otherwise offers overwrite all or keep
	 * both, and ImportChoiceListener performs the import with the chosen mode.
	 */
	private void showImportCsvDialog(File inputFile) {
		if (inputFile.exists() == false) {
			Toaster
					.showToast(R.string.mainVIew_toast_cant_find_csv_file,
							getActivity());
			return;
		}

		// Both items carry id 0, so the listener must tell them apart by their position.
		OptionsMenuItem[] overwriteItems = {
				new OptionsMenuItem(getString(R.string.overwrite_all), null, 0),
				new OptionsMenuItem(getString(R.string.keep_both), null, 0) };

		MenuAdapter optionsMenuAdapter = new MenuAdapter(getActivity(),
				overwriteItems);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_confirm_overwrite_all_data)
				.setSingleChoiceItems(optionsMenuAdapter, -1,
						new ImportChoiceListener(this, inputFile)).show();
	}

	public static void restoreBackupFromFragment(MainViewFragment r,
			File backupFile) {
		r.restoreBackupFile(backupFile);
	}

	/**
	 * A missing backup only shows a toast; an existing one asks before overwriting all data, and
	 * RestoreConfirmListener restores from that file.
	 */
	private void restoreBackupFile(File backupFile) {
		if (backupFile.exists() == false) {
			Toaster
					.showToast(R.string.mainView_toast_cant_find_backup_file,
							getActivity());
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.mainView_reminder_title)
					.setMessage(R.string.mainView_confirm_overwrite_all_data)
					.setNegativeButton(R.string.CANCEL, null)
					.setPositiveButton(R.string.OK,
							new RestoreConfirmListener(this, null, backupFile))
					.show();
		}
	}

	/**
	 * Offers one entry, restoring the database from local storage, handled by
	 * DbImportChoiceListener.
	 */
	public static void showDbImportDialog(MainViewFragment main) {
		OptionsMenuItem[] backupItems = { new OptionsMenuItem("DB:"
				+ main.getString(R.string.mainView_optionsMenu_restore_from_local_sd),
				main.getMenuIcon(R.drawable.restore), 0), };

		MenuAdapter optionsMenuAdapter = new MenuAdapter(main.getActivity(),
				backupItems);
		new AlertDialog.Builder(main.getActivity())
				.setTitle(R.string.mainView_optionsMenu_import_from_file)
				.setSingleChoiceItems(optionsMenuAdapter, -1,
						new DbImportChoiceListener(main)).show();
	}

	public static void showRecoveryDialogFrom(MainViewFragment mainView) {
		mainView.showRecoveryDialog();
	}

	/**
	 * Lists up to five backup slots plus an optional rollback entry. Each slot is checked under
	 * two file names, the first name taking precedence, and its title shows the slot number and
	 * the file's modification date.
	 */
	private void showRecoveryDialog() {
		List<String> itemTitles = new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		int[] slotIds = new int[5];
		int fileCount = 0;
		// Missing slots are skipped, so list positions and slot numbers can differ; slotIds maps
		// them.
		for (int i = 1; i <= 5; i++) {
			String oldFileName = AppUtils.getBackupFileName(i);

			File backupFile = new File(AppUtils.backupDir, oldFileName);
			if (!backupFile.exists()) {
				String newFileName = AppUtils.getBackupFileNameAlt(i);
				backupFile = new File(AppUtils.backupDir, newFileName);
				if (!backupFile.exists()) {
					continue;
				}
			}

			// Found slots are packed in order. For example, if only slots 2 and 5 exist, slotIds
			// is 2, 5, 0, 0, 0 and the list has two backup rows.
			slotIds[fileCount] = i;
			fileCount++;
			Long lastModified = backupFile.lastModified();
			String dateStr = AppUtils
					.formatDate(sdf
							.format(new Date(lastModified))
							.toString());

			itemTitles.add(getResources().getText(R.string.mainView_backup)
					.toString() + i + "   " + "[" + dateStr + "]");
		}

		// The rollback row counts only for a file modified today, checked by comparing yyyy-MM-dd
		// strings; the second file is tried only when the first does not qualify.
		boolean hasRollback = false;
		SimpleDateFormat sdf_2 = new SimpleDateFormat("yyyy-MM-dd");

		// a rollback entry is offered only for a rollback file written today
		File rollbackFile = AppUtils.rollbackFile;
		File rollbackFile2 = AppUtils.rollbackFileAlt;
		// A rollback file from an earlier day is ignored, so no rollback row appears.
		if (rollbackFile.exists()) {
			String today = sdf_2.format(Calendar.getInstance().getTime());
			Long lastModified = rollbackFile.lastModified();
			if (sdf_2.format(new Date(lastModified)).equals(today)) {
				hasRollback = true;
			}
		}
		// The alternate rollback file counts under the same rule when the first one did not.
		if (!hasRollback && rollbackFile2.exists()) {
			String today = sdf_2.format(Calendar.getInstance().getTime());
			Long lastModified = rollbackFile2.lastModified();
			if (sdf_2.format(new Date(lastModified)).equals(today)) {
				hasRollback = true;
			}
		}

		if (hasRollback) {
			itemTitles.add(getResources()
					.getText(R.string.mainView_optionsMenu_recovery_rollback)
					.toString());
		}

		String[] itemsList = new String[itemTitles.size()];
		for (int i = 0; i < itemsList.length; i++) {
			itemsList[i] = itemTitles.get(i);
		}

		// itemCount includes the rollback row when present, so the listener can treat the last
		// position as rollback and the rest through slotIds.
		final int itemCount = itemTitles.size();
		final int[] fSlotIds = slotIds;
		final boolean fHasRollback = hasRollback;
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_optionsMenu_recovery_from_backup)
				.setItems(itemsList,
						new RecoveryChoiceListener(this, itemCount,
								fHasRollback, fSlotIds)).show();
	}

	public static GoogleDocsFeed getGoogleDocsFeedFrom(MainViewFragment r) {
		return r.fetchGoogleDocsFeed();
	}

	/**
	 * Sends a signed GET for the document feed filtered by an exact title, with the GData-Version
	 * header. A 200 response is parsed by SAX into a GoogleDocsFeed. Any other status or any
	 * exception returns null, which callers treat as a failed request. The request runs on the
	 * calling thread.
	 */
	private GoogleDocsFeed fetchGoogleDocsFeed() {
		String url = "https://docs.google.com/feeds/default/private/full?title=AndroMoney&title-exact=true";
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Host", "docs.google.com");
		httpGet.addHeader("GData-Version", "3.0");

		// get OAuth data
		OAuthConsumer consumer = createOAuthConsumer();

		try {
			// Signing needs the tokens from createOAuthConsumer; signing errors are caught below
			// and yield null.
			consumer.sign(httpGet);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet);

			Log.w("dev ==>", String.valueOf(response.getStatusLine()
					.getStatusCode()));

			// Only status 200 is parsed; the feed object is the SAX content handler, so parsing
			// fills it directly.
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream is = response.getEntity().getContent();
				GoogleDocsFeed feeds = new GoogleDocsFeed();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(feeds);
				InputSource input = new InputSource(is);
				xr.parse(input);
				return feeds;
			}
		} catch (OAuthNotAuthorizedException e) {
			e.printStackTrace();
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthMessageSignerException e) {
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

		// Reached on any non-200 status or any caught exception.
		return null;
	}

	public static void handleExportFile(MainViewFragment r, File exportFile,
			int destination, int backupType) {
		r.handleExportDestination(exportFile, destination, backupType);
	}

	/**
	 * Exports to one of three destinations: 0 CSV, 1 database file, 2 database file shared by
	 * intent. An existing file needs confirmation except for destination 2, which always writes
	 * again before sharing.
	 */
	private void handleExportDestination(File exportFile, int destination,
			int backupType) {
		// ExportConfirmListener receives the same destination, type and file, so after OK the
		// export continues with those arguments.
		if (exportFile.exists() && destination != 2) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.mainView_reminder_title)
					.setMessage(R.string.mainView_confirm_overwrite_file)
					.setNegativeButton(R.string.CANCEL, null)
					.setPositiveButton(
							R.string.OK,
							new ExportConfirmListener(this, destination,
									backupType, exportFile)).show();
		} else {
			if (destination == 0) {
				// export csv
				showExportOptions(0, backupType);
			} else if (destination == 1) {
				// export db
				DatabaseManager db = DatabaseManager.getInstance();

				db.backupTo(exportFile);
				Toaster
						.showToast(R.string.mainView_toast_backup_to_sd_ok,
								getActivity());

			} else if (destination == 2) {

				// The database is written first, then offered through a share chooser as a file
				// URI with the subject line and a database MIME type.
				DatabaseManager db = DatabaseManager.getInstance();
				db.backupTo(exportFile);

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AndroMoney DB");

				Log.d("File Path", exportFile.getPath());
				sendIntent.putExtra(Intent.EXTRA_STREAM,
						Uri.parse("file://" + exportFile.getPath()));
				sendIntent.setType("application/x-adb");
				startActivity(Intent.createChooser(sendIntent,
						getActivity().getResources().getString(R.string.app_name)));
			}
		}
	}
	
	/**
	 * Starts the analytics session and registers the refresh receiver; onStop ends the session and
	 * unregisters it, so the two must stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.startSession(getActivity(), "ANALYTICS_API_KEY");

		EasyTracker.getInstance(getActivity()).activityStart(getActivity());

		// The receiver listens for the main-view refresh action broadcast by other components.
		refreshReceiver = new RefreshReceiver(this, (byte) 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaldavel.DB_REQUEST_REFRESH_MAINVIEW");
		getActivity().registerReceiver(refreshReceiver, filter);

		AnalyticsHelper.logEvent(getActivity()
				.getClass().getSimpleName()
				+ "_" + AppUtils.versionTag);
		AppUtils.trace(getActivity(), AppUtils.traceTag, "onStart");
	}

	/**
	 * Unregisters the receiver registered in onStart; unregistering a receiver that was never
	 * registered would throw.
	 */
	@Override
	public void onStop() {
		AnalyticsHelper.endSession(getActivity());
		EasyTracker.getInstance(getActivity()).activityStop(getActivity());

		getActivity().unregisterReceiver(refreshReceiver);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Enables or disables the four dimension buttons. While disabled, FlipTouchListener takes the
	 * page view's touches; enabling removes it.
	 */
	public static void setPageControlsEnabled(MainViewFragment r, boolean enable) {
		Button[] buttons = {r.yearButton, r.monthButton,
				r.weekButton, r.dayButton};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(enable);
		}
		// Passing null restores normal touch handling on the page view.
		if (enable) {
			r.pageView.setOnTouchListener(null);
		} else {
			r.pageView.setOnTouchListener( new FlipTouchListener(
					r));	
		}
	}

	/**
	 * Marks the button for the chosen dimension as selected (dark text, size 18) and resets the
	 * others (white, size 16). It stores the selected index under LAST_DIMENSION_KEY through
	 * prefs, which must already be set.
	 */
	private void setViewDimension(ViewDimension dimension) {
		viewDimension = dimension;
		// The order day, week, month, year must match the array in onActivityCreated that reads
		// the stored index.
		Button[] buttons = { dayButton, weekButton, monthButton, yearButton };
		ViewDimension[] dimensions = { ViewDimension.DAY,
				ViewDimension.WEEK, ViewDimension.MONTH, ViewDimension.YEAR };
		for (int i = 0; i < buttons.length; i++) {
			if (dimension == dimensions[i]) {
				buttons[i].setBackgroundResource(R.layout.title_bar_shape_sel);
				buttons[i].setTextColor(Color.BLACK);
				buttons[i].setTextSize(18);
				((FontFitText_Button) buttons[i]).setMaxTextSize(18);
				((FontFitText_Button) buttons[i]).refitText();
				// The buttons are cast to FontFitText_Button, so the layout must declare them as
				// that type or the cast throws.
				prefs.edit().putInt("LAST_DIMENSION_KEY", i).commit();
			} else {
				buttons[i].setBackgroundResource(R.layout.title_bar_shape);
				buttons[i].setTextColor(Color.WHITE);
				buttons[i].setTextSize(16);
				((FontFitText_Button) buttons[i]).setMaxTextSize(16);
				((FontFitText_Button) buttons[i]).refitText();
			}
		}
	}

	/**
	 * Each dimension button sets the dimension and starts a fresh load; the selected date stays
	 * the same.
	 */
	public void clickYearButton(View v) {
		setViewDimension(ViewDimension.YEAR);
		startDataLoad();
	}

	public void clickMonthButton(View v) {
		setViewDimension(ViewDimension.MONTH);
		startDataLoad();
	}

	public void clickWeekButton(View v) {
		setViewDimension(ViewDimension.WEEK);
		startDataLoad();
	}

	public void clickDayButton(View v) {
		setViewDimension(ViewDimension.DAY);
		startDataLoad();
	}

	public final Drawable getMenuIcon(int resId) {
		return AppUtils.getMenuDrawable(resId,getActivity());
	}

	/**
	 * Builds the main options menu with seven items, plus an eighth questionnaire item when
	 * QUESTION_KEY is on and the lan resource is "ZH". Each item's id is the one onMenu(int)
	 * handles.
	 */
	public void onMenu(View v) {
		boolean showQuestions = prefs.getBoolean("QUESTION_KEY", true)
				&& (getResources().getString(R.string.lan).toString()
						.equals("ZH"));

		OptionsMenuItem[] items;	
		// The array size must match the number of items filled below, or the last slot would stay
		// null.
		if (showQuestions) {
			items = new OptionsMenuItem[8];		
		} else {
			items = new OptionsMenuItem[7];
		}
		
		items[0] = new OptionsMenuItem(getString(R.string.mainView_optionsMenu_settings), getMenuIcon(R.drawable.system_config_boot),
				1);
		items[1] = new OptionsMenuItem(getString(R.string.budget), getMenuIcon(R.drawable.battery100), 10);
		items[2] = new OptionsMenuItem(getString(R.string.mainView_optionsMenu_statistics),
				getMenuIcon(R.drawable.bar_chart), 2);
		items[3] = new OptionsMenuItem(getString(R.string.cat_title), getMenuIcon(R.drawable.icon4),
				7);
		items[4] = new OptionsMenuItem(getString(R.string.account_title), getMenuIcon(R.drawable.bank),
					8);
		items[5] = new OptionsMenuItem(getString(R.string.mainView_optionsMenu_export),
				getMenuIcon(R.drawable.folder_downloads),
				4);
		items[6] = new OptionsMenuItem(getString(R.string.mainView_optionsMenu_about_us),
				getMenuIcon(R.drawable.icon), 5);

		if (showQuestions) {
			items[7] = new OptionsMenuItem(getString(R.string.questionaries),
					getMenuIcon(R.drawable.help_blue),
					101);
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		MenuAdapter optionsMenuAdapter = new MenuAdapter(getActivity(), items);
		builder.setSingleChoiceItems(optionsMenuAdapter, -1,
				new OptionsMenuListener(this,items));
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@SuppressWarnings("unused")
	public final void showEmailCsvDialog() {
		File file = AppUtils.csvFile;

		OptionsMenuItem[] items = {
				new OptionsMenuItem(getString(R.string.windows_excel),
				getMenuIcon(R.drawable.email_open), 0),
				new OptionsMenuItem(getString(R.string.mac_number),
				getMenuIcon(R.drawable.email_open), 0),
				new OptionsMenuItem(getString(R.string.mac_excel),
				getMenuIcon(R.drawable.email_open), 0) };

		MenuAdapter optionsMenuAdapter = new MenuAdapter(getActivity(), items);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.email_csv)
				.setSingleChoiceItems(optionsMenuAdapter, -1,
						new EmailCsvListener(this)).show();
	}

	/**
	 * Needs a network; the upload runs only after OK through DropboxUploadListener.
	 */
	public final void showDropboxUploadDialog() {
		if (AppUtils.checkNetwork(getActivity()) == false) {
			return;
		}
		
		
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_reminder_title)
				.setMessage(R.string.mainView_optionsMenu_upload_to_dropbox)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK, new DropboxUploadListener(this))
				.show();
	}
	
	public final void showGDriveUploadDialog() {
		backupToGoogleDrive(GoogleDriveBackup.uploadToDrive, R.string.mainView_optionsMenu_upload_to_gdrive);
	}

	/**
	 * Checks the network and then Google Play services. If the services are missing, their error
	 * dialog is shown with request code 100. The downloadFromGoogle mode opens the backup screen
	 * directly; other modes ask first with the given message.
	 */
	public final void backupToGoogleDrive(int mode, int message) {

		if (AppUtils.checkNetwork(getActivity()) == false) {
			return;
		}
		
		// Any status other than SUCCESS stops here; getErrorDialog may return null, in which case
		// nothing is shown.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity());

		if (resultCode != ConnectionResult.SUCCESS) {
			// Couldn't connect to Google Play Services
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
			    getActivity(), 100);
			if (errorDialog != null) {
				errorDialog.show();
			}
		} else {
			// GoogleDriveBackup.mode is static and set before the activity starts, so that screen
			// reads the mode passed here.
			if (mode == GoogleDriveBackup.downloadFromGoogle) {
				Intent i = new Intent();
				GoogleDriveBackup.mode = mode;
				i.setClass(getActivity(), GoogleDriveBackup.class);
				startActivity(i);
				
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.mainView_reminder_title).setMessage(message)
						.setNegativeButton(R.string.CANCEL, null)
						.setPositiveButton(R.string.OK, new GoogleDriveBackupListener(this, mode))
						.show();
			}
		}
	}
	
	/**
	 * Needs a network and confirmation before ConfirmOverwriteListener overwrites the local data.
	 */
	public final void confirmDropboxOverwrite() {
		if (AppUtils.checkNetwork(getActivity()) == false) {
			return;
		}
		
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_reminder_title)
				.setMessage(R.string.mainView_confirm_overwrite_all_data)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.OK, new ConfirmOverwriteListener(this))
				.show();
	}
	
	/**
	 * Goes through backupToGoogleDrive with the downloadFromDrive mode and the overwrite-all
	 * warning.
	 */
	public final void uploadToGoogleDriveAll() {

		backupToGoogleDrive(GoogleDriveBackup.downloadFromDrive, R.string.mainView_confirm_overwrite_all_data);
	}	
	
	/**
	 * Offers "all" or "date range"; ExportTypeListener continues with the same destination and
	 * backup type.
	 */
	public final void showExportOptions(final int destination,
			final int backupType) {
		OptionsMenuItem[] exportItems = {
				new OptionsMenuItem(getString(R.string.all), getMenuIcon(R.drawable.periodic), 0),
				new OptionsMenuItem(getString(R.string.date_range), getMenuIcon(R.drawable.periodic), 0) };

		MenuAdapter optionsMenuAdapter = new MenuAdapter(getActivity(),
				exportItems);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.mainView_optionsMenu_export_to_file)
				.setSingleChoiceItems(optionsMenuAdapter, -1,
						new ExportTypeListener(this, destination, backupType)).show();
	}
	
	/**
	 * Shows two date pickers prefilled from the last range saved under CSV_ST_DATE_KEY and
	 * CSV_EN_DATE_KEY; DateRangeOkListener reads the pickers on OK.
	 */
	public final void showDateRangeExportDialog(int destination, int backupType) {
		String from = prefs.getString("CSV_ST_DATE_KEY", null);
		String to = prefs.getString("CSV_EN_DATE_KEY", null);

		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View dateRangePicker = factory.inflate(R.layout.date_picker, null);
		DatePicker datePickerFrom = (DatePicker) dateRangePicker.findViewById(R.id.from);
		DatePicker datePickerTo = (DatePicker) dateRangePicker.findViewById(R.id.to);

		// Stored dates are eight-digit, year-first strings. The month is reduced by one because
		// DatePicker months are zero-based; null or shorter strings leave the picker at its
		// default.
		if (from != null && from.length() >= 8) {
			datePickerFrom.updateDate(AppUtils.parseInt(from.substring(0, 4)),
					AppUtils.parseInt(from.substring(4, 6)) - 1, AppUtils.parseInt(from
							.substring(6, 8)));
		}

		if (to != null && to.length() >= 8) {
			datePickerTo.updateDate(AppUtils.parseInt(to.substring(0, 4)),
					AppUtils.parseInt(to.substring(4, 6)) - 1, AppUtils.parseInt(to.substring(6,
							8)));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dateRangePicker);
		builder.setTitle(getResources().getText(R.string.app_name).toString());
		// The cancel and OK listeners both get this fragment; the OK listener also gets the two
		// pickers and the export arguments.
		builder.setNegativeButton(R.string.CANCEL, new DateRangeCancelListener(this))
				.setPositiveButton(R.string.OK,
						new DateRangeOkListener(this, datePickerFrom, datePickerTo,
								destination, backupType));

		AlertDialog dateRangeDialog = builder.create();
		dateRangeDialog.show();
	}

}
