/*
 * Shows one account's records for a year or month window, under a header of opening balance,
 * income, expense and closing balance. For shared accounts it also keeps those records in step
 * with a remote copy. onCreate reads the account id, type and shared email, then builds the tabs,
 * date switcher, refresh layout and list, and calls reloadData. Every reload goes through
 * LoadDataTask, whose onPreExecute runs updateHeader and updateSummary on the UI thread to fill
 * accountCursor, balanceDate, initDate and balanceAmount before the background step builds a new
 * RecordListAdapter2 from them. Tabs, swipes and the previous/next buttons move calendar,
 * recompute rangeStart and rangeEnd in selectTab and reload, while shared-account syncs go through
 * SyncAccountTask once a Google account has been chosen via onActivityResult.
 */
package com.jaldavel.android.account;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jaldavel.android.AccountManagement;
import com.jaldavel.android.AccountShareActivity;
import com.jaldavel.android.AmActionBarActivity;
import com.jaldavel.android.BudgetManagementActivity;
import com.jaldavel.android.R;
import com.jaldavel.android.RecordFragment;
import com.jaldavel.android.addnewrecord.AddNewRecordActivity;

import java.util.Calendar;

import unnamed.AccountDialogCallback;
import unnamed.AdManager;
import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.AutoSyncHelper;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.InvoiceTable;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.RecordListAdapter2;
import unnamed.RecordSyncDb;
import unnamed.Record;
import unnamed.Toaster;
import unnamed.TouchEffects;

/**
 * Listens to the two period tabs; a tab's position is matched against the period constants below.
 */
public class AccountDetailActivity extends AmActionBarActivity
        implements ActionBar.TabListener
{
    /**
     * Account type values compared against accountType; 0 is also the default read from the
     * intent, so a missing extra means a local account.
     */
    public static int sharedAccountType = 1;
    public static int localAccountType = 0;
    /**
     * Static, so another screen can set it to ask for a reload the next time this activity
     * resumes; reloadData clears it.
     */
    public static boolean reloadOnResume = false;

    private ListView listView;
    /**
     * Placeholder adapter in the loading state, shown while LoadDataTask builds loadedAdapter.
     */
    private RecordListAdapter2 listAdapter;
    /**
     * Written by updateSummary with the currency code used for the summary, and passed to the
     * record adapter on the next load.
     */
    private String balanceDate;
    private String initDate;
    /**
     * Closing balance of the current range as parsed by updateSummary, handed to the adapter on
     * the next background load.
     */
    private double balanceAmount;
    private SwipeRefreshLayout refreshLayout;
    private ActionBar actionBar;

    /**
     * Comes from saved state or the intent; 0 when the extra is absent.
     */
    public int accountId;
    public int accountType = localAccountType;
    public String accountName = "";
    /**
     * Passed unchanged to the record adapter; null when the intent carries no such extra.
     */
    private String sharedEmail = "";

    /**
     * Rows for this account, refreshed by each updateHeader; syncAccount, onModify and
     * setMonthRange read row 0, so it must be loaded before those run.
     */
    InvoiceTable accountCursor;
    /**
     * Adapter built off the main thread by the latest LoadDataTask; replaced on every load and
     * cancelled when a newer load starts or the activity is destroyed.
     */
    private RecordListAdapter2 loadedAdapter = null;

    /**
     * List position of the last tapped record, read by showRecordDialog.
     */
    int selectedPosition;

    /**
     * Set only by chooseGoogleAccount; onActivityResult uses it to record the chosen account or to
     * relaunch the chooser.
     */
    GoogleAccountCredential credential;

    /**
     * Inclusive date range as yyyyMMdd strings, built by setYearRange and setMonthRange.
     */
    String rangeStart;
    String rangeEnd;

    /**
     * Period codes equal to tab positions: addTabs adds year at 0 and month at 1, and selectTab
     * and shiftDate switch on these values.
     */
    final int periodYear = 0;
    final int periodMonth = 1;
    final int periodWeek = 2;
    final int periodDay = 3;

    RelativeLayout dateSwitcher;

    TextView dateText;
    ImageButton previousButton;
    ImageButton nextButton;
    private GestureDetector gestureDetector;
    /**
     * Created by initSyncHelper at the end of onCreate; the null checks in onResume, onPause and
     * onDestroy cover calls made before that point.
     */
    AdManager lifecycleHelper = null;

    /**
     * Registered in onResume and unregistered in onPause, so updates are handled only while the
     * screen is in the foreground.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Shared-payment broadcasts trigger a remote sync only for shared accounts, while
            // general UI broadcasts reload only non-shared accounts, so each account type reacts
            // to one action.
            if (action.equals("com.jaldavel.ACTION_UPDATE_SHARED_PAYMENT_UI")) {
                if (accountType == sharedAccountType)
                    syncAccount();
            } else if (action.equals("com.jaldavel.ACTION_UPDATE_UI")) {
                if (accountType != sharedAccountType)
                    reloadData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, so a recreated activity keeps showing the
        // same account.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getInt("ACCOUNT_ID_KEY");
            accountType = savedInstanceState.getInt("ACCOUNT_TYPE_KEY");
            sharedEmail = savedInstanceState.getString("SHARED_ACCOUNT_EMAIL");
        } else {
            accountId = getIntent().getIntExtra("ACCOUNT_ID_KEY", 0);
            accountType = getIntent().getIntExtra("ACCOUNT_TYPE_KEY", 0);
            sharedEmail = getIntent().getStringExtra("SHARED_ACCOUNT_EMAIL");
        }

        setContentView(R.layout.activity_account_detail);

        // Order matters here. selectTab reloads only once initList has set listView, so tab
        // selection during initActionBar cannot reload early. reloadData then runs
        // LoadDataTask.onPreExecute synchronously on this thread, which loads the accountCursor
        // that syncAccount below reads.
        initActionBar();
        initGestureDetector();
        initDateSwitcher();
        initRefresh();
        initList();
        reloadData();
        initSyncHelper();

        if (accountType == sharedAccountType) {
            syncAccount();
        }
    }

    @Override
    protected void onResume() {
        if (lifecycleHelper != null)
            lifecycleHelper.resume();
        super.onResume();

        IntentFilter filter=new IntentFilter();
        filter.addAction("com.jaldavel.ACTION_UPDATE_SHARED_PAYMENT_UI");
        filter.addAction("com.jaldavel.ACTION_UPDATE_UI");
        registerReceiver(updateReceiver, filter);

        // Picks up a reload requested through the static flag while this screen was in the
        // background.
        if (reloadOnResume)
            reloadData();
    }

    @Override
    public void onPause() {
        if (lifecycleHelper != null)
            lifecycleHelper.pause();
        super.onPause();
        unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onDestroy()  {
        // Stops the background adapter from loading once the screen is gone, reading loadedAdapter
        // under the activity's monitor.
        synchronized(this) {
            if (loadedAdapter != null) {
                loadedAdapter.cancelLoading();
            }
        }
        if (lifecycleHelper != null)
            lifecycleHelper.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_detail, menu);

        // Local accounts hide the refresh item and shared accounts hide the share item, matching
        // initRefresh, which enables pull-to-refresh only for shared accounts.
        if (accountType == localAccountType)
            menu.findItem(R.id.menu_refresh).setVisible(false);
        if (accountType == sharedAccountType)
            menu.findItem(R.id.menu_share).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Each handled item is logged as a press event before it acts; unhandled ids go to the
        // superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.menu_share:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_share");
                shareAccount();
                break;
            case R.id.menu_refresh:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_refresh");
                syncAccount();
                break;
            case R.id.menu_summary:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_summary");
                toggleBody();
                break;
            // The action bar's up button behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Uses the same keys that onCreate reads back.
        state.putInt("ACCOUNT_ID_KEY", accountId);
        state.putInt("ACCOUNT_TYPE_KEY", accountType);
        state.putString("SHARED_ACCOUNT_EMAIL", sharedEmail);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 15 comes from onClickAddNewRecord. On success it runs auto sync if that is
        // enabled, checks budget alerts, then reloads the list.
        if (requestCode == 15
                && resultCode == RESULT_OK)
        {
            AutoSyncHelper.syncIfEnabled(this,
                    AutoSyncHelper.getGoogleAccount(this),
                    DatabaseManager.getInstance().getDatabase(),
                    DatabaseManager.getInstance().getDatabaseHelper());

            // Budget alerts run only when the add screen returned extras; the category and date
            // strings are passed through as they are.
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                String category = bundle.getString("category");
                String yearMonth = bundle.getString("date");
                BudgetManagementActivity.checkAlerts(this,
                        DatabaseManager.getInstance(), category, yearMonth);
            }
            reloadData();
        }

        // Requests 1 and 2 are the account chooser and authorization. Any other request code,
        // including 15, leaves name null and skips the account handling below.
        String name = null;
        String token = null;
        switch (requestCode) {
            case 1:
                // The chooser may return without data, so the extras are checked before the
                // account name and auth token are read.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                }
                break;
            case 2:
                // A refused authorization sends the user back to the chooser under request 1, so
                // this method runs again with the new choice.
                if (resultCode == RESULT_OK) {
                    name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    token = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
                } else {
                    // Authorization was not granted, let the user pick an account again
                    startActivityForResult(credential.newChooseAccountIntent(), 1);
                }
                break;
        }

        // Once a name arrives it is stored in default preferences with its token and set on the
        // credential. Then the step that needed an account resumes: the share screen for local
        // accounts, or a sync for shared ones.
        if (null != name)
        {
            GoogleAccountPrefs.saveGoogleAccount(
                    PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()), name, token);
            credential.setSelectedAccountName(name);
            if (accountType == localAccountType)
                openShareScreen();
            else
                syncAccount();
        }
    }

    /**
     * Turns horizontal flings into tab changes; the activity feeds every touch here through
     * dispatchTouchEvent.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture from its first event, so the detector keeps
            // tracking it through to a fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // The larger axis decides the direction, and both distance and velocity on that
                // axis must exceed 100. For example, a 150-pixel rightward drag with 40 pixels of
                // vertical drift at 300 pixels per second counts as a swipe right.
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Returning false leaves the fling unconsumed; dispatchTouchEvent ignores the result
            // and passes the event on anyway.
            return false;
        }

        /**
         * Vertical swipes are detected but have no effect.
         */
        public void onSwipeUp() {
        }

        /**
         * Swiping right selects the previous tab and stops at the first; onTabSelected then
         * recomputes the range and reloads.
         */
        public void onSwipeRight() {
            int position = actionBar.getSelectedNavigationIndex();
            if (position > 0) {
                position--;
                actionBar.setSelectedNavigationItem(position);
            }
        }

        /**
         * Swiping left selects the next tab and stops at the last.
         */
        public void onSwipeLeft() {
            int position = actionBar.getSelectedNavigationIndex();
            if (position < actionBar.getTabCount() - 1) {
                position++;
                actionBar.setSelectedNavigationItem(position);
            }
        }

        public void onSwipeDown() {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event before normal dispatch, so swipes over the list or the
        // buttons still change tabs while those views keep handling their own touches.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Toggle the visibility of the summary panel
     */
    boolean bodyHidden = true;
    /**
     * bodyHidden is true while the panel is visible: the first call hides the summary panel and
     * sets the flag false, and the next call shows the panel again.
     */
    void toggleBody() {
        final View headerPanel = findViewById(R.id.body2);
        if (bodyHidden)
            headerPanel.setVisibility(View.GONE);
        else
            headerPanel.setVisibility(View.VISIBLE);
        bodyHidden = !bodyHidden;
    }

    void initSyncHelper() {
        // Created and initialized last in onCreate; the resume, pause and destroy calls on it
        // depend on this having run.
        lifecycleHelper = new AdManager(this);
        lifecycleHelper.init();
    }

    void initActionBar() {
        MoneyUtils.lockScreenOrientation(this);

        String title = getResources().getString(R.string.account_title);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.bank);

        addTabs();
    }

    void addTabs() {
        ActionBar.Tab tab1 = getSupportActionBar().newTab();
        tab1.setText(getResources().getString(R.string.year));

        ActionBar.Tab tab2 = getSupportActionBar().newTab();
        tab2.setText(getResources().getString(R.string.month));

        tab1.setTabListener(this);
        tab2.setTabListener(this);

        getSupportActionBar().addTab(tab1);
        getSupportActionBar().addTab(tab2);
        // Year is added before month, so the tab positions equal periodYear and periodMonth;
        // switching to tab navigation makes the bar show them.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    }

    /**
     * Update header
     */
    void updateHeader() {
        TextView textViewNumber = (TextView) findViewById(R.id.account_name);
        TextView textViewAmount = (TextView) findViewById(R.id.account_amount);
        ImageView imageView = (ImageView) findViewById(R.id.account_icon);

        DatabaseManager manager = DatabaseManager.getInstance();

        // Shared accounts are looked up with hidden payments included, local ones without.
        if (accountType == localAccountType)
            accountCursor = manager.getPayment(accountId);
        else
            accountCursor = manager.getPaymentIncludingHidden(accountId);

        // An empty lookup returns before updateSummary, so the header and range figures from the
        // previous load stay on screen.
        if (accountCursor.getSize() == 0)
            return;

        accountName = accountCursor.getName(0);
        textViewNumber.setText(accountName);

        // This amount text is provisional, because updateSummary below overwrites account_amount
        // with the range's closing balance.
        String currencyCode = accountCursor.getCode(0);
        String amount = NumberFormatter.formatByDecimalSetting(manager.getDatabase(), currencyCode);
        amount = MoneyUtils.currencySymbol(MoneyUtils.getCurrencyCode(manager.getDatabase())) + " " + amount;
        textViewAmount.setText(amount);

        updateSummary();

        // An icon index outside the loaded bitmaps falls back to the first icon; with five icons,
        // both index 7 and index -1 show bitmaps[0].
        Bitmap[] bitmaps = AccountManagement.loadIcons(this);
        int typeIndex = accountCursor.getQuantity(0);
        if (typeIndex >= 0 && typeIndex < bitmaps.length)
            imageView.setImageBitmap(bitmaps[typeIndex]);
        else
            imageView.setImageBitmap(bitmaps[0]);
    }

    void updateSummary() {
        // Any type other than local counts as shared here.
        boolean isShared = accountType != localAccountType;

        DatabaseManager manager = DatabaseManager.getInstance();
        int initAmountId = manager.findInitAmountId(accountId, isShared);
        String today = MoneyUtils.todayYyyyMmdd();
        // Unless future records are counted, the closing date is capped at today, compared as
        // yyyyMMdd integers. A range ending after today is summed only through today, while a past
        // range keeps its own end.
        String end = RecordFragment.countFutureRecords
                ? rangeEnd
                : "" + Math.min(MoneyUtils.parseIntSafe(today), MoneyUtils.parseIntSafe(rangeEnd));

        String currencyCode = MoneyUtils.getCurrencyCode(manager.getDatabase());
        String code1 = accountCursor.getGrade(0);
        // initDate starts as the database currency code and is replaced by the account's getGrade
        // value when that is present. code then takes the currency of the account's initial-amount
        // record if one exists, so all figures use that record's currency.
        initDate = currencyCode;

        if (code1 != null)
            initDate = code1;

        String code = initDate;
        if (initAmountId != 0)
        {
            Record initRecord = manager.getRecordById(initAmountId, isShared);
            if (initRecord != null)
                code = initRecord.getCurrencyCode();
        }

        // Totals up to the day before rangeStart give the opening balance, and totals up to end
        // give the closing one. Range income and expense are differences between the two sums; for
        // example, an inTotal of 500 at the start and 800 at the end shows 300 income.
        DatabaseManager.CategoryRow summaryStart = manager.sumPaymentTotals(
                MoneyUtils.shiftDaysFromString(rangeStart, -1), accountId, initDate, code, isShared);
        String initAmount = summaryStart.balance;
        String prefix = MoneyUtils.currencySymbol(code);

        DatabaseManager.CategoryRow summaryEnd = manager.sumPaymentTotals(end, accountId, initDate, code, isShared);

        TextView balanceAmount = (TextView) findViewById(R.id.account_amount);
        balanceAmount.setText(prefix + " " + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), summaryEnd.balance));

        TextView initAmountView = (TextView) findViewById(R.id.init_amount);
        initAmountView.setText(prefix + " " + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), initAmount));

        TextView incomeAmount = (TextView) findViewById(R.id.income_amount);
        String inAmount = MoneyUtils.subtractDecimal(summaryEnd.inTotal, summaryStart.inTotal);
        String inAmountString = prefix + " " + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), inAmount);
        incomeAmount.setText(inAmountString);

        TextView expenseAmount = (TextView) findViewById(R.id.expense_amount);
        String code2 = MoneyUtils.subtractDecimal(summaryEnd.code, summaryStart.code);
        String outAmount = prefix + " " + NumberFormatter.formatByDecimalSetting(manager.getDatabase(), code2);
        expenseAmount.setText(outAmount);

        String balanceString = summaryEnd.balance;
        // These three fields feed the next LoadDataTask, which passes them to the record adapter.
        balanceDate = code;
        this.balanceAmount = MoneyUtils.parseDoubleSafe(balanceString);

        // Color
        int greenColor = ContextCompat.getColor(this, R.color.billgreen_free);
        int redColor = ContextCompat.getColor(this, R.color.billred_free);
        // Balances of zero or more show green and negative ones show red, compared as decimal
        // strings.
        if (MoneyUtils.compareDecimal(summaryEnd.balance, "0") >= 0)
            balanceAmount.setTextColor(greenColor);
        else
            balanceAmount.setTextColor(redColor);
    }

    public void onClickAddNewRecord(View view) {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "add new record");
        // Clears RecordFragment's pending record key, then opens the add screen as an expense on
        // this account; its result returns to onActivityResult as request 15.
        RecordFragment.pendingRecordKey = null;
        Intent addIntent = new Intent(this, AddNewRecordActivity.class);
        final AddNewRecordActivity.RecordType recordType = AddNewRecordActivity.RecordType.EXPEND;
        addIntent.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM", recordType);
        addIntent.putExtra("EXTRA_INT_PAYMENT_ID", accountId);
        startActivityForResult(addIntent, 15);
    }


    /**
     * Show record popup dialog
     * @param ctx The activity context
     * @param adapter The list adapter
     */
    public void showRecordDialog(Context ctx, RecordListAdapter2 adapter)
    {
        // Shared accounts open the record dialog read-only; confirming the dialog reloads the
        // list.
        boolean readonly = (accountType == sharedAccountType);
        RecordFragment.showRecordDialog(this, adapter.getRecords(), selectedPosition, !readonly, new AppUtils.ConfirmCallback() {
            @Override
            public void onOK() {
                reloadData();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void initRefresh() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_account_detail_srl);

        // Only shared accounts get pull-to-refresh, which runs syncAccount; local accounts disable
        // the gesture.
        if (accountType == sharedAccountType)
        {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    syncAccount();
                }
            });
        }
        else
        {
            refreshLayout.setEnabled(false);
        }
    }

    protected void initList()
    {
        ImageButton addNew = (ImageButton) findViewById(R.id.addNew);
        // Shared accounts hide the add button, matching the add row that LoadDataTask turns off
        // for them.
        if (accountType == sharedAccountType)
            addNew.setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.activity_account_detail_lv);
        // The placeholder shows the loading state until LoadDataTask swaps in the loaded adapter.
        listAdapter = new RecordListAdapter2(this);
        listAdapter.setLoading(true);
        listView.setAdapter(listAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read from the list rather than from the field, because
                // LoadDataTask may have swapped in loadedAdapter.
                ListView listView = (ListView) findViewById(R.id.activity_account_detail_lv);
                final RecordListAdapter2 listAdapter = (RecordListAdapter2)listView.getAdapter();

                // For local accounts the last row is the add-record row, so tapping it opens the
                // add screen. Every other row, and every row of a shared account, opens the record
                // dialog.
                if ((accountType == localAccountType
                        && position == listAdapter.getCount() - 1))
                {
                    onClickAddNewRecord(null);
                }
                else
                {
                    selectedPosition = position;
                    showRecordDialog(AccountDetailActivity.this, listAdapter);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // State 0 is SCROLL_STATE_IDLE, so the visible rows are redrawn when scrolling
                // stops.
                if (scrollState == 0)
                    listView.invalidateViews();
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row is at the top with its top
                // edge at or below zero. A first child at top -12 disables it, so pulling down
                // mid-list scrolls instead of starting a sync.
                if (accountType == sharedAccountType) {
                    int paddingTop = 0;
                    if (listView == null || listView.getChildCount() == 0) {
                        paddingTop = 0;
                    } else {
                        int firstVisibleItemPosition = listView.getChildAt(0).getTop();
                        paddingTop = firstVisibleItemPosition;
                    }
                    refreshLayout.setEnabled(firstVisibleItem == 0 && paddingTop >= 0);
                }
            }
        });

        TouchEffects.attachTintTouch(findViewById(R.id.body2));
    }

    void openShareScreen() {
        Intent intent = new Intent();
        // The share screen receives this account's id under the same key this activity uses.
        intent.putExtra("ACCOUNT_ID_KEY", accountId);
        intent.setClass(AccountDetailActivity.this, AccountShareActivity.class);
        startActivity(intent);
    }

    void syncAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String currentEmail = GoogleAccountPrefs.getGoogleMail(sp);
        // Without a stored Google email the account chooser starts, and onActivityResult calls
        // this method again once a name is chosen.
        if (null == currentEmail)
        {
            chooseGoogleAccount();
        } else {
            // This local id, read from the cursor's getPrice value, shadows the field and is used
            // to look up the remote id; when no remote id is found, nothing is synced.
            int accountId = accountCursor.getPrice(0);
            String remoteId = DatabaseManager.getInstance().getUserEmail(accountId);

            if (remoteId != null) {
                String name = accountCursor.getRemark(0);
                CompletionCallback uploadFinished = new CompletionCallback() {
                    @Override
                    public void onCompleted() {
                        reloadData();
                    }
                };

                // The task shows the refresh spinner and reloads the list through the callback
                // only when the sync succeeds.
                new SyncAccountTask(AccountDetailActivity.this, remoteId, currentEmail, name, refreshLayout, uploadFinished)
                        .execute();
            }
        }
    }

    void shareAccount() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String currentEmail = GoogleAccountPrefs.getGoogleMail(sp);

        // Synced
        boolean synced = false;
        // The account counts as synced only when the stored sync preference names the same email
        // as the current Google account; otherwise a dialog asks the user to sync the database
        // first.
        if (currentEmail != null) {
            // If synced, show share screen
            DatabaseManager.TextTriple t = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", DatabaseManager.getInstance().getDatabase());
            if (t != null && t.name.equals(currentEmail))
                synced = true;
        }

        if (synced)
        {
            openShareScreen();
        }
        else
        {
            AppUtils.showMessageDialog(this,
                    getResources().getText(R.string.app_name).toString(),
                    getResources().getText(R.string.need_sync_database_first).toString());
        }
    }

    void chooseGoogleAccount() {
        // Any exception while building the credential or the chooser intent is caught and shown as
        // a toast instead of opening the chooser.
        try
        {
            // Pick an account
            credential = GoogleAuthTask.buildCredential(this);
            startActivityForResult(credential.newChooseAccountIntent(), 1);
        }
        catch (Exception e)
        {
            Toaster.showToast("No Support Google Account. Sorry!", this);
        }
    }

    /**
     * Modify current account
     * @param view The widget
     */
    public void onModify(View view) {
        // Saving the dialog sets MoneyUtils.defaultFlag and reloads, which runs updateHeader again
        // with the edited account.
        AccountDialogCallback callback = new AccountDialogCallback()
        {
            @Override
            public void onOK(String desc, String comment) {
                MoneyUtils.defaultFlag = true;
                reloadData();
            }

            @Override
            public void onCancel() {

            }
        };

        AppUtils.trackEvent(this, MoneyUtils.pressAction, "update account");
        // Shared accounts edit row 0's item through the account dialog with its last flag true;
        // local accounts edit the cursor row in place.
        if (accountType == sharedAccountType)
            AccountManagement.showAccountDialog(accountCursor.getItem(0), this, callback, true);
        else
            AccountManagement.editAccountAt(accountCursor, 0, this, callback);
    }

    void showDateRange() {
        // Shows the current range as two formatted dates joined by a tilde.
        dateText.setText(
                MoneyUtils.formatDateString(rangeStart)
                        + " ～ " + MoneyUtils.formatDateString(rangeEnd));
    }


    void reloadData() {
        // Sets defaultFlag when insertAllRecords reports more than zero rows. The load then always
        // starts, and the resume flag is cleared because this reload covers it.
        if (DatabaseManager.getInstance().insertAllRecords() > 0)
            MoneyUtils.defaultFlag = true;
        new LoadDataTask().execute("");
        reloadOnResume = false;
    }

    /**
     * Static, so it holds no implicit reference to the activity. The context passed in must be an
     * Activity, because onPreExecute and onSyncResult cast it.
     */
    public static class SyncAccountTask extends AsyncTask<Void, String, Boolean>
    {
        Context context;
        String remoteId;
        String userEmail;
        String accountLabel;
        private SwipeRefreshLayout refreshView;
        CompletionCallback callback;

        public SyncAccountTask(Context context, String remoteId, String userEmail, String accountLabel, SwipeRefreshLayout refreshView, CompletionCallback callback) {
            this.context = context;
            this.remoteId = remoteId;
            this.userEmail = userEmail;
            this.accountLabel = accountLabel;
            this.refreshView = refreshView;
            this.callback = callback;
        }

        protected void onPreExecute() {
            // Orientation stays locked while the sync runs and is released in onSyncResult.
            MoneyUtils.lockScreenOrientation((Activity) context);
            refreshView.setRefreshing(true);
        }

        protected void reportProgress(String ... messages) {

        }

        /**
         * Runs on the UI thread after the sync: it restores free rotation, runs the callback on
         * success or toasts on failure, and always stops the spinner.
         */
        protected void onSyncResult(Boolean result) {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (result)
            {
                if (callback != null)
                    callback.onCompleted();
            }
            else
            {
                Toaster.showToast(R.string.operation_failed, context);
            }

            refreshView.setRefreshing(false);
        }

        /**
         * Returns false without a network connection or when the sync throws. Otherwise it returns
         * true after syncSharedPayments, which is sent the device id, a display name derived from
         * the email and the Firebase token.
         */
        protected Boolean syncInBackground(Void ... p) {
            try {
                if (!MoneyUtils.isNetworkConnected(context))
                    return false;

                String deviceId = AppUtils.getAndroidId(context);
                String selfName = MoneyUtils.getOrCreateDefaultName(context, userEmail);
                DatabaseManager.getInstance().syncSharedPayments(
                        remoteId, deviceId, selfName, userEmail, accountLabel, null,
                        FirebaseInstanceId.getInstance().getToken());
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return Boolean.FALSE;
        }

        @Override
        protected Boolean doInBackground(Void ... p) {
            return syncInBackground(p);
        }

        @Override
        protected void onProgressUpdate(String ... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean syncResult) {
            onSyncResult(syncResult);
        }
    }

    /**
     * Follows the same shape as SyncAccountTask, but shows a non-cancelable progress dialog and
     * calls deleteShare.
     */
    public static class ShareAccountTask extends AsyncTask<Void, Integer, Boolean>
    {
        Context context;
        String remoteId;
        String shareCode;
        String accountLabel;
        ProgressDialog progressDialog;
        CompletionCallback callback;

        public ShareAccountTask(Context context, String remoteId, String userEmail, String shareCode, CompletionCallback callback) {
            this.context = context;
            this.remoteId = remoteId;
            // The constructor's userEmail argument is stored in accountLabel, and that field is
            // what the background step uses.
            this.accountLabel = userEmail;
            this.shareCode = shareCode;
            this.callback = callback;
        }

        protected void onPreExecute() {
            MoneyUtils.lockScreenOrientation((Activity) context);
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.share_account);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait).toString());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void reportProgress(Integer ... message) {

        }

        protected void onShareResult(Boolean result) {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // The dialog is dismissed on both outcomes, before the callback or the failure toast.
            progressDialog.dismiss();

            if (result)
            {
                if (callback != null)
                    callback.onCompleted();
            }
            else
            {
                Toaster.showToast(R.string.operation_failed, context);
            }
        }

        /**
         * The result is deleteShare's own boolean, with accountLabel passed as both the first and
         * fifth argument; no network, or an exception, gives false.
         */
        protected Boolean shareInBackground(Void ... p) {
            try {
                if (!MoneyUtils.isNetworkConnected(context))
                    return false;

                String deviceId = AppUtils.getAndroidId(context);
                String selfName = MoneyUtils.getOrCreateDefaultName(context, accountLabel);
                return DatabaseManager.getInstance().deleteShare(
                        accountLabel, deviceId, selfName, remoteId, accountLabel, shareCode);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void ... p) {
            return shareInBackground(p);
        }

        @Override
        protected void onProgressUpdate(Integer ... values) {
            reportProgress(values);
        }

        @Override
        protected void onPostExecute(Boolean shareResult) {
            onShareResult(shareResult);
        }
    }

    /**
     * Run by the tasks on the UI thread only after a successful result.
     */
    public interface CompletionCallback {
        void onCompleted();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key cancels loading on whatever adapter the list currently shows before normal
        // back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RecordListAdapter2 adapter = (RecordListAdapter2) listView.getAdapter();
            if (adapter != null)
                adapter.cancelLoading();
        }
        return super.onKeyDown(keyCode, event);
    }

    class LoadDataTask extends AsyncTask<String, Long, Void>
    {
        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the calling thread before the background step, so updateHeader
            // sets balanceDate, initDate and balanceAmount before loadInBackground reads them. The
            // previous load is cancelled and the placeholder is shown meanwhile.
            updateHeader();
            showDateRange();
            if (loadedAdapter != null)
                loadedAdapter.cancelLoading();

            listView.setAdapter(listAdapter);
        }

        protected void onDataLoaded(Void result) {
            // If loading produced no adapter, the placeholder stays.
            if (loadedAdapter != null)
                listView.setAdapter(loadedAdapter);
        }

        @Override
        protected Void doInBackground(String... p) {
            return loadInBackground(p);
        }

        protected Void loadInBackground(String... p) {
            // Builds the adapter off the UI thread from the current range and summary fields.
            loadedAdapter = null;

            boolean isShared = (accountType != localAccountType);
            loadedAdapter = new RecordListAdapter2(AccountDetailActivity.this, accountId, rangeStart, rangeEnd,
                    balanceDate, initDate, balanceAmount, RecordFragment.countFutureRecords, isShared, sharedEmail);
            // Shared accounts get no add row, which keeps the list's click handler from treating
            // their last row as the add item.
            if (accountType == sharedAccountType)
                loadedAdapter.setShowAddItem(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onDataLoaded(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        AppUtils.trackEvent(this, MoneyUtils.startAction, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Selecting a tab keeps the current calendar, so switching from year to month shows the
        // month that calendar falls in.
        selectTab(tab.getPosition());
    }

    int tabPosition = 0;
    void selectTab(int position) {
        // Year and month positions recompute the range from calendar; any other position keeps the
        // old range.
        switch (position) {
            case periodYear:
                setYearRange();
                break;
            case periodMonth:
                setMonthRange();
                break;
            default:
                break;
        }
        tabPosition = position;
        // The reload waits until listView exists, since tabs can be selected during initActionBar
        // before initList runs.
        if (listView != null) {
            reloadData();
        }
    }

    void setYearRange() {
        // Takes the year of calendar, so a calendar anywhere in year Y gives Y0101 to Y1231.
        String now = MoneyUtils.formatYyyyMmdd(calendar);
        String year = now.substring(0, 4);
        rangeStart = year + "0101";
        rangeEnd = year + "1231";
    }

    void setMonthRange() {
        // getMonthRange is given the account's getWeight value raised to at least 1. When that
        // value is positive, both ends are moved forward one day.
        MoneyUtils.DateRange range = MoneyUtils.getMonthRange(MoneyUtils.parseIntSafe(MoneyUtils.formatYyyyMmdd(calendar)),
                this, Math.max(accountCursor.getWeight(0), 1));
        if (accountCursor.getWeight(0) > 0) {
            rangeStart = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(range.startDate), 1);
            rangeEnd = MoneyUtils.shiftDays(MoneyUtils.parseIntSafe(range.endDate), 1);
        } else {
            rangeStart = range.startDate;
            rangeEnd = range.endDate;
        }
    }

    /**
     * Reference date for the range: tapping the date text resets it to now, and the previous and
     * next buttons move it by one period.
     */
    Calendar calendar = Calendar.getInstance();

    final int stepForward = 1;
    final int stepBackward = -1;

    private void initDateSwitcher() {
        dateSwitcher = (RelativeLayout) findViewById(R.id.dateSwitcher);
        dateText = (TextView) findViewById(R.id.date_text_view);
        previousButton = (ImageButton) findViewById(R.id.previous_month);
        nextButton = (ImageButton) findViewById(R.id.next_month);

        // Shown until LoadDataTask's first onPreExecute calls showDateRange.
        dateText.setText(MoneyUtils.formatDateString("20150809")
                + "～" + MoneyUtils.formatDateString("20150831"));

        ImageView previousView = (ImageView) findViewById(R.id.previous_month_image);
        ImageView nextView = (ImageView) findViewById(R.id.next_month_image);
        TouchEffects.attachPressImage(previousButton, previousView, R.drawable.forward_button_active);
        TouchEffects.attachPressImage(nextButton, nextView, R.drawable.backward_button_active);

        dateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // This listener replaces the empty one above. Tapping the date resets calendar to now and
        // rebuilds the current tab's range, which also reloads.
        dateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                calendar = Calendar.getInstance();
                selectTab(tabPosition);
            }
        });
        // Next and previous move calendar by one period, then rebuild the range for the current
        // tab and reload.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shiftDate(stepForward);
                selectTab(tabPosition);
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shiftDate(stepBackward);
                selectTab(tabPosition);
            }
        });
    }

    void shiftDate(int increase) {
        // Steps by one year, one month, seven days or one day depending on tabPosition.
        // Calendar.add clamps the day, so the 31st moved one month into a 30-day month lands on
        // the 30th.
        switch (tabPosition) {
            case periodYear:
                calendar.add(Calendar.YEAR, 1 * increase);
                break;
            case periodMonth:
                calendar.add(Calendar.MONTH, 1 * increase);
                break;
            case periodWeek:
                calendar.add(Calendar.DAY_OF_MONTH, 7 * increase);
                break;
            case periodDay:
                calendar.add(Calendar.DAY_OF_MONTH, 1 * increase);
                break;
        }
    }

    void initGestureDetector() {
        // The detector fed by dispatchTouchEvent reports flings to FlingListener, which changes
        // tabs.
        gestureDetector = new GestureDetector(this, new FlingListener());
    }

}
