/*
 * Runs the app's main screen. On creation it either shows a password prompt or builds the main
 * view. The main view has list navigation for day, week, month and year, a side drawer of feature
 * entries, and, in the free edition, an ad banner and a pro button. Action-bar, drawer and
 * back-key events go to the main fragment or start other activities. The static
 * AppUtils.sessionStarted flag decides whether the prompt appears: setupMainView sets it and a
 * back exit without confirmation clears it. Static accessors let helper listener classes reach
 * this activity's private fields and methods.
 */
package com.jaldavel.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaldavel.category.CategoryManagementActivity;
import com.jaldavel.search.SearchViewActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import unnamed.DatabaseBackup;
import unnamed.MoneyUtils;
import unnamed.ActivityCallback;
import unnamed.MainSyncCallback;
import unnamed.PasswordConfirmListener;
import unnamed.EmailSendListener;
import unnamed.PasswordFocusListener;
import unnamed.DrawerToggleHelper;
import unnamed.ExitConfirmListener;
import unnamed.PreferenceMigrationTask;
import unnamed.AdStatusTask;
import unnamed.AdListenerImpl;
import unnamed.BannerClickListener;
import unnamed.PasswordAbcListener;
import unnamed.PasswordNumericListener;
import unnamed.ShowPasswordCheckListener;
import unnamed.ExitButtonListener;
import unnamed.DrawerItemClickListener;
import unnamed.DrawerItem;
import unnamed.DrawerAdapter;
import unnamed.NavigationAdapter;
import unnamed.NavigationItem;
import unnamed.AppUtils;
import unnamed.SessionManager;
import unnamed.DatabaseManager;

public class MainActivity extends ActionBarActivity implements ActionBar.OnNavigationListener
{
	/**
	 * Drawer, list and content views are looked up only in setupMainView, so they stay null while
	 * the password dialog is showing.
	 */
	private DrawerLayout drawerLayout;
    private ListView drawerList;
    private RelativeLayout contentLayout;
    private ArrayList<NavigationItem> navigation_items;
    
    private ArrayList<DrawerItem> drawer_items;
    /**
     * Stays null until setupMainView runs, which is why onPostCreate and onConfigurationChanged
     * check it before use.
     */
    private ActionBarDrawerToggle drawerToggle = null;

    private NavigationAdapter navigation_adapter;
    private DrawerAdapter drawer_adapter;
    
	/**
	 * Handed to DatabaseBackup.sync by onSync when a sync account is already stored.
	 */
	private ActivityCallback syncCallback = new MainSyncCallback(this); 

	private SharedPreferences pfs;
	private ActionBar actionbar;
	
	/**
	 * Starts false for each new instance and changes only through setPasswordVerified.
	 */
	private boolean passwordVerified = false;
	
	private ImageView bannerImage;
	private AdView adView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );	
		
		// Only in debug mode on a build whose fingerprint does not start with "generic" is the
		// device id checked against the list below.
		if(AppUtils.isDebugMode(this) && !Build.FINGERPRINT.startsWith("generic")) {
	         String similarTxt = AppUtils.getDeviceId(this).toLowerCase();
	
	         String [] emuTxt = new String[] {
	        		 "5b6e653d1a3d2a89",
	        		 "b3a3dcb8896e88cd",
	        		 "8fc77e629b63cd6f",
	        		 "95f7c2879ce13ecf",
	        		 "5d426f7011351b4c"
	         };
	         // A match breaks out and the activity stays open. finish() is called only after the
	         // last entry has been checked without a match. An id equal to the third entry stops
	         // at a=2, and an id matching none reaches a=4 and finishes. finish() does not return,
	         // so the rest of onCreate still runs.
	         for(int a=0;a<emuTxt.length;a++){
		         if(similarTxt.equals(emuTxt[a])){
		        	 break;
		         }else{
			         if(a==emuTxt.length-1){
			        	 finish();
			        	 break;
			         }
		         }
	         }
		 } 
		
		// If the separate paid package is installed, free-edition behaviour is switched off: no
		// ads, no pro button, and the calendar opens its full view.
		boolean _is_pro_installed = isAppInstalled("com.andromoney.pro");
		if (_is_pro_installed)
		{
			AppUtils.isFreeVersion = false;
		}
	
		actionbar = getSupportActionBar();
		
		File appDB = new File(getDatabasePath("AndroMoney.db").getAbsolutePath());
		
		try 
		{
			// In debug mode the app database file is streamed out to a file on external storage;
			// otherwise that file is removed. Any failure is printed and startup continues.
			if (AppUtils.isDebugMode(this))
			{
				MoneyUtils.copyStreamToFile(new File("/mnt/sdcard/andromoney/andromoney_test.ab"), new java.io.FileInputStream(appDB));	
			}
			else
			{
				new File("/mnt/sdcard/andromoney/andromoney_test.ab").delete();
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		try 
		{
			// Runs on every start in both modes; a failure is printed and ignored.
			new File("/mnt/sdcard/AndroMoney/test.zz").delete();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean hasPassword = sp.getBoolean("lockWithPassword", false);
		
		

		// The password prompt appears whenever the lock is enabled and no session has started.
		// setupMainView sets sessionStarted, so recreation such as
		// rotation skips the prompt until back-exit clears it.
		if( (hasPassword == true) && (AppUtils.sessionStarted == false)) {
			// A new activity instance, for example after rotation, prompts only if sessionStarted
			// is still false.
			AppUtils.trackEvent(this, AppUtils.eventCategory, "password dialog");
			showPasswordDialog();
		} else {
			setupMainView();
		}
		
		// Runs after either branch, so it also runs while the password dialog is still waiting for
		// input.
		AppUtils.initialize(this);
		
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    // Sets the framework's private permanent-menu-key flag to false, so the action bar
		    // shows its overflow button even on devices with a hardware menu key. If the field is
		    // missing or inaccessible, the exception is printed and the menu keeps default
		    // behaviour.
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Reports whether the package is known to the package manager: a NameNotFoundException means
	 * it is absent. The GET_ACTIVITIES flag only shapes the returned info, which is discarded.
	 */
	private boolean isAppInstalled(String packageName) {
	    PackageManager pm = getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	
	private int getVersionCode()
	{
		// 200 is returned when the package lookup fails; setupMainView compares this code with the
		// stored show_ad value.
		int vCode = 200;
		
		try
		{
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			vCode = info.versionCode;
		}
		catch (Exception e)
		{
			
		}
		
		return vCode;
	}
	
	/**
	 * Shows the ad container and adds a newly created smart-size AdView to it on each call. Both
	 * the ad listener and the banner image's click listener get this activity, and they reach the
	 * banner and ad view through the static getters below.
	 */
	public final void loadAdBanner()
	{			
		findViewById(R.id.adLayout).setVisibility(View.VISIBLE);
		 
		bannerImage = (ImageView) findViewById(R.id.banner_image);
		
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdListener(new AdListenerImpl(this));
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.adLayout);
		layout.addView(adView);
		
		// The emulator and the one listed device are registered as test devices, so ad requests
		// from them receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			    .addTestDevice("5E628936135CBC37F3AD39AED35DA193") 
				.build();
		adView.loadAd(adRequest);		
		bannerImage.setOnClickListener(new BannerClickListener(this));
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main_activity, menu);
		
		// The sync item is made visible whatever isSyncSupported returns.
		AppUtils.isSyncSupported(this);
		
		MenuItem item = menu.findItem(R.id.action_sync);
		
		item.setVisible(true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();	
		
		AppUtils.applySettings(this); 
		// The title display is switched on and then off, leaving the action-bar title hidden after
		// settings are applied.
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		
		// Runs on every resume, so an account chosen in another screen appears on return.
		refreshAccountStatus();
		
	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    // A missing key counts as true, so the screen follows the sensor by default; false locks
	    // orientation.
	    boolean pref = sharedPreferences.getBoolean("SCREEN_ORIENTATION_KEY", true);
	    if (pref)
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    }
	    else
	    {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	    }	    
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle != null)		drawerToggle.syncState();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);

        if(drawerToggle != null)		drawerToggle.onConfigurationChanged(newConfig);
    }

	public final void setupMainView()
	{
		// Set first, so any later recreation of the activity skips the password prompt.
		AppUtils.sessionStarted = true;
		setContentView(R.layout.activity_main); 
		
		int vCode = getVersionCode();
		
		if (AppUtils.isFreeVersion)
		{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			int showAd = sp.getInt("show_ad", 0);
			int gNumber = sp.getInt("SHOW_ADMOB_AD_ON_GN", 0);
			int showCount = sp.getInt("MAIN_VIEW_SHOW_AD_COUNT_KEY", 0);
			
			// Admob ads are flagged on while SHOW_ADMOB_AD_ON_GN is below 10; both values default
			// to 0.
			AppUtils.showAdmobAd = gNumber < 10 ? true : false;
		
			// The banner loads only when the stored show_ad is at least the current version code
			// and the main view has been shown more than 20 times. Until then each call adds one
			// to the count. With a count of 20 this writes 21 and shows nothing; the next call
			// sees 21 > 20 and loads the banner, and the count then stops growing.
			if (showAd >= vCode)
			{
				if (showCount > 20)
				{
					loadAdBanner();			
				}
				else
				{	
					sp.edit().putInt("MAIN_VIEW_SHOW_AD_COUNT_KEY", showCount+1).commit();
				}
			}		
			
			(new Thread(new PreferenceMigrationTask(this, sp))).start();
			(new Thread(new AdStatusTask(this, sp, vCode))).start();
		}		 
		
		pfs = PreferenceManager.getDefaultSharedPreferences(this);
		
		AppUtils.applySettings(this); 		
		
		actionbar.setDisplayShowTitleEnabled(false);
		// The four entries are added in index order 0 to 3, matching the position cases in
		// onNavigationItemSelected.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		navigation_items = new ArrayList<NavigationItem>();
		navigation_items.add(new NavigationItem(getResources().getString(R.string.day), 0));
		navigation_items.add(new NavigationItem(getResources().getString(R.string.week), 0));
		navigation_items.add(new NavigationItem(getResources().getString(R.string.month), 0));
		navigation_items.add(new NavigationItem(getResources().getString(R.string.year), 0));
		navigation_adapter = new NavigationAdapter(getApplicationContext(), navigation_items);
		actionbar.setListNavigationCallbacks(navigation_adapter, this);		
	    actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        contentLayout = (RelativeLayout) findViewById(R.id.relative_layout);
        
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this, (byte) 0));
        drawer_items = new ArrayList<DrawerItem>();
        
        drawerToggle = new DrawerToggleHelper(this, this, drawerLayout, R.drawable.ic_drawer,R.string.app_name, R.string.app_name);        
        // The toggle listens to drawer open and close events and drives the action-bar home icon.
        drawerLayout.setDrawerListener(drawerToggle);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();   
        
        String lan = getResources().getString(R.string.lan).toString();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // && binds tighter than ?:, so this is true only when QUESTION_KEY (default true) is set
        // and the language resource equals "ZH".
        boolean showQuestion = sharedPreferences.getBoolean("QUESTION_KEY", true) && lan.equals("ZH") ? true : false;
        
		drawer_items = new ArrayList<DrawerItem>();	
		// Entries built with a null title and zero icon and id sit between groups. The third
		// argument of each entry is the id that openDrawerTarget switches on.
		drawer_items.add(new DrawerItem(null, 0, 0));
		drawer_items.add(new DrawerItem(getString(R.string.search), R.drawable.search, 1200));	
		drawer_items.add(new DrawerItem(null, 0, 0));
		drawer_items.add(new DrawerItem(getString(R.string.account_title), R.drawable.bank, 100));	
		drawer_items.add(new DrawerItem(getString(R.string.budget), R.drawable.battery100, 200));	
		drawer_items.add(new DrawerItem(getString(R.string.cat_title), R.drawable.icon4, 400));	
		drawer_items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_statistics), R.drawable.bar_chart, 300));	
		drawer_items.add(new DrawerItem(null, 0, 0));
		drawer_items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_settings), R.drawable.system_config_boot, 600));	
		drawer_items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_export), R.drawable.folder_downloads, 500));
		drawer_items.add(new DrawerItem(null, 0, 0));
		drawer_items.add(new DrawerItem(getString(R.string.mainView_optionsMenu_about_us), R.drawable.widget_icon, 700));
		
		if (showQuestion)
		{
			// The goods entry is added only for a TWD main currency, and then only in the free
			// edition or while SHOW_GOOD_KEY (default true) is set.
			if (AppUtils.getMainCurrency(DatabaseManager.getInstance()).equals("TWD"))
			{
				SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
				boolean showGood_key = pfs.getBoolean("SHOW_GOOD_KEY", true);
				if (AppUtils.isFreeVersion || showGood_key)
				{
					drawer_items.add(new DrawerItem(getString(R.string.goods), R.drawable.rating, 460));	
				}
			}
			drawer_items.add(new DrawerItem(getString(R.string.questionaries), R.drawable.help_blue, 800));	
		}
				
		drawer_adapter  = new DrawerAdapter(getApplicationContext(), drawer_items);
		drawerList.setAdapter(drawer_adapter);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted, including the one NotifyingService posts
		// under id 17999.
		notificationManager.cancelAll();
		
		SessionManager.startSession(this);
		// Restores the last chosen range index, defaulting to 0 (day). The value must stay within
		// 0 to 3, the four list entries.
		int last_dimension_key = pfs.getInt("LAST_DIMENSION_KEY", 0);
		actionbar.setSelectedNavigationItem(last_dimension_key);
		
		if (AppUtils.isFreeVersion)
		{
			findViewById(R.id.pro_button).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * onResume calls this even while the password dialog is up and the main layout has not been
	 * set, so the view lookups can fail. The catch prints the error and leaves the screen
	 * unchanged.
	 */
	public final void refreshAccountStatus()
	{
		try
		{
	        SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this);
        	String accountName = GoogleDriveBackup.getAccountName(pfs);
        	
        	if (accountName != null)
        	{
        		findViewById(R.id.account_layout).setVisibility(View.VISIBLE);	
        		TextView tv = (TextView) findViewById(R.id.gmail_account);
        		tv.setText(accountName);
        	}
        	else
        	{
        		findViewById(R.id.account_layout).setVisibility(View.GONE);
        	}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onNavigationItemSelected(int position, long itemId)
	{		
		// The fragment is assumed to be present; it comes from the layout set in setupMainView.
		MainViewFragment cmvf = (MainViewFragment)getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
		
		// Positions 0 to 3 follow the order of navigation_items. Position 4 only records an event,
		// because the list built here has four entries. The method returns false in every case.
		switch (position) 
		{
			case 0:
				AppUtils.trackEvent(this, AppUtils.eventCategory, "day dim");
				cmvf.clickDayButton(null);
				break;
			case 1:
				AppUtils.trackEvent(this, AppUtils.eventCategory, "week dim");
				cmvf.clickWeekButton(null);
				break;
			case 2:
				AppUtils.trackEvent(this, AppUtils.eventCategory, "month dim");
				cmvf.clickMonthButton(null);
				break;
			case 3:
				AppUtils.trackEvent(this, AppUtils.eventCategory, "year dim");
				cmvf.clickYearButton(null);
				break;
			case 4: // Account
				AppUtils.trackEvent(this, AppUtils.eventCategory, "account dim");
				break;
		}
		
		return false;
	}
	
	void onSync()
	{		
		// A stored account name means sync can proceed directly; otherwise the user is asked to
		// pick an account first.
		SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(this); 
		String sync_location = GoogleDriveBackup.getAccountName(pfs);
		if (sync_location != null)
		{
			DatabaseBackup.sync(this, syncCallback);
		}
		else
		{
			DatabaseBackup.chooseAccount(this);	
		}			
	}
	 
	/**
	 * Maps a drawer entry id to its action. Id 100 asks the fragment to open account management;
	 * the other known ids start an activity. An id with no case, such as the 0 of separator rows,
	 * starts nothing. The drawer is closed afterwards in every case.
	 */
	public static void openDrawerTarget(MainActivity activity, int id)
	{
		MainViewFragment frag = (MainViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);		
		Intent i = new Intent();
		
		switch (id)
		{
			case 100:
				// account
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "account_drawer");
				frag.openAccountManagement();
				break;
			case 450:
				// loan
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "loan_drawer");
				i.setClass(activity, LoanQuestion.class);
				activity.startActivity(i);
				break;
			case 200:
				// budget
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "budget_drawer");
				i.setClass(activity, BudgetManagementActivity.class);
				activity.startActivity(i);
				break;
			case 300:
				// statistics
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "report_drawer");
				i.setClass(activity, Statistic.class);
				activity.startActivity(i);
				break;
			case 400:
				// category
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "category_drawer");
				i.setClass(activity, CategoryManagementActivity.class);
				activity.startActivity(i);
				break;
			case 500:
				// import/export
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "data_drawer");
				i.setClass(activity, ImportExport.class);
				activity.startActivity(i);
				break;
			case 600:
				// settings	
				i.setClass(activity, SettingsTabActivity.class);
				activity.startActivity(i);
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "settings_drawer");
				break;
			case 700:
				// about
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "about_drawer");
				i.setClass(activity, AboutUsActivity.class);
				activity.startActivity(i);
				break;
			case 800:
				// help
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "help_drawer");
				i.setClass(activity, HelpActivity.class);
				activity.startActivity(i);
				break;
			case 460:
				// good
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "good");
				i.setClass(activity, GoodActivity.class);
				activity.startActivity(i);
				break;
			case 1200:
				// search
				AppUtils.trackEvent(activity, AppUtils.eventCategory, "search_drawer");
				i.setClass(activity, SearchViewActivity.class);
				activity.startActivity(i);				
				break;
		}
		
		activity.drawerLayout.closeDrawer(activity.contentLayout);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The toggle consumes taps on the home icon to open or close the drawer before the menu
		// ids are checked.
		if (drawerToggle.onOptionsItemSelected(item)) 
		{
            return true;
        }
		
		MainViewFragment cmvf;
		
		switch (item.getItemId()) 
		{						
			case R.id.action_filter:
				// Filter Icon
				AppUtils.trackEvent(this, AppUtils.eventCategory, "filter");
				cmvf = (MainViewFragment) getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);			
				cmvf.showFilterDialog(null);
				return true;
			case R.id.action_calendar:
				// Calendar Icon
				cmvf = (MainViewFragment) getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);			
				
				// The free edition gets the calendar dialog; otherwise the fragment opens its
				// calendar view.
				if (AppUtils.isFreeVersion)
				{
					cmvf.showCalendarDialog();
				}
				else
				{						
					cmvf.openCalendarView();
				}								
				AppUtils.trackEvent(this, AppUtils.eventCategory, "menu_calendar");
				return true;
			case R.id.action_summary:
				//  Summary Icon 				
				AppUtils.trackEvent(this, AppUtils.eventCategory, "hideOverview");
				cmvf = (MainViewFragment)getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
				cmvf.onClick_resize(null);
				return true;
			case R.id.action_sort:
				// Sort Icon
				AppUtils.trackEvent(this, AppUtils.eventCategory, "filter");
				cmvf = (MainViewFragment)getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
				cmvf.launchSettings();
				return true;			
			case R.id.action_menu:
				// Menu Icon
				AppUtils.trackEvent(this, AppUtils.eventCategory, "menu_slide_menu");
				drawerLayout.openDrawer(contentLayout);
				return true;	
			case R.id.action_sync:
				// Sync Icon
				AppUtils.trackEvent(this, AppUtils.eventCategory, "menu_sync");
				cmvf = (MainViewFragment)getSupportFragmentManager().findFragmentById(R.id.main_view_fragment);
				onSync();
				return true;				
			case R.id.action_review:
				// Review
				AppUtils.trackEvent(this, AppUtils.eventCategory, "menu_review");
				String appPackage = getPackageName();
				// Tries the store app's market URI first and falls back to the web page when no
				// activity handles it.
				try {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
				} catch (android.content.ActivityNotFoundException anfe) {
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage)));
				}				
				return true;	
			case R.id.action_share:
				// Share
				AppUtils.trackEvent(this, AppUtils.eventCategory, "menu_share");
				try
				{
					String shareSubject = getResources().getString(R.string.app_name);
					String shareBody = getResources().getString(R.string.share_msg);
					
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
					
					// The text is a newline, the share message, a blank line, then the store link
					// ending in this package name, then a blank line. Any failure while building
					// or starting the chooser is ignored.
					String link_to_app = "\n" + shareBody + "\n\n";
					String download_link_query = "https://play.google.com/store/apps/details?id="; 
					String packagename = getPackageName();
					link_to_app = link_to_app + download_link_query + packagename + "\n\n";
					
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link_to_app);		
					startActivity(Intent.createChooser(sharingIntent, "Choose one"));
				}
				catch (Exception e)
				{
					
				}
				
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown (int keyCode, android.view.KeyEvent event)
	{
		// With LEAVE_CONFIRM_PREF on (the default), the back key is consumed and a confirm dialog
		// is shown. Its listener keeps keyCode and event so it can later pass them to the
		// inherited handling through callSuperOnKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean exit_pref = sharedPreferences.getBoolean("LEAVE_CONFIRM_PREF", true);
			if (exit_pref)
			{
				String message = getResources().getText(R.string.main_exit_program).toString();
				
				ExitConfirmListener listener = new ExitConfirmListener(this, keyCode, event);
					
				AppUtils.showConfirmDialog( 
							MainActivity.this, 
							getResources().getText(R.string.app_name).toString(), 
							message, listener, 1);
				return true;
			}
			else
			{
				// Clearing the flag makes the next creation of this activity ask for the password
				// again if the lock is on.
				AppUtils.sessionStarted = false;
				SessionManager.endSession(this);
			}			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Opens the paid edition's store page, falling back to the web address when no market handler
	 * exists.
	 */
	public void onPro(View view)
	{		
		AppUtils.trackEvent(this, AppUtils.eventCategory, "ad_free button");
		
		try 
		{
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.andromoney.pro")));
		} 
		catch (android.content.ActivityNotFoundException anfe) 
		{
		    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.andromoney.pro")));
		}			
	}
	 
	private void showPasswordDialog()
	{
		final EditText passwordInputView = new EditText(this);
		
        // A visible-password text type is set first; the transformation method applied near the
        // end still masks the characters.
        passwordInputView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
        
		final CheckBox showPassword = new CheckBox(this);
		
		LinearLayout full_container = new LinearLayout(this);
		full_container.setOrientation(LinearLayout.VERTICAL);
		passwordInputView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
							
		full_container.addView(passwordInputView);
		
		LinearLayout checkboxContainer = new LinearLayout(this);
		checkboxContainer.setOrientation(LinearLayout.HORIZONTAL);		
		checkboxContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		checkboxContainer.addView(showPassword);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// 0 means letter input and 1 means the phone keypad. The value doubles as the radio-button
		// index, so the stored choice checks the matching "ABC" or "123" button.
		int method = sp.getInt("PASSWORD_INPUT_TYPE_KEY", 0);
		
		if (method == 1) // 123
		{
			passwordInputView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_PHONE);
		}
		
		RadioButton[] rb  = new RadioButton[2];
		String[] rbLabels = new String[]{"ABC", "123"};
		
		RadioGroup rg = new RadioGroup(this);
		rg.setOrientation(RadioGroup.HORIZONTAL);

		for(int i=0; i<2; i++){
			rb[i]  = new RadioButton(this);
			rg.addView(rb[i]);
			rb[i].setText(rbLabels[i]);
			if(i == method)
				rb[i].setChecked(true);
			else
				rb[i].setChecked(false);
		}
		// Each button's listener gets the input field, the preferences and the checkbox, so it can
		// switch the input type and update state.
		rb[0].setOnClickListener(new PasswordAbcListener(this, passwordInputView, sp, showPassword));
		rb[1].setOnClickListener(new PasswordNumericListener(this, passwordInputView, sp, showPassword));

		rg.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		rg.setGravity(Gravity.RIGHT);
		rg.setPadding(5, 5, 10, 5);

		checkboxContainer.addView(rg);			
		
		full_container.addView(checkboxContainer);
				
		showPassword.setText(R.string.show_password);		
		showPassword.setOnCheckedChangeListener(new ShowPasswordCheckListener(this, showPassword, passwordInputView));
		
		passwordInputView.setTransformationMethod(PasswordTransformationMethod.getInstance());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// The dialog cannot be cancelled, so it closes only through its buttons: exit, confirm
		// (checked by PasswordConfirmListener against the input), or send email.
		builder.setTitle(R.string.main_enter_password)
		       .setView(full_container)
		       .setCancelable(false)
		       .setNegativeButton(R.string.exit, new ExitButtonListener(this))		       
		       .setPositiveButton(R.string.main_confirm, new PasswordConfirmListener(this, passwordInputView))
		       .setNeutralButton("Send Email", new EmailSendListener(this));
		       
		
		AlertDialog dialog = builder.show();
		
		// The focus listener needs the dialog itself, so it is attached only after show() has
		// returned it.
		passwordInputView.setOnFocusChangeListener(new PasswordFocusListener(this, dialog));
	}
	
	/**
	 * Static entry point that lets helper listeners reach the inherited back-key handling.
	 */
	public static boolean callSuperOnKeyDown(MainActivity mainView, int keyCode, KeyEvent event) {
		return mainView.superOnKeyDown(keyCode, event);
	}		

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for any request code are forwarded to the main fragment, which must exist when a
		// result arrives.
		getSupportFragmentManager().findFragmentById(R.id.main_view_fragment).onActivityResult(requestCode, resultCode, data);
	}
		
	public static ImageView getBannerImage(MainActivity m)
	{
		return m.bannerImage;
	}	
	
	public static AdView getAdView(MainActivity m)
	{
		return m.adView;
	}
	
	public static boolean isPasswordVerified(MainActivity m)
	{
		return m.passwordVerified;
	}
	
	/**
	 * Always returns null.
	 */
	public static CharSequence getTitleText(MainActivity m)
	{
		return null;
	}
	
	/**
	 * Always returns null.
	 */
	public static CharSequence getSubtitleText(MainActivity m)
	{
		return null;
	}
	
	/**
	 * Returns the live drawer list, not a copy.
	 */
	public static ArrayList getDrawerItems(MainActivity m)
	{
		return m.drawer_items;
	}
	
	public static void setPasswordVerified(MainActivity m, boolean value)
	{
		m.passwordVerified = true;
	}
	
	public static void setBannerImage(MainActivity m, ImageView value)
	{
		m.bannerImage = value;
	}
	
	public static void promptPassword(MainActivity m)
	{
		m.showPasswordDialog();
	}

	// Lets static callers reach the inherited key handling, bypassing the exit confirmation.
	private boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
