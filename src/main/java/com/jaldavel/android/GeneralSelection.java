/*
 * Activity that lists projects, payees, payers or accounts, with the kind chosen by the int extra
 * read into selectionType (1 to 4). That value picks the adapters, title, icon, search hint,
 * keyboard preference key, sort request code and which dialogs the context menu opens. onCreate
 * builds a primary list and, for payees and payers only, a secondary list, then hands this
 * activity to the click, sort, add, search and checkbox listeners. Context menu item ids 1/2
 * belong to the primary list and 3/4 to the secondary list, and onContextItemSelected routes them
 * to the rename/delete or account edit handlers. A result from the sort screen reloads the primary
 * adapter.
 */
package com.jaldavel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import unnamed.AdHelper;
import unnamed.AnalyticsHelper;
import unnamed.ButtonStyler;
import unnamed.ShowKeyboardRunnable;
import unnamed.DeleteCallback;
import unnamed.InfoCallback;
import unnamed.RenameCallback;
import unnamed.ConfirmDeleteCallback;
import unnamed.AddNewCallback;
import unnamed.KeyboardToggleListener;
import unnamed.SearchTextWatcher;
import unnamed.PrimaryItemClickListener;
import unnamed.SecondaryItemClickListener;
import unnamed.SortClickListener;
import unnamed.AddNewClickListener;
import unnamed.AccountAddCallback;
import unnamed.ModifyCallback;
import unnamed.ItemAdapter;
import unnamed.AppUtils;
import unnamed.DatabaseManager;
import unnamed.PayeeItem;
import unnamed.InvoiceTable;
import unnamed.ProjectItem;

/**
 * Selection list for projects, payees, payers or accounts
 */
public class GeneralSelection extends ActionBarActivity
{
  /**
   * Views and adapters are public, so other classes holding this activity can reach them.
   */
  public ListView primaryListView;
  public ListView secondaryListView;
  public ItemAdapter primaryAdapter;
  public ItemAdapter secondaryAdapter;
  /**
   * Read from the intent and passed only to the secondary adapter's constructor.
   */
  private int categoryId;
  private int subcategoryId;
  // 1: project, 2: payee, 3: payer, 4: account
  private int selectionType = 2;
  /**
   * Static, so a value set through one instance is seen by every instance and outlives the
   * activity.
   */
  public static PayeeItem payeeItem = null;
  public static ProjectItem projectItem = null;
  public static InvoiceTable accountItem = null;
  private RelativeLayout searchLayout;
  private ImageButton sortButton;
  private ImageButton addNewButton;
  public EditText searchEditText;
  public static String lastScreenName = null;

  /**
   * Static accessor that exposes the private selectionType of a given instance to code outside
   * this class.
   */
  public static int getSelectionType(GeneralSelection selection)
  {
    return selection.selectionType;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.general_selection);
    Intent it = getIntent();
    // Missing extras fall back to 0, 0 and 2, so an intent without a type opens the payee list.
    categoryId = it.getIntExtra("CATEGORY_SEL_ID_KEY", 0);
    subcategoryId = it.getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
    selectionType = it.getIntExtra("EXTRA_TYPE_KEY", 2);
    primaryListView = (ListView) findViewById(R.id.listView1);
    secondaryListView = (ListView) findViewById(R.id.listView2);
    searchEditText = (EditText) findViewById(R.id.editText);
    searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
    primaryAdapter = new ItemAdapter(this, null, selectionType);
    primaryListView.setAdapter(primaryAdapter);
    // Only payee (2) and payer (3) get a second list, and it is hidden when its adapter starts
    // empty; projects and accounts always hide it.
    if( selectionType == 2 || 
      selectionType == 3 )
    {
      secondaryAdapter = new ItemAdapter(this, null, selectionType, 
        categoryId, subcategoryId);
      secondaryListView.setAdapter(secondaryAdapter);
      if( secondaryAdapter.getCount() <= 0 )
      {
        secondaryListView.setVisibility(View.GONE);
      }
    }
    else
    {
      secondaryListView.setVisibility(View.GONE);
    }
    /* Scroll to last selected item */
    int currIdx = primaryAdapter.getSelectedPosition();
    primaryListView.setSelectionFromTop(currIdx, 100);
    sortButton = (ImageButton) findViewById(R.id.sort);
    addNewButton = (ImageButton) findViewById(R.id.addNew);
    ButtonStyler.style(sortButton);
    ButtonStyler.style(addNewButton);
    sortButton.setOnClickListener(new SortClickListener(this));
    addNewButton.setOnClickListener(new AddNewClickListener(this));
    registerForContextMenu(primaryListView);
    registerForContextMenu(secondaryListView);
    primaryListView.setOnItemClickListener(new PrimaryItemClickListener(this));
    secondaryListView.setOnItemClickListener(new SecondaryItemClickListener(this));
    ActionBar actionBar = getSupportActionBar();
    TextView tv = (TextView) findViewById(R.id.title);
    // Stays the payment string if selectionType is outside 1 to 4, in which case no icon is set
    // either.
    int id = R.string.detail_record_payment;
    switch( selectionType )
    {
      case 1:
        id = R.string.project;
        actionBar.setIcon(R.drawable.project); break;
      case 2:
        id = R.string.payee;
        actionBar.setIcon(R.drawable.payee); break;
      case 3:
        id = R.string.payer;
        actionBar.setIcon(R.drawable.payer); break;
      case 4:
        id = R.string.detail_record_payment;
        actionBar.setIcon(R.drawable.bank); break;
    }
    tv.setText(id);
    actionBar.setTitle(getResources().getString(id));
    actionBar.setSubtitle(getResources().getString(R.string.long_press));
    // The helper is created here, after the views are set up; the pause, resume and destroy hooks
    // check it for null before calling it.
    lifecycleHelper = new AdHelper(this);
    lifecycleHelper.init();
    String keyId = null;
    // Payer and any unknown type reuse the payee key, so the keyboard checkbox is shared between
    // the payee and payer lists.
    switch( selectionType )
    {
      case 1:
        keyId = "enable_project_keyboard_key";
        searchEditText.setHint(R.string.project); 
        break;
      case 2:
        keyId = "enable_payee_keyboard_key";
        searchEditText.setHint(R.string.payee); 
        break;
      case 3:
        keyId = "enable_payee_keyboard_key";
        searchEditText.setHint(R.string.payer); 
        break;
      case 4:
        keyId = "enable_payment_keyboard_key";
        searchEditText.setHint(R.string.account); 
        break;
      default:
        keyId = "enable_payee_keyboard_key";
        break;
    }
    SharedPreferences sharedPref = 
      PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to false, so the keyboard only opens on entry after the user has ticked the
    // checkbox.
    boolean kb = sharedPref.getBoolean(keyId, false);
    CheckBox checkBox = (CheckBox)findViewById(R.id.checkbox);
    checkBox.setChecked(kb);
    if( kb )
    {
      searchEditText.requestFocus();
      // The show request is posted 300 ms later, after focus is requested, rather than issued
      // while onCreate is still running.
      searchEditText.postDelayed(new ShowKeyboardRunnable(this), 300);
    }
    // The listener gets the same preferences and key that were read above, so a toggle is stored
    // where the next onCreate will look for it.
    checkBox.setOnCheckedChangeListener(new KeyboardToggleListener(this, sharedPref, keyId));
    searchEditText.addTextChangedListener(new SearchTextWatcher(this));
    AppUtils.init(this);
    ActionBar abar = getSupportActionBar();
    abar.setDisplayHomeAsUpEnabled(true);
    abar.setHomeButtonEnabled(true);
  }

  @Override
  public void onStart() 
  {
    super.onStart();
    AnalyticsHelper.startSession(this, "YOUR_ANALYTICS_API_KEY");
    // The screen name joins the class simple name and AppUtils.screenName with an underscore, for
    // example GeneralSelection_ followed by that value.
    AnalyticsHelper.trackScreen(getClass().getSimpleName() + "_" + AppUtils.screenName);
    EasyTracker.getInstance(this).activityStart(this);
    AppUtils.logEvent(this, AppUtils.eventCategory, "start");
  }

  @Override
  public void onStop() 
  {
    super.onStop();
    AnalyticsHelper.endSession(this);
    EasyTracker.getInstance(this).activityStop(this);
  }

  public final void hideKeyboard()
  {
    // Focus is moved to the search layout first, so the edit text no longer holds focus once the
    // keyboard is hidden.
    searchLayout.requestFocus();
    InputMethodManager imm = 
      (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
  }

  public final void showKeyboard()
  {
    InputMethodManager imm = 
      (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as hideKeyboard does.
    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
  }

  /**
   * Declared here with a null initializer, which runs at construction, before onCreate assigns the
   * real helper.
   */
  private AdHelper lifecycleHelper = null;
  public final void openSortView()
  {
    // Defaults serve payees: sort type 5, request 105. Projects use 4/104, payers 6 with the
    // default 105, and accounts 3/101. For example, selectionType 3 starts SortView with mSortType
    // 6 and request code 105.
    int sortType = 5;
    int result = 105;
    switch( selectionType )
    {
      case 1: 
        sortType = 4; result = 104; break;
      case 2:; break;
      case 3: 
        sortType = 6; break;
      case 4: 
        sortType = 3; result = 101; break;
    }
    Intent it = new Intent();
    it.setClass(GeneralSelection.this, SortView.class);
    it.putExtra("mSortType", sortType);
    startActivityForResult(it, result);
  }
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Every request code that openSortView can send reloads the primary adapter, whatever the
    // result code is; other codes do nothing.
    switch( requestCode )
    {
      case 101:
        primaryAdapter.reload(); break;
      case 104:
        primaryAdapter.reload(); break;
      case 105:
        primaryAdapter.reload(); break;
    }
  }
  /**
   * Open the add new dialog for the current selection type
   */
  public final void openAddNew()
  {
    // Accounts use their own add dialog; the other types share a text dialog with an empty
    // default, and titleID stays 0 if the type is outside 1 to 3.
    if( selectionType == 4 )
    {
      AccountManagement.showAddDialog(GeneralSelection.this, 
        new AccountAddCallback(GeneralSelection.this));
    }
    else
    {
      AddNewCallback addNewCallback = new AddNewCallback(
        GeneralSelection.this, GeneralSelection.this);
      int titleID = 0;
      if( selectionType == 1 ) titleID = R.string.project;
      if( selectionType == 3 ) titleID = R.string.payer;
      if( selectionType == 2 ) titleID = R.string.payee;
      AppUtils.showDialog(
        GeneralSelection.this, titleID, "", addNewCallback, false);
    }
  }
  /**
   * Modify account dialog for account
   */
  private void editAccountItem(int position, boolean isFromPrimaryList)
  {
    // The primary flag chooses which adapter supplies the InvoiceTable at the position.
    ModifyCallback modifyCallback = new ModifyCallback(GeneralSelection.this);
    DeleteCallback deleteCallback = new DeleteCallback(GeneralSelection.this);
    if( isFromPrimaryList )
    {
      AccountManagement.editAccountAt((InvoiceTable) 
        primaryAdapter.getItem(position), 0, GeneralSelection.this, 
        modifyCallback, deleteCallback);
    }
    else
    {
      AccountManagement.editAccountAt((InvoiceTable) 
        secondaryAdapter.getItem(position), 0, GeneralSelection.this, 
        modifyCallback, deleteCallback);
    }
  }
  /**
   * Modify account info dialog
   */
  private void editAccountInfo(int position, boolean isFromPrimaryList)
  {
    // Brand and name at index 0 of the account row prefill the editor, and infoCallback receives
    // the result.
    InfoCallback infoCallback = new InfoCallback(GeneralSelection.this);
    if( isFromPrimaryList )
    {
      AccountManagement.showAccountEditor(
        GeneralSelection.this, 
          ((InvoiceTable) primaryAdapter.getItem(position))
            .getBrand(0), 
          ((InvoiceTable) primaryAdapter.getItem(position))
            .getName(0), 
        infoCallback);
    }
    else
    {
      AccountManagement.showAccountEditor(
        GeneralSelection.this, 
          ((InvoiceTable) secondaryAdapter.getItem(position))
            .getBrand(0), 
          ((InvoiceTable) secondaryAdapter.getItem(position))
            .getName(0), 
        infoCallback);
    }
  }

  private void renameItem(int position, boolean isFromPrimaryList)
  {
    // Payees and payers both hold PayeeItem rows and projects hold ProjectItem; each id is cast to
    // int. The account type never reaches here because the context handler sends it to the account
    // methods instead.
    String defName = "";
    int id = 0;
    if( selectionType == 1 )
    {
      if( isFromPrimaryList )
      {
        id = (int)(((ProjectItem)
          primaryAdapter.getItem(position)).id);
        defName = ((ProjectItem)
          primaryAdapter.getItem(position)).name;
      }
      else
      {
        id = (int)(((ProjectItem)
          secondaryAdapter.getItem(position)).id);
        defName = ((ProjectItem)
          secondaryAdapter.getItem(position)).name;
      }
    }
    if( selectionType == 3 )
    {
      if( isFromPrimaryList )
      {
        id = (int)(((PayeeItem)
          primaryAdapter.getItem(position)).id);
        defName = ((PayeeItem)
          primaryAdapter.getItem(position)).name;
      }
      else
      {
        id = (int)(((PayeeItem)
          secondaryAdapter.getItem(position)).id);
        defName = ((PayeeItem)
          secondaryAdapter.getItem(position)).name;
      }
    }
    if( selectionType == 2 )
    {
      if( isFromPrimaryList )
      {
        id = (int)(((PayeeItem)
          primaryAdapter.getItem(position)).id);
        defName = ((PayeeItem)
          primaryAdapter.getItem(position)).name;
      }
      else
      {
        id = (int)(((PayeeItem)
          secondaryAdapter.getItem(position)).id);
        defName = ((PayeeItem)
          secondaryAdapter.getItem(position)).name;
      }
    }
    RenameCallback renameCallback = new RenameCallback(
      GeneralSelection.this, 
        defName, 
          DatabaseManager.getInstance(), 
            GeneralSelection.this, id);
    // Rename
    int titleID = R.string.project;
    if( selectionType == 3 )
    {
      titleID = R.string.payer;
    }
    if( selectionType == 2 )
    {
      titleID = R.string.payee;
    }
    AppUtils.showDialog(
      GeneralSelection.this, titleID, defName, renameCallback, false);
  }

  private void deleteItem(int position, boolean isFromPrimaryList)
  {
    String itemName = "";
    int id = 0;
    // Name and id are read as in renameItem; the type check only picks the item class, and the
    // flag picks the adapter.
    if( isFromPrimaryList )
    {
      if( selectionType == 1 )
      {
        itemName = ((ProjectItem)primaryAdapter.getItem(position)).name;
        id = (int)(((ProjectItem)primaryAdapter.getItem(position)).id);
      }
      if((selectionType == 2 ||
          selectionType == 3)
        )
      {
        itemName = ((PayeeItem)primaryAdapter.getItem(position)).name;
        id = (int)(((PayeeItem)primaryAdapter.getItem(position)).id);
      }
    }
    else
    {
      if( selectionType == 1 )
      {
        itemName = ((ProjectItem)secondaryAdapter.getItem(position)).name;
        id = (int)(((ProjectItem)secondaryAdapter.getItem(position)).id);
      }
      if((selectionType == 2 ||
          selectionType == 3)
        )
      {
        itemName = ((PayeeItem)secondaryAdapter.getItem(position)).name;
        id = (int)(((PayeeItem)secondaryAdapter.getItem(position)).id);
      }
    }
    ConfirmDeleteCallback confirmDel_cb = new ConfirmDeleteCallback(
      GeneralSelection.this, 
        GeneralSelection.this, 
          itemName, 
            DatabaseManager.getInstance(), id);
    
    // The dialog title is the delete menu text, a hyphen and the item name, for example a title
    // like Delete-Rent when the menu text is Delete and the item is named Rent.
    AppUtils.showConfirmDialog(
      GeneralSelection.this, getResources().getText(
        R.string.mainView_contextMenu_delete) + "-" + itemName, 
      getResources().getText(
        R.string.mainView_confirm_delete).toString(), confirmDel_cb);
  }
  /* (non-Javadoc)
   * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.general_selection, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    // Handle item selection
    switch(item.getItemId())
    {
      case android.R.id.home:
        onBackPressed(); break;
      case R.id.action_sort:
        openSortView();
        break;
      case R.id.action_new:
        openAddNew();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) 
  {
    // A null item is not handled here and returns false.
    if( item == null ) return false;
    AdapterView.AdapterContextMenuInfo info =
      (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    // Ids 1 and 2 come from the primary list and ids 3 and 4 from the secondary list. For
    // accounts, the modify ids open editAccountItem and the delete ids open editAccountInfo; the
    // other types rename or delete.
    switch (item.getItemId()) 
    {
      case 1:
        if( selectionType == 4 )
        {
          editAccountItem(info.position, true); break;
        }
        renameItem(info.position, true);
          break;
      case 2:
        if( selectionType == 4 )
        {
          editAccountInfo(info.position, true); break;
        }
        deleteItem(info.position, true);
          break;
      case 3:
        if( selectionType == 4 )
        {
          editAccountItem(info.position, false); break;
        }
        renameItem(info.position, false);
        break;
      case 4:
        if( selectionType == 4 )
        {
          editAccountInfo(info.position, false); break;
        }
        deleteItem(info.position, false);
          break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, 
    ContextMenu.ContextMenuInfo menuInfo)
  {
     // Both lists are AdapterViews, so the menu info carries the pressed row position.
     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
     if( v.getId() == R.id.listView1 )
     {
       String itemName = "";
       switch( selectionType )
       {
         case 1: 
           // Row 0 of the primary list gets no menu for projects, payees or payers, because
           // returning before menu.add leaves the menu empty; account rows get a menu at every
           // position.
           if( info.position > 0 )
           {
             itemName = ((ProjectItem)primaryAdapter
            .getItem(info.position)).name;
           }
           else return; 
          break;
         case 2: 
         case 3: 
           if( info.position > 0 )
           {
             itemName = ((PayeeItem)primaryAdapter
            .getItem(info.position)).name;
           }
           else return; 
          break;
         case 4: 
           itemName = ((InvoiceTable)primaryAdapter
             .getItem(info.position)).getName(0); 
           break;
       }
       menu.setHeaderTitle(itemName);
       // Item ids 1 and 2 mark the primary list so onContextItemSelected knows which adapter to
       // read.
       menu.add(0, 1, 0, R.string.mainView_contextMenu_modify);
       menu.add(0, 2, 0, R.string.mainView_contextMenu_delete);
     }
     // The secondary list has no row-0 exclusion, and its items use ids 3 and 4.
     if( v.getId() == R.id.listView2 )
     {
       String itemName = "";
       switch( selectionType )
       {
         case 1: 
           itemName = ((ProjectItem)secondaryAdapter
          .getItem(info.position)).name; break;
         case 2: 
         case 3: 
           itemName = ((PayeeItem)secondaryAdapter
        .getItem(info.position)).name; break;
         case 4: 
           itemName = ((InvoiceTable)secondaryAdapter
             .getItem(info.position)).getName(0); break;
       }
       menu.setHeaderTitle(itemName);
       menu.add(0, 3, 0, R.string.mainView_contextMenu_modify);
       menu.add(0, 4, 0, R.string.mainView_contextMenu_delete);
     }
  }
  @Override
  public void onPause()
  {
    // The helper is paused before super.onPause, resumed before super.onResume and destroyed
    // before super.onDestroy, and only when onCreate has created it.
    if( lifecycleHelper != null )
    {
      lifecycleHelper.pause();
    }
    super.onPause();
  }
  @Override  
  public void onResume()
  {
    if( lifecycleHelper != null)
    {
      lifecycleHelper.resume();
    }
    super.onResume();  
  }
  @Override
  public void onDestroy()
  {
    if( lifecycleHelper != null) lifecycleHelper.destroy();
    super.onDestroy();
  }
}
