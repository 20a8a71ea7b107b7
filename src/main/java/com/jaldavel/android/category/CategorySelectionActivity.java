/*
 * Lets the user pick a category and one of its subcategories for a transaction type, then returns
 * that pick to the calling activity. onCreate reads the type, the current ids and the usual-row
 * preference from the intent and preferences. It loads the lists from the DatabaseManager
 * singleton and stores them in a CategoryListModel that every handler reads and rewrites. Tapping
 * a category reloads the right-hand subcategory list, and tapping a subcategory sends ids,
 * indexes, the icon path and, with auto fill on, the latest matching record back with RESULT_OK.
 * Add, edit, delete, sort and the usual-row toggle go through dialogs whose callbacks reload the
 * model and push new arrays into the two adapters.
 */
package com.jaldavel.android.category;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.R;
import com.jaldavel.category.SubCategoryManagementActivity;

import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.AutoFillPrefs;
import unnamed.CategoryDialogs;
import unnamed.CategoryListModel;
import unnamed.CategoryManagementFragment;
import unnamed.InvoiceRecord;
import unnamed.MoneyUtils;

public class CategorySelectionActivity extends AppCompatActivity {
  CategorySelectionActivity.CategoryListAdapter categoryAdapter;
  CategorySelectionActivity.SubCategoryListAdapter subCategoryAdapter;
  ListView categoryListView, subCategoryListView;
  
  /**
   * Pixel distance from the top of the list at which setSelectionFromTop places the chosen row, so
   * that a few rows above it stay visible.
   */
  final int scrollOffset = 100;
	/**
	 * Context menu item ids; being final with constant values makes them compile-time constants,
	 * which onContextItemSelected needs for its case labels.
	 */
	final int categoryModifyId = 1, categoryDeleteId = 2, subCategoryModifyId = 3, subCategoryDeleteId = 4;
	AdManager adController;
	/**
	 * Shared by both lists and every callback; defaultIndex is the checked category row and
	 * showHeader tells whether the usual row sits at position 0.
	 */
	private CategoryListModel selectionState;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences mPrefs = PreferenceManager
        .getDefaultSharedPreferences(CategorySelectionActivity.this);
    // Defaults to true, so the usual row is shown until the user turns it off from the menu.
    boolean showUsualOptions = mPrefs.getBoolean("SHOW_USUAL_OPTIONS_KEY", true);
    
    // Falls back to 20 when the caller sends no type; the value is used only as an argument to the
    // model and to the DatabaseManager queries.
    int transactionType = getIntent().getIntExtra("TYPE_KEY", 20);

    // Input data
    int selectedCategoryId = getIntent().getIntExtra(
    		"CATEGORY_SEL_ID_KEY", 0);
    int selectedSubCategoryId = getIntent().getIntExtra(
    		"SUBCATEGORY_SEL_ID_KEY", 0);
    DatabaseManager cm = getCategoryManager();
    // The transaction type chooses which categories and most-used subcategories (the "usual" row)
    // are loaded. The subcategories load for the incoming category id.
    InvoiceRecord[] categories = cm.getCategories(transactionType);
    InvoiceRecord[] subCategories = cm
    		.getSubcategories(selectedCategoryId);
    InvoiceRecord[] allSubCategories = cm.getFrequentSubcategories(transactionType);

    // Initialize state
    selectionState = new CategoryListModel(
        getBaseContext(),transactionType,showUsualOptions, selectedCategoryId, selectedSubCategoryId,
        categories, subCategories, allSubCategories);

    // The layout must be set before the setup calls below, because they look up the list views by
    // id.
    setContentView(R.layout.category_selection);

    // Set custom action bar
    setupActionBar();

    // Initialize lists
    setupCategoryList();
    setupSubCategoryList();

    // create the ad content
    setupAdController();

  }

  void setupActionBar() {
    MoneyUtils.lockScreenOrientation(this);

    // Create custom Action Bar
    ActionBar actionBar = getSupportActionBar();
    // The up arrow is handled in onOptionsItemSelected under android.R.id.home.
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);

    String title = getResources().getString(R.string.detail_record_category);
    actionBar.setTitle(title);

    String msgXntextBar = getResources().getString(R.string.long_press);
    actionBar.setSubtitle(msgXntextBar);
    actionBar.setIcon(R.drawable.icon4);
  }

  private void setupCategoryList() {
		// Setup Category List adapter and association interactions
    categoryAdapter = new CategorySelectionActivity.CategoryListAdapter(this,
        selectionState.defaultId, selectionState.getAllItems());
    categoryListView = (ListView) findViewById(R.id.category_selection_category_lv);
    categoryListView.setAdapter(categoryAdapter);
    // Checks and scrolls to the model's defaultIndex so the open category is visible on entry.
    categoryListView.setItemChecked(selectionState.defaultIndex, true);

    categoryListView.setSelectionFromTop(selectionState.defaultIndex, scrollOffset);

    categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, final int position, long id) {
        // The last row of the category list is the add row, so a tap on it opens the add dialog
        // instead of selecting anything.
        if (position >= categoryAdapter.getCount() - 1) {
          // Click on add button
          CategoryDialogs.showAddCategoryDialog(CategorySelectionActivity.this, getCategoryManager(),
              selectionState.selectedIndex, new CategoryManagementFragment.CategoryListener(){

					@Override
					public void onOK(String categoryItem, String catIcon) {
					    DatabaseManager cm = getCategoryManager();
			        // The list is reloaded before any index is taken, because the new category
			        // changes the row count.
			        selectionState.buildAllItems(cm.getCategories(selectionState.selectedIndex));
			        categoryAdapter.updateItems(selectionState.getAllItems());

			        // Select new category
			        selectionState.defaultIndex = categoryAdapter.getCount() - 2;
			        categoryListView.setItemChecked(selectionState.defaultIndex, true);
			        categoryListView.setSelectionFromTop(selectionState.defaultIndex, scrollOffset);
              // Example: after the add, 5 categories plus the new one plus the add row give 7
              // rows, so index 5, just above the add row, is checked and its subcategories are
              // loaded.
              int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
              selectionState.buildItems(getCategoryManager().getSubcategories(
                      _id));
              subCategoryAdapter.updateItems(selectionState.getVisibleItems());
					}

					@Override
					public void onCancel() {
						// Re-checks the category that was open, so the add row does not stay
						// checked after a cancel.
						categoryListView.setItemChecked(selectionState.defaultIndex, true);
					}
          });
        } else {
          // A plain category tap records its row, rebuilds the category array through the model,
          // and then loads the subcategories of the tapped row's record.
          selectionState.defaultIndex = position;

          DatabaseManager cm = getCategoryManager();
          selectionState.buildAllItems(cm.getCategories(selectionState.selectedIndex));
          categoryAdapter.updateItems(selectionState.getAllItems());

          // The record's serial is the category id that getSubcategories is keyed on.
          int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
          selectionState.buildItems(getCategoryManager().getSubcategories(
                  _id));
          subCategoryAdapter.updateItems(selectionState.getVisibleItems());
        }
      }
    });
    // Long presses on either list open the menus built in onCreateContextMenu.
    registerForContextMenu(categoryListView);
  }

  private void setupSubCategoryList() {
    // Setup SubCategory List adapter and association interactions
    subCategoryAdapter = new CategorySelectionActivity.SubCategoryListAdapter(this,
        selectionState.selectedId, selectionState.getVisibleItems());
    subCategoryListView = (ListView) findViewById(R.id.category_selection_subcategory_lv);
    subCategoryListView.setAdapter(subCategoryAdapter);

    // Scrolls the subcategory list to the index the model finds for the current selection.
    subCategoryListView.setSelectionFromTop(selectionState.findSelectedIndex(), scrollOffset);
    subCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, final int position, long id) {
        // While the usual row is open, no add row is handled, so a tap on any position returns
        // that record.
        if (selectionState.showHeader && selectionState.defaultIndex == 0) {
          // "Usual" category selected
          boolean popupShow = AutoFillPrefs.showAskDialog(
              CategorySelectionActivity.this, new DialogInterface.OnDismissListener() {

								public void onDismiss(DialogInterface dialog) {
                  returnSelection(position);
                }
              });

          // showAskDialog returns true when it shows a tip, and then the result is sent from
          // onDismiss. Otherwise it is sent here, so returnSelection runs only once per tap.
          if (!popupShow)
            returnSelection(position);
        } else if (position == subCategoryAdapter.getCount() - 1) {
          // SubCategory - Add
          InvoiceRecord category = (InvoiceRecord) categoryAdapter
              .getItem(selectionState.defaultIndex);
          // In a normal category the last subcategory row is the add row; the new subcategory is
          // attached to the serial of the checked category.
          SubCategoryManagementActivity.showAddDialog(
                  CategorySelectionActivity.this, getCategoryManager(),
                  category.getSerial(),
                  new SubCategoryManagementActivity.SaveListener() {

										// After a save the list is reloaded for the checked
										// category so the new entry shows; a cancel leaves the
										// list unchanged.
										public void onOK(String category, String c) {
		                      int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
		                      selectionState.buildItems(getCategoryManager().getSubcategories(
		                              _id));
		                      subCategoryAdapter.updateItems(selectionState.getVisibleItems());
										}

										public void onCancel() {
				              }
                  });
        } else {
          // Any other row returns its record, possibly after the auto-fill tip dialog, exactly as
          // in the usual-row branch.
          boolean popupShow = AutoFillPrefs.showAskDialog(
              CategorySelectionActivity.this, new DialogInterface.OnDismissListener() {

								public void onDismiss(DialogInterface dialog) {
                  returnSelection(position);
                }
              });

          if (!popupShow)
            returnSelection(position);
        }
      }

    });
    registerForContextMenu(subCategoryListView);
  }

  /**
   * Builds the result intent from the tapped subcategory and finishes; it is called either
   * directly from a click handler or from the tip dialog's dismiss listener.
   */
  private void returnSelection(int position) {
    // Return result

    InvoiceRecord selectedSubcategory = (InvoiceRecord) subCategoryAdapter.getItem(position);
    // The subcategory's getQuantity value is used as its parent category id; the parent record is
    // fetched so that the icon path and the serial come from the category.
    int categoryId = selectedSubcategory.getQuantity();
    InvoiceRecord category = DatabaseManager.getInstance()
        .getCategory(categoryId);
    String categoryIconPath = category.getDescription();

    // Example: with the usual row shown, category row 3 is reported as index 2, which matches the
    // list without that row.
    if (selectionState.showHeader) {
      // Index without the "usual" row
      selectionState.defaultIndex--;

    }
    
    // categoryId is replaced by the fetched record's serial, which goes into the result and into
    // the auto-fill lookup.
    categoryId = category.getSerial();
    int subCategoryId = selectedSubcategory.getSerial();
    
    Intent returnIntent = new Intent();
    returnIntent.putExtra("CATEGORY_SEL_INDEX_KEY",
        selectionState.defaultIndex);
    // This is the row position in the subcategory list as it is currently displayed.
    returnIntent.putExtra("SUBCATEGORY_SEL_INDEX_KEY", position);
    returnIntent.putExtra("CATEGORY_SEL_ID_KEY", categoryId);
    returnIntent.putExtra("SUBCATEGORY_SEL_ID_KEY", subCategoryId);
    returnIntent.putExtra("ICON_PATH_SEL_KEY",
      categoryIconPath);

    boolean autoFill = AutoFillPrefs
        .isAutoFillEnabled(getBaseContext());
    if (autoFill) {
      // Search previous records and select the most recent one
      returnIntent.putExtra("EXTRA_SERIALIZABLE_RECENT_RECORD",
          DatabaseManager.getInstance().getLastRecordInfo(categoryId, subCategoryId));
    }

    // setResult must come before finish so that the caller receives RESULT_OK with these extras.
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  /**
   * Runs last in onCreate, so the lifecycle callbacks below check adController for null before
   * they use it.
   */
  void setupAdController() {
    // Create the adView
    adController = new AdManager(this);
    adController.init();

  }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the action bar menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.category_selection, menu);

      // The auto-fill item's check mark mirrors the stored preference each time the menu is built.
      menu.findItem(R.id.action_auto_fill_by_category).setChecked(AutoFillPrefs.isAutoFillEnabled(CategorySelectionActivity.this));
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean isMenuProcessed = true;
		
	    switch (menuItem.getItemId()){
	    case android.R.id.home:
			    // Up behaves like Back; no result is set, so the caller gets RESULT_CANCELED.
			    onBackPressed();
	        break;
	      
	    // Category management
	    case R.id.menu_sort:
	      // Sorting is scoped to the current type value that the model holds.
	      CategoryManagementFragment.clickSort(
	          CategorySelectionActivity.this, selectionState.selectedIndex);
	      break;
	    case R.id.action_usual_options:
	    	// The checked row is read before the toggle so that it can be moved to the same
	    	// category once the usual row is added or removed at the top.
	    	int currentSel = categoryListView.getCheckedItemPosition();
	    	selectionState.showHeader = !selectionState.showHeader;
	    	SharedPreferences.Editor editor = PreferenceManager
	          .getDefaultSharedPreferences(CategorySelectionActivity.this).edit();
	      editor.putBoolean("SHOW_USUAL_OPTIONS_KEY", selectionState.showHeader);		        
	      // commit writes synchronously, so the next onCreate reads the new value.
	      editor.commit();

	      if (selectionState.showHeader) {
	    		// Example: a category at row 3 without the header moves to row 4 with it; hiding
	    		// moves row 4 back to 3, and row 0 (the usual row itself) stays at 0 because of
	    		// the clamp.
	    		currentSel=currentSel+1;
	      }
	      else{
	    		currentSel=currentSel-1;
	    		if( currentSel < 0 ) currentSel=0;
	      }
	    	
			  DatabaseManager cm = getCategoryManager();
	      // remove or add the options to InvoiceRecord list
	      selectionState.buildAllItems(cm.getCategories(selectionState.selectedIndex));
	      categoryAdapter.updateItems(selectionState.getAllItems());
	      // performItemClick goes through the category click listener, which sets defaultIndex and
	      // reloads the subcategory list for the shifted row; getView with null arguments inflates
	      // a fresh row only to fill the view argument.
	      categoryListView.performItemClick(categoryAdapter.getView(currentSel, null, null), currentSel,
	          categoryAdapter.getItemId(currentSel));

        break;
	    case R.id.action_auto_fill_by_category:
	    	// The listener only updates the menu check mark on each change in the dialog.
	    	AutoFillPrefs.showChoiceDialog(
                CategorySelectionActivity.this, new DialogInterface.OnMultiChoiceClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                  menuItem.setChecked(isChecked);
                }
              });
	    	break;
	    default:
	    	isMenuProcessed=super.onOptionsItemSelected(menuItem);
	    	break;
	    }
	    
	    return isMenuProcessed;
	}
  
  private DatabaseManager getCategoryManager() {
    // Each call returns the shared singleton; the activity keeps no reference of its own.
    DatabaseManager categoryManager = DatabaseManager.getInstance();
    return categoryManager;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Start the analytics tracking
    EasyTracker.getInstance(this).activityStart(this);
  }

  /**
   * The ad calls here and in onPause and onDestroy are guarded because adController is assigned
   * only at the end of onCreate.
   */
  @Override
  public void onResume() {
    // Resume ads
    if (adController != null)
      adController.resume();
    super.onResume();
  }

  @Override
  public void onPause() {
    // Pause ads
    if (adController != null)
      adController.pause();
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Stop the analytics tracking
    EasyTracker.getInstance(this).activityStop(this);
  }

  @Override
  public void onDestroy() {
    // Destroy ads
    if (adController != null)
      adController.destroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // Only request code 102 with RESULT_OK is handled: the model and both lists are reloaded, and
    // then the open category is clicked again.
    case 102:
      if (resultCode == RESULT_OK) {
        // new item - submit new item to selector.
        DatabaseManager cm = getCategoryManager();
        selectionState.buildAllItems(cm.getCategories(selectionState.selectedIndex));
        categoryAdapter.updateItems(selectionState.getAllItems());
        
        int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
        selectionState.buildItems(getCategoryManager().getSubcategories(
                _id));
        subCategoryAdapter.updateItems(selectionState.getVisibleItems());
        
        categoryListView.performItemClick(categoryAdapter.getView(selectionState.defaultIndex, null, null), selectionState.defaultIndex,
            categoryAdapter.getItemId(selectionState.defaultIndex));
      }
      break;
    }
  }

  /**
   * Left-hand adapter over the model's category array; item ids are positions, and updateItems
   * replaces the whole array.
   */
  class CategoryListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Serial of the category drawn in green; it is set from the model's defaultId at construction
     * and is not changed by taps.
     */
    private int selectedCategoryId = 0;
    private InvoiceRecord[] items;

    CategoryListAdapter(Context context, int selectedId, InvoiceRecord[] items) {
      this.context = context;
      this.selectedCategoryId = selectedId;
      this.items = items;
    }

    public void updateItems(InvoiceRecord[] items) {
      this.items = items;
      this.notifyDataSetChanged();

    }

    public int getCount() {
      return items.length;
    }

    public Object getItem(int position) {
      return items[position];
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // The view holder caches the row's views in the view tag, so recycled rows skip
      // findViewById.
      CategorySelectionActivity.CategoryListAdapter.CategoryViewHolder holder = new CategorySelectionActivity.CategoryListAdapter.CategoryViewHolder();
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(R.layout.category_selection_left, null);
        holder.nameView = (TextView) convertView
            .findViewById(R.id.category_selection_name_tv);
      holder.iconView= (ImageView) convertView.findViewById(R.id.category_selection_left_iv);
        convertView.setTag(holder);

      } else {
        holder = (CategorySelectionActivity.CategoryListAdapter.CategoryViewHolder) convertView
            .getTag();
      }

      InvoiceRecord category = items[position];
      holder.nameView.setText(category.getTitle());
      // Colors are chosen by serial and by the add-row title text, not by position; all three
      // branches set a color, so recycled views never keep an old one.
      if (category.getSerial() == selectedCategoryId) {
        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.billgreen_free));
      } else if (category.getTitle().equals(
          context.getResources().getText(R.string.cateManag_add_msg).toString())) {
        holder.nameView.setTextColor(Color.GRAY);
      }else{
            holder.nameView.setTextColor(Color.rgb(62, 62, 62));
            }

      // With the usual row shown, row 0 gets the fixed rating icon; every other row loads the
      // asset named by the record's description.
      if (selectionState.showHeader && position == 0) {
        holder.iconView.setImageResource(R.drawable.rating);
      } else {
        
        String iconPath=category.getDescription();
        
        if(iconPath != null && !iconPath.isEmpty()){
          holder.iconView.setImageBitmap(MoneyUtils.loadAssetBitmap(context, iconPath));
        }else{
          // Records without a path get a cleared icon, so a recycled view does not keep the
          // previous row's image.
          holder.iconView.setImageBitmap(null);
        }
        
      }

      return convertView;
    }

    class CategoryViewHolder {
      TextView nameView;
      ImageView iconView;
    }
  }

  /**
   * Right-hand adapter; it highlights the subcategory whose serial equals the model's selectedId,
   * given at construction.
   */
  class SubCategoryListAdapter extends BaseAdapter {
    Context context;
    InvoiceRecord[] items;
    private int selectedSubCategoryId;

    SubCategoryListAdapter(Context context, int selectedId, InvoiceRecord[] items) {
      this.context = context;
      this.selectedSubCategoryId = selectedId;
      this.items = items;

    }

    public void updateItems(InvoiceRecord[] items) {
      this.items = items;
      this.notifyDataSetChanged();

    }

    public int getCount() {
      return items.length;
    }

    public Object getItem(int position) {
      return items[position];
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      SubCategoryViewHolder holder = new SubCategoryViewHolder();
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(context);
        convertView = inflater.inflate(R.layout.category_selection_right, null);
        holder.nameView = (TextView) convertView
            .findViewById(R.id.category_selection_right_subcategory_tv);

        convertView.setTag(holder);
      } else {
        holder = (SubCategoryViewHolder) convertView.getTag();

      }
      holder.nameView.setText(items[position].getTitle());
      // Both branches set a color, because recycled views would otherwise keep the highlight of
      // another row.
      if (items[position].getSerial() == selectedSubCategoryId) {
        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.billgreen_free));
      } else {
        holder.nameView.setTextColor(Color.rgb(42, 42, 42));
      }
      return convertView;
    }

    class SubCategoryViewHolder {
      TextView nameView;
    }
  }

  // Subcategory edited
  private SubCategoryManagementActivity.InputListener inputListener = new SubCategoryManagementActivity.InputListener() {
    // Runs after the modify dialog saves; the category list is left as it is.
    public void onOK(String category, String c) {
      // Recreate items
      int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
      // Both sources are reloaded because an edit can change entries in the current category's
      // list and in the most-used subcategories list.
      selectionState.updateSources(getCategoryManager().getSubcategories(_id),
              getCategoryManager().getFrequentSubcategories(selectionState.selectedIndex));
      subCategoryAdapter.updateItems(selectionState.getVisibleItems());
    }

    public void onCancel() {
    }
  };

  /**
   * Shared by the category edit and delete dialogs: it reloads both lists, keeps defaultIndex off
   * the add row and clicks that row again.
   */
  private AppUtils.ConfirmCallback categoryConfirmCallback = new AppUtils.ConfirmCallback() {
    public void onOK() {
      // Recreate menu
      DatabaseManager cm = getCategoryManager();

      selectionState.buildAllItems(cm.getCategories(selectionState.selectedIndex));
      categoryAdapter.updateItems(selectionState.getAllItems());

      // Recreate items
      int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
      selectionState.updateSources(cm
          .getSubcategories(_id), getCategoryManager().getFrequentSubcategories(
          selectionState.selectedIndex));
      subCategoryAdapter.updateItems(selectionState.getVisibleItems());

      // If last item was deleted, reduce the default selected index
      if (selectionState.defaultIndex == categoryAdapter.getCount() - 1) {
        // Example: with 5 categories plus the add row and the last category (index 4) deleted, 5
        // rows remain with the add row at index 4, so the index drops to 3.
        selectionState.defaultIndex--;
      }

      // The synthetic click reloads the subcategories for the final index through the click
      // listener.
      categoryListView.performItemClick(categoryAdapter.getView(selectionState.defaultIndex, null, null), selectionState.defaultIndex,
          categoryAdapter.getItemId(selectionState.defaultIndex));
    }

    @Override
    public void onCancel() {
    }
  };

  /**
   * Used by subcategory modify and delete; it reloads only the subcategory sources, leaving the
   * category list as it is.
   */
  private AppUtils.ConfirmCallback subCategoryConfirmCallback = new AppUtils.ConfirmCallback() {
    public void onOK() {
      // Recreate menu

      DatabaseManager cm = getCategoryManager();
      int _id=((InvoiceRecord) categoryAdapter.getItem(selectionState.defaultIndex)).getSerial();
      selectionState.updateSources(cm
          .getSubcategories(_id), cm
          .getFrequentSubcategories(selectionState.selectedIndex));
      subCategoryAdapter.updateItems(selectionState.getVisibleItems());
    }

    @Override
    public void onCancel() {
    }
  };

  /**
   * Passed to the edit dialog; it refreshes only the category list, leaving the subcategory list
   * and defaultIndex untouched.
   */
  private CategoryManagementFragment.CategoryActionListener categoryActionListener = new CategoryManagementFragment.CategoryActionListener() {
    @Override
    public void onOK() {
      DatabaseManager cm = getCategoryManager();
      selectionState.buildAllItems(cm.getCategories(selectionState.selectedIndex));
      categoryAdapter.updateItems(selectionState.getAllItems());
    }

    @Override
    public void onCancel() {
    }
  };

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    int viewId = v.getId();
    // Category rows get a menu except the add row and, when the header is shown, the usual row at
    // 0.
    if (viewId == R.id.category_selection_category_lv) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if (info.position >= categoryAdapter.getCount() - 1 || (selectionState.showHeader && info.position == 0)) {
        // add
      } else {
        InvoiceRecord item = (InvoiceRecord) categoryAdapter.getItem(info.position);
        menu.setHeaderTitle(item.getTitle());
        menu.add(0, categoryModifyId, 0, R.string.mainView_contextMenu_modify);
        // The category whose serial equals defaultId can be modified but is not offered for
        // deletion.
        if (item.getSerial() != selectionState.defaultId) {
          menu.add(0, categoryDeleteId, 0, R.string.mainView_contextMenu_delete);
        }
      }
    } else if (viewId == R.id.category_selection_subcategory_lv) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Subcategory rows get a menu unless the row is the last one of a normal category; with the
      // usual row open, every row qualifies.
      if (info.position < subCategoryAdapter.getCount() - 1 || (selectionState.showHeader && selectionState.defaultIndex == 0)) {
        InvoiceRecord item = (InvoiceRecord) subCategoryAdapter.getItem(info.position);
        menu.setHeaderTitle(item.getTitle());
        menu.add(0, subCategoryModifyId, 0, R.string.mainView_contextMenu_modify);
        // The subcategory that matches selectedId is not offered for deletion from here.
        if (item.getSerial() != selectionState.selectedId) {
          menu.add(0, subCategoryDeleteId, 0, R.string.mainView_contextMenu_delete);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // info.position is the long-pressed row in whichever list opened the menu.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();
    switch (item.getItemId()) {
    case categoryModifyId: {
      InvoiceRecord category = (InvoiceRecord) categoryAdapter.getItem(info.position);

      // The edit dialog gets the current icon bitmap and both listeners, so either one can refresh
      // the lists afterwards.
      CategoryDialogs.showEditCategoryDialog(this, getCategoryManager(),
          categoryActionListener, categoryConfirmCallback, category, MoneyUtils
              .loadAssetBitmap(this, category.getDescription()));
      return true;
    }
    case categoryDeleteId: {
      InvoiceRecord category = (InvoiceRecord) categoryAdapter.getItem(info.position);
      CategoryDialogs.confirmDeleteCategory(
          CategorySelectionActivity.this, getCategoryManager(), category.getSerial(),
          categoryConfirmCallback);
      return true;
    }
    case subCategoryModifyId: {
      InvoiceRecord item2 = (InvoiceRecord) subCategoryAdapter.getItem(info.position);
      // The record's type is set from selectedIndex before editing. This is the same value the
      // rest of this class passes to getCategories and getFrequentSubcategories.
      item2.setStatus(selectionState.selectedIndex);
      // getQuantity is passed as the parent category id, the same use as in returnSelection.
      SubCategoryManagementActivity.showModifyDialog(
          CategorySelectionActivity.this, getCategoryManager(), inputListener,
          subCategoryConfirmCallback, item2, item2.getQuantity());
      return true;
    }
    case subCategoryDeleteId: {
      InvoiceRecord item2 = (InvoiceRecord) subCategoryAdapter.getItem(info.position);
      // A confirmed delete reloads the subcategory sources through subCategoryConfirmCallback.
      SubCategoryManagementActivity.showDeleteConfirm(
          CategorySelectionActivity.this, getCategoryManager(), item2.getSerial(),
          subCategoryConfirmCallback);
      return true;
    }
    default:
      return super.onContextItemSelected(item);
    }
  }
}
