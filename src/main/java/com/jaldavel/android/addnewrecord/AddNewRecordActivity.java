/*
 * Hosts a three-page form for entering an expense, income or transfer record, and relays
 * activity-level events to the record fragments it holds. onCreate opens the shared database and
 * then builds the toolbar, tabs and pager in that order. Two intent extras choose the payment id
 * handed to the pager adapter and the page shown first. The public notify, dispatch and broadcast
 * methods each walk the support fragment manager's list and call one hook on every fragment. Back
 * press and QR scanning act on the visible page only, and the field-settings dialog rebuilds every
 * page.
 */
package com.jaldavel.android.addnewrecord;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.AmActionBarActivity;
import com.jaldavel.android.R;

import java.util.List;
import java.util.Locale;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.BaseAddNewRecordFragment;
import unnamed.FilterDialog;
import unnamed.RecordPagerAdapter;

public class AddNewRecordActivity extends AmActionBarActivity {
    /**
     * Constant order matches the tab order in setupTabs and the mapping in getInitialTabIndex,
     * which is EXPEND to 0, INCOME to 1 and anything else to 2.
     */
    public static enum RecordType {
        EXPEND, // 支出
        INCOME, // 收入
        TRANSFER // 轉帳
    }

    /**
     * These keys go to FilterDialog in onFieldsSetting, paired by index with label and icon
     * resources.
     */
    private static String showCategoryKey = "SHOW_CATEGORY_KEY";
    private static String showAccountKey = "SHOW_ACCOUNT_KEY";
    private static String showProjectKey = "SHOW_PROJECT_KEY";
    private static String showPayeeKey = "SHOW_PAYEE_KEY";
    private static String showPayerKey = "SHOW_PAYER_KEY";
    private static String showPeriodKey = "SHOW_PERIOD_KEY";
    private static String showRemarkKey = "SHOW_REMARK_KEY";
    private static String showFeeKey = "SHOW_FEE_KEY";

    private static String showStatusKey = "SHOW_STATUS_KEY";

    /**
     * Tabs and pager drive each other: selecting a tab moves the pager, and a page-change listener
     * moves the tab highlight.
     */
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 開啟資料庫
        DatabaseManager.getInstance().openDatabase(this);

        // The database is opened before the views and pager are built, since the fragments and the
        // options menu read from DatabaseManager. onDestroy passes close=false, so the handle the
        // home screen shares stays open.
        setContentView(R.layout.activity_add_new_record);

        // setupTabs must run before setupViewPager, which hands tabLayout to its page-change
        // listener; the tab listener reads viewPager only later, when a tab is selected.
        setupToolbar();
        setupTabs();
        setupViewPager();

        // 如果有顯示廣告，紀錄目前廣告數量
        incrementAdCount();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics
        EasyTracker.getInstance(this).activityStart(this);
        AppUtils.trackEvent(this, MoneyUtils.startAction, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Google Analytics
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        // 關閉資料庫
        AppUtils.closeDatabase(this, DatabaseManager.getInstance(), false);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_new_record, menu);

        // The scan item starts hidden and is shown when the default locale equals Locale.TAIWAN or
        // the stored currency code is "TWD". For example, an en_US locale with TWD currency still
        // shows it.
        MenuItem item = menu.findItem(R.id.action_scan_qrcode);
        item.setVisible(false);

        // 僅在台灣顯示載具掃描
        if (Locale.getDefault().equals(Locale.TAIWAN)
                || MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()).equals("TWD"))
            item.setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_settings");
                // onFieldsSetting never reads its View argument, so null is enough here.
                onFieldsSetting(null);
                return true;
            case android.R.id.home:
                // The up arrow goes through onBackPressed so that an open calculator is closed
                // first, instead of leaving the screen.
                onBackPressed();
                return true;
            case R.id.action_scan_qrcode:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "scan_qr_code");
                startQrScan();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        BaseAddNewRecordFragment fragment = getCurrentFragment();

        // 如果有顯示小算盤，只關閉它
        if (fragment.isCalculatorShown()) {
            notifyBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 關閉小算盤
     */
    public void notifyBackPressed() {
        // Every fragment held by the support fragment manager is cast to BaseAddNewRecordFragment. Any
        // other fragment attached to this activity would make this loop, and the other broadcast
        // loops, throw ClassCastException.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;

            baseF.hideCalculator();
        }
    }

    /**
     * 當Tab改變時通知更新
     */
    public void notifyRecordTypeChanged(RecordType newRecordType) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            RecordType type = baseF.getRecordType();

            // Only fragments of a different type are reset, so the page for the new type keeps its
            // input. For example, switching to INCOME resets the EXPEND and TRANSFER pages.
            if (type != newRecordType)
                baseF.onRecordReset();
        }
    }

    /**
     * 當小算盤的按鈕被點擊時通知
     */
    public void clickAllCalculator(View view) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // Each calculator click is delivered to every attached fragment, not only the visible
        // page.
        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            baseF.forwardCalculatorClick(view);
        }
    }

    /**
     * 當貨幣匯率改變時，通知需要更新
     */
    public void broadcastPair(String from, String to) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            baseF.onCurrencyRateChanged(from, to);
        }
    }

    /**
     * 前送照相後回傳的結果
     */
    public void dispatchActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // Every fragment gets the same request and result codes; matching them is left to each
        // fragment's onCameraResult.
        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            baseF.onCameraResult(requestCode, resultCode, data);
        }
    }

    /**
     * 更新Fragment，取消照片
     */
    public void refreshFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            // Clears the camera image on every page, not just the current one.
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            baseF.clearCameraImage();
        }
    }

    /**
     * 前送拍照後要開啟底部面板的訊號
     */
    public void dispatchInt(int requestCode) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            baseF.openCameraImage(requestCode);
        }
    }

    /**
     * 更新Fragment
     */
    public void notifyFragmentsUpdate() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment f : fragments) {
            BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
            baseF.resetForm();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_add_new_record_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.activity_add_new_record_tab_layout);

        // Tab positions are used directly as pager indexes and as RecordType positions, so these
        // three must stay in this order.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.expense)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.income)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.transfer)));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab position and pager index are the same number.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.activity_add_new_record_view_pager);

        RecordPagerAdapter adapter = new RecordPagerAdapter(getSupportFragmentManager(),
                getPaymentId(),
                getInitialTabIndex());
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps all of them attached, so the broadcast loops reach
        // every record type rather than only the current page's neighbours.
        viewPager.setOffscreenPageLimit(2);
        // Clearing first guarantees a single tab-sync listener on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // The same intent value is read twice: once for the adapter and once for the page shown.
        viewPager.setCurrentItem(getInitialTabIndex());
    }

    /**
     * 處理Ad count
     */
    private void incrementAdCount() {
        // Counting happens only when AppUtils.enabledByDefault is set; commit writes
        // synchronously.
        if (AppUtils.enabledByDefault) {
            int maxAdCount = 20;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            int adCount = prefs.getInt("ADD_NEW_RECORD_SHOW_AD_COUNT_KEY2", 0);

            // 如果超過20次廣告就不要再累增了
            if (adCount < maxAdCount) {
                prefs.edit().putInt("ADD_NEW_RECORD_SHOW_AD_COUNT_KEY2", adCount + 1).commit();
            }
        }
    }

    private int getPaymentId() {
        Intent intent = getIntent();
        // A missing extra yields payment id 0.
        return intent.getIntExtra("EXTRA_INT_PAYMENT_ID", 0);
    }

    private int getInitialTabIndex() {
        Intent intent = getIntent();
        // A missing extra leaves null, which falls back to EXPEND and tab 0; TRANSFER gives tab 2.
        RecordType recordType = (RecordType) intent.getSerializableExtra("EXTRA_SERIALIZABLE_TYPE_DIM");
        if (null == recordType)
            recordType = RecordType.EXPEND;

        int tab = 0;
        if (recordType == RecordType.EXPEND) {
            tab = 0;
        } else if (recordType == RecordType.INCOME) {
            tab = 1;
        } else {
            tab = 2;
        }

        return tab;
    }

    public BaseAddNewRecordFragment getCurrentFragment() {
        RecordPagerAdapter adapter = (RecordPagerAdapter) viewPager.getAdapter();
        BaseAddNewRecordFragment fragment = (BaseAddNewRecordFragment) adapter.getCurrentFragment();

        return fragment;
    }

    /**
     * 開始Scan QR Code（台灣發票）
     */
    private void startQrScan() {
        // Only the visible page's fragment opens the scanner.
        getCurrentFragment().openQrcodeScanner();
    }

    /**
     * 欄位設定
     */
    public void onFieldsSetting(View view) {
        // keys, strs and icons are parallel arrays: index i of each describes one field (index 4
        // is the fee key, label and icon), so all three must keep the same length and order.
        final String[] keys = new String[]{
                    showProjectKey,
                    showPayeeKey,
                    showPayerKey,
                    showPeriodKey,
                    showFeeKey,
                    showRemarkKey,
                    showStatusKey};
        final int[] strs = new int[]{
                    R.string.project,
                    R.string.payee,
                    R.string.payer,
                    R.string.period,
                    R.string.fee,
                    R.string.detail_record_remark,
                    R.string.status};
        final int[] icons = new int[]{
                    R.drawable.project,
                    R.drawable.payee,
                    R.drawable.payer,
                    R.drawable.periodic,
                    R.drawable.fee,
                    R.drawable.note,
                    R.drawable.status};
        FilterDialog.FilterListener listener = new FilterDialog.FilterListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onOK() {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();

                for (Fragment f : fragments) {
                    BaseAddNewRecordFragment baseF = (BaseAddNewRecordFragment) f;
                    // Confirming makes every page rebuild its field list; cancelling changes
                    // nothing.
                    baseF.setupListView();
                }
            }
        };
        final FilterDialog dlg = new FilterDialog(AddNewRecordActivity.this, R.style.FullHeightDialog, keys, strs, icons, listener);
        dlg.show();
    }
}
