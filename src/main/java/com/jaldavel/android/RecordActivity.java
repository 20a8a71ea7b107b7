/*
 * Hosts the record screen: a day/week/month/year spinner in the action bar and a side drawer
 * around a RecordFragment that does the actual listing. Spinner selections and most options-menu
 * items are forwarded to that fragment, looked up fresh on each call through getRecordFragment,
 * and each is also reported through AppUtils.trackEvent. onCreate has to build the action bar and
 * drawer before onResume restores the saved spinner position. A manual sync reports success back
 * through refreshCallback to the fragment's own callback.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.AutoSyncHelper;
import unnamed.DrawerAdapter;
import unnamed.DrawerItem;
import unnamed.FirstRunState;
import unnamed.GoogleAccountPrefs;
import unnamed.HomeIndexPrefs;
import unnamed.MoneyUtils;
import unnamed.NavigationAdapter;
import unnamed.NavigationDrawerListener;
import unnamed.SyncCallback;

public class RecordActivity extends AppCompatActivity implements ActionBar.OnNavigationListener {

	// Navigation index
	final int dayIndex = 0;
	final int weekIndex = 1;
	final int monthIndex = 2;
	final int yearIndex = 3;
	final int accountIndex = 4;

	/**
	 * Forwards a finished sync to the fragment's callback so the fragment can refresh. The
	 * fragment is looked up when the sync completes, not when it starts.
	 */
	private SyncCallback refreshCallback = new SyncCallback() {

		@Override
		public void onSuccess() {
			getRecordFragment().refreshCallback.onSuccess();
		}

	};

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before setupDrawer, which looks up drawer_layout and
        // list_slidermenu in that layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);

        setupNavigation();
        setupDrawer();
        if (FirstRunState.getStage(this) == 0) AppUtils.handleFirstLaunch(this); // intro and upgrade message on the first run
    }

    @Override
    public void onResume() {
        super.onResume();
        MoneyUtils.applyActionBarColor(this);
        // Shows the period the fragment restored (LAST_DIMENSION_KEY, same day..year order).
        getSupportActionBar().setSelectedNavigationItem(PreferenceManager.getDefaultSharedPreferences(this).getInt("LAST_DIMENSION_KEY", 0));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_record, menu);

		// The sync item exists in the menu resource but is shown only when AppUtils.isSyncEnabled
		// allows it.
		menu.findItem(R.id.menu_sync).setVisible(AppUtils.isSyncEnabled(this));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		// Spinner positions follow the order of the items added in setupNavigation: 0 is day
		// through 3 is year. The index fields must stay final with constant initializers so they
		// can serve as case labels.
		switch (itemPosition) {
		case dayIndex:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "day dim");
			getRecordFragment().selectDay();
			break;
		case weekIndex:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "week dim");
			getRecordFragment().selectWeek();
			break;
		case monthIndex:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "month dim");
			getRecordFragment().selectMonth();
			break;
		case yearIndex:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "year dim");
			getRecordFragment().selectYear();
			break;
		case accountIndex:

			AppUtils.trackEvent(this, MoneyUtils.pressAction, "account dim");
			break;

		}
		// Returns false in every case.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_filter:
			getRecordFragment().showFilterDialog(null);
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "filter");
			return true;


		case R.id.menu_sort:
			getRecordFragment().openSettings();
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "filter");
			return true;

		case R.id.menu_sync:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_sync");
			syncData();
			return true;


		case R.id.menu_summary:
			getRecordFragment().toggleSummary(null);
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "hideOverview");
			return true;


		case R.id.menu_calendar:

			// AppUtils.enabledByDefault picks the date-picker dialog; otherwise the fragment opens
			// its calendar view.
			if (AppUtils.enabledByDefault) {
				getRecordFragment().showDatePicker();
			} else {
				getRecordFragment().openCalendarView();
			}

			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_calendar");
			return true;

		case R.id.menu_share:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_share");
			shareApp();

			return true;
		case R.id.menu_review:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_review");
			rateApp();

			return true;

		case R.id.menu_set_account_view_as_home:
			// The home index is stored before AccountManagement starts, and finish() keeps Back
			// from returning here.
			HomeIndexPrefs.setHomeIndex(this, 1);
			startActivity(new Intent(this, AccountManagement.class));
			finish();
			return true;

		case android.R.id.home:
			// The home button opens and closes the navigation drawer.
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

    private void setupNavigation() {
        // The action bar colour is applied here at creation and again in each onResume.
        MoneyUtils.applyActionBarColor(this);
        ActionBar mActionBar = getSupportActionBar();
        // The title is hidden because the list-mode spinner takes its place in the action bar.
        mActionBar.setDisplayShowTitleEnabled(false);

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        ArrayList<NavigationAdapter.NavItem> mListItem = new ArrayList<>();
        mListItem.add(new NavigationAdapter.NavItem(getResources().getString(R.string.day), 0));
        mListItem.add(new NavigationAdapter.NavItem(getResources().getString(R.string.week), 0));
        mListItem.add(new NavigationAdapter.NavItem(getResources()
                .getString(R.string.month), 0));
        mListItem.add(new NavigationAdapter.NavItem(getResources()
                .getString(R.string.year), 0));

        NavigationAdapter mSpinnerAdapter = new NavigationAdapter(
                getApplicationContext(), mListItem);
        // This activity is the navigation listener, so spinner changes arrive in
        // onNavigationItemSelected.
        mActionBar
                .setListNavigationCallbacks(mSpinnerAdapter, this);


        // Showing home-as-up with the drawer icon makes the home button send android.R.id.home,
        // which onOptionsItemSelected uses to toggle the drawer.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);

        mActionBar.setHomeButtonEnabled(true);

    }

    /**
     * The drawer's entries; the third DrawerItem argument is the id NavigationDrawerListener opens
     * a screen by, and an entry without an icon is a divider.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        ArrayList<DrawerItem> items = new ArrayList<>();
        items.add(new DrawerItem(getString(R.string.search), R.drawable.search, 1200));
        // An entry built with no title, icon 0 and id 0 is a divider.
        items.add(new DrawerItem(null, 0, 0));
        items.add(new DrawerItem(getString(R.string.account_title), R.drawable.bank, 100));
        items.add(new DrawerItem(getString(R.string.budget), R.drawable.battery100, 200));
        items.add(new DrawerItem(getString(R.string.cat_title), R.drawable.icon4, 400));
        items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_statistics), R.drawable.bar_chart, 300));
        items.add(new DrawerItem(getString(R.string.e_invoice), R.drawable.einvoice, 1500));
        items.add(new DrawerItem(getString(R.string.income_tax), R.drawable.icon, 1400));
        items.add(new DrawerItem(getString(R.string.loan), R.drawable.icon, 450));
        items.add(new DrawerItem(null, 0, 0));
        items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_settings), R.drawable.system_config_boot, 600));
        items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_export), R.drawable.folder_downloads, 500));
        items.add(new DrawerItem(null, 0, 0));
        items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_about_us), R.drawable.widget_icon, 700));
        String lan = getResources().getString(R.string.lan).toString();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The expression parses as (QUESTION_KEY && lan is "ZH") ? true : false. QUESTION_KEY
        // defaults to true, so a missing preference alone does not hide the extra entries.
        boolean showQuestion = sharedPreferences.getBoolean("QUESTION_KEY", true) && lan.equals("ZH") ? true : false;
        if (showQuestion)
        {
            // The goods entry needs TWD as the database currency and either enabledByDefault or
            // SHOW_GOOD_KEY, which defaults to true. It is added before the questionnaire entry,
            // so it appears above it. The questionnaire entry needs only showQuestion.
            if (MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()).equals("TWD"))
            {
                SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                boolean showGood_key = pfs.getBoolean("SHOW_GOOD_KEY", true);
                if (AppUtils.enabledByDefault || showGood_key)
                {
                    items.add(new DrawerItem(getString(R.string.goods), R.drawable.rating, 460));
                }
            }
            items.add(new DrawerItem(getString(R.string.questionaries), R.drawable.help_blue, 800));
        }
        drawerList.setAdapter(new DrawerAdapter(this, items));
        // Drawer clicks go to NavigationDrawerListener, which receives the layout and list so it
        // can close the drawer itself.
        drawerList.setOnItemClickListener(new NavigationDrawerListener(this, drawerLayout, drawerList));
    }


	/**
	 * Share App
	 */
	private void shareApp() {

		try {
			final String marketUrl = "https://play.google.com/store/apps/details?id=";
			String subject = getResources().getString(R.string.app_name);
			String body = getResources().getString(R.string.share_msg);

			// Builds a plain-text share. The body is a newline, the share message, a blank line,
			// then the store URL followed by this package name and a blank line. Any exception,
			// including one from startActivity, is caught and ignored.
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			String packageName = getPackageName();
			body = "\n" + body + "\n\n";
			body += marketUrl + packageName + "\n\n";
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			startActivity(Intent.createChooser(sharingIntent, "Choose one"));

		} catch (Exception e) {
		}

	}

	private void rateApp() {
		String packageName = getPackageName();
		try {
			// Tries the market: scheme first. If no installed app handles it,
			// ActivityNotFoundException falls back to the http store page with the same package
			// id.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		}
		catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	private void syncData(){
		String googleAccountMail = GoogleAccountPrefs
				.getGoogleMail(PreferenceManager.getDefaultSharedPreferences(this));
		// A stored Google account email means an account was already chosen, so the sync runs at
		// once with the image count, account, database and helper. Without one, the account
		// chooser is shown instead and no sync starts here.
		if (googleAccountMail != null) {
			AutoSyncHelper.syncAndUpload(this, refreshCallback, DatabaseManager.getInstance().countImages(), AutoSyncHelper.getGoogleAccount(this), DatabaseManager.getInstance().getDatabase(),
					DatabaseManager.getInstance().getDatabaseHelper());
		} else {
			AutoSyncHelper.chooseGoogleAccount(this);
		}
	}

	private RecordFragment getRecordFragment() {
		// Looks the fragment up on every call instead of caching it, so each caller gets whatever
		// fragment currently fills main_view_fragment.
		RecordFragment fragment = (RecordFragment) getSupportFragmentManager()
				.findFragmentById(R.id.main_view_fragment);
		return fragment;
	}

}
