/*
 * Shows and edits the sub-categories of one category, picked by its index among the categories of
 * the cash flow mode that the starting intent passes in. onCreate binds the views, loads the
 * categories and sub-categories, then fills a list whose last row adds a new sub-category. Item
 * clicks, the context menu and the options menu all open one shared static dialog,
 * showModifyDialog, which edits an existing record or, when given a record whose serial is 0, adds
 * a new one. When a dialog commits, or the sort screen returns, reloadSubCategories queries the
 * database again and builds a new adapter. The fields categories, categoryIndex, subCategories and
 * selectedPosition carry this state between the callbacks.
 */
package com.jaldavel.category;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.jaldavel.android.R;
import com.jaldavel.android.SortViewActivity;

import java.util.Vector;

import unnamed.AdManager;
import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.CategoryDialogs;
import unnamed.CategoryManagementFragment;
import unnamed.IconGridAdapter;
import unnamed.ImageLoader;
import unnamed.InvoiceRecord;
import unnamed.MoneyUtils;
import unnamed.TouchEffects;
import unnamed.Toaster;
import unnamed.ViewPagerAdapter;

/**
 * title：SubCategoryManagementActivity class description: “sub-category” view controller
 */
public class SubCategoryManagementActivity extends AppCompatActivity  {

	/**
	 * sub-category list.
	 */
	private InvoiceRecord[] subCategories;

	/**
	 * All categories of cashflowMode; categoryIndex picks the parent whose sub-categories are
	 * shown, so it must be a valid index into this array.
	 */
	private InvoiceRecord[] categories;

	/**
	 * Rebuilt on every reload; its count includes the add row, which the delete guard in
	 * onContextItemSelected depends on.
	 */
	private CategoryListAdapter listAdapter;

	private ImageView categoryImage;

	private ListView subCategoryList;

	private TextView typeText;

	private TextView categoryText;
	/**
	 * Record flow switching mode.
	 */
	private int cashflowMode = 20;

	/**
	 * Category list index.
	 */
	private int categoryIndex = 0;

	/**
	 * Set by the click and long-click listeners before a dialog or context menu reads it; a value
	 * equal to subCategories.length means the add row.
	 */
	private int selectedPosition;

	/**
	 * All three listeners are created in createListeners and each reloads the list on OK.
	 */
	private InputListener nameListener;

	AppUtils.ConfirmCallback confirmListener;

	private SaveListener addListener;

	/**
	 * Created in initPresenter; resume, pause and destroy are forwarded to it from the matching
	 * lifecycle methods.
	 */
	AdManager presenter = null;

	/**
	 * Bitmap of the current category, kept so that onModify can hand it to the edit-category
	 * dialog.
	 */
	Bitmap categoryIcon;

	/**
	 * Callers in this file pass the parent category title first and the entered name second.
	 */
	public interface InputListener {
		void onOK(String newText, String lastTitle);

		void onCancel();
	}

	/**
	 * Same shape as InputListener; showAddDialog wraps one of these in an InputListener.
	 */
	public interface SaveListener{
		void onOK(String newText, String lastTitle);

		void onCancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init `sub_category` View layout file
		setContentView(R.layout.sub_category);

		// Android`ActionBar` Components setting
		setupActionBar();

		initPresenter();

		// Read the cash flow mode and the selected category position from the intent
		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry extras, since getExtras is dereferenced at once; a
		// missing key reads as 0 through getInt.
		this.cashflowMode = bundle.getInt("cashflowModeSwitcher");
		this.categoryIndex = bundle.getInt("subCategoryPosition");

		// Order matters: views must be bound before setupAdapter and bindCategoryHeader write into
		// them, and loadCategories must run before anything that indexes categories.
		bindViews();

		loadCategories();

		setupAdapter();

		setupListClicks();

		// The listeners are built after the click handlers are set, which works because no click
		// can be delivered before onCreate returns.
		createListeners();

		bindCategoryHeader();

	}

	void initPresenter() {
		this.presenter = new AdManager(this);
		presenter.init();
	}

	// Android`ActionBar` Components setting
	void setupActionBar() {
		MoneyUtils.lockScreenOrientation(this);
		String titleString = getResources().getString(R.string.sub_cat_title);
		ActionBar actionBar = getSupportActionBar();

		// The home button is handled in onOptionsItemSelected, where it acts as the back button.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(titleString);
		actionBar.setIcon(R.drawable.icon4);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.subcategory_management, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			// Both menu actions pass a null view, which clickSort and addNewSubcategoryClick never
			// read.
			case R.id.menu_sort:
				AppUtils.trackEvent(this,MoneyUtils.pressAction,"menu_sort");
				clickSort(null);
				break;
			case R.id.menu_new:
				AppUtils.trackEvent(this,MoneyUtils.pressAction,"menu_new");
				addNewSubcategoryClick(null);
				break;
			default:
				ok = super.onOptionsItemSelected(item);
				break;
		}

		return ok;
	}

	@Override
	public void onDestroy() {
		if (presenter != null) {
			presenter.destroy();
		}
		super.onDestroy();
	}

	private void createListeners() {
		nameListener = new InputListener() {
			@Override
			public void onOK(String newText, String lastTitle) {
				reloadSubCategories();
			}

			@Override
			public void onCancel() { }
		};

		confirmListener = new AppUtils.ConfirmCallback() {
			@Override
			public void onOK() {
				reloadSubCategories();
			}

			@Override
			public void onCancel() {}
		};

		addListener = new SaveListener() {
			@Override
			public void onOK(String newText, String lastTitle) {
				reloadSubCategories();
			}

			@Override
			public void onCancel() { }
		};
	}

	/**
	 * Uses the current categoryIndex and replaces the adapter rather than notifying the old one,
	 * so the list always reflects the newly loaded array.
	 */
	private void reloadSubCategories() {
		// reload the records
		loadSubCategories(categories[categoryIndex].getSerial());

		// update to the list UI
		setupAdapter();
	}

	/**
	 * Also reached from the options menu with a null view.
	 */
	public void addNewSubcategoryClick(final View v) {
		showAddDialog(this, DatabaseManager.getInstance(), categories[categoryIndex].getSerial(), addListener);
	}

	private void bindCategoryHeader() {

		// Names of the cash flow types
		final String income = getResources().getString(R.string.income);
		// The order matches the types array below: expense with 20, income with 10, transfer with
		// 30.
		final String strType[] = {
			getResources().getString(R.string.expense),
			income,
			getResources().getString(R.string.transfer)
		};

		// Set the category icon image
		categoryIcon = MoneyUtils.loadAssetBitmap(this,categories[categoryIndex].getDescription());
		// Stored in the field as well as shown, because onModify passes it on to the edit dialog.
		categoryImage.setImageBitmap(categoryIcon);

		// Set the category title
		categoryText.setText(categories[categoryIndex].getTitle());

		// Set the type text
		final int[] types = { 20, 10, 30 };
		// Show the name of the type that matches the category
		for (int i = 0; i < 3; i++) {
			// The quantity of the category holds its cash flow kind; for example, 10 matches i = 1
			// and shows the income label, while a value not in 20, 10, 30 leaves the type text
			// unchanged.
			if (categories[categoryIndex].getQuantity() == types[i])
				typeText.setText("" + strType[i]);
		}
	}

	/**
	 * Setting List View adapter
	 */
	private void setupAdapter() {

		// create adapter
		listAdapter = new CategoryListAdapter(this);
		// setting adapter for `ListView`
		subCategoryList.setAdapter(listAdapter);
	}

	/**
	 * load all categories
	 */
	private void loadCategories() {
		// loads the categories and the sub-categories of the current category
		this.categories = DatabaseManager.getInstance().getCategories(cashflowMode);
		// Reads the sub-categories of the category at categoryIndex, so cashflowMode must already
		// be set from the intent.
		this.subCategories = DatabaseManager.getInstance().getSubcategories(
				categories[categoryIndex].getSerial());
	}

	private void bindViews() {
		this.categoryImage = (ImageView)findViewById(R.id.category_image);
		this.subCategoryList = (ListView)findViewById(R.id.list_view);
		this.typeText = (TextView)findViewById(R.id.type);
		this.categoryText = (TextView)findViewById(R.id.category);

		// Gives the header a touch tint; the header is the view that onModify is attached to.
		TouchEffects.attachTintTouch(findViewById(R.id.head));
	}

	/**
	 * Edits the parent category itself; the finish listener closes this activity when the dialog
	 * calls it, and the reload listener only reloads categories and redraws the header, leaving
	 * the sub-category list as it is.
	 */
	public void onModify(View v) {
		AppUtils.ConfirmCallback finishListener = new AppUtils.ConfirmCallback() {
			@Override
			public void onOK() {
				SubCategoryManagementActivity.this.finish();
			}

			@Override
			public void onCancel() {}
		};

		CategoryManagementFragment.CategoryActionListener reloadListener = new CategoryManagementFragment.CategoryActionListener() {
			@Override
			public void onOK() {
				categories = DatabaseManager.getInstance().getCategories(cashflowMode);
				bindCategoryHeader();
			}

			@Override
			public void onCancel() { }
		};

		CategoryDialogs.showEditCategoryDialog(this, DatabaseManager.getInstance(),
			reloadListener, finishListener, categories[categoryIndex], categoryIcon);
	}

	private void setupListClicks() {
		// The context menu reads selectedPosition, which the long-click listener below records
		// first.
		registerForContextMenu(this.subCategoryList);

		// On List view clicks
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				selectedPosition = position;
				// With four sub-categories, positions 0 to 3 are records and position 4 is the add
				// row.
				if (selectedPosition == subCategories.length) {
					// `+` Setting field: add a new sub-category
					showAddDialog(SubCategoryManagementActivity.this,
							DatabaseManager.getInstance(),
						categories[categoryIndex].getSerial(), addListener);
				} else {
					// modify the sub-category dialog view
					showModifyDialog(SubCategoryManagementActivity.this,
							DatabaseManager.getInstance(),
							nameListener, confirmListener,
							subCategories[selectedPosition],
							categories[categoryIndex].getSerial());
				}
			}
		};

		this.subCategoryList.setOnItemClickListener(clickListener);
        /*
         On long click
         */
		AdapterView.OnItemLongClickListener onLong = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedPosition = position;

				// Returning false leaves the long click unconsumed, so the ListView goes on to
				// open the context menu registered above.
				return false;
			}

		};
		this.subCategoryList.setOnItemLongClickListener(onLong);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			   ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// On the add row no menu items are added; the add dialog opens instead.
		if (selectedPosition != subCategories.length) {
			menu.setHeaderTitle(getResources().getString(R.string.cateManag_advanced_behavior)
				+ ": \""
				+ subCategories[selectedPosition].getTitle() + "\"");
			// Item ids 2 and 3 are the ones handled in onContextItemSelected.
			menu.add(0, 2, 0,
					R.string.mainView_contextMenu_modify);
			menu.add(0, 3, 0,
					R.string.mainView_contextMenu_delete);
		} else {
			// 当点击的为添加新类别的列表项时，弹出添加子类别对话框
			showAddDialog(SubCategoryManagementActivity.this,
					DatabaseManager.getInstance(),
				categories[categoryIndex].getSerial(), addListener);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 2:
			// Modify the sub-category
			showModifyDialog(SubCategoryManagementActivity.this,
					DatabaseManager.getInstance(), nameListener, confirmListener,
					subCategories[selectedPosition], categories[categoryIndex].getSerial());
			break;

		case 3:
			// The last remaining sub-category can't be deleted (the list also holds the "add" row)
			if (listAdapter.getCount() >= 3) {
				showDeleteConfirm(
						SubCategoryManagementActivity.this,
						DatabaseManager.getInstance(),
						subCategories[selectedPosition].getSerial(), confirmListener);
			} else {
				Toaster.showToast(getResources().getString(R.string.cateManag_one_sub_left_msg),
					SubCategoryManagementActivity.this);
			}
			break;

		default:
			break;
		}
		// The result of super is returned whichever case ran.
		return super.onContextItemSelected(item);
	}

	/**
	 * Asks to confirm the deletion of a sub-category, then whether its records are deleted too.
	 */
	public static void showDeleteConfirm(final Context context, final DatabaseManager database,
			final int categoryId, final AppUtils.ConfirmCallback callback) {
		// A two-step confirmation in which categoryId is the serial of the sub-category. After the
		// first OK, a second dialog decides only whether its records go too: OK deletes records
		// and sub-category, cancel deletes just the sub-category. Cancelling the first dialog
		// calls callback.onCancel.
		AppUtils.showConfirmDialog(context, null, null, new AppUtils.ConfirmCallback() {
			@Override
			public void onOK() {
				AppUtils.showConfirmDialog(context, null, context.getResources().getText(R.string.cateManag_del_sub_records).toString(), new AppUtils.ConfirmCallback() {
					@Override
					public void onOK() {
						// this refers to the anonymous callback, whose own confirmDelete method is
						// below.
						this.confirmDelete(true);
					}

					@Override
					public void onCancel() {
						this.confirmDelete(false);
					}
					void confirmDelete(boolean delRecords) {
						if (delRecords) {
							// The records are removed before the sub-category they belong to.
							database.deleteSubcategoryRecords(categoryId);
						}
						database.deleteSubcategory(categoryId);
						callback.onOK();
						// Set after each committed change, as the save paths in showModifyDialog
						// also do.
						MoneyUtils.enabledFlag = true;
					}
				}, 1);
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}
		});
	}

	/**
	 * Works in two modes chosen by the serial of category. With serial 0, as passed by
	 * showAddDialog, it adds a sub-category under categoryId and shows only the icon page.
	 * Otherwise it edits that record and adds a second page for moving it to another parent.
	 * Returns without showing anything when category is null.
	 */
	public static void showModifyDialog(final Context context, final DatabaseManager database,
		final InputListener inputListener, final AppUtils.ConfirmCallback confirmCallback, final InvoiceRecord category, final int categoryId) {

		if (category == null) {
			return;
		}

		// When selected sub-category view text
		final InvoiceRecord parentCategory = DatabaseManager.getInstance().getCategory(categoryId);
		final int type = parentCategory.getQuantity();
		
		String title = category.getTitle();

		LayoutInflater factory = LayoutInflater.from(context);

		final View view = factory.inflate(R.layout.subcategory_modify, null);

		final ViewPager pager = (ViewPager)view.findViewById(R.id.viewpager);

		final Vector<View> pages = new Vector<View>();
		View pageIcon = factory.inflate(R.layout.icon_grid_view, null);
		View pageCategory = factory.inflate(R.layout.subcategory_modify_category_selection, null);

		final View tabIcon = view.findViewById(R.id.icon_tab);
		final View tabCategory = view.findViewById(R.id.category_tab);
		final View indicator0 = view.findViewById(R.id.indicator0);
		final View indicator1 = view.findViewById(R.id.indicator1);
		final View indicatorMid = view.findViewById(R.id.indicator_splitter);

		pages.add(pageIcon);

		// In add mode the category tab and its indicators are hidden and the pager gets only the
		// icon page.
		if (category.getSerial() == 0) {
			indicator1.setVisibility(View.GONE);
			tabCategory.setVisibility(View.GONE);
			indicatorMid.setVisibility(View.GONE);
		} else {
			pages.add(pageCategory);
		}

		pager.setAdapter(new ViewPagerAdapter(context, pages));

		final ListView parentCategoryList = (ListView) pageCategory.findViewById(R.id.list_view);
		final GridView gridView = (GridView) pageIcon.findViewById(R.id.gridView_for_icon);

		IconGridAdapter iconGridAdapter = new IconGridAdapter(context, true);
		gridView.setAdapter(iconGridAdapter);
		final String[] iconNames = iconGridAdapter.getNames();
		// A one-element array so the listeners below can change it; it starts with the record's
		// own icon, and null means no own icon.
		final String[] selectedIcon = { category.getDescription() };

		// The adapter is built with categoryId as its selected id, so the current parent starts
		// out checked.
		final SubCategoryAdapter subCategoryAdapter = new SubCategoryAdapter(context, database, categoryId, type);
		parentCategoryList.setAdapter(subCategoryAdapter);
		parentCategoryList.setSelection(subCategoryAdapter.getSelectedPosition());

		final EditText text = (EditText) view.findViewById(R.id.category_name);
		text.setText(title);
		text.selectAll();

		final ImageView iconView = (ImageView) view.findViewById(R.id.icon);
		String bitmapName = category.getDescription();
		// A sub-category without its own icon shows its parent's icon.
		if (bitmapName == null && parentCategory != null) {
			bitmapName = parentCategory.getDescription();
		}
		Bitmap bitmap = MoneyUtils.loadAssetBitmap(context,bitmapName);
		if (bitmap != null) {
			iconView.setImageBitmap(bitmap);
		}

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				String testName = iconNames[position];
				Bitmap bitmap = MoneyUtils.loadAssetBitmap(context,testName);
				iconView.setImageBitmap(bitmap);
				// The first grid cell clears the choice, so a save stores a null description.
				if (position == 0) {
					selectedIcon[0] = null;
				} else {
					// The chosen icon is kept in the dialog, which is what OK then saves as the
					// description.
					selectedIcon[0] = iconNames[position];
				}
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.sub_cat_title)
			.setView(view)
			.setNegativeButton(R.string.addnew_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int w) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int w) {
					// The emptiness check runs on the untrimmed text, and the trimmed text is what
					// gets saved.
					if (String.valueOf(text.getText()).equals("")) {
						Toaster.showToast(R.string.cateManag_add_fail, context);
					} else {
						String newText = String.valueOf(text.getText()).trim();
						// Edit mode builds a new record with the same serial, the new name, the
						// selected parent's serial and the chosen icon, then passes old and new
						// records to updateSubcategory.
						if (category.getSerial() != 0) {
							// Returns the listed category whose serial equals the adapter's
							// selected id, set initially from categoryId and changed by row
							// clicks.
							InvoiceRecord parentRecord = subCategoryAdapter.findSelected();
							InvoiceRecord newCategory = new InvoiceRecord(category.getSerial(), newText,
									"0", parentRecord.getSerial(), null, 0);
							newCategory.setDescription(selectedIcon[0]);
							database.updateSubcategory(category, newCategory);
							inputListener.onOK(parentRecord.getTitle(), newText);
							MoneyUtils.enabledFlag = true;
						} else if (database.addSubcategory(categoryId, newText, selectedIcon[0])) {
							inputListener.onOK(parentCategory.getTitle(), newText);
							MoneyUtils.enabledFlag = true;
						}
						dialog.dismiss();
					}
				}

			})
			.create();

		// Page 0, the icon page, starts as the active tab.
		final int activeColor = context.getResources().getColor(R.color.holo_blue);
		final int inactiveColor = context.getResources().getColor(R.drawable.white);

		indicator0.setBackgroundColor(activeColor);
		indicator1.setBackgroundColor(inactiveColor);

		tabIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);
				indicator0.setBackgroundColor(activeColor);
				indicator1.setBackgroundColor(inactiveColor);
			}
		});

		tabCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);
				indicator1.setBackgroundColor(activeColor);
				indicator0.setBackgroundColor(inactiveColor);
			}
		});

		parentCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				InvoiceRecord record = subCategoryAdapter.getSubCategory(position);
				// Choosing a parent previews its icon only when no icon of the record's own has
				// been picked.
				if (selectedIcon[0] == null) {
					Bitmap bitmap = MoneyUtils.loadAssetBitmap(context,record.getDescription());
					if (bitmap != null) {
						iconView.setImageBitmap(bitmap);
					}
				}
				// The adapter redraws its radio buttons from the selected id, so it must be
				// notified after the change.
				subCategoryAdapter.setSelectedId(record.getSerial());
				subCategoryAdapter.notifyDataSetChanged();
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				// Keeps the indicators in step when the page is swiped rather than tapped; index 0
				// is the icon page and 1 the category page.
				View[] indicators = { indicator0, indicator1 };
				for (int j = 0; j < indicators.length; j++) {
					View ind = indicators[j];
					if (j == i) {
						ind.setBackgroundColor(activeColor);
					} else {
						ind.setBackgroundColor(inactiveColor);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		View customTitle = factory.inflate(R.layout.dialog_title_bar, null);
		TextView titleText = (TextView) customTitle.findViewById(R.id.title_text);
		titleText.setText(R.string.cateManag_modify);
		ImageButton delButton = (ImageButton) customTitle.findViewById(R.id.button_delete);
		delButton.setOnClickListener(new View.OnClickListener() {
			// After a confirmed delete, the caller's callback runs first, then the modify dialog
			// closes.
			private AppUtils.ConfirmCallback deleteCallback = new AppUtils.ConfirmCallback() {
				@Override
				public void onOK() {
					confirmCallback.onOK();
					dialog.dismiss();
				}

				@Override
				public void onCancel() {

				}
			};

			@Override
			public void onClick(View v) {
				showDeleteConfirm(context, database, category.getSerial(), deleteCallback);
			}
		});
		// In add mode there is nothing to delete, so the delete button is hidden; this is also the
		// mode in which showAddDialog passes a null confirm callback.
		if (category.getSerial() == 0) {
			titleText.setText(R.string.cateManag_addSub);
			delButton.setVisibility(View.GONE);
		}
		dialog.setCustomTitle(customTitle);

		AppUtils.replaceDialogHandler(dialog);
		dialog.show();
	}

	/**
	 * Opens the dialog for adding a new sub-category to the given category.
	 */
	public static Dialog showAddDialog(final Context context, final DatabaseManager database,
			final int categoryId, final SaveListener saveListener) {
		DatabaseManager.getInstance().getCategory(categoryId);
		// The blank record with serial 0 and an empty title switches showModifyDialog into add
		// mode with an empty name field; this method always returns null.
		showModifyDialog(context, database, new InputListener() {
			@Override
			public void onOK(String newText, String lastTitle) {
				saveListener.onOK(newText, lastTitle);
			}

			@Override
			public void onCancel() { }
		}, null, new InvoiceRecord(0, "", ""), categoryId);
		return null;
	}

	/**
	 * Only replaces the array; callers must rebuild or refresh the adapter to show it.
	 */
	private void loadSubCategories(int categoryId) {
		this.subCategories = DatabaseManager.getInstance().getSubcategories(categoryId);
	}

	/**
	 * Lists all categories of one cash flow kind with a radio button, checked on the row whose
	 * serial equals selectedId; the modify dialog uses it to choose a parent.
	 */
	public static class SubCategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		private InvoiceRecord[] items;
		
		public int selectedId = 0;

		public ImageLoader iconLoader;

		public SubCategoryAdapter(Context context, DatabaseManager database, int selectedId, int type) {
			mInflater = LayoutInflater.from(context);
			mContext = context;

			items = database.getCategories(type);
			iconLoader = new ImageLoader(context,this);
			this.selectedId = selectedId;
		}

		public void setSelectedId(int _id) {
			this.selectedId = _id;
		}

		InvoiceRecord findSelected() {
			for (int i = 0; i < items.length; i++) {
				if (items[i].getSerial() == selectedId) {
					return items[i];
				}
			}

			return null;
		}

		InvoiceRecord getSubCategory(int position) {
			if (position >= 0 && position < items.length) {
				return items[position];
			} else {
				return null;
			}
		}

		/**
		 * Falls back to 0 when no item matches, so the list then starts at the top.
		 */
		int getSelectedPosition() {
			for (int i = 0; i < items.length; i++) {
				if (items[i].getSerial() == selectedId) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

        /*
         通过View动态获取Item布局
          */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The fresh holder is used only for a newly inflated row; a recycled row brings its
			// own holder through its tag.
			ViewHolder holder = new ViewHolder();

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.category_management_listview_item, null);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.cate_manag_list_image);
				LinearLayout.LayoutParams params;
				// The icon is sized to 36 dp square with a 10 pixel left margin.
				int length = (int)AppUtils.dpToPx(36.0F,mContext);
				params = new LinearLayout.LayoutParams(length, length);
				params.setMargins(10, 0, 0, 0);
				holder.icon.setLayoutParams(params);
				holder.text = (TextView) convertView
						.findViewById(R.id.cate_manag_list_text);
				holder.radioGroup = (RadioGroup)convertView
						.findViewById(R.id.radio_group);
				holder.radio = (RadioButton)convertView.findViewById(R.id.radio);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();// 根据转换视图进行Item布局的获取
			}
			holder.radioGroup.setVisibility(View.VISIBLE);
			// Clearing first resets the state a recycled row may still hold before the check is
			// set from selectedId.
			holder.radioGroup.clearCheck();
			if (this.items[position].getSerial() == this.selectedId) {
				holder.radio.setChecked(true);
			} else {
				holder.radio.setChecked(false);
			}
			holder.text.setText(items[position].getTitle());
			// The cast requires the adapter's context to be an Activity.
			iconLoader.display(items[position].getDescription(),(Activity)mContext,holder.icon);

			return convertView;
		}

		class ViewHolder {
			/** image view */
			ImageView icon;
			/** Selection radio group */
			RadioGroup radioGroup;
			RadioButton radio;
			/** subcategory text */
			TextView text;
		}

	}

	/**
	 * Adapter for the sub-category list, followed by a row for adding a new sub-category
	 */
	public class CategoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		Context context;

		public CategoryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			// The extra row is the add row, and the count follows the outer subCategories array as
			// it stands at each call.
			return subCategories.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CategoryViewHolder holder = new CategoryViewHolder();

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.category_management_listview_item, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.cate_manag_list_image);

				holder.checkIcon = (ImageView) convertView.findViewById(R.id.CM_image);
				holder.text = (TextView) convertView.findViewById(R.id.cate_manag_list_text);

				convertView.setTag(holder);// 绑定ViewHolder对象
			} else {
				holder = (CategoryViewHolder) convertView.getTag();// 根据转换视图进行Item布局的获取
			}
			// Hidden first so that a recycled row never keeps the icon of an earlier record.
			holder.checkIcon.setVisibility(View.GONE);
			if (position < subCategories.length) {
				holder.text.setText(subCategories[position].getTitle());
				holder.text.setTextColor(getResources().getColor(R.drawable.text_color_free));
				holder.icon.setImageResource(R.drawable.arrow);
				holder.icon.setVisibility(View.VISIBLE);
				String iconPath = subCategories[position].getDescription();
				// A null description means the sub-category has no icon of its own, so none is
				// shown beside its name.
				if (iconPath == null) {
					holder.checkIcon.setVisibility(View.GONE);
				} else {
					holder.checkIcon.setVisibility(View.VISIBLE);
					Bitmap bitmap = MoneyUtils.loadAssetBitmap(context,iconPath);
					holder.checkIcon.setImageBitmap(bitmap);
				}
			} else {
				// The add row gets gray text and a hidden left icon to set it apart from the
				// records.
				holder.text.setText(getResources().getString(R.string.cateManag_add_msg));
				holder.text.setTextColor(Color.GRAY);
				holder.icon.setImageResource(R.drawable.add2);
				holder.icon.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		class CategoryViewHolder {
			/** image view */
			ImageView icon;
			/** text view */
			TextView text;

			ImageView checkIcon;
		}
	}

	/**
	 * Opens the sort view for the sub-categories
	 */
	public void clickSort(View v) {
		Intent i = new Intent();
		i.setClass(SubCategoryManagementActivity.this, SortViewActivity.class);
		// Sort type 2 is passed together with the cash flow mode and the parent's title and
		// serial.
		i.putExtra("mSortType", 2);
		i.putExtra("mRecordType", this.cashflowMode);
		i.putExtra("mCategory", categories[categoryIndex].getTitle());
		i.putExtra("mCategoryId", categories[categoryIndex].getSerial());
		// Request code 103 is matched in onActivityResult.
		startActivityForResult(i,103);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Reloads whatever the result code is, so the list order matches whatever the sort screen
		// saved.
		if (requestCode == 103) {
			reloadSubCategories();
		}
	}

	@Override
	protected void onResume() {
		// The presenter is forwarded the lifecycle before super, and it is null only until
		// initPresenter runs.
		if(presenter != null) {
			presenter.resume();
		}
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// google操作统计
		EasyTracker.getInstance(this).activityStart(this);
		AppUtils.trackEvent(SubCategoryManagementActivity.this, MoneyUtils.startAction, "start");
	}

	@Override
	public void onStop() {
		super.onStop();

		// google操作统计
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onPause() {
		if(presenter != null) {
			presenter.pause();
		}
		super.onPause();
	}
}
