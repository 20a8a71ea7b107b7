/*
 * Runs the account screen of a money tracker. It lists cash, card, bank and e-invoice accounts,
 * shows income, expense and balance totals, and opens dialogs to add, edit, delete, sort, filter,
 * sync and start a transfer. onCreate calls initialize to build the type tables and icons, seeds
 * three default accounts into an empty database, wires the list to AccountListAdapter and starts
 * LoadAccountsTask; the dialog and sync callbacks start that task again after a change.
 * resolvePosition turns a list row into a section and index before the context menu touches the
 * account lists. The static needsReload, accountStore and currencyCode are shared by every
 * instance and by the static dialog helpers.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import com.jaldavel.android.addnewrecord.AddNewRecordActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AccountDialogCallback;
import unnamed.AccountItemClickListener;
import unnamed.InvoiceTable;
import unnamed.AccountListAdapter;
import unnamed.AmountClickListener;
import unnamed.AnalyticsHelper;
import unnamed.AppUtils;
import unnamed.GoogleAccountPrefs;
import unnamed.TouchEffects;
import unnamed.SyncTask2;
import unnamed.MoneyUtils;
import unnamed.InvoiceDetail;
import unnamed.AccountFilterDialog;
import unnamed.ApiRequestParams;
import unnamed.RecordSyncDb;
import unnamed.CurrencyRateListener;
import unnamed.Toaster;
import unnamed.DeleteAccountItemListener;
import unnamed.DeleteAccountListener;
import unnamed.FilterCancelClickListener;
import unnamed.FilterItemClickListener;
import unnamed.FilterOkClickListener;
import unnamed.ListPosition;
import unnamed.LoadAccountsTask;
import unnamed.PayDateClickListener;
import unnamed.Record;
import unnamed.SelectAllCheckedListener;
import unnamed.SyncCallback;
import unnamed.UpdateAccountClickListener;
import unnamed.UpdateCancelClickListener;
import unnamed.UpdateNameFocusListener;

public class AccountManagement extends ActionBarActivity
{
  /**
   * Read by onCreate and onActivityResult to decide whether to start LoadAccountsTask. Being
   * static, one value governs every instance, and nothing in this class assigns it.
   */
  public static boolean needsReload = true;
  /**
   * Static, so the account table can be set and read without an instance, through setAccountStore
   * and getAccountStore.
   */
  private static InvoiceTable accountStore;

  /**
   * Rows of the first list section. Each entry's quantity picks its type name, and its brand holds
   * the balance string that updateTotals sums.
   */
  private List<InvoiceDetail> accounts = new ArrayList<InvoiceDetail>();
  /**
   * Rows of the second list section, which resolvePosition offsets by one because that section
   * starts with a header row.
   */
  private List<InvoiceDetail> cardAccounts = new ArrayList<InvoiceDetail>();
  private Context context = null;
  /**
   * Indexed by type code (0 cash, 1 card, 2 bank, 3 e-invoice), the order in which loadIcons
   * returns them.
   */
  private Bitmap icons[];
  private ListView listView;

  private AccountListAdapter adapter;
  private String searchText = "";
  private HashMap<String, Integer> typeIndex;
  private String typeNames[];

  public List<Boolean> selectedFlags = new ArrayList<Boolean>();
  /**
   * Screen mode taken from the "mType" extra. It is 2 by default and when the extra cannot be
   * read, and showFilterDialog sets it to 0.
   */
  private int accountType = 2;
  /**
   * Static, so the code written by the most recent account dialog is the one every later reader
   * sees, whichever instance asks.
   */
  private static String currencyCode = "";
  public String currencySymbol = "";

  public ApiRequestParams currency = null;
  private boolean syncAvailable = false;
  private SyncCallback syncListener;
  private ImageButton syncButton;

  public static void setAccountStore(InvoiceTable list)
  {
    accountStore = list;
  }
  public static InvoiceTable getAccountStore()
  {
    return accountStore;
  }
  /**
   * These static accessors take an instance and hand back its private lists, icons, adapter,
   * context, search text and type, so code outside the instance can reach that state.
   */
  public static List getAccounts(AccountManagement accountManagement)
  {
    return accountManagement.accounts;
  }
  public static List getCardAccounts(AccountManagement accountManagement)
  {
    return accountManagement.cardAccounts;
  }
  public static Bitmap[] getIcons(AccountManagement accountManagement)
  {
    return accountManagement.icons;
  }
  public static AccountListAdapter getAdapter(AccountManagement accountManagement)
  {
    return accountManagement.adapter;
  }

  public static void setContext(AccountManagement accountManagement, Context context)
  {
    accountManagement.context = context;
  }

  public static Context getContext(AccountManagement accountManagement)
  {
    return accountManagement.context;
  }

  public static void setSearchText(AccountManagement accountManagement, String searchText)
  {
    accountManagement.searchText = searchText;
  }

  public static String getSearchText(AccountManagement accountManagement)
  {
    return accountManagement.searchText;
  }

  public static int getAccountType(AccountManagement accountManagement)
  {
    return accountManagement.accountType;
  }

  public AccountManagement()
  {
    currencySymbol = "";
    currency = null;
    syncAvailable = false;
    // A finished sync reloads the list.
    syncListener = new SyncCallback() {
      public void onSuccess() {
        new LoadAccountsTask(AccountManagement.this).execute(new String[] { "" });
      }
    };

    // These are created in the constructor so the dialog callbacks exist before onCreate or any
    // menu uses them. An add, edit or delete recalculates the totals and refreshes the list.
    modifyCallback = new AccountDialogCallback() {
      public void onOK(String message, String account) {
        new LoadAccountsTask(AccountManagement.this).execute(new String[] { "" });
      }

      public void onCancel() {
      }
    };
    // Delete and add share the modify callback, so every change is handled the same way: a reload
    // on OK and nothing on cancel.
    deleteCallback = modifyCallback;
    newCallback = modifyCallback;
  }

  protected void onDestroy()
  {
    super.onDestroy();
  }

  // Maps a list position to a section (0: accounts, 1: second group whose first row is a header, 2: adapter list) and an index within it
  public final ListPosition resolvePosition(int position)
  {
    ListPosition r = new ListPosition();
   
    // Example with 3 accounts and 2 card accounts: positions 0 to 2 give section 0, index 0 to 2.
    // Position 3 gives section 1, index 0, the header. Position 5 gives section 1, index 2, which
    // callers read as cardAccounts.get(1).
    if (position < accounts.size()) {
      r.section = 0;
      r.index = position;
    } else {
      if (cardAccounts.size() > 0) {
        int i = position - accounts.size();

        // The + 1 counts the header row: with 2 card accounts, i runs from 0 to 2 inside section
        // 1.
        if (i < cardAccounts.size() + 1) {
          r.section = 1;
          r.index = i;
        } else {
          r.section = 2;
          // The -1 drops that header, so in the example above position 6 gives i = 3 and index 0,
          // and position 7 gives index 1. Callers treat section 2 index 0 as a header and read the
          // adapter list at index - 1.
          r.index = (-1 + (i - cardAccounts.size()));
        }
      } else {
        r.section = 2;
        // Without card accounts there is no section 1: with 3 accounts, position 3 maps straight
        // to section 2, index 0.
        r.index = (position - accounts.size());
      }
    }
    return r;
  }
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.account_management);    
    MoneyUtils.applyActionBarColor(this);
    String title = getResources().getString(R.string.account_title);

    ActionBar bar = getSupportActionBar();
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setHomeButtonEnabled(true);
    bar.setTitle(title);
    bar.setIcon(R.drawable.bank);
    
    try
    {
      // getExtras returns null when the intent carries no extras, and the resulting exception
      // falls back to type 2. When extras exist but lack mType, getInt yields 0 instead.
      Bundle extras = getIntent().getExtras();
      accountType = extras.getInt("mType");
    }
    catch (Exception e)
    {
      accountType = 2;
    }
    
    // Must run before the list and menus are used, because typeNames and icons are only set there.
    // updateTotals also runs only when context is this activity, which initialize sets.
    initialize(this);
    currencySymbol = MoneyUtils.currencySymbol(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()));
    currency = RecordSyncDb.getDefaultCurrency(DatabaseManager.getInstance().getDatabase());
    DatabaseManager db = DatabaseManager.getInstance();
    
    // An empty payment table gets three starting accounts named from the cash, credit card and
    // bank strings, each with balance "0".
    if (db.getAllPayments().getSize()==0) {
      db.addPayment(new InvoiceDetail(0, getResources().getText(R.string.account_cash).toString(), "0", null));
      db.addPayment(new InvoiceDetail(1, getResources().getText(R.string.account_credit_card).toString(), "0", null));
      db.addPayment(new InvoiceDetail(2, getResources().getText(R.string.account_bank).toString(), "0", null));
    }
    
    ImageButton tBT = (ImageButton)findViewById(R.id.TransferButton);
    findViewById(R.id.SortButton);
    findViewById(R.id.NewButton);
    View v1= findViewById(R.id.v1);
    
    View body = findViewById(R.id.body);
    // Type 2 hides v1. Type 3 shows v1 and hides the transfer button and body. Every type other
    // than 3 shows the transfer button and body, and for types other than 2 and 3, v1 keeps its
    // layout state.
    if (accountType == 2) {
      v1.setVisibility(View.GONE);
    }
    if (accountType == 3) {
      v1.setVisibility(View.VISIBLE);
      tBT.setVisibility(View.GONE);
      body.setVisibility(View.GONE);
    }else{
    	tBT.setVisibility(View.VISIBLE);
    	body.setVisibility(View.VISIBLE);
    }
    
    syncAvailable = false;
    syncButton = (ImageButton)findViewById(R.id.sync);
    TouchEffects.attachDimTouch(syncButton);
    syncButton.setVisibility(View.GONE);
    
    DatabaseManager syncDB = DatabaseManager.getInstance();
    SharedPreferences syncSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    String user = GoogleAccountPrefs.getGoogleMail(syncSettings);
    
    // The sync button appears only when a Google account is stored and the saved sync preference
    // names that same account. Otherwise syncAvailable stays false, which also hides the refresh
    // menu item.
    if (user != null)
    {
      DatabaseManager.TextTriple budRec = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", syncDB.getDatabase());
      if (budRec != null)
      {
        if (budRec.name.equals(user))
        {
          syncAvailable = true;
          syncButton.setVisibility(View.VISIBLE);
        }
      }
    }
    
    this.listView = ((ListView)findViewById(R.id.ListView01));
    this.adapter = new AccountListAdapter(this, this);
    this.listView.setAdapter(this.adapter);

    registerForContextMenu(this.listView);
    
    this.listView.setOnItemClickListener(new AccountItemClickListener(this));
    // accounts is still empty at this point, so the totals first show zero; refresh recomputes
    // them.
    updateTotals();
    
    // When needsReload is false, no load starts here and the list shows whatever the adapter
    // builds on its own.
    if (needsReload) {
      new LoadAccountsTask(this).execute(new String[] { "" });
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) 
  {
    getMenuInflater().inflate(R.menu.account_management, menu);
    MenuItem item = menu.findItem(R.id.action_refresh);
    // Sync is offered in the menu on the same condition as the sync button in onCreate.
    item.setVisible(syncAvailable);
    // Only the accounts home (HomeIndexPrefs 1) offers to make the records view the home again.
    menu.findItem(R.id.menu_set_record_view_as_home).setVisible(unnamed.HomeIndexPrefs.getHomeIndex(this) == 1);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Every handled item returns true; unknown ids go to the superclass.
    boolean result = true;
    switch(item.getItemId())
    {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.action_sort:
      {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_sort");
        clickSort(null);
        break;
      }
      case R.id.action_refresh:
      {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_sync");
        onSync(null);
        break;
      }
      case R.id.action_new:
      {
        AppUtils.trackEvent(this, MoneyUtils.pressAction, "menu_new");
        onNew(null);
        break;
      }
      case R.id.menu_set_record_view_as_home:
        // Stores home index 0, opens RecordActivity and finishes this screen, so it is removed
        // from the back stack.
        unnamed.HomeIndexPrefs.setHomeIndex(this, 0);
        startActivity(new Intent(this, RecordActivity.class));
        finish();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }
  
  
  /**
   * Relies on the sync preference existing, since getPref's result is dereferenced without a
   * check. onCreate only exposes the button and menu item after finding that preference.
   */
  public void onSync(View view)
  {
    DatabaseManager db = DatabaseManager.getInstance();
    DatabaseManager.TextTriple syncRecord = RecordSyncDb.getPref("SYNC_ANDROMONEY_KEY", db.getDatabase());  
    SyncTask2 syncTask = new SyncTask2(syncRecord.name, this, syncListener);
    
    syncTask.execute(new Void[0]);
  }
  
  /**
   * Returns the icons in type-code order (cash, card, bank, e-invoice), which is how the icons
   * field is indexed.
   */
  public static Bitmap[] loadIcons(Context context) {
    Bitmap bank = BitmapFactory.decodeResource(context.getResources(), R.drawable.bank);
    Bitmap cash = BitmapFactory.decodeResource(context.getResources(), R.drawable.cash);
    Bitmap card=BitmapFactory.decodeResource(context.getResources(), R.drawable.card);
    Bitmap einvoice=BitmapFactory.decodeResource(context.getResources(), R.drawable.einvoice);
    
    return new Bitmap[] { cash, card, bank, einvoice };
  }

  /**
   * Maps a type code to the cash, card or bank drawable. Any other code, including 3 for e-invoice
   * or a negative one, falls back to cash: getIconRes(3) gives R.drawable.cash.
   */
  public static int getIconRes(int index)
  {
    int[] res = new int[] { R.drawable.cash, R.drawable.card, R.drawable.bank };
    return ((index >= 0) && (index < res.length))?res[index]:res[0]; 
  }
  
  public final void initialize(Context context)
  {
    this.context = context;
    typeIndex = new HashMap<String, Integer>();
    // The keys and typeNames share one order, so typeIndex values double as indexes into typeNames
    // and as type codes 0–2. typeNames also names type 3 (e-invoice), the second list section.
    String[] str = { "CASH", "CARD", "BANK" };
    String[] typeN = { this.context.getResources().getText(R.string.account_cash).toString(), 
                       this.context.getResources().getText(R.string.account_card).toString(), 
                       this.context.getResources().getText(R.string.account_bank).toString(),
                       this.context.getResources().getText(R.string.e_invoice).toString() };
    
    // Example: CARD maps to 1, and typeNames[1] is the card label.
    for (int index = 0; index < str.length; ++index) {
      typeIndex.put(str[index], Integer.valueOf(index));
    }
    
    icons = loadIcons(this.context);
    typeNames = typeN;
  }

  public void clickTransfer(View view)
  {
    AppUtils.trackEvent(this, MoneyUtils.pressAction, "transfer record");
    // Resets the shared pending record key before opening the record screen in transfer mode.
    // Request code 0 gets no refresh of its own in onActivityResult; only needsReload causes a
    // reload.
    RecordFragment.pendingRecordKey = null;
    Intent intent = new Intent();

    intent.setClass(context, AddNewRecordActivity.class);
    intent.putExtra("EXTRA_SERIALIZABLE_TYPE_DIM", AddNewRecordActivity.RecordType.TRANSFER);
    startActivityForResult(intent, 0);
  }

  public void clickSort(View view)
  {
    AppUtils.trackEvent(this, MoneyUtils.pressAction, "sort account");
    // context is cast to Activity, so it must be an Activity when this runs. Request code 101 is
    // the one onActivityResult refreshes on.
    final Context activity = this.context;
    Intent intent = new Intent();
    intent.setClass(activity, SortViewActivity.class);
    intent.putExtra("mSortType", 3);
    ((Activity)activity).startActivityForResult(intent, 101);
  }

  /**
   * Header rows (index 0 in sections 1 and 2) return before any item is added, so they show no
   * menu. Sections 0 and 1 get Modify (id 0) and Delete (id 1) in group 654, while section 2 gets
   * only Delete. The header title joins the type name, picked by the account's quantity, with the
   * account name.
   */
  public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenuInfo contextMenuInfo)
  {
    AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)contextMenuInfo;
    ListPosition resolved = resolvePosition(menuInfo.position);
   
    switch (resolved.section) {
      case 0:
        ((ContextMenu)contextMenu.setHeaderTitle(typeNames[accounts.get(resolved.index).quantity] + " - " + accounts.get(resolved.index).itemName)).add(654, 0, 0, R.string.mainView_contextMenu_modify);
        break;
      case 1:
        if (resolved.index == 0) {
          return;
        }
        ((ContextMenu)contextMenu.setHeaderTitle(typeNames[cardAccounts.get(-1 + resolved.index).quantity] + " - " + cardAccounts.get(-1 + resolved.index).itemName)).add(654, 0, 0, R.string.mainView_contextMenu_modify);
        break;
      case 2:
        if (resolved.index == 0) {
          return;
        }
        InvoiceTable accountList = adapter.getAccountList();
        // The adapter's list is offset the same way, so section 2 index 1 names the list's first
        // entry.
        contextMenu.setHeaderTitle(typeNames[(accountList.getQuantity(-1 + resolved.index))] + " - " + accountList.getName(-1 + resolved.index));
        break;
      default:
        break;
    }

    contextMenu.add(654, 1, 0, R.string.mainView_contextMenu_delete);
  }
  
  /**
   * Repeats the position mapping of onCreateContextMenu, so the two must stay in step. Item id 0
   * edits and id 1 deletes; editing a section 2 row falls to default and does nothing. It returns
   * true in every case, marking the item handled.
   */
  public boolean onContextItemSelected(MenuItem menuItem) 
  {
    final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuItem.getMenuInfo();
    ListPosition resolved =  resolvePosition(info.position);
 
    switch (menuItem.getItemId()) 
    {
      case 0:
      {
        switch (resolved.section)
        {
          case 0:    
            // Opens the editable dialog; modifyCallback reloads the list when it reports OK.
            showAccountDialog(accounts.get(resolved.index), context, modifyCallback, false);
            break;
          case 1:
            if (resolved.index == 0) {
              break;
            }
            showAccountDialog(cardAccounts.get(resolved.index - 1), context, modifyCallback, false);
            break;
          default:
            break;
        }
        break;
      }
      case 1:
      {
        switch (resolved.section) 
        {
          case 0:
            // Goes through confirmDelete with the account's serial number and name, so a
            // confirmation dialog comes first.
            confirmDelete(context, accounts.get(resolved.index).serialNo, accounts.get(resolved.index).itemName, deleteCallback);
            break;
          case 1:
            if (resolved.index == 0) {
              break;
            }
            confirmDelete(context, cardAccounts.get(-1 + resolved.index).serialNo, cardAccounts.get(-1 + resolved.index).itemName, deleteCallback);
            break;
          case 2:
            if (resolved.index == 0) {
              break;
            }
            // Section 2 rows are deleted through the account taken from the adapter's list,
            // not by id and name.
            final InvoiceTable accountList = adapter.getAccountList();
            int index = resolved.index - 1;
            final Context context = this.context;
            final InvoiceDetail account = accountList.getItem(index);
            final AccountDialogCallback callback = deleteCallback; 
            String dlgTitle = context.getResources().getText(R.string.account_delete) + "-" + account.itemName;
            String dlgMessage = context.getResources().getText(R.string.account_msg_delete).toString();
            AppUtils.showConfirmDialog(context, dlgTitle, dlgMessage, new DeleteAccountItemListener(context, account, callback));
            break;
          default:
            break;
        }
        break;
      }
      default:
        break;
    }

    return true;
  }

  /**
   * Renames the account and then writes its initial balance. This method does no name check of its
   * own; validateName is where blank and duplicate names are caught.
   */
  public static void updateAccount(final InvoiceDetail account, final String accountName, final String initAmount, final Context context)
  {
    DatabaseManager db = DatabaseManager.getInstance();
    db.updatePayment(account, accountName);
    // The initial amount is written in the account's own currency, as addAccount does.
    DatabaseManager.getInstance().insertInitialBalance(initAmount, account.spec, account.serialNo);
    Toaster.showToast(R.string.account_msg_update_succeed, context);
  }
  
  /**
   * Only asks. DeleteAccountListener is handed to the confirm dialog together with the id, name
   * and callback.
   */
  public static void confirmDelete(final Context context, final int accountId, final String accountName, final AccountDialogCallback cb)
  {
    AppUtils.showConfirmDialog(context, 
          context.getResources().getText(R.string.account_delete) + "-" + accountName, 
          context.getResources().getText(R.string.account_msg_delete).toString(), 
          new DeleteAccountListener(context, accountName, cb, accountId));
  }

  /**
   * Runs only while context is this activity; once showFilterDialog sets some other context, the
   * totals are left as they were. Each account's brand counts as income when zero or more and as
   * expense when negative. For example, balances 100, -30 and 0 give income 100, expense -30 and
   * balance 70.
   */
  private void updateTotals()
  {
    if (context == this) {
      int accountAvailable = getResources().getColor(R.drawable.billgreen);
      int accountExpense = getResources().getColor(R.drawable.billred);
      TextView totalIncome = (TextView)findViewById(R.id.total_income);
      TextView totalExpense = (TextView)findViewById(R.id.total_expense);
      TextView totalBalance = (TextView)findViewById(R.id.total_balance);
      TextView textView = (TextView)findViewById(R.id.total_balance_tag);
      String income = "0";
      String expense = "0";

      // Sums are kept as decimal strings through MoneyUtils, not as floating-point numbers.
      for (int i = 0; i < accounts.size(); ++i) {
        String balance = accounts.get(i).brand;

        if (MoneyUtils.compareDecimal(balance, "0") >= 0)
          income = MoneyUtils.addDecimal(income, balance);
        else {
          expense = MoneyUtils.addDecimal(expense, balance);
        }
      }

      String availableStr = MoneyUtils.formatAmount(income);
      String expenseStr = MoneyUtils.formatAmount(expense);
      String balanceStr = MoneyUtils.formatAmount(MoneyUtils.addDecimal(income, expense));

      totalIncome.setText(currencySymbol + " " + availableStr);
      totalExpense.setText(currencySymbol + " " + expenseStr);
      totalBalance.setText(currencySymbol + " " + balanceStr);

      // A balance of exactly zero counts as available and is shown green; only a negative sum
      // turns the balance and its tag red.
      String res = MoneyUtils.addDecimal(income, expense);
      if (MoneyUtils.compareDecimal(res, "0") >= 0) {
        totalBalance.setBackgroundColor(accountAvailable);
        textView.setBackgroundColor(accountAvailable);
      } else {
        totalBalance.setBackgroundColor(accountExpense);
        textView.setBackgroundColor(accountExpense);
      }
    }
  }

  public void onBack(View view)
  {
    finish();
  }

  public void onNew(View view)    
  {
    // Opens the add dialog; newCallback reloads the list when it reports OK.
    showAddDialog(context, newCallback);
  }

  private static void setupTypeSpinner(RelativeLayout dlgView, int selected, Context context)
  {
    // Fills the type spinner with localized labels and selects the given type code.
    Spinner typeSpinner = (Spinner)dlgView.findViewById(R.id.spinnner);
    String[] strArr = { 
        context.getResources().getText(R.string.account_cash).toString(), 
        context.getResources().getText(R.string.account_card).toString(), 
        context.getResources().getText(R.string.account_bank).toString() 
    };

    // Codes 0 to 2 use the three-entry list. Code 3 adds the e-invoice entry so that type remains
    // selectable. Any larger code, such as 5, resets the selection to 0, cash.
    if (selected >= strArr.length) {
      if (selected == 3)
      {
        strArr = new String[]{ 
            context.getResources().getText(R.string.account_cash).toString(), 
            context.getResources().getText(R.string.account_card).toString(), 
            context.getResources().getText(R.string.account_bank).toString(), 
            context.getResources().getText(R.string.e_invoice).toString() };
      } 
      else 
      {
        selected = 0;
      }
    }

    ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, strArr);
    
    typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(typeAdapter);
    typeSpinner.setSelection(selected);
  }
  
  /**
   * Rebuilds the adapter's data, redraws the list and recomputes the totals, in that order, so the
   * totals follow the reloaded accounts.
   */
  public final void refresh()
  {
    adapter.reload();
    adapter.notifyDataSetChanged();
    updateTotals();
  }

  /**
   * Returns true when the new name may be used; every rejection shows a toast and returns false.
   */
  public static boolean validateName(final String oldName, final String newName, final Context activity)
  {
    boolean result = false;

    if (newName.equals("")) {
      Toaster.showToast(R.string.account_msg_name_blank, activity);
    } 
    else if (newName.equals(oldName)) {
      result = true;
    } 
    else if (DatabaseManager.getInstance().findPaymentId(newName, false)> 0) {
      Toaster.showToast(R.string.account_msg_name_duplicate, activity);
    } 
    else {
      result = true;
    }

    return result;
  }

  public static void editAccountAt(InvoiceTable accountList, int accountIndex, final Context activity, AccountDialogCallback onModify)
  {  
    // Opens the editable dialog for the entry at accountIndex in the given table.
    showAccountDialog(accountList.getItem(accountIndex),activity, onModify, false);  
  }

  /**
   * Assigned in the constructor; all three fields point at the same callback object.
   */
  public AccountDialogCallback modifyCallback;
  public AccountDialogCallback deleteCallback;
  public AccountDialogCallback newCallback;

  public static void showAccountDialog(InvoiceDetail account, Context activity, AccountDialogCallback callback, boolean readonly)
  {
    LayoutInflater inflater = LayoutInflater.from(activity);
    RelativeLayout dialogView = (RelativeLayout)inflater.inflate(R.layout.add_new_account, null);

    setupTypeSpinner(dialogView, account.quantity, activity);
    
    EditText remarkView = (EditText)dialogView.findViewById(R.id.remark);
    EditText payDateView = (EditText)dialogView.findViewById(R.id.pay_date);    
    EditText billDateView = (EditText)dialogView.findViewById(R.id.bill_date);
    EditText accountNameView = (EditText)dialogView.findViewById(R.id.account_name);
    final CheckBox inclTotal = (CheckBox)dialogView.findViewById(R.id.inclTotal);
    
    // Read-only mode disables every input and skips bindDateFields, so remark, pay day and bill
    // day stay empty and get no pickers.
    if (readonly)
    {
      accountNameView.setEnabled(false);
      ((Spinner)dialogView.findViewById(R.id.spinnner)).setEnabled(false);
      inclTotal.setEnabled(false);
      remarkView.setEnabled(false);
      payDateView.setEnabled(false);
      billDateView.setEnabled(false);
    } 
    else
    {
      bindDateFields(account, dialogView, activity);
    }    
   
    accountNameView.setText(account.itemName);
    // The include-in-total box is checked only when stock is 0.
    inclTotal.setChecked(account.stock == 0);
    
    final EditText amountView = (EditText)dialogView.findViewById(R.id.amount);
    amountView.setOnClickListener(new AmountClickListener(activity, amountView));
    
    if (readonly) {
      amountView.setEnabled(false);
    }
    
    final DatabaseManager db = DatabaseManager.getInstance();
    // A nonzero id means an initial-balance record exists; its amount and currency then replace
    // the defaults.
    int rateRecordId = db.findInitAmountId(account.serialNo, readonly);    
    // True only when the account has no incoming and no outgoing records. It is passed as
    // setupCurrency's isEditable, so the currency can only change for an account without records.
    boolean noRateRecord = !db.hasInPaymentRecords(account.serialNo) && !db.hasOutPaymentRecords(account.serialNo);
    // Starts from the main currency; the rate record's currency below overrides it when that
    // record exists.
    setupCurrency(MoneyUtils.getCurrencyCode(db.getDatabase()), activity, dialogView, noRateRecord);

    if (rateRecordId != 0)
    {
      final Record rateRecord = db.getRecordById(rateRecordId, readonly);

      amountView.setText(MoneyUtils.toPlainDecimal(rateRecord.getAmount()));
      setupCurrency(rateRecord.getCurrencyCode(), activity, dialogView, noRateRecord);
      if (MoneyUtils.compareDecimal(rateRecord.getAmount(), "0") != 0)
      {               
        MoneyUtils.divideToPlain(rateRecord.getAmountToMain(), rateRecord.getAmount());
      }
    }

    AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView)    
      .setTitle(R.string.account_update)
      .setPositiveButton(R.string.OK, 
                         new UpdateAccountClickListener(readonly, dialogView, account, activity, billDateView, payDateView, remarkView, callback))
      .setNegativeButton(R.string.CANCEL, 
                         new UpdateCancelClickListener(callback)).create();
    AppUtils.replaceDialogHandler(dialog);
    accountNameView.setOnFocusChangeListener(new UpdateNameFocusListener(dialog));

    dialog.show();
  }

  public static void handleCurrencyChange(String currency)
  {
  }

  public static void setCurrencyCode(String code)
  {
    currencyCode = code;
  }

  public static String getCurrencyCode() {
    return currencyCode;
  }

  /**
   * Stores the code in the static currencyCode and then configures the dialog's CurrencyButton
   * from that stored value, so the button shows the code of the latest call. isEditable goes on to
   * the rate listener.
   */
  private static void setupCurrency(String currencyCode, final Context activity, RelativeLayout dialogView, boolean isEditable)
  {
    final DatabaseManager db = DatabaseManager.getInstance();
    ApiRequestParams item = RecordSyncDb.findCurrency(currencyCode, db.getDatabase());
    
    if (item != null)
    {
      String currencySymbol = MoneyUtils.currencySymbol(item.getEndpoint());
    }
    
    setCurrencyCode(currencyCode);    
    
    final CurrencyButton currencyButton = (CurrencyButton)dialogView.findViewById(R.id.currencyBtn);
    currencyButton.setDatabase(db, getCurrencyCode());
    currencyButton.setText(MoneyUtils.currencySymbol(getCurrencyCode()));
    
    currencyButton.setOnCurrencyRateListener(new CurrencyRateListener(isEditable, currencyButton));
  }

  /**
   * Builds the same layout as showAccountDialog for a new account. Cash is preselected, the
   * currency starts at the main currency and stays editable, and the OK listener receives null in
   * place of an account.
   */
  public static void showAddDialog(final Context context, final AccountDialogCallback callback)
  {
    LayoutInflater dlgInflater = LayoutInflater.from(context);
    RelativeLayout dlgView = (RelativeLayout)dlgInflater.inflate(R.layout.add_new_account, null);
    setupTypeSpinner(dlgView, 0, context);
    setupCurrency(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()), context, dlgView, true);
    final EditText amountInput = (EditText)dlgView.findViewById(R.id.amount);    
    amountInput.setOnClickListener(new AmountClickListener(context, amountInput));
    
    EditText remarkText = (EditText)dlgView.findViewById(R.id.remark);
    EditText payDateText = (EditText)dlgView.findViewById(R.id.pay_date);
    EditText billDateText = (EditText)dlgView.findViewById(R.id.bill_date);
    EditText accountName = (EditText)dlgView.findViewById(R.id.account_name);
    
    AlertDialog dlg = 
      new AlertDialog.Builder(context).setView(dlgView).setTitle(R.string.account_add_new)
     .setNegativeButton(R.string.CANCEL, new UpdateCancelClickListener(callback))
     .setPositiveButton(R.string.OK, new UpdateAccountClickListener(false, dlgView, null, context, billDateText, payDateText, remarkText, callback)).create();    
    
    // A null account leaves remark and both day fields empty, but the day pickers are still
    // attached.
    bindDateFields(null, dlgView, context);
    AppUtils.replaceDialogHandler(dlg);
    accountName.setOnFocusChangeListener(new UpdateNameFocusListener(dlg));
    
    dlg.show();
  }

  private static void bindDateFields(InvoiceDetail account, View dialogView, final Context context)
  {
    // Index 0 is a blank choice; the rest offer days 1 to 28.
    String days[] = new String[] { 
      " ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", 
      "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28" };

    EditText remarkText = (EditText)dialogView.findViewById(R.id.remark);
    
    if ((account != null) && (account.unit != null)) {
      remarkText.setText(account.unit);
    }

    final EditText payDateText = (EditText)dialogView.findViewById(R.id.pay_date);    
    
    // Pay day comes from sequence and bill day from price; a value of 0 or less leaves the field
    // empty.
    if ((account != null) && (account.sequence > 0)) {
      payDateText.setText(String.valueOf(account.sequence));
    }
    
    payDateText.setOnClickListener(new PayDateClickListener(payDateText, context, days));

    final EditText billDateText = (EditText)dialogView.findViewById(R.id.bill_date);
    
    if ((account != null) && (account.price > 0)) {
      billDateText.setText(String.valueOf(account.price));
    }
    
    billDateText.setOnClickListener(new PayDateClickListener(billDateText, context, days));
  }

  /**
   * Inserts the account, records its initial balance in the account's currency and confirms with a
   * toast naming its type and name.
   */
  public static void addAccount(final InvoiceDetail account, final String initAmount, final Context context)
  {
    String typeValues[] = new String[] { 
        context.getResources().getText(R.string.account_cash).toString(), 
        context.getResources().getText(R.string.account_card).toString(), 
        context.getResources().getText(R.string.account_bank).toString() 
    };

    DatabaseManager db = DatabaseManager.getInstance();    
    // addPayment returns the new row id, which ties the initial balance to this account.
    int rowId = db.addPayment(account);
        
    db.insertInitialBalance(initAmount, account.spec, rowId);
    // typeValues has three entries, so quantity must be 0 to 2 here; 3 would index past the end.
    Toaster.showToast(context.getResources().getText(R.string.account_add_new)+ "："+ "[" + typeValues[account.quantity] + "]" + account.itemName, context);
  }

  /**
   * The result code is ignored. With needsReload set, any returning activity triggers a full
   * reload; otherwise only the sort screen (request 101) refreshes from the adapter.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (needsReload) {
      new LoadAccountsTask(this).execute(new String[] { 
        "" });
    } else if (requestCode == 101) {
      refresh();
    }
  }
 
  public final void showFilterDialog(final Context context, final List<Boolean> flags, final AccountFilterDialog.FilterListener dialogCallback)
  {
    List<Boolean> backupFlags = null;
    
    // The adapter gets a copy of the flags, so changes made through it do not reach the caller's
    // list; null flags stay null.
    if (flags != null)
    {
        backupFlags = new ArrayList<Boolean>();

        for (int i = 0; i < flags.size(); ++i) {
          backupFlags.add(flags.get(i));
        }
    }
    else
    {
      backupFlags = null;
    }
    
    // From here on, this activity's context, listView and adapter point at the dialog. As a
    // result, refresh and clickSort use the dialog's context and list, and updateTotals stops
    // unless the given context is this activity.
    this.context = context;
    final LayoutInflater inflater = LayoutInflater.from(this.context);
    final View dialogView = inflater.inflate(R.layout.account_filter_dialog, null);
    listView = ((TouchInterceptor)dialogView.findViewById(R.id.account_list));

    adapter = new AccountListAdapter(this, this.context);    
    // Set to 0 before initFilter runs on the new adapter.
    accountType = 0;
    adapter.initFilter(backupFlags, dialogView);
    listView.setAdapter(adapter);
        
    final CheckBox cb = (CheckBox)dialogView.findViewById(R.id.checkbox);
    cb.setOnCheckedChangeListener(new SelectAllCheckedListener(this));
    listView.setOnItemClickListener(new FilterItemClickListener(this));    
    
    final Dialog dialog = new Dialog(context, R.style.FullHeightDialog);
    dialog.setContentView(dialogView);
    
    final Button cancel = (Button)dialogView.findViewById(R.id.Cancel);
    final Button ok  = (Button)dialogView.findViewById(R.id.OK);
    // Both buttons get this activity, the caller's listener and the dialog, so either can close
    // the dialog and report back.
    cancel.setOnClickListener(new FilterCancelClickListener(this, dialogCallback, dialog));
    ok.setOnClickListener(new FilterOkClickListener(this, dialogCallback, dialog));
    dialog.show();
  }

  protected void onResume()
  {
    // When the preference is missing it defaults to true, which follows the sensor; false fixes
    // the orientation.
    if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("SCREEN_ORIENTATION_KEY", true))
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    else
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }
    super.onResume();
  }
  
  public void onStart()
  {
    super.onStart();
    // Starts an analytics session and logs a page named after this class and the app name. Each
    // start here is paired with an end in onStop.
    AnalyticsHelper.startSession(this, "YOUR_ANALYTICS_API_KEY");    
    AnalyticsHelper.logPage(getClass().getSimpleName() + "_" + AppUtils.appName);    
    EasyTracker.getInstance(this).activityStart(this);
    AppUtils.trackEvent(this, MoneyUtils.startAction, "onStart");
  }
  
  public void onStop()
  {
    super.onStop();
    AnalyticsHelper.endSession(this);
    EasyTracker.getInstance(this).activityStop(this);
  }
}
