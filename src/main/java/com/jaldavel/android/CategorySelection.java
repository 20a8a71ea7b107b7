/*
 * Lets the user pick a category in the first list and one of its subcategories in the second, for
 * the record type and starting selection given by the intent. onCreate finds the starting category
 * row, builds the matching subcategory adapter and hooks up click, sort and context-menu handling
 * through listener and callback classes that are given this activity. The static fields
 * showUsualOptions, selectedPosition and highlightColor, and the static accessors for private
 * fields, are how those classes share state with the activity. Context menu ids 1 to 4 route
 * modify and delete to the category or subcategory managers, and request code 102 reloads both
 * lists. The ad helper is loaded in onCreate and follows the pause, resume and destroy callbacks.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.category.SubCategoryManagement;

import unnamed.DatabaseManager;
import unnamed.AdHelper;
import unnamed.AnalyticsHelper;
import unnamed.AppUtils;
import unnamed.ButtonStyler;
import unnamed.CategoryAdapter;
import unnamed.CategoryBudget;
import unnamed.CategoryItemClickListener;
import unnamed.CategoryManager;
import unnamed.CategoryModifyCallback;
import unnamed.CategorySelectionCallback;
import unnamed.RefreshCallback;
import unnamed.SelectionCallback;
import unnamed.SortClickListener;
import unnamed.SubCategoryAdapter;
import unnamed.SubCategoryItemClickListener;
import unnamed.SubCategoryModifyCallback;
import unnamed.SubCategorySelectionCallback;

public class CategorySelection extends ActionBarActivity {
	/**
	 * This class provides category selection function it needs categoryId input
	 * to know the current category
	 */
	public CategoryAdapter categoryAdapter;
	public SubCategoryAdapter subCategoryAdapter;
	public ListView categoryListView;
	public ListView subCategoryListView;
	public static boolean showUsualOptions = true;
	/**
	 * Adapter position of the current category row. It is static, so it is shared with the
	 * listener classes and reset to 0 at every onCreate.
	 */
	public static int selectedPosition = 0;
	/**
	 * variables to store interested categories, both for category and sub
	 * category
	 */
	private int categoryId = 0;
	private int subCategoryId = 0;
	private String filterText = "";
	public static int highlightColor = Color.GREEN;
	/**
	 * Record type used to load categories; 20 is also the default when the intent has no TYPE_KEY
	 * extra.
	 */
	private int recordType = 20;

	/**
	 * Callback class
	 */
	private SelectionCallback categoryCallback = new CategorySelectionCallback(
			CategorySelection.this);

	/**
	 * Created once with the activity and handed out through the static getters, so listeners reuse
	 * the same callback objects.
	 */
	private SelectionCallback subCategoryCallback = new SubCategorySelectionCallback(
			CategorySelection.this);
	/**
	 * Advertisement
	 */
	private AdHelper adHelper;

	/**
	 * accessor methods
	 */
	public static void setCategoryId(CategorySelection instance, int categoryId) {
		// Static setters and getters give outside classes access to these private fields through
		// an explicit instance.
		instance.categoryId = categoryId;
	}

	public static int getCategoryId(CategorySelection instance) {
		return instance.categoryId;
	}

	public static void setSubCategoryId(CategorySelection instance, int subCategoryId) {
		instance.subCategoryId = subCategoryId;
	}

	public static void setFilterText(CategorySelection instance, String filterText) {
		instance.filterText = filterText;
	}

	public static String getFilterText(CategorySelection instance) {
		return instance.filterText;
	}

	public static int getRecordType(CategorySelection instance) {
		return instance.recordType;
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsHelper.startSession(this, "YOUR_FLURRY_API_KEY");
		// Send a screen view.
		AnalyticsHelper.logEvent(this.getClass().getSimpleName() + "_" + AppUtils.screenNameSuffix);
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsHelper.endSession(this);
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_selection);
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The flag persisted by the usual-options menu action decides whether adapter position 0
		// is the usual-options row.
		showUsualOptions = preferences.getBoolean("SHOW_USUAL_OPTIONS_KEY",
				true);
		/** Retrieve the category selection intent */
		categoryId = getIntent().getIntExtra(
				"CATEGORY_SEL_ID_KEY", 0);
		subCategoryId = getIntent().getIntExtra(
				"SUBCATEGORY_SEL_ID_KEY", 0);
		recordType = getIntent().getIntExtra("TYPE_KEY",
				20);
		// Stored statically so adapters and listeners can use the same highlight colour without a
		// context.
		highlightColor = getResources().getColor(R.drawable.billgreen);
		/**
		 * initialize list view
		 */
		categoryListView = (ListView) findViewById(R.id.listView1);
		subCategoryListView = (ListView) findViewById(R.id.listView2);
		categoryAdapter = new CategoryAdapter(this, recordType, categoryId);
		selectedPosition = 0;
		// Checks positions 0 to count minus 2; the last position is never compared. With usual
		// options on, position 0 loads the usual subcategories and is kept only if the current
		// subcategory is among them (selectedIndex of 0 or more). Otherwise the search goes on.
		// For example, if category id 7 is at position 3 and its subcategory is not a usual one,
		// the loop passes position 0, matches at position 3, and replaces the adapter. If nothing
		// matches, the usual-options adapter stays and position 0 remains selected.
		for (int i = 0; i < categoryAdapter.getCount() - 1; i++) {
			if (showUsualOptions && i == 0) {
				// Category usual options
				subCategoryAdapter = new SubCategoryAdapter(this, categoryId,
						subCategoryId);
				subCategoryAdapter
						.loadUsualOptions(recordType, categoryAdapter);
				if (subCategoryAdapter.selectedIndex >= 0) {
					selectedPosition = i;
					break;
				}
			} else {
				CategoryBudget item = (CategoryBudget) categoryAdapter
						.getItem(i);
				if (item != null && item.id == categoryId) {
					selectedPosition = i;
					subCategoryAdapter = new SubCategoryAdapter(this,
							categoryId, subCategoryId);
					break;
				}
			}
		}
		// Reached only when the loop built no adapter: usual options are off and no category row
		// matched, or there are fewer than two rows.
		if (subCategoryAdapter == null) {
			subCategoryAdapter = new SubCategoryAdapter(this, categoryId,
					subCategoryId);
		}
		categoryListView.setAdapter(categoryAdapter);
		// Scrolls both lists so the selected rows sit 100 pixels below the top instead of possibly
		// off screen.
		categoryListView.setSelectionFromTop(selectedPosition, 100);
		subCategoryListView.setAdapter(subCategoryAdapter);
		subCategoryListView.setSelectionFromTop(
				subCategoryAdapter.getSelectedPosition(), 100);
		/**
		 * listen to click
		 */
		categoryListView.setOnItemClickListener(new CategoryItemClickListener(
				CategorySelection.this));
		subCategoryListView
				.setOnItemClickListener(new SubCategoryItemClickListener(
						CategorySelection.this));
		ImageButton sortButton = (ImageButton) findViewById(R.id.sort);
		ButtonStyler.applyButtonStyle(sortButton);
		sortButton.setOnClickListener(new SortClickListener(this));
		// Initialize the context menu for two categories
		registerForContextMenu(subCategoryListView);
		registerForContextMenu(categoryListView);
		/**
		 * Initialize Ads
		 */
		adHelper = new AdHelper(this);
		adHelper.loadAd();
		
		AppUtils.applyTheme(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.detail_record_category));
		actionBar.setSubtitle(getResources().getString(R.string.long_press));
		actionBar.setIcon(R.drawable.icon4);
	}

	public static SelectionCallback getCategoryCallback(CategorySelection instance) {
		return instance.categoryCallback;
	}

	public static SelectionCallback getSubCategoryCallback(CategorySelection instance) {
		return instance.subCategoryCallback;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent intent) {
		switch (requestCode) {
		case 102:
			// Runs for request code 102 whatever the result code. It reloads categories first,
			// then reloads the subcategory list from the row at the kept selectedPosition: usual
			// options when that row is position 0 and usual options are shown, otherwise that
			// row's category id.
			categoryAdapter.reload(recordType);
			CategoryBudget item = (CategoryBudget) categoryAdapter
					.getItem(selectedPosition);
			if (showUsualOptions && selectedPosition == 0) {
				subCategoryAdapter.loadUsualOptions(recordType,
						categoryAdapter);
			} else {
				subCategoryAdapter.reload(item.id);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.category_selection, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean back;
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		onBackPressed();
		        back = true;
		        break;
	    	case R.id.action_sort:
	    		back = true;
	    		CategoryManager.clickSort(this,recordType);
	    		break;
	    	case R.id.action_usual_options:
	    		// The toggled flag is saved under the same key onCreate reads, and both adapters
	    		// are notified so the lists redraw with the new setting.
	    		showUsualOptions = !showUsualOptions;
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("SHOW_USUAL_OPTIONS_KEY", showUsualOptions)
						.commit();
				categoryAdapter.notifyDataSetChanged();
				subCategoryAdapter.notifyDataSetChanged();
	    		back = true;
		        break;
	        default:
	            back = super.onOptionsItemSelected(item);
	    }
	    return back;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// New callbacks are built on each selection; refreshCallback is shared by the modify and
		// delete paths.
		boolean success = true;
		RefreshCallback refreshCallback = new RefreshCallback(this);
		CategoryModifyCallback modifyCallback = new CategoryModifyCallback(this);
		SubCategoryModifyCallback subCategoryModifyCallback = new SubCategoryModifyCallback(this);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		// Ids 1 and 2 come from the category list's menu and ids 3 and 4 from the subcategory
		// list's, so info.position indexes the adapter of the list that opened the menu.
		case 1:
			CategoryBudget categoryBudget = (CategoryBudget) categoryAdapter
					.getItem(info.position);
			CategoryManager.modifyCategory(CategorySelection.this,
					DatabaseManager.getInstance(),
					modifyCallback, refreshCallback, categoryBudget,
					AppUtils.getIconId(CategorySelection.this,categoryBudget.iconName));
			break;
		case 2:
			categoryBudget = (CategoryBudget) categoryAdapter
					.getItem(info.position);
			CategoryManager.deleteCategory(CategorySelection.this,
					DatabaseManager.getInstance(), categoryBudget.id,
					refreshCallback);
			break;
		case 3:
			categoryBudget = (CategoryBudget) subCategoryAdapter
					.getItem(info.position);
			// The subcategory item is given the current record type before being modified.
			categoryBudget.type = recordType;
			SubCategoryManagement.modifySubCategory(CategorySelection.this,
					DatabaseManager.getInstance(),
					subCategoryModifyCallback, refreshCallback, categoryBudget,
					categoryBudget.iconId);
			break;
		case 4:
			categoryBudget = (CategoryBudget) subCategoryAdapter
					.getItem(info.position);
			SubCategoryManagement.deleteSubCategory(CategorySelection.this,
					DatabaseManager.getInstance(), categoryBudget.id,
					refreshCallback);
			break;
		default:
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.listView1) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The last category position and, when usual options are shown, position 0 get no
			// menu, so modify and delete are offered only for ordinary category rows.
			if (info.position >= categoryAdapter.getCount() - 1) {
				return;
			}
			if (showUsualOptions && info.position == 0) {
				return;
			}
			CategoryBudget categoryBudget = (CategoryBudget) categoryAdapter
					.getItem(info.position);
			menu.setHeaderTitle(categoryBudget.name);
			menu.add(0, 1, 0,
					R.string.mainView_contextMenu_modify);
			menu.add(0, 2, 0,
					R.string.mainView_contextMenu_delete);
		}
		if (v.getId() == R.id.listView2) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// When the usual-options row is selected, every subcategory row gets a menu. Otherwise
			// the last row is skipped; for example, with a count of 5, position 4 gets none.
			if (showUsualOptions && selectedPosition == 0) {
			} else {
				if (info.position >= subCategoryAdapter.getCount() - 1) {
					return;
				}
			}
			CategoryBudget categoryBudget = (CategoryBudget) subCategoryAdapter
					.getItem(info.position);
			menu.setHeaderTitle(categoryBudget.name);
			menu.add(0, 3, 0,
					R.string.mainView_contextMenu_modify);
			menu.add(0, 4, 0,
					R.string.mainView_contextMenu_delete);
		}
	}

	@Override
	public void onPause() {
		// The ad is paused before the activity pauses and resumed before the activity resumes; the
		// null check covers a helper that was never created.
		if (adHelper != null) {
			adHelper.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (adHelper != null) {
			adHelper.resume();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (adHelper != null) {
			adHelper.destroy();
		}
		super.onDestroy();
	}
}
