/*
 * Shows the categories of one cashflow type as an icon grid and lets the user open, edit, delete
 * and sort them. The hosting activity sets cashflowType, which selects the highlighted type button
 * and which categories are loaded from DatabaseManager. The data sits in three parallel arrays
 * rebuilt together in the order categories, then icons and names, then a new grid adapter. Every
 * dialog callback and returning activity result reruns that sequence. A tap opens the subcategory
 * screen. A long press records the position and opens a context menu for modify and delete.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.R;
import com.jaldavel.android.SortViewActivity;
import com.jaldavel.category.CategoryIconItemListActivity;
import com.jaldavel.category.SubCategoryManagementActivity;

import java.util.ArrayList;
import java.util.List;

public class CategoryManagementFragment extends Fragment {
    /**
     * Static, so it is shared by every instance. highlightType sets it.
     */
    public static CategoryType currentType = CategoryType.EXPEND;
    /**
     * onActivityResult treats all three of these codes the same, so the picker each one goes with
     * does not change the result.
     */
    final int requestCodeIcon200 = 200;
    final int requestCodeIcon300 = 300;
    final int requestCodeIcon100 = 100;
    private final String tag = "CategoryManagement";
    /**
     * 20, 10 and 30 select the expend, income and transfer buttons in onActivityCreated. The value
     * is also passed to the category query and to the add dialog.
     */
    public int cashflowType;
    public int selectedSubCategoryPosition;
    int actionBarColor;
    private GridView gridView;
    /**
     * icons, iconNames and categories are parallel arrays: index i in each refers to the same
     * category.
     */
    private Bitmap[] icons;
    private String[] iconNames;
    private InvoiceRecord[] categories;
    /**
     * Set by the long-click listener before the context menu is built, and used as the menu's
     * header title.
     */
    private int longPressPosition;
    private Button expendButton;
    private Button incomeButton;
    private Button transferButton;
    private CategoryGridAdapter iconAdapter;
    private Context activity;
    private CategoryListener categoryNameListener;
    private CategoryActionListener categoryListener;
    /**
     * Passed to the edit dialog as confirmListener. It reloads the grid after a category is
     * deleted from that dialog's title bar.
     */
    private AppUtils.ConfirmCallback subCategoryListener = new AppUtils.ConfirmCallback() {
        public void onOK() {
            loadCategories();
            loadIconsAndNames();
            refreshGrid();
        }

        public void onCancel() {
        }
    };
    List<View> viewList = new ArrayList<>();
    private ViewPager pager;

    /**
     * Starts the sort screen with sort type 1 and the given record type, using request code 102.
     * context must be an Activity because of the cast, and the result goes to that activity's
     * onActivityResult.
     */
    public static void clickSort(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, SortViewActivity.class);
        int sortType = 1;
        intent.putExtra("mSortType", sortType);
        intent.putExtra("mRecordType", type);
        ((Activity) context).startActivityForResult(intent, 102);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.category,
                container, false);
        return view;
    }

    /**
     * The order matters. Views and buttons must be bound before highlightType colours them and
     * before loadData fills the grid, and the context menu is registered only once the grid
     * exists.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        // A fragment the pager recreates gets no cashflowType from the activity; it keeps its saved one.
        if (savedInstanceState != null) cashflowType = savedInstanceState.getInt("cashflowType", cashflowType);
        actionBarColor = ContextCompat.getColor(activity, R.color.actionbar_background);

        bindViews();
        bindButtons();
        // Any other value leaves the buttons as the layout set them and leaves currentType
        // unchanged.
        if (cashflowType == 20) {
            highlightType(CategoryType.EXPEND);
        }
        if (cashflowType == 10) {
            highlightType(CategoryType.INCOME);
        }
        if (cashflowType == 30) {
            highlightType(CategoryType.TRANSFER);
        }
        initListeners();
        loadData();
        registerForContextMenu(gridView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("cashflowType", cashflowType);
    }

    private void initListeners() {
        categoryNameListener = new CategoryListener() {

            public void onOK(String title, String icon) {
                loadCategories();
                loadIconsAndNames();
                refreshGrid();
            }

            public void onCancel() {

            }
        };
        categoryListener = new CategoryActionListener() {

            public void onOK() {
                loadCategories();
                loadIconsAndNames();
                refreshGrid();
            }

            public void onCancel() {

            }
        };
    }

    private void bindButtons() {
        TouchEffects.attachDimTouch(getView().findViewById(R.id.expendBtn));
        TouchEffects.attachDimTouch(getView().findViewById(R.id.incomeBtn));
        TouchEffects.attachDimTouch(getView().findViewById(R.id.transBtn));
        expendButton = (Button) getView().findViewById(R.id.expendBtn);
        incomeButton = (Button) getView().findViewById(R.id.incomeBtn);
        transferButton = (Button) getView().findViewById(R.id.transBtn);
    }

    /**
     * The selected type's button gets a white background with action-bar-coloured text. The other
     * two get the reverse.
     */
    private void highlightType(CategoryType type) {
        CategoryManagementFragment.currentType = type;
        Button[] buttons = {expendButton, incomeButton, transferButton};
        CategoryType[] types = {CategoryType.EXPEND, CategoryType.INCOME, CategoryType.TRANSFER};
        for (int i = 0; i < buttons.length; i++) {
            if (type == types[i]) {
                buttons[i].setBackgroundColor(Color.WHITE);
                buttons[i].setTextColor(actionBarColor);
            } else {
                buttons[i].setBackgroundColor(actionBarColor);
                buttons[i].setTextColor(Color.WHITE);
            }
        }
    }

    public void clickSort(Context context) {
        CategoryManagementFragment.clickSort(context, cashflowType);
    }

    /**
     * categories must load first because loadIconsAndNames sizes its arrays from it. The arrays
     * must be ready before refreshGrid, because the adapter reads them.
     */
    private void loadData() {
        loadCategories();
        loadIconsAndNames();
        refreshGrid();
        setItemListeners();
    }

    public void addNewClick(Context context) {
        CategoryDialogs.showAddCategoryDialog(context, DatabaseManager.getInstance(), cashflowType, categoryNameListener);
    }

    private void bindViews() {
        gridView = (GridView) getView().findViewById(R.id.gridview);
        viewList.add(gridView);
        pager = (ViewPager) getView().findViewById(R.id.pager);
        pager.setAdapter(new GridPagerAdapter(getActivity()));


    }

    private void setItemListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, // The AdapterView
                    // where the click
                    // happened.
                                    View view, // The view within the AdapterView
                    // that was clicked
                                    int pos, // The position of the view in the
                    // adapter.
                                    long id // The row id of the item that was
                    // clicked.
            ) {
                // The position passed on is the tapped index in the current categories array.
                // Request code 102 reloads the grid on return whatever the result.
                selectedSubCategoryPosition = pos;// index
                Intent intent = new Intent();
                intent.putExtra("subCategoryPosition", selectedSubCategoryPosition);
                intent.putExtra("cashflowModeSwitcher", cashflowType);
                intent.setClass(getActivity(), SubCategoryManagementActivity.class);
                startActivityForResult(intent, 102);
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, // The AdapterView
                    // where the click
                    // happened.
                                           View view, // The view within the AdapterView
                    // that was clicked
                                           int pos, // The position of the view in the
                    // adapter.
                                           long id // The row id of the item that was
                    // clicked.
            ) {
                longPressPosition = pos;
                // Returning false lets the long press go on to the context menu registered on the
                // grid. The position is saved first so onCreateContextMenu can use it.
                return false;
            }
        });
    }

    /**
     * A new adapter is created on each refresh. It reads the fragment's arrays directly, so they
     * must be loaded before this call.
     */
    private void refreshGrid() {
        // setup the adapter
        iconAdapter = new CategoryGridAdapter(activity);
        gridView.setAdapter(iconAdapter);
    }

    private void loadCategories() {
        categories = DatabaseManager.getInstance().getCategories(cashflowType);
    }

    private void loadIconsAndNames() {
        icons = new Bitmap[categories.length];
        for (int i = 0; i < categories.length; i++) {
            // Each category's description is used as the asset name of its icon.
            icons[i] = MoneyUtils.loadAssetBitmap(getActivity(), categories[i].getDescription());
        }
        iconNames = new String[icons.length];
        for (int i = 0; i < iconNames.length; i++) {
            iconNames[i] = categories[i].getTitle();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);


        Log.i(tag, "the view called the ContextMenu | id:" + v);
        if (v == gridView) {
            // The header title uses longPressPosition, while the item handlers below use the
            // position from the menu info.
            menu.setHeaderTitle(categories[longPressPosition].getTitle());
            menu.add(0, 0, 0, R.string.mainView_contextMenu_modify);
            menu.add(0, 1, 0, R.string.mainView_contextMenu_delete);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {

        // Ids 0 and 1 are the modify and delete items added in onCreateContextMenu.
        int id = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        AdapterView.AdapterContextMenuInfo ifo = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        int selectedPosition = ifo.position;

        switch (id) {
            case 0://edit icon and name | call dialog
                CategoryDialogs.showEditCategoryDialog(activity, DatabaseManager.getInstance(), categoryListener, subCategoryListener, categories[info.position], icons[info.position]);
                return true;
            case 1:
                // Deleting is allowed only when at least two categories are shown, so this menu
                // never removes the last one.
                if (iconAdapter.getCount() >= 2) {
                    AppUtils.ConfirmCallback callback = new AppUtils.ConfirmCallback() {
                        public void onOK() {
                            loadCategories();
                            loadIconsAndNames();
                            refreshGrid();
                        }

                        public void onCancel() {
                        }
                    };
                    CategoryDialogs.confirmDeleteCategory(getActivity(), DatabaseManager.getInstance(), categories[selectedPosition].getSerial(), callback);
                } else {
                    Toaster.showToast(getResources().getString(R.string.cateManag_one_cat_left_msg), getActivity());
                }
                return true;
        }
        // Other menu ids go to the default handling.
        return super.onContextItemSelected(item);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returns from the icon pickers reload only on RESULT_OK. Code 102 below reloads
            // unconditionally.
            case 100:
            case 200:
            case 300:
                if (resultCode == Activity.RESULT_OK) {
                    loadData();
                }
                break;
            case 102://receive icon option from SubCategoryManagementActivity
                loadData();
                break;
        }
    }

    /**
     * Analytics tracking starts here and stops in onStop, so the two calls stay paired with the
     * fragment's visible lifetime.
     */
    public void onStart() {
        super.onStart();
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.activityStart(getActivity());
        AppUtils.trackEvent(getActivity(), MoneyUtils.startAction, "start");
    }

    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }

    public void openIconPickerType200() {
        Intent intent = new Intent(getActivity(), CategoryIconItemListActivity.class);
        intent.putExtra("mIconType", 200);
        startActivityForResult(intent, requestCodeIcon100);
    }

    public void openIconPickerType300() {
        Intent intent = new Intent(getActivity(), CategoryIconItemListActivity.class);
        intent.putExtra("mIconType", 300);
        startActivityForResult(intent, requestCodeIcon300);
    }

    public void openIconPickerType100() {
        Intent intent = new Intent(getActivity(), CategoryIconItemListActivity.class);
        intent.putExtra("mIconType", 100);
        startActivityForResult(intent, requestCodeIcon200);
    }

    /**
     * Listed in the same order as the buttons in highlightType.
     */
    public enum CategoryType {EXPEND, INCOME, TRANSFER}

    public interface CategoryListener {
        void onOK(String title, String newIcon);

        void onCancel();
    }

    public interface CategoryActionListener {
        void onOK();

        void onCancel();
    }

    /**
     * A single-page pager that always returns the same gridView. instantiateItem does not add it
     * to the container and destroyItem does nothing, so the pager never adds or removes the grid.
     */
    public class GridPagerAdapter extends PagerAdapter {
        Context context;

        public GridPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return gridView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }

    /**
     * Reads the fragment's icons and iconNames directly, so its count and cells follow whatever
     * those arrays held when getView runs.
     */
    public class CategoryGridAdapter extends BaseAdapter {
        LayoutInflater inflater;

        // create a new ImageView for each item referenced by the Adapter
        public CategoryGridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return icons.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh view is inflated on every call and convertView is ignored. The holder is tagged
         * on the view but never read back.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            IconViewHolder holder = new IconViewHolder();
            convertView = inflater.inflate(R.layout.category_management_icon, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.CM_image);
            holder.textView = (TextView) convertView.findViewById(R.id.CM_text);
            convertView.setTag(holder);
            holder.imageView.setImageBitmap(icons[position]);
            holder.textView.setText(iconNames[position]);
            return convertView;
        }

        class IconViewHolder {
            ImageView imageView;
            TextView textView;
        }
    }
}
