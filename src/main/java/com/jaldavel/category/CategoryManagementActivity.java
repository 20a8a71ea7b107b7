/*
 * Shows categories in three swipeable tabs (expense, income, transfer), each a
 * CategoryManagementFragment for one cashflow type. Tab taps move the pager and pager swipes
 * select the tab, so both always point at the same page. Every menu and button action is forwarded
 * to the fragment of the current page, found by the tag the pager adapter gives it. A helper
 * object is created in onCreate and follows the activity's pause, resume and destroy.
 */
package com.jaldavel.category;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jaldavel.android.R;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.CategoryManagementFragment;
import unnamed.MoneyUtils;

public class CategoryManagementActivity extends AppCompatActivity implements ActionBar.TabListener{


	
	private ActionBar actionBar;
	private ViewPager pager;
	/**
	 * Built once in onCreate; its item ids form the fragment tags that getFragmentAt looks up.
	 */
	private CategoryPagerAdapter pagerAdapter;
	AdManager helper=null;
	
	
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_management_activity);
		
		initHelper();
		
		MoneyUtils.lockScreenOrientation(this);

		pager = (ViewPager) findViewById(R.id.pager);
		actionBar = getSupportActionBar();

		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.GRAY));

		pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		
		// Tab order must match the adapter's positions: 0 expense, 1 income, 2 transfer.
		String[] tabLabels = new String[] {
				getResources().getString(R.string.expense),
				getResources().getString(R.string.income),
				getResources().getString(R.string.transfer) };
		
		for(String label : tabLabels){
		    ActionBar.Tab tab = actionBar.newTab().setText(label).setTabListener(this);
		    actionBar.addTab(tab);
		}
		
		// Keeps the tab bar in step with swipes; onTabSelected does the reverse by moving the
		// pager.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
        });
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        
        String title = getResources().getString(R.string.cat_title);
        actionBar.setTitle(title);
        actionBar.setIcon(R.drawable.icon4);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

	}
	
	void initHelper()
	{
		helper = new AdManager(this);
		helper.init();
	}
	

	
	/*================= action bar and menu implementation=========================*/	
	
	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
	}
	
	/**
	 * Also called from the menu with a null view, so the view argument is not used.
	 */
	public void addNewClick(View arg0) {
		((CategoryManagementFragment)getFragmentAt(pager.getCurrentItem())).addNewClick(this);
	}
	
	public void clickSort(View arg0) {
		((CategoryManagementFragment)getFragmentAt(pager.getCurrentItem())).clickSort(this);
	}

	/**
	 * The sort screen is started from this activity (request 102), so its result is handed to the
	 * fragment of the sorted tab, which reloads its grid.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 102, the sort screen, is forwarded, and only to the page showing now, which
		// is assumed to be the tab that was sorted.
		if (requestCode == 102) {
			getFragmentAt(pager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
		}
	}

	
	public Fragment getFragmentAt(int index) {
	    // Rebuilds the tag that FragmentPagerAdapter gives its fragments, "android:switcher:" plus
	    // the pager view id plus the item id, which is the position since getItemId is not
	    // overridden; for page 1 this is "android:switcher:<pager id>:1". It returns null for a
	    // page whose fragment has not been created yet.
	    return getSupportFragmentManager().findFragmentByTag( "android:switcher:" + pager.getId() + ":" + pagerAdapter.getItemId(index) );
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		((CategoryManagementFragment)getFragmentAt(pager.getCurrentItem())).onContextItemSelected(item);
		
	    // The click is always reported as handled, whatever the fragment did with it.
	    return true;
	  
	};
	  
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.category_management, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retVal = true;
		
		int id = item.getItemId();
		
		switch (id) {
		// Up acts the same as the back key.
		case android.R.id.home:	
		    this.onBackPressed();
			break;
		case R.id.menu_sort:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_sort");
			this.clickSort(null);
			break;
		case R.id.menu_new:
			AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_new");
			this.addNewClick(null);
			break;
		// The three icon-set items open the picker for that set on the current tab's fragment.
		case R.id.action_default_icon:
			this.selectDefaultIcon();
			break;
		case R.id.action_bear_icon:
			this.selectBearIcon();
			break;
		case R.id.action_ball_icon:
			this.selectBallIcon();
			break;
		default:
			retVal=super.onOptionsItemSelected(item);
			break;
		}


		return retVal;
	}


	
	/*====== adpater implementation=========================*/

	public class CategoryPagerAdapter extends FragmentPagerAdapter {

		public CategoryPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		/**
		 * Position 0 gets cashflowType 20, 1 gets 10 and 2 gets 30, matching the tab labels; any
		 * other position yields null, which getCount of 3 keeps from being asked for.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			
			switch (position) {
			case 0:
				fragment = new CategoryManagementFragment();
				((CategoryManagementFragment) fragment).cashflowType = 20;
				break;
			case 1:
				fragment = new CategoryManagementFragment();
				((CategoryManagementFragment) fragment).cashflowType = 10;
				break;
			case 2:
				fragment = new CategoryManagementFragment();
				((CategoryManagementFragment) fragment).cashflowType = 30;
				break;
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
	
	  /**
	   * The helper is paused before the superclass call here and resumed before it in onResume.
	   */
	  @Override
	  public void onPause() {

	    if(helper!=null) helper.pause();
	    super.onPause();

	  }
	  

	  /**
	   * Bear set is type 200; the ball set below is 300 and the default set 100, the same codes
	   * the icon list screen reads.
	   */
	  void selectBearIcon() {
		  
		  CategoryManagementFragment fr = (CategoryManagementFragment)getFragmentAt(pager.getCurrentItem());

		  fr.openIconPickerType200();
	  }


	void selectBallIcon() {

		CategoryManagementFragment fr = (CategoryManagementFragment)getFragmentAt(pager.getCurrentItem());

		fr.openIconPickerType300();
	}
	
	void selectDefaultIcon() {
		  
		  CategoryManagementFragment fr = (CategoryManagementFragment)getFragmentAt(pager.getCurrentItem());

		  fr.openIconPickerType100();
	  }
	  
	
	@Override
	  protected void onResume() {

	    if(helper!=null) helper.resume();
	    super.onResume();
	  
	  }
	  
	  
	  @Override
	  public void onDestroy() {

		  // Null check covers the case where onCreate ended before initHelper ran.
		  if(helper!=null) helper.destroy();
		  super.onDestroy();

	  }

}
