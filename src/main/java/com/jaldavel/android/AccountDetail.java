/*
 * Shows one account's balance summary and its record list for a selected year or month period.
 * onCreate reads the account id and type from saved state or the launching intent, then wires the
 * date buttons, the record list and two action bar tabs. Choosing a tab calls selectPeriod, which
 * turns the shared calendar into startDate and endDate and calls refreshAccountView.
 * refreshAccountView reloads accountInfo, computes opening and closing balances, fills the summary
 * views and starts AccountDetailLoadTask. Shared accounts, whose accountType equals
 * sharedAccountType, sync through Google Drive in syncDrive, and onActivityResult finishes the
 * account choice.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Arrays;
import java.util.Calendar;

import unnamed.Toaster;
import unnamed.AdManager;
import unnamed.AccountDetailDialogListener;
import unnamed.PreviousPeriodListener;
import unnamed.AccountRecordClickListener;
import unnamed.ListScrollListener;
import unnamed.AccountDetailCallback;
import unnamed.AccountInputRefreshListener;
import unnamed.AccountInputFinishListener;
import unnamed.CalendarClickListener;
import unnamed.TodayClickListener;
import unnamed.NextPeriodListener;
import unnamed.TabSwipeListener;
import unnamed.AnalyticsTracker;
import unnamed.AccountDetailLoadTask;
import unnamed.RefreshProgressTask;
import unnamed.RecordType;
import unnamed.TouchEffects;
import unnamed.RecordListAdapter;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.MoneyUtils.DateRange;
import unnamed.RecordTable;
import unnamed.TransactionRecord;
import unnamed.DatabaseManager;
import unnamed.RecordInfo;
import unnamed.PrefEntry;

/**
 * Acts as the listener for both action bar tabs, so a tab's position (0 year, 1 month) goes
 * straight into selectPeriod.
 */
public class AccountDetail extends AmActionBarActivity implements
		ActionBar.TabListener {

	public AccountDetail() {
	}

	/**
	 * Saved state wins over intent extras, so a recreated activity keeps the same account. A
	 * missing extra gives id 0 and type 0, which is treated as a non-shared account.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			accountId = savedInstanceState.getInt("ACCOUNT_ID_KEY");
			accountType = savedInstanceState.getInt(accountTypeKey);
		} else {
			accountId = getIntent().getIntExtra("ACCOUNT_ID_KEY", 0);
			accountType = getIntent().getIntExtra(accountTypeKey, 0);
		}

		setContentView(R.layout.account_detail);

		// Fed from dispatchTouchEvent, so TabSwipeListener sees every touch before child views
		// handle it.
		gestureDetector = new GestureDetector(this, new TabSwipeListener(this));
		findViewById(R.id.dateSwitcher);

		calendarButton = (Button) findViewById(R.id.calendar);
		previousMonthButton = (ImageButton) findViewById(R.id.previous_month);
		nextMonthButton = (ImageButton) findViewById(R.id.next_month);
		// Placeholder range text; refreshAccountView replaces it with the formatted startDate and
		// endDate.
		calendarButton.setText(MoneyUtils.formatDateString("20150809") + "～"
				+ MoneyUtils.formatDateString("20150831"));

		TouchEffects.addPressEffect(calendarButton, null, getResources()
				.getColor(R.drawable.lightwhite));
		TouchEffects.addPressEffect(previousMonthButton,
				(ImageView) findViewById(R.id.previous_month_image),
				R.drawable.forward_button_active);

		TouchEffects.addPressEffect(nextMonthButton,
				(ImageView) findViewById(R.id.next_month_image),
				R.drawable.backward_button_active);
		calendarButton.setOnClickListener(new CalendarClickListener(this));
		calendarButton.setOnClickListener(new TodayClickListener(
				this));

		nextMonthButton.setOnClickListener(new NextPeriodListener(
				this));
		previousMonthButton
				.setOnClickListener(new PreviousPeriodListener(
						this));

		accountManagement = new AccountManagement();
		accountManagement.attach(this);
		ImageButton addButton = (ImageButton) findViewById(R.id.addNew);
		// Shared accounts get no add button, so onClickAddNewRecord cannot be reached from this
		// screen for them.
		if (accountType == sharedAccountType) {
			addButton.setVisibility(View.GONE);
		}
		listView = (ListView) findViewById(R.id.ListView01);
		adapter = new RecordListAdapter(this);
		adapter.markLoaded(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AccountRecordClickListener(
				this));
		listView.setOnScrollListener(new ListScrollListener(this));

		View bodyView = findViewById(R.id.body2);
		TouchEffects.styleBody(bodyView);
		// firstResume is static and shared by all instances. Clearing it here means onResume skips
		// its refresh unless the flag is set true again.
		firstResume = false;

		adHelper = new AdManager(this);
		adHelper.startAds();
		// Orientation is locked here, but onResume later sets the requested orientation again from
		// the SCREEN_ORIENTATION_KEY preference.
		MoneyUtils.lockScreenOrientation(this);

		String appName = getResources().getString(R.string.account_title);

		tabActionBar = getSupportActionBar();
		ActionBar bar = tabActionBar;

		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setTitle(appName);
		bar.setIcon(R.drawable.bank);

		ActionBar actionBar = getSupportActionBar();
		ActionBar.Tab tabYear = getSupportActionBar().newTab();
		tabYear.setText(getResources().getString(R.string.year));
		ActionBar.Tab tabMonth = getSupportActionBar()
				.newTab();
		tabMonth.setText(getResources().getString(R.string.month));
		tabYear.setTabListener(this);
		tabMonth.setTabListener(this);

		getSupportActionBar().addTab(tabYear);
		getSupportActionBar().addTab(tabMonth);

		setupActionBar(actionBar, true);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);
		// accountInfo must be loaded before syncDrive, because syncDrive reads flags[0] and the
		// location at index 0 from it. Non-shared accounts load it inside refreshAccountView
		// instead.
		if (accountType == sharedAccountType) {
			DatabaseManager db = DatabaseManager.getInstance();
			accountInfo = db.getPaymentAllDates(accountId);
			syncDrive();
		} else {
			refreshAccountView();
		}
	}

	/**
	 * With sharedAccountType 1, type 0 shows share but not refresh, and type 1 shows refresh but
	 * not share. Any other type shows both.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.account_detail, menu);
		if (accountType == 0) {
			menu.findItem(R.id.action_refresh).setVisible(false);
		}
		if (accountType == sharedAccountType) {
			menu.findItem(R.id.action_share).setVisible(false);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:

			result = true;
			onBackPressed();
			break;
		case R.id.action_share:
			// Sharing is only opened when the Drive account saved in preferences equals the code
			// of the sync pref entry in the database. A null saved account skips the lookup and
			// shows the sync-first message.
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_share"); //$NON-NLS-1$
			String curAccount = GoogleDriveBackup
					.loadAccount(PreferenceManager
							.getDefaultSharedPreferences(getBaseContext()));
			boolean accountIsValid = false;
			if (curAccount != null) {
				DatabaseManager db = DatabaseManager.getInstance();
				PrefEntry p = db.getPref("SYNC_ANDROMONEY_KEY"); //$NON-NLS-1$
				if (p != null && p.code.equals(curAccount)) {
					accountIsValid = true;
				}
			}
			if (!accountIsValid) {
				AppUtils.showMessageDialog(this, getResources().getText(R.string.app_name).toString(),
						getResources().getText(R.string.need_sync_database_first).toString());
			} else {
				openShare();
			}
			result = true;
			break;
		case R.id.action_refresh:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_refresh"); //$NON-NLS-1$
			syncDrive();
			result = true;
			break;
		case R.id.action_summary:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_summary"); //$NON-NLS-1$

			// summaryVisible starts true and flips on each press, so the first press hides body1
			// and the next press shows it again.
			View bodyView = (View) findViewById(R.id.body1);
            if (summaryVisible) {
                bodyView.setVisibility(View.GONE);
            } else {
                bodyView.setVisibility(View.VISIBLE);
            }
            summaryVisible = !summaryVisible;

			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	protected void onDestroy() {
		// Uses the activity as the lock while reading backgroundAdapter, which helper classes set
		// through setBackgroundAdapter.
		synchronized (this) {
			if (backgroundAdapter != null) {
				backgroundAdapter.refresh();
			}
		}
		if (adHelper != null)
			adHelper.destroyAds();
		super.onDestroy();
	}

	/**
	 * Stores the same two keys that onCreate reads back when savedInstanceState is not null.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ACCOUNT_ID_KEY", accountId);
		outState.putInt(accountTypeKey, accountType);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 15 is the AddNewRecord launch from onClickAddNewRecord. On success, the category
		// and date in the result go to BudgetManagement.checkBudget.
		if (requestCode == 15 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();

			if (bundle != null) {

				String category = bundle.getString("category"); //$NON-NLS-1$
				String date = bundle.getString("date"); //$NON-NLS-1$
				DatabaseManager db = DatabaseManager.getInstance();
				BudgetManagement.checkBudget(this, db, category, date);
			}
		}

		String authToken;

		// authToken holds an account name taken from KEY_ACCOUNT_NAME. Relaunching the picker and
		// setSelectedAccountName both use credential, which is assigned in syncDrive.
		switch (requestCode) {
		case REQUEST_AUTHORIZATION:
			authToken = null;
			if (resultCode == RESULT_OK) {
				authToken = data.getStringExtra(
						AccountManager.KEY_ACCOUNT_NAME);
			} else {
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		case REQUEST_ACCOUNT_PICKER:
			authToken = null;
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				authToken = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			}
			break;
		default:
			authToken = null;
		}
		// Saving the name to preferences lets later syncDrive calls skip the picker. The original
		// action then resumes: type 0 opens sharing, and other types run the sync again.
		if (authToken != null) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			GoogleDriveBackup.saveAccount(settings, authToken);
			credential.setSelectedAccountName(authToken);

			if (accountType == 0) {
				openShare();
			} else {
				syncDrive();
			}
		}
	}

	/**
	 * Resets the shared selectedRecord and prepares an expense for this account. It launches
	 * AddNewRecord with request code 15, whose result onActivityResult uses for the budget check.
	 */
	public void onClickAddNewRecord(View view) {
		AppUtils.trackEvent(this, MoneyUtils.pressAction, "add new record"); //$NON-NLS-1$
		MainViewFragment.selectedRecord = null;
		RecordType rt = RecordType.EXPEND;
		AddNewRecord.prepareNew(rt, accountId);
		Intent intent = new Intent();
		intent.setClass(this, AddNewRecord.class);
		startActivityForResult(intent, 15);
	}

	/**
	 * Id 3 shows the record menu for the row in dialogValue. forAccount is false for shared
	 * accounts. The method returns null for every id, so the framework never gets a dialog to
	 * manage.
	 */
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case 3: {
			ListView listView = (ListView) findViewById(R.id.ListView01);
			RecordListAdapter adapter = (RecordListAdapter) listView
					.getAdapter();
			boolean forAccount = accountType != sharedAccountType;
			MainViewFragment.showRecordMenuDialog(this, adapter, dialogValue,
					forAccount, new AccountDetailDialogListener(this));
			break;
		}
		default:
			break;
		}
		return null;
	}

	/**
	 * Passes only the account id; AccountShare works out the rest from it.
	 */
	private void openShare() {
		Intent intent = new Intent();
		intent.putExtra("ACCOUNT_ID_KEY", accountId);
		intent.setClass(this, AccountShare.class);
		startActivity(intent);
	}

	/**
	 * With no saved account, it builds a Drive-scoped OAuth2 credential and starts the picker. The
	 * picker's result arrives under REQUEST_ACCOUNT_PICKER, and onActivityResult saves it and
	 * calls back here for non-zero types. Any exception while creating the credential shows a
	 * toast instead.
	 */
	private void syncDrive() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		String account = GoogleDriveBackup.loadAccount(settings);

		if (account == null) {
			try {
				credential = GoogleAccountCredential
						.usingOAuth2(
								this,
								Arrays.asList(new String[] { "https://www.googleapis.com/auth/drive" }));
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			} catch (Exception e) {
				Toaster.showToast(
						"No Support Google Account. Sorry!", this);
			}
		} else {
			RecordTable paymentInfo = accountInfo;
			int syncOption = 0;
			// flags[0] selects which stored user email to sync as. An empty table leaves it at 0.
			// If no email is found, no task is started.
			if (paymentInfo.isValidIndex(0)) {
				syncOption = paymentInfo.flags[0];
			}
			String accountName = DatabaseManager.getInstance()
					.getUserEmail(syncOption);
			if (accountName != null) {
				String fileName = accountInfo.getLocationAt(0);
				AccountDetailCallback asyncTaskCallback = new AccountDetailCallback(
						this);
				RefreshProgressTask executor = new RefreshProgressTask(this,
						accountName, account, fileName, asyncTaskCallback);
				executor.execute();
			}
		}

	}

	/**
	 * Shared accounts edit the single record at index 0 and pass true. Other accounts pass the
	 * whole table with index 0 and also get the finish listener.
	 */
	public void onModify(View v) {
		AccountInputRefreshListener refreshListener = new AccountInputRefreshListener(
				this);
		AccountInputFinishListener menuListener = new AccountInputFinishListener(
				this);
		AppUtils.trackEvent(this, MoneyUtils.pressAction, "update account"); //$NON-NLS-1$

		if (accountType == sharedAccountType) {
			AccountManagement.showEditDialog(accountInfo
					.getRecordAt(0), this, refreshListener, true);
		} else {
			AccountManagement.showEditDialog(accountInfo, 0, this,
					refreshListener, menuListener);
		}
	}

	public void onPause() {

		if (adHelper != null)
			adHelper.checkBanner();
		super.onPause();
	}

	/**
	 * The preference defaults to true, so the screen follows the sensor unless the user turned
	 * rotation off.
	 */
	protected void onResume() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		boolean autoRotate = sp.getBoolean("SCREEN_ORIENTATION_KEY", true);
		if (autoRotate) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		if (adHelper != null)
			adHelper.resumeAds();

		super.onResume();

		// Refreshes only when firstResume is true. The flag is cleared in onCreate and again at
		// the end of refreshAccountView.
		if (firstResume) {
			refreshAccountView();

			firstResume = false;
		}
	}

	/**
	 * Rebuilds the summary for the current startDate to endDate period, then reloads the list
	 * through AccountDetailLoadTask.
	 */
	public final void refreshAccountView() {

		DatabaseManager db = DatabaseManager.getInstance();
		// account needs to be refreshed
		int updatedAccounts = db.refreshAllRecords();
		if (updatedAccounts > 0) {
			AccountManagement.needsRefresh = true;
		}

		TextView requiredAmount = (TextView) findViewById(R.id.account_name);
		TextView accountAmount = (TextView) findViewById(R.id.account_amount);
		ImageView accountIcon = (ImageView) findViewById(R.id.account_icon);
		// Type 0 reads the payment row; every other type reads it across all dates.
		if (accountType == 0) {
			accountInfo = db.getPayment(accountId);
		} else {
			accountInfo = db.getPaymentAllDates(accountId);
		}

		// An empty table leaves the summary views as they were, but the calendar text is still
		// updated and the load task still runs.
		if (accountInfo.count != 0) {
			String c_str = accountInfo.getCategoryAt(0);
			accountName = c_str;
			requiredAmount.setText(c_str);

			String balance = accountInfo.getSubcategoryAt(0);
			String currencyCode = MoneyUtils.getCurrencyCode(db.getDatabase());
			String currencySymbol = MoneyUtils.currencySymbol(currencyCode);
			accountAmount.setText(currencySymbol + " "
					+ AppUtils.formatCurrency(balance));

			boolean sharedRecord = (accountType != 0);
			int initialRecordId = db.findInitAmountId(
					accountId, sharedRecord);
			String today = MoneyUtils.todayYyyyMmdd();

			// the end date is limited to today unless future records are included
			String selectedDate = MainViewFragment.includeFuture ? endDate : ""
					+ Math.min(MoneyUtils.parseIntSafe(today),
							MoneyUtils.parseIntSafe(endDate));
			// computed but not used further
			String startDate = MainViewFragment.includeFuture ? this.startDate : ""
					+ Math.min(MoneyUtils.parseIntSafe(today),
							MoneyUtils.parseIntSafe(this.startDate));
			// balanceValue defaults to the database currency code and is replaced by dates[0] of
			// the account row when that row exists. recordCurrency starts from it but uses the
			// initial-amount record's currency when one is found.
			String fieldC = MoneyUtils.getCurrencyCode(db.getDatabase());
			RecordTable paymentInfo = accountInfo;
			String d_str = null;
			if (paymentInfo.isValidIndex(0)) {
				d_str = paymentInfo.dates[0];
			}
			balanceValue = fieldC;
			if (d_str != null) {
				balanceValue = d_str;
			}
			String recordCurrency = balanceValue;
			if (initialRecordId != 0) {
				TransactionRecord record = DatabaseManager.getInstance()
						.getRecordById(initialRecordId, sharedRecord);
				if (record != null) {
					recordCurrency = record.getCurrency();
				}
			}

			// Opening balance is taken at MoneyUtils.shiftDaysFromString(startDate, -1) and the closing
			// balance at selectedDate. For example, with today 20150820 and endDate 20150831,
			// selectedDate is 20150820 unless future records are included.
			RecordInfo beginDate = DatabaseManager.getInstance()
					.sumPaymentTotals(
							MoneyUtils.shiftDaysFromString(
									this.startDate, -1), accountId,
							balanceValue, recordCurrency, sharedRecord);

			String startBalance = beginDate.value;

			currencySymbol = MoneyUtils.currencySymbol(recordCurrency);

			RecordInfo endBalance = DatabaseManager.getInstance().sumPaymentTotals(selectedDate,
					accountId, balanceValue, recordCurrency, sharedRecord);

			TextView totalIncome = (TextView) findViewById(R.id.account_amount);
			totalIncome.setText(currencySymbol + " " //$NON-NLS-1$
					+ (AppUtils.formatCurrency(endBalance.value)));

			TextView initialBalance = (TextView) findViewById(R.id.init_amount);
			initialBalance.setText(currencySymbol + " " //$NON-NLS-1$
					+ (AppUtils.formatCurrency(startBalance)));

			// Income and expense are period deltas of cumulative sums. For example, if the
			// subtitle sum is 100 at the opening date and 250 at the closing date, income shows
			// 150. Expense uses title the same way.
			TextView income = (TextView) findViewById(R.id.income_amount);
			income.setText(currencySymbol
					+ " " //$NON-NLS-1$
					+ (AppUtils.formatCurrency(MoneyUtils.subtractDecimal(
							endBalance.subtitle, beginDate.subtitle))));

			TextView expense = (TextView) findViewById(R.id.expense_amount);
			expense.setText(currencySymbol
					+ " " //$NON-NLS-1$
					+ (AppUtils.formatCurrency(MoneyUtils.subtractDecimal(
							endBalance.title, beginDate.title))));

			// Kept for the static getters: totalBalance holds the currency and balanceAmount holds
			// the closing balance as a double.
			totalBalance = recordCurrency;
			balanceAmount = MoneyUtils.parseDoubleSafe(endBalance.value);
			int greenColor = getResources().getColor(R.drawable.billgreen);
			int redColor = getResources().getColor(R.drawable.billred);

			// A closing balance of zero or more is green; a negative one is red.
			if (MoneyUtils.compareDecimal(endBalance.value,
					"0") >= 0) {
				totalIncome.setTextColor(greenColor);
			} else {
				totalIncome.setTextColor(redColor);
			}
			Bitmap[] icons = AccountManagement.loadIcons(this);

			// The bounds check skips the icon for a category id outside the loaded icon array,
			// including negative ids.
			int iconIndex = accountInfo.getCategoryIdAt(0);
			if (iconIndex >= 0 && iconIndex < icons.length) {
				accountIcon.setImageBitmap(icons[iconIndex]);
			}
		}

		// Outside the if block, startDate is the field, so the button shows the full selected
		// period rather than a date clamped to today.
		calendarButton.setText(MoneyUtils.formatDateString(startDate) + " ～ "
				+ MoneyUtils.formatDateString(endDate));

		// Starts a new load on every refresh and clears the static firstResume flag for all
		// instances.
		new AccountDetailLoadTask(this).execute("");
		AccountDetail.firstResume = false;
	}

	/**
	 * Refreshes the list adapter before default handling closes the activity on back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RecordListAdapter adapter = (RecordListAdapter) listView
					.getAdapter();
			if (adapter != null) {
				adapter.refresh();
			}
		}
		return super.onKeyDown(keyCode, e);
	}

	/**
	 * Static accessors give the listener and task classes access to private state of a given
	 * instance.
	 */
	public static RecordListAdapter getBackgroundAdapter(
			AccountDetail paramAccountDetail) {
		return paramAccountDetail.backgroundAdapter;
	}

	public static void setBackgroundAdapter(
			AccountDetail paramAccountDetail,
			RecordListAdapter paramRecordListAdapter) {
		paramAccountDetail.backgroundAdapter = paramRecordListAdapter;
	}
	
	/**
	 * Opens an analytics session and page log for each start; onStop ends both trackers.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.startSession(this, "YOUR_ANALYTICS_API_KEY");
		AnalyticsTracker.logPage(getClass().getSimpleName() + "_"
				+ AppUtils.appName);
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.trackEvent(this, MoneyUtils.startAction, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Used both as the intent extra name and as the saved state key for accountType.
	 */
	static public String accountTypeKey = "ACCOUNT_TYPE_KEY";
	public int accountId;
	/**
	 * accountType is compared to this value to pick shared behaviour: no add button, no share
	 * item, and Drive sync on create.
	 */
	public static int sharedAccountType = 1;
	public int accountType = 0;
	private String totalBalance;
	public String accountName = "";
	private RecordListAdapter backgroundAdapter = null;

	private ListView listView;
	private Button calendarButton;

	private RecordListAdapter adapter;

	private AdManager adHelper = null;
	public int dialogValue;
	private double balanceAmount;
	private String balanceValue;
	private boolean summaryVisible = true;

	/**
	 * Static, so one instance clearing it affects the others too.
	 */
	public static boolean firstResume = true;

	private AccountManagement accountManagement;
	private RecordTable accountInfo;
	/**
	 * Period bounds as yyyyMMdd strings, written by selectPeriod and read by refreshAccountView.
	 */
	public String startDate;
	public String endDate;
	/**
	 * 0 means year and 1 means month. shiftPeriod also handles 2 (7 days) and 3 (1 day), but for
	 * these selectPeriod keeps the previous dates.
	 */
	public int periodType = 0;
	/**
	 * Anchor date of the shown period; shiftPeriod moves it and selectPeriod derives the range
	 * from it.
	 */
	public Calendar calendar = Calendar.getInstance();

	public static int selectedPeriod = 0;
	/**
	 * Request codes matched in onActivityResult. They stay separate from 15, the add-record
	 * request.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 1;
	private static final int REQUEST_AUTHORIZATION = 2;
	private GoogleAccountCredential credential;
	private ImageButton nextMonthButton;
	private ImageButton previousMonthButton;
	private ActionBar tabActionBar;

	public static ListView getListView(AccountDetail paramAccountDetail) {
		return paramAccountDetail.listView;
	}

	public static RecordListAdapter getAdapter2(AccountDetail paramAccountDetail) {
		return paramAccountDetail.adapter;
	}

	public static String getTotalBalance(AccountDetail paramAccountDetail) {
		return paramAccountDetail.totalBalance;
	}

	public static String getBalanceValue(
			AccountDetail paramAccountDetail) {
		return paramAccountDetail.balanceValue;
	}

	public static double getBalanceAmount(
			AccountDetail paramAccountDetail) {
		return paramAccountDetail.balanceAmount;
	}

	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		selectPeriod(tab.getPosition());
	}

	/**
	 * Year case: with calendar on 20150820, the first four characters give 2015, so the range is
	 * 20150101 to 20151231. Month case: the range comes from getMonthRange and the account's start
	 * day. The period type is then recorded and the view refreshed.
	 */
	public final void selectPeriod(int period) {
		switch (period) {
		case 0: {

			String targetDate = MoneyUtils.formatYyyyMmdd(calendar);
			String y_str = targetDate.substring(0, 4);
			startDate = y_str + "0101";
			endDate = y_str + "1231";
			break;

		}
		case 1: {
			// month range built around the account's start day
			DateRange range = MoneyUtils.getMonthRange(
					MoneyUtils.parseIntSafe(MoneyUtils.formatYyyyMmdd(calendar)), this,
					Math.max(accountInfo.getStartDayAt(0), 1));
			if (accountInfo.getStartDayAt(0) > 0) {
				startDate = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(range.startDate), 1);
				endDate = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(range.endDate), 1);
				break;
			}
			startDate = range.startDate;
			endDate = range.endDate;
			break;
		}
		default:
			break;
		}

		periodType = period;
		refreshAccountView();
	}

	/**
	 * Only moves the calendar: one year, one month, seven days or one day times direction.
	 * startDate and endDate stay unchanged until selectPeriod runs again. For example, month
	 * period with direction -1 on 20150820 gives 20150720.
	 */
	public final void shiftPeriod(int direction) {
		switch (periodType) {
		case 0:
			calendar.add(Calendar.YEAR, 1 * direction);
			break;
		case 1:
			calendar.add(Calendar.MONTH, 1 * direction);
			break;
		case 2:
			calendar.add(Calendar.DATE, 7 * direction);
			break;
		case 3:
			calendar.add(Calendar.DATE, 1 * direction);
			break;
		default:
			break;

		}
	}

	public void onTabUnselected(ActionBar.Tab paramTab,
			FragmentTransaction paramFragmentTransaction) {
	}

	public void onTabReselected(ActionBar.Tab paramTab,
			FragmentTransaction paramFragmentTransaction) {
	}

	public static ActionBar getTabActionBar(
			AccountDetail paramAccountDetail) {
		return paramAccountDetail.tabActionBar;
	}

	/**
	 * The detector's result is ignored, so every event still goes through normal dispatch after
	 * the swipe check.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	private GestureDetector gestureDetector;

}
