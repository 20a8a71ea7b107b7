/*
 * Shows one parent category and its subcategories, and lets the user add, modify, delete and sort
 * those subcategories. The parent is picked by position from the categories of the cash-flow mode
 * passed in the intent extras. The list is backed by the `subCategories` array, and
 * `reloadSubCategories` re-queries the database and rebuilds the adapter. The public static
 * accessors take the activity as an argument, so code outside the class can read and change its
 * private state. The static dialog helpers build one shared modify dialog, and `showAddDialog`
 * reuses it in add mode by passing a blank item whose id is 0.
 */
package com.jaldavel.category;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.R;
import com.jaldavel.android.SortView;

import java.util.Vector;

import unnamed.AccountActionCallback;
import unnamed.AddCallback;
import unnamed.AdManager;
import unnamed.AnalyticsTracker;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.CallbackWrapper;
import unnamed.CancelClickListener3;
import unnamed.CategoryItem;
import unnamed.CategoryListAdapter2;
import unnamed.CategoryManagementFragment;
import unnamed.CategoryTabClickListener;
import unnamed.ConfirmCallback;
import unnamed.DeleteClickListener;
import unnamed.DeleteListener;
import unnamed.IconGridAdapter;
import unnamed.IconItemClickListener;
import unnamed.IconPickerItemClickListener;
import unnamed.IconTabClickListener;
import unnamed.ModifyCallback;
import unnamed.SaveClickListener;
import unnamed.SubCategoryAddListener;
import unnamed.SubCategoryCloseListener;
import unnamed.SubCategoryDeleteListener;
import unnamed.SubCategoryItemClickListener2;
import unnamed.SubCategoryItemLongClickListener;
import unnamed.SubCategoryListAdapter;
import unnamed.DatabaseManager;
import unnamed.TabPageChangeListener;
import unnamed.Toaster;
import unnamed.TouchEffects;
import unnamed.ViewPagerAdapter;

/**
 * Activity that ties the header, the subcategory list, the context-menu actions, the sort screen,
 * the ads and the analytics to one parent category.
 */
public class SubCategoryManagement extends ActionBarActivity {

    private AccountActionCallback modifyCallback;
    public ConfirmCallback deleteCallback;
    private AccountActionCallback addCallback;
    private ImageView categoryImage;
    private Bitmap categoryBitmap;
    private TextView categoryText;
    private TextView typeText;
    private SubCategoryListAdapter adapter;
    /**
     * Row the context menu acts on, set from outside through `setSelectedIndex`; a value equal to
     * `subCategories.length` means the position just past the last subcategory.
     */
    private int selectedIndex;
    private CategoryItem[] subCategories;
    private ListView listView;
    private CategoryItem[] categories;
    /**
     * Cash-flow type code, replaced in `onCreate` from the extras; 20 is the code that
     * `showCategoryInfo` maps to expense.
     */
    private int cashflowMode = 20;
    /**
     * Index into `categories` of the parent category being managed; every lookup of the parent id
     * goes through `categories[subCategoryPosition]`.
     */
    private int subCategoryPosition = 0;

    /**
     * Stays null until `onCreate` runs, which is why every lifecycle method checks it before use.
     */
    private AdManager lifecycleHelper = null;

    public static CategoryItem[] getSubCategories(SubCategoryManagement self) {
        return self.subCategories;
    }

    public static void setCategories(SubCategoryManagement self, CategoryItem[] categories) {
        self.categories = categories;
    }

    public static CategoryItem[] getCategories(SubCategoryManagement self) {
        return self.categories;
    }

    public static int getCashflowMode(SubCategoryManagement self) {
        return self.cashflowMode;
    }

    public static int getSubCategoryPosition(SubCategoryManagement self) {
        return self.subCategoryPosition;
    }

    public static void setSelectedIndex(SubCategoryManagement self, int selectedIndex) {
        self.selectedIndex = selectedIndex;
    }

    public static int getSelectedIndex(SubCategoryManagement self) {
        return self.selectedIndex;
    }

    public static AccountActionCallback getModifyCallback(SubCategoryManagement self) {
        return self.modifyCallback;
    }

    public static AccountActionCallback getAddCallback(SubCategoryManagement self) {
        return self.addCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_category);

        MoneyUtils.applyActionBarColor(this);

        String windowTitle = getResources().getString(R.string.mainView_optionsMenu_statistics);

        // Up navigation is turned on here and handled through `android.R.id.home` in
        // `onOptionsItemSelected`.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(windowTitle);
        actionBar.setIcon(R.drawable.icon4);

        lifecycleHelper = new AdManager(this);
        lifecycleHelper.startAds();

        // The launching intent must carry extras, or the next line throws; a missing key reads as
        // 0.
        final Bundle extras = getIntent().getExtras();
        cashflowMode = extras.getInt("cashflowModeSwitcher");
        subCategoryPosition = extras.getInt("subCategoryPosition");

        categoryImage = (ImageView) findViewById(R.id.category_image);

        listView = (ListView) findViewById(R.id.list_view);

        typeText = (TextView) findViewById(R.id.type);
        categoryText = (TextView) findViewById(R.id.category);

        final DatabaseManager helper = DatabaseManager.getInstance();
        final View head = findViewById(R.id.head);
        TouchEffects.attachTintTouch(head);

        // Loads the parents for this mode first, so `subCategoryPosition` must fall within the
        // returned array.
        categories = helper.getCategories(cashflowMode);

        // The first load uses `getSubcategoriesByCategory`, while later reloads call
        // `getSubcategories` with the same parent id.
        subCategories = helper.getSubcategoriesByCategory(categories[subCategoryPosition].id);

        // The adapter is built from the activity itself, so `subCategories` must be assigned
        // before this call.
        setupAdapter();
        // Registering the list lets a long press open the menu built in `onCreateContextMenu`.
        registerForContextMenu(listView);

        OnItemClickListener shortClickListener = new SubCategoryItemClickListener2(this);

        listView.setOnItemClickListener(shortClickListener);
        listView.setOnItemLongClickListener(new SubCategoryItemLongClickListener(this));

        // The callbacks are created once here and then handed to every dialog this activity opens.
        modifyCallback = new ModifyCallback(this);
        deleteCallback = new DeleteListener(this);
        addCallback = new AddCallback(this);

        // Fills the header with the parent's icon, name and type, and caches the icon bitmap for
        // `onModify`.
        showCategoryInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subcategory_management, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the handled cases report consumption, and only unknown items defer to
        // the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_sort:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_sort");

                // Passes null because `clickSort` never reads its view argument, and the same
                // holds for `addNewSubcategoryClick`.
                clickSort(null);
                break;
            case R.id.action_new:
                AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_new");

                addNewSubcategoryClick(null);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Ads are released before the superclass tears the activity down.
        if (lifecycleHelper != null) {
            lifecycleHelper.destroyAds();
        }
        super.onDestroy();
    }

    public static void refreshSubCategories(SubCategoryManagement self) {
        self.reloadSubCategories();
    }

    /**
     * Re-queries the current parent's subcategories and replaces the adapter instead of notifying
     * the old one, so the list always reflects the new array.
     */
    private void reloadSubCategories() {
        final DatabaseManager helper = DatabaseManager.getInstance();
        final int categoryId = categories[subCategoryPosition].id;

        subCategories = helper.getSubcategories(categoryId);
        setupAdapter();
    }

    public void addNewSubcategoryClick(View view) {
        final DatabaseManager helper = DatabaseManager.getInstance();
        // A new subcategory always goes under the parent shown in the header.
        final int parentId = categories[subCategoryPosition].id;

        SubCategoryManagement.showAddDialog(this, helper, parentId, addCallback);
    }

    public static void updateCategoryInfo(SubCategoryManagement self) {
        self.showCategoryInfo();
    }

    private void showCategoryInfo() {
        // The order of names must match `typeList` below: index 0 expense with 20, index 1 income
        // with 10, index 2 transfer with 30.
        String[] typeNames = new String[3];
        typeNames[0] = getResources().getString(R.string.expense);
        typeNames[1] = getResources().getString(R.string.income);
        typeNames[2] = getResources().getString(R.string.transfer);

        // The bitmap is kept in a field so that `onModify` can pass it to the parent-category
        // dialog without loading it again.
        categoryBitmap = MoneyUtils.loadAssetBitmap(this, categories[subCategoryPosition].iconPath);
        categoryImage.setImageBitmap(categoryBitmap);
        categoryText.setText(categories[subCategoryPosition].name);
        // Type codes for expense, income and transfer
        int[] typeList = {20, 10, 30};

        // For example, a parent of type 10 matches at i = 1 and shows the income label; a type
        // outside 10, 20 and 30 leaves the previous text in place.
        for (int i = 0; i < 3; i++) {
            if (categories[subCategoryPosition].type == typeList[i])
                typeText.setText("" + typeNames[i]);
        }
    }

    /**
     * A fresh adapter on each call, so both the first load and every reload go through here.
     */
    private void setupAdapter() {
        adapter = new SubCategoryListAdapter(this, this);

        listView.setAdapter(adapter);
    }

    /**
     * Edits the parent category itself rather than a subcategory, reusing the cached header
     * bitmap.
     */
    public void onModify(View view) {
        SubCategoryCloseListener closeListener = new SubCategoryCloseListener(this);
        SubCategoryAddListener addListener = new SubCategoryAddListener(this);

        CategoryManagementFragment.showModifyCategoryDialog(
                this,
                DatabaseManager.getInstance(),
                addListener,
                closeListener,
                categories[subCategoryPosition],
                categoryBitmap
        );
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final DatabaseManager helper = DatabaseManager.getInstance();

        // A selection past the last subcategory gets no menu items and opens the add dialog
        // instead.
        if (selectedIndex != subCategories.length) {
            String title = getResources().getString(R.string.cateManag_advanced_behavior);

            menu.setHeaderTitle("" + title + ": \"" + subCategories[selectedIndex].name + "\"");
            // The item ids 2 and 3 must match the cases in `onContextItemSelected`.
            menu.add(0, 2, 0, R.string.mainView_contextMenu_modify);
            menu.add(0, 3, 0, R.string.mainView_contextMenu_delete);
        } else {
            int categoryId = categories[subCategoryPosition].id;

            SubCategoryManagement.showAddDialog(
                    this,
                    helper,
                    categoryId,
                    addCallback
            );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final DatabaseManager helper = DatabaseManager.getInstance();
        // The parent id is passed so that the modify dialog can preselect the current parent in
        // its category list.
        int categoryId = categories[subCategoryPosition].id;

        switch (item.getItemId()) {
            case 2:
                SubCategoryManagement.showModifyDialog(
                        this,
                        helper,
                        modifyCallback,
                        deleteCallback,
                        subCategories[selectedIndex],
                        categoryId
                );
                break;
            case 3:
                // Deletion is refused while the adapter has fewer than 3 rows; with a count of 2,
                // only the toast is shown.
                if (adapter.getCount() >= 3) {
                    SubCategoryManagement.showDeleteDialog(
                            this,
                            helper,
                            subCategories[selectedIndex].id,
                            deleteCallback
                    );
                } else {
                    String msg = getResources().getString(R.string.cateManag_one_sub_left_msg);
                    Toaster.showToast(msg, this);
                }
                break;
        }

        // The superclass result is returned even when a case above handled the item.
        return super.onContextItemSelected(item);
    }

    public static void showDeleteDialog(Context context, DatabaseManager helper, int id, ConfirmCallback callback) {
        // Wraps the caller's callback together with the database helper and the row id, so the
        // confirm dialog's listener can carry out the delete.
        SubCategoryDeleteListener realCallback = new SubCategoryDeleteListener(context, callback, helper, id);

        AppUtils.showConfirmDialog(context, null, null, realCallback);
    }

    public static void showModifyDialog(final Context context, DatabaseManager helper, AccountActionCallback yesCallback, ConfirmCallback noCallback, CategoryItem category, int categoryId) {
        // A null category opens nothing.
        if (category != null) {

            // The parent's type selects which categories the parent list below offers.
            CategoryItem parentItem = DatabaseManager.getInstance().getCategory(categoryId);
            int categoryType = parentItem.type;
            String categoryName = category.name;

            final LayoutInflater li = LayoutInflater.from(context);
            View view = li.inflate(R.layout.subcategory_modify, null);
            ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
            Vector<View> pages = new Vector<View>();

            View gridView = li.inflate(R.layout.icon_grid_view, null);
            View listView = li.inflate(R.layout.subcategory_modify_category_selection, null);

            View iconTab = view.findViewById(R.id.icon_tab);
            View categoryTab = view.findViewById(R.id.category_tab);

            View indicator0 = view.findViewById(R.id.indicator0);
            View indicator1 = view.findViewById(R.id.indicator1);
            View indicatorSplitter = view.findViewById(R.id.indicator_splitter);

            pages.add(gridView);

            // Id 0 marks a new subcategory; it gets only the icon page, and the category tab, its
            // indicator and the splitter are hidden.
            if (category.id == 0) {

                indicator1.setVisibility(View.GONE);
                categoryTab.setVisibility(View.GONE);
                indicatorSplitter.setVisibility(View.GONE);
            } else {
                pages.add(listView);
            }

            pager.setAdapter(new ViewPagerAdapter(context, pages));

            final ListView categoryList = (ListView) listView.findViewById(R.id.list_view);
            final GridView iconList = (GridView) gridView.findViewById(R.id.gridView_for_icon);

            final IconGridAdapter gridAdapter = new IconGridAdapter(context, true);
            iconList.setAdapter(gridAdapter);

            // The icon names are taken from the grid adapter so that the click listener can map a
            // grid position to a path.
            final String[] iconNames = gridAdapter.getPaths();

            final CategoryListAdapter2 categoryAdapter = new CategoryListAdapter2(context, helper, categoryId, categoryType);
            categoryList.setAdapter(categoryAdapter);
            // Scrolls the parent list to the entry the adapter reports as selected.
            categoryList.setSelection(categoryAdapter.getSelectedIndex());

            final EditText nameText = (EditText) view.findViewById(R.id.category_name);
            nameText.setText(categoryName);

            final ImageView iconImage = (ImageView) view.findViewById(R.id.icon);

            String path = category.iconPath;

            // A subcategory with no icon of its own shows its parent's icon.
            if (path == null && parentItem != null) {
                path = parentItem.iconPath;
            }

            Bitmap iconBitmap = MoneyUtils.loadAssetBitmap(context, path);

            if (iconBitmap != null) {
                iconImage.setImageBitmap(iconBitmap);
            }

            final AdapterView.OnItemClickListener iconSelectListener = new IconPickerItemClickListener(iconNames, context, iconImage, category);

            iconList.setOnItemClickListener(iconSelectListener);

            // The save listener receives the name field, the item, the category adapter and the
            // parent, so it can read the chosen parent and name when OK is pressed.
            final Builder builder = new Builder(context).
                    setTitle(R.string.cateManag_modify).setView(view).
                    setNegativeButton(R.string.addnew_cancel, new CancelClickListener3()).
                    setPositiveButton(R.string.OK, new SaveClickListener(
                            nameText,
                            context,
                            category,
                            categoryAdapter,
                            helper,
                            yesCallback,
                            categoryId,
                            parentItem
                    ));

            // The dialog must exist before the title bar is wired, because the delete button's
            // listener receives it.
            final AlertDialog dialog = builder.create();

            final Resources resources = context.getResources();
            final int focusColor = resources.getColor(R.color.holo_blue);
            final int blurColor = resources.getColor(R.drawable.white);


            // The pager opens on the icon page, so its indicator starts in the focus colour.
            indicator0.setBackgroundColor(focusColor);
            indicator1.setBackgroundColor(blurColor);

            // Each tab listener gets its own indicator first, then the other one, so a click swaps
            // the two colours.
            iconTab.setOnClickListener(new IconTabClickListener(
                    pager,
                    indicator0,
                    focusColor,
                    indicator1,
                    blurColor
            ));

            categoryTab.setOnClickListener(new CategoryTabClickListener(
                            pager,
                            indicator1,
                            focusColor,
                            indicator0,
                            blurColor
                    )
            );

            categoryList.setOnItemClickListener(new IconItemClickListener(categoryAdapter, category, context, iconImage));
            // Keeps the indicators in step when the user swipes between pages instead of tapping a
            // tab.
            pager.setOnPageChangeListener(new TabPageChangeListener(indicator0, indicator1, focusColor, blurColor));

            String title = context.getResources().getString(R.string.cateManag_modify);

            final View titleBar = li.inflate(R.layout.dialog_title_bar, null);
            final TextView titleText = (TextView) titleBar.findViewById(R.id.title_text);
            titleText.setText(title);
            final ImageButton deleteButton = (ImageButton) titleBar.findViewById(R.id.button_delete);
            deleteButton.setOnClickListener(new DeleteClickListener(context, helper, category, noCallback, dialog));

            // In add mode the title changes and the delete button is hidden, so the null delete
            // callback passed by `showAddDialog` goes unused.
            if (category.id == 0) {
                titleText.setText(R.string.cateManag_addSub);
                deleteButton.setVisibility(View.GONE);
            }

            dialog.setCustomTitle(titleBar);
            AppUtils.replaceDialogHandler(dialog);

            dialog.show();

        }
    }

    /**
     * Always returns null; the dialog is shown as a side effect of `showModifyDialog`.
     */
    public static Dialog showAddDialog(Context context, DatabaseManager helper, int id, AccountActionCallback callback) {
        DatabaseManager.getInstance().getCategory(id);
        // The blank item with id 0 switches `showModifyDialog` into add mode, and the caller's
        // callback is wrapped in `CallbackWrapper` as the save callback.
        showModifyDialog(context, helper, new CallbackWrapper(callback), null, new CategoryItem(0, "", ""), id);

        return null;
    }

    /**
     * Opens `SortView` for the current parent with sort type 2; request code 103 ties the result
     * back to `onActivityResult`.
     */
    public void clickSort(View view) {
        final Intent intent = new Intent();
        intent.setClass(this, SortView.class);
        intent.putExtra("mSortType", 2);
        intent.putExtra("mRecordType", cashflowMode);
        intent.putExtra("mCategory", categories[subCategoryPosition].name);
        intent.putExtra("mCategoryId", categories[subCategoryPosition].id);
        startActivityForResult(intent, 103);
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Reloads on any result code for request 103, so the list is refreshed even when sorting
        // is cancelled.
        if (requestCode == 103) {
            reloadSubCategories();
        }
    }


    @Override
    protected void onResume() {
        // The orientation preference defaults to true, which follows the sensor; false fixes the
        // orientation with `SCREEN_ORIENTATION_NOSENSOR`.
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        if (sharedPrefs.getBoolean("SCREEN_ORIENTATION_KEY", true)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        // Ads are resumed before the superclass's `onResume`.
        if (lifecycleHelper != null) {
            lifecycleHelper.resumeAds();
        } 

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each session started here is paired with `endSession` in `onStop`.
        AnalyticsTracker.startSession(this, "YOUR_ANALYTICS_API_KEY");
        // The event name is the class's simple name joined to the app name with an underscore.
        AnalyticsTracker.logEvent(getClass().getSimpleName() + "_" + AppUtils.appName);

        final EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStart(this);

        AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.endSession(this);
        final EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.activityStop(this);
    }

    @Override
    public void onPause() {
        // The banner check runs before the superclass pauses the activity.
        if (lifecycleHelper != null) {
            lifecycleHelper.checkBanner();
        }

        super.onPause();
    }
}
