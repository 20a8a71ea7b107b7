/*
 * Lets the user pick a project, payee, payer or account from a searchable list and returns the
 * choice to the calling activity as result extras. onCreate reads the selection type, optional
 * category and subcategory ids and the caller's current selections from the intent. It then builds
 * a left SelectionAdapter, plus a right one for payee and payer, and wires up row clicks, context
 * menus, the sort and add buttons and the search box. Every add, edit, delete, sort return or
 * search keystroke ends in reload() on the adapters, which re-queries DatabaseManager and swaps
 * the cursor. Tapping a row stores the item in the matching result field and calls returnResult().
 */
package com.jaldavel.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.Serializable;

import unnamed.DatabaseManager;
import unnamed.AdManager;
import unnamed.AccountDialogCallback;
import unnamed.AppUtils;
import unnamed.InvoiceTable;
import unnamed.MoneyUtils;
import unnamed.PartyRecord;
import unnamed.TimestampedText;
import unnamed.Toaster;
import unnamed.TouchEffects;

public class GeneralSelectionActivity extends AppCompatActivity {

	/**
	 * Left list is built without category ids, so it shows the full list and is the one the search
	 * box filters; the right list is only used for payee and payer and is hidden when its query
	 * yields no rows.
	 */
	ListView leftListView;
	ListView rightListView;
	
	SelectionAdapter leftList;
	SelectionAdapter rightList;
	
	private int categoryId;
    private int subcategoryId;
    
    /**
     * Pixel offset from the top passed to setSelectionFromTop, so a scrolled-to row is not pinned
     * against the top edge.
     */
    final int scrollOffset = 100;
	
	/**
	 * Starts as 2 (typePayee) and is overwritten in onCreate from the intent, which uses the same
	 * default.
	 */
	private int selectionType = 2;
	AdManager lifecycleHelper = null;
	
	//------pass in--------
	public PartyRecord payeeResult = null;
	public TimestampedText projectResult = null;
	
	EditText searchEdit;
	RelativeLayout searchLayout;
	
	ImageButton sortButton;
	ImageButton addNewButton;
	
	/**
	 * Stays null unless an account row is tapped; only the account type ever sets it.
	 */
	public InvoiceTable paymentResult = null;
	
	public String initPayment = null;
	
	/**
	 * SelectionAdapter switches on the same literal values 1 to 4, so these constants and the
	 * adapter cases must stay in step.
	 */
	final int typeProject = 1;
	final int typePayee = 2;
	final int typePayer = 3;
	final int typeAccount = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.general_selection);		
		
		// Missing category extras become 0, which SelectionAdapter.queryCursor treats as "no
		// category" and answers with the full list.
		categoryId = getIntent().getIntExtra("CATEGORY_SEL_ID_KEY", 0);
		subcategoryId = getIntent().getIntExtra("SUBCATEGORY_SEL_ID_KEY", 0);
		selectionType = getIntent().getIntExtra("EXTRA_TYPE_KEY", typePayee);
		
		// The caller's current selections are used to highlight and scroll to matching rows, and
		// the one not changed here is sent back unchanged by returnResult.
		Serializable ser = getIntent().getSerializableExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT");
		payeeResult = (ser == null)?null:((PartyRecord) ser);
		ser = getIntent().getSerializableExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT");
		projectResult = (ser == null)?null:((TimestampedText) ser);
		
		initPayment = getIntent().getStringExtra("EXTRA_STRING_INIT_PAYMENT");
		
		leftListView = (ListView) findViewById(R.id.listView1);
		rightListView = (ListView) findViewById(R.id.listView2);
		
		searchEdit = (EditText) findViewById(R.id.editText);
		searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
		
		// The adapter constructor calls reload(), so the cursor and getCount() are usable straight
		// away, as the lines below rely on.
		leftList = new SelectionAdapter(this, null, selectionType, payeeResult, projectResult, initPayment);
		leftListView.setAdapter(leftList);
		if (selectionType == typePayee|| selectionType == typePayer) {
			// Right adapter gets the category and subcategory ids, so with a nonzero categoryId it
			// lists items from the category query instead of the full list.
			rightList = new SelectionAdapter(this, null, selectionType, categoryId, subcategoryId, payeeResult, projectResult, initPayment);
			rightListView.setAdapter(rightList);			
			if (rightList.getCount() <= 0) {
				rightListView.setVisibility(View.GONE);
			}
		} else {
			rightListView.setVisibility(View.GONE);
		}
		// findSelectedPosition returns 0 when nothing matches, which scrolls to the top.
		leftListView.setSelectionFromTop(leftList.findSelectedPosition(), scrollOffset);
		
		sortButton = (ImageButton) this.findViewById(R.id.sort);
		addNewButton = (ImageButton) this.findViewById(R.id.addNew);
		
		TouchEffects.attachImageButtonTouch(sortButton);
		TouchEffects.attachImageButtonTouch(addNewButton);
		
		setupSortButton();
		setupAddNewButton();
		
		// Both lists share one context menu handler; onCreateContextMenu tells them apart by view
		// id and gives their items different ids.
		registerForContextMenu(leftListView);
		registerForContextMenu(rightListView);
		
		setupLeftListClick();
		setupRightListClick();
		
		updateActionBar();
		startLifecycleHelper();
		
		initSearch();
		
		MoneyUtils.lockScreenOrientation(this);
		
		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
	    bar.setHomeButtonEnabled(true);
	}
	
	@Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        
        AppUtils.trackEvent(this, MoneyUtils.startAction, "start");
    }

	@Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

	/**
	 * Sets the search hint per type and restores a per-type "open keyboard" checkbox; payee and
	 * payer share one preference key, so toggling it for one changes it for the other.
	 */
	void initSearch()
	{
		String enableKeyboard = "enable_payee_keyboard_key";
		switch (selectionType) 
		{
		case typeProject:
			searchEdit.setHint(R.string.project);
			enableKeyboard = "enable_project_keyboard_key";
			break;
		case typePayee:
			searchEdit.setHint(R.string.payee);
			enableKeyboard = "enable_payee_keyboard_key";
			break;
		case typePayer:
			searchEdit.setHint(R.string.payer);
			enableKeyboard = "enable_payee_keyboard_key";
			break;
		case typeAccount:
			searchEdit.setHint(R.string.account);
			enableKeyboard = "enable_payment_keyboard_key";
			break;
		default:
			break;
		}
		
		final SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(this);
		final String keyName = enableKeyboard;
		// The preference defaults to false, so the keyboard stays closed until the user ticks the
		// box once.
		boolean checked = prefs.getBoolean(enableKeyboard, false);
		
		CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
		checkbox.setChecked(checked);
		if (checked) {
			searchEdit.requestFocus();
			// The keyboard is requested from a posted runnable 300 ms later rather than directly,
			// so it runs after onCreate has returned.
			searchEdit.postDelayed(new Runnable() {
				
				public void run() {
					showKeyboard();					
				}
			}, 300);
		}
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes the preference synchronously, so the next opening of this screen
				// sees the new value.
				prefs.edit().putBoolean(keyName, isChecked).commit();
				if(isChecked)
				{
					searchEdit.requestFocus();
					showKeyboard();
				}
				else 
					hideKeyboard();
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			// Each edit filters and re-queries only the left list. For example, typing "ab" makes
			// queryCursor call queryPayees("ab") with no leading "none" row; clearing the box back
			// to "" brings that row back.
			public void afterTextChanged(Editable s) {
				String filterText = s.toString();
				leftList.setFilterText(filterText);
				leftList.reload();
			}
		});
	}
	
	void hideKeyboard()
	{
		// Focus moves to the surrounding layout first so the edit field loses focus before the
		// keyboard is hidden.
		searchLayout.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}
	
	void showKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open until the user closes it explicitly.
		imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
	}

	void updateActionBar() {
		// Account only sets the icon, so its title stays the detail_record_payment string; the
		// subtitle always shows the long_press hint for the context menu.
		int title = R.string.detail_record_payment;
		ActionBar bar = this.getSupportActionBar();
		TextView titleView = (TextView) findViewById(R.id.title);
		
		switch (selectionType) {
		case typeProject:
			title = R.string.project;
			bar.setIcon(R.drawable.project);
			break;
		case typePayee:
			title = R.string.payee;
			bar.setIcon(R.drawable.payee);
			break;
		case typePayer:
			bar.setIcon(R.drawable.payer);
			title = R.string.payer;
			break;
		case typeAccount:
			bar.setIcon(R.drawable.bank);
			break;
		default:
			break;
		}
		
		titleView.setText(title);
		
		bar.setTitle(getResources().getString(title));
		bar.setSubtitle(getResources().getString(R.string.long_press));
	}
	
	
	/**
	 * getItem returns null for the leading "none" row, so tapping it returns a null result for
	 * that type and clears the caller's selection. The account case falls through into default,
	 * which only breaks.
	 */
	void setupLeftListClick() {
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				switch (selectionType) {
				case typeProject:
					projectResult = (TimestampedText) leftList.getItem(position);
					break;
				case typePayee:
				case typePayer:
					payeeResult = (PartyRecord) leftList.getItem(position);
					break;
				case typeAccount:
					paymentResult = (InvoiceTable) leftList.getItem(position);
				default:
					break;
				}
				
				returnResult();
			}
		});
	}

	void setupRightListClick() {
		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				switch (selectionType) {
				case typeProject:
					projectResult = (TimestampedText) rightList.getItem(position);
					break;
				case typePayee:
				case typePayer:
					payeeResult = (PartyRecord) rightList.getItem(position);
					break;
				case typeAccount:
					paymentResult = (InvoiceTable) rightList.getItem(position);
				default:
					break;
				}
				returnResult();
			}
		});
	}

	/**
	 * All three extras are always sent: fields not set by a tap keep the values passed in (payee,
	 * project) or stay null (payment), and the caller reads the one for its type.
	 */
	private void returnResult() 
	{
		Intent data = new Intent();
		
		data.putExtra("EXTRA_SERIALIZABLE_PAYEE_RESULT", payeeResult);
		data.putExtra("EXTRA_SERIALIZABLE_PROJECT_RESULT", projectResult);
		data.putExtra("EXTRA_SERIALIZABLE_PAYMENT_RESULT", paymentResult);
		setResult(RESULT_OK, data);
		
		finish();
	}
	
	/**
	 * Picks a request code and sort type per selection type; payee keeps the defaults 105 and 5,
	 * and payer shares request code 105 with sort type 6. onActivityResult maps these codes back
	 * to a reload.
	 */
	void openSort()
	{
		int rqCode = 105;
		int sortType = 5;
		switch (selectionType) {
		case typeProject:
			rqCode = 104;
			sortType = 4;
			break;
		case typePayer:
			rqCode = 105;
			sortType = 6;
			break;
		case typeAccount:
			rqCode = 101;
			sortType = 3;
			break;
		default:
			break;
		}		
		Intent sort = new Intent();
		sort.setClass(this, SortViewActivity.class);
		sort.putExtra("mSortType", sortType);
		startActivityForResult(sort, rqCode);
	}
	
	void setupSortButton()
	{
		sortButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				openSort();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The left list is reloaded for any of the three sort codes whatever resultCode is, so
		// cancelling the sort screen still re-queries.
		switch (requestCode) {
		case 101:// account sort
			leftList.reload();
			break;
		case 104:// project sort
			leftList.reload();
			break;

		case 105:// payee/payer sort
			leftList.reload();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Accounts go through AccountManagement's dialog; the other three types use the generic input
	 * dialog in addItem.
	 */
	void onAddNewClicked()
	{
		if(selectionType == typeAccount)
			addAccount();
		else
			addItem();
	}
	
	public void setupAddNewButton()
	{
		addNewButton.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View arg0) {
				onAddNewClicked();
			}
		});
	}
	
	public void addAccount() {
		AccountManagement.showAddDialog(this, new AccountDialogCallback() {

			
			// After a successful add the list is re-queried and scrolled to its last row.
			public void onOK(String message, String account) {
				leftList.reload();
				leftListView.setSelectionFromTop(leftList.getCount()-1, scrollOffset);
			}

			
			public void onCancel() {				
			}
		});
	}
	
	/**
	 * Both callbacks do the same thing: reload both lists. Index 0 is passed because an
	 * InvoiceTable built by getItem holds exactly one row.
	 */
	public void editAccount(int position, boolean isLeft)
	{
		AccountDialogCallback listener = new AccountDialogCallback() {

			
			public void onOK(String message, String account) {
				leftList.reload();
				if(rightList != null) rightList.reload();
			}

			
			public void onCancel() {
			}
		};
		AccountDialogCallback listener2 = new AccountDialogCallback() {

			
			public void onOK(String message, String account) {
				leftList.reload();
				if(rightList != null) rightList.reload();
			}

			
			public void onCancel() {
			}
		};
		if(isLeft)
			AccountManagement.editAccountAt((InvoiceTable)leftList.getItem(position), 0, this, listener);
		else
			AccountManagement.editAccountAt((InvoiceTable)rightList.getItem(position), 0, this, listener2);
	}
	
	/**
	 * Despite its name, this opens AccountManagement.confirmDelete for the account at the
	 * position, passing its serial and name from row 0; context items 2 and 4 route here for
	 * accounts.
	 */
	public void editAccountDetails(int position, boolean isLeft)
	{
		AccountDialogCallback listener = new AccountDialogCallback() {

			
			public void onOK(String message, String account) {
				leftList.reload();
				if(rightList != null) rightList.reload();
			}

			
			public void onCancel() {
			}
		};
		
		if(isLeft)
			AccountManagement.confirmDelete(this, ((InvoiceTable)leftList.getItem(position)).getSerial(0), ((InvoiceTable)leftList.getItem(position)).getName(0), listener);
		else
			AccountManagement.confirmDelete(this, ((InvoiceTable)rightList.getItem(position)).getSerial(0), ((InvoiceTable)rightList.getItem(position)).getName(0), listener);
	}
	
	/**
	 * Collects id and name for the tapped project or party. For projects the id is the timestamp
	 * field, which getItem filled from the cursor's id column. The dialog title defaults to
	 * project and is replaced for payer and payee.
	 */
	public void renameItem(int position, boolean isLeft)
	{
		int id = 0;
		String name = "";
		// Rows that getItem maps to null never get here from the left list, because
		// onCreateContextMenu returns without a menu for them.
		if(selectionType == typeProject)
		{
			if(isLeft)
			{
				id = ((TimestampedText)leftList.getItem(position)).getTimestamp();
				name = ((TimestampedText)leftList.getItem(position)).getText();
			}
			else
			{
				id = ((TimestampedText)rightList.getItem(position)).getTimestamp();
				name = ((TimestampedText)rightList.getItem(position)).getText();
			}
		}
		
		int title = R.string.project;
		if(selectionType == typePayer)
		{
			if(isLeft)
			{
				id = ((PartyRecord)leftList.getItem(position)).getId();
				name = ((PartyRecord)leftList.getItem(position)).getName();
			}
			else
			{
				id = ((PartyRecord)rightList.getItem(position)).getId();
				name = ((PartyRecord)rightList.getItem(position)).getName();
			}
			title = R.string.payer;
		}
		
		if(selectionType == typePayee)
		{
			if(isLeft)
			{
				id = ((PartyRecord)leftList.getItem(position)).getId();
				name = ((PartyRecord)leftList.getItem(position)).getName();
			}
			else
			{
				id = ((PartyRecord)rightList.getItem(position)).getId();
				name = ((PartyRecord)rightList.getItem(position)).getName();
			}
			title = R.string.payee;
		}
				
		final DatabaseManager db = DatabaseManager.getInstance();
		final String originalName = name;
		final GeneralSelectionActivity activity = this;
		final int idCopy = id;
		AppUtils.showInputDialog(this, title, name, new AppUtils.InputCallback() {
			
			// Returns false after a duplicate-name toast. An unchanged name returns true at once
			// with no database write and no reload, and a real rename reloads both lists.
			public boolean onOK(String text) {
				switch (selectionType) {
				case typeProject:
					if(!text.equals(originalName))
					{
						if(db.hasProject(text, false))
						{
							Toaster.showToast(R.string.msg_name_duplicate, activity);
							return false;
						}
						db.renameProject(idCopy, text);
					}
					else
						return true;
					break;
				case typePayer:
				case typePayee:
					if(!text.equals(originalName))
					{
						if(db.hasPayee(text, false))
						{
							Toaster.showToast(R.string.msg_name_duplicate, activity);
							return false;
						}
						db.renamePayee(idCopy, text);
					}
					else
						return true;
					break;
				default:
					break;
				}
				leftList.reload();
				if(rightList != null) rightList.reload();
				return true;
			}
			
			public void onCancel() {
			}
		}, false);
	}
	
	/**
	 * Deletion takes two confirmations. The first asks whether to delete; the second's OK calls
	 * applyDelete(true) and its cancel calls applyDelete(false), so once the first is accepted the
	 * item is always removed and a success toast is shown either way.
	 */
	public void deleteItem(int position, boolean isLeft)
	{
		int id = 0;
		String name = "";
		if(isLeft)
		{
			if(selectionType == typeProject)
			{
				name = ((TimestampedText)leftList.getItem(position)).getText();
				id = ((TimestampedText)leftList.getItem(position)).getTimestamp();
			}
			
			if(selectionType == typePayee || selectionType == typePayer)
			{
				name = ((PartyRecord)leftList.getItem(position)).getName();
				id = ((PartyRecord)leftList.getItem(position)).getId();
			}
		}
		else
		{
			if(selectionType == typeProject)
			{
				name = ((TimestampedText)rightList.getItem(position)).getText();
				id = ((TimestampedText)rightList.getItem(position)).getTimestamp();
			}
			if(selectionType == typePayee || selectionType == typePayer)
			{
				name = ((PartyRecord)rightList.getItem(position)).getName();
				id = ((PartyRecord)rightList.getItem(position)).getId();
			}
		}
		
		final DatabaseManager db = DatabaseManager.getInstance();
		final GeneralSelectionActivity activity = this;
		final String nameCopy = name;
		final int idCopy = id;
		AppUtils.showConfirmDialog(this, getResources().getText(R.string.mainView_contextMenu_delete) + "-" + name, getResources().getText(R.string.mainView_confirm_delete).toString(), new AppUtils.ConfirmCallback() {
			
			public void onOK() {
				
				AppUtils.showConfirmDialog(activity, getResources().getText(R.string.mainView_contextMenu_delete) + "-" + nameCopy, getResources().getText(R.string.msg_delete_project_records).toString(), new AppUtils.ConfirmCallback() {
					
					public void onOK() {
						applyDelete(true);
						Toaster.showToast(R.string.account_msg_delete_succeed, activity);
					}
					
					public void onCancel() {
						applyDelete(false);
						Toaster.showToast(R.string.account_msg_delete_succeed, activity);
					}
					
					// For payee and payer the removal goes through togglePayeeHidden with the same
					// flag; afterwards the right list is hidden if its reload leaves it empty, as
					// in onCreate.
					void applyDelete(boolean deleteRecords)
					{
						if(selectionType == typeProject)
						{
							db.deleteProject(idCopy, deleteRecords);
						}
						if(selectionType == typePayee || selectionType == typePayer)
						{
							db.togglePayeeHidden(idCopy, deleteRecords);
						}
						leftList.reload();
						if(rightList != null) 
						{
							rightList.reload();
							if (rightList.getCount() <=0) {
								rightListView.setVisibility(View.GONE);
							}
						}
					}
				}, 1);
			}
			
			public void onCancel() {
			}
		});
	}
	
	/**
	 * Creates a new project or party with id 0L after a duplicate-name check; payer and payee both
	 * save the same PartyRecord(0L, name, 0). The new row is expected at the end, so the list
	 * scrolls to its last row.
	 */
	public void addItem()
	{
		final GeneralSelectionActivity activity = this;
		
		AppUtils.InputCallback okListener = new AppUtils.InputCallback() {
			
			@Override
			public boolean onOK(String name) {
				DatabaseManager db = DatabaseManager.getInstance();
				
				if(selectionType == typeProject)
				{
					if(db.hasProject(name, false))
					{
						Toaster.showToast(R.string.msg_name_duplicate, activity);
						return false;
					}
					else
						db.saveProject(new TimestampedText(0L, name));
				}
				if(selectionType == typePayer)
				{
					if(db.hasPayee(name, false))
					{
						Toaster.showToast(R.string.msg_name_duplicate, activity);
						return false;
					}
					else
						db.savePayee(new PartyRecord(0L, name, 0));
				}
				if(selectionType == typePayee)
				{
					if(db.hasPayee(name, false))
					{
						Toaster.showToast(R.string.msg_name_duplicate, activity);
						return false;
					}
					else
						db.savePayee(new PartyRecord(0L, name, 0));
				}
				
				leftList.reload();
				leftListView.setSelectionFromTop(leftList.getCount()-1, scrollOffset);
				return true;
			}

			@Override
			public void onCancel() {
			}
		};
		// Title stays 0 only for the account type, which onAddNewClicked routes to addAccount
		// instead.
		int title = 0;
		if(selectionType == typeProject) title = R.string.project;
		if(selectionType == typePayer) title = R.string.payer;
		if(selectionType == typePayee) title = R.string.payee;
		
		AppUtils.showInputDialog(this, title, "", okListener, false);
	}
	
	////////////////////////////Menu//////////////////////////////////

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.general_selection, menu);

		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		
		switch (item.getItemId()) 
		{
		// The up button behaves like back: the activity finishes without setResult(RESULT_OK), so
		// the caller gets the cancelled result.
		case android.R.id.home:
			onBackPressed();
	        break;
		case R.id.menu_sort:
			openSort();
			break;
		case R.id.menu_new:
			onAddNewClicked();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item == null)
			return false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Items 1 and 2 come from the left list's menu and 3 and 4 from the right's, so the
		// boolean passed on tells the helpers which adapter to read.
		switch (item.getItemId()) 
		{
		case 1:
			// modify
			if(selectionType == typeAccount) editAccount(info.position, true);
			else renameItem(info.position, true);
			break;
		case 2:
			// delete
			if(selectionType == typeAccount) editAccountDetails(info.position, true);
			else deleteItem(info.position, true);
			break;
		case 3:
			// modify
			if(selectionType == typeAccount) editAccount(info.position, false);
			else renameItem(info.position, false);
			break;
		case 4:
			// delete
			if(selectionType == typeAccount) editAccountDetails(info.position, false);
			else deleteItem(info.position, false);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// On the left list, project and party rows for which getItem returns null (the leading
		// "none" row) get no menu, so rename and delete never see a null item from there. Account
		// lists come only from searchPayments, which adds no such row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		String name = "";
		if (v.getId() == R.id.listView1) 
		{
			switch (selectionType) 
			{
			case typeProject:
				if (leftList.getItem(info.position) != null) {
					name = ((TimestampedText)leftList.getItem(info.position)).getText();
				} else {
					return;
				}
				break;
			case typePayee:
			case typePayer:
				if (leftList.getItem(info.position) != null) {
					name = ((PartyRecord)leftList.getItem(info.position)).getName();
				} else {
					return;
				}
				break;
			case typeAccount:
				
				name = ((InvoiceTable)leftList.getItem(info.position)).getName(0);
				break;
			default:
				break;
			}
			
			menu.setHeaderTitle(name);
			menu.add(0, 1, 0, R.string.mainView_contextMenu_modify);
			menu.add(0, 2, 0, R.string.mainView_contextMenu_delete);
		}
		if (v.getId() == R.id.listView2) 
		{			
			switch (selectionType) 
			{
			case typeProject:
				name = ((TimestampedText)rightList.getItem(info.position)).getText();
				break;
			case typePayee:
			case typePayer:
				name = ((PartyRecord)rightList.getItem(info.position)).getName();
				break;
			case typeAccount:				
				name = ((InvoiceTable)rightList.getItem(info.position)).getName(0);
				break;
			default:
				break;
			}
			
			menu.setHeaderTitle(name);
			menu.add(0, 3, 0, R.string.mainView_contextMenu_modify);
			menu.add(0, 4, 0, R.string.mainView_contextMenu_delete);
		}
	}
	
	/**
	 * Created at the end of onCreate; the null checks in the lifecycle callbacks below cover any
	 * call that arrives before it exists.
	 */
	void startLifecycleHelper() {
		lifecycleHelper = new AdManager(this);
		lifecycleHelper.init();
	}
	
	@Override
	public void onPause() {
		if (lifecycleHelper != null) {
			lifecycleHelper.start();
		}
		super.onPause();
	}
	
	@Override
    public void onResume() {
        if (lifecycleHelper != null) {
        	lifecycleHelper.resume();
        }
        
        super.onResume();
    }
	
	
	@Override
	public void onDestroy() {
		if (lifecycleHelper != null) {
			lifecycleHelper.destroy();
		}
		super.onDestroy();
	}




	/**
	 * CursorAdapter over one per-type query, using the literal types 1 project, 2 payee, 3 payer,
	 * 4 account. It remembers the caller's selections to colour the matching rows and to find the
	 * scroll position. A categoryId of 0 means the full list.
	 */
	public static class SelectionAdapter extends CursorAdapter {
		private LayoutInflater inflater;
		private Context context;
		int type;
		int categoryId = 0;
		int subcategoryId = 0;
		/**
		 * Green is only a fallback; init replaces it from a resource before any row is bound.
		 */
		int activeColor = Color.GREEN;
		private PartyRecord selectedPayee;
		private TimestampedText selectedProject;
		private String selectedPayment;
		
		/**
		 * Label of the synthetic first row; bindView and getItem also use it to recognise that
		 * row.
		 */
		String emptyText;
		
		/**
		 * Null or empty means unfiltered, which is also when queryCursor adds the "none" row for
		 * projects and parties.
		 */
		String filterText = null;

		
		public SelectionAdapter(Context context, Cursor c, int type,
				int categoryId, int subcategoryId,
				PartyRecord payee,
				TimestampedText project,
				String payment) {
			super(context, c);
			
			this.categoryId = categoryId;
			this.subcategoryId = subcategoryId;
			
			selectedPayee = payee;
			selectedProject = project;
			selectedPayment = payment;
			// init runs last because reload needs type, context and emptyText to be set.
			init(context, c, type);
		}
		
		public SelectionAdapter(Context context, Cursor c, int type,
				PartyRecord payee,
				TimestampedText project,
				String payment) {
			super(context, c);
			selectedPayee = payee;
			selectedProject = project;
			selectedPayment = payment;
			init(context, c, type);
		}
		
		void init(Context context, Cursor c, int type)
		{
			this.type = type;
			this.context = context;
			inflater = LayoutInflater.from(this.context);
			emptyText = this.context.getResources().getString(R.string.none);
			
			activeColor = this.context.getResources().getColor(R.drawable.billgreen_free);
			
			reload();
		}

		/**
		 * Fills a row and colours it by the remembered selection. With no selected project or
		 * party, the "none" row is highlighted; otherwise rows whose name equals the selection
		 * are. For example, with a selected payee named "Rent", only rows reading "Rent" take
		 * activeColor and all others are dark grey 0x3e3e3e.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView mImage = (ImageView) view.findViewById(R.id.image);
			TextView text = (TextView) view.findViewById(R.id.tv1);
			
			String showText = "";
			
			switch (type) {
			case 1: // project
				showText = cursor.getString(cursor.getColumnIndex("project_name"));
				mImage.setImageResource(R.drawable.project);
				if ((selectedProject == null && showText.equals(emptyText))
						|| selectedProject != null && showText.equals(selectedProject.getText())) {
					text.setTextColor(activeColor);
				} else {
					text.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
				}
				break;
			case 2: // payee
			case 3: // payer
				
				showText = cursor.getString(cursor.getColumnIndex("payee_name"));
				
				if ((selectedPayee == null && showText.equals(emptyText))
						|| (selectedPayee != null && showText.equals(selectedPayee.getName()))) {
					text.setTextColor(activeColor);
				} else {
					text.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
				}
				
				if(type == 3)
				{
					mImage.setImageResource(R.drawable.payer);
				}
				else
				{
					mImage.setImageResource(R.drawable.payee);
				}
				
				break;
			case 4: // account
				showText = cursor.getString(cursor.getColumnIndex("payment_name"));
				String currencyCode = cursor.getString(cursor.getColumnIndex("currency_code"));
				
				int accType = cursor.getInt(cursor.getColumnIndex("kind"));
				
				// The icon array is loaded on each bind; a kind outside it falls back to icon 0,
				// so kind 7 with five icons shows icon 0.
				Bitmap builtInIcons[] = AccountManagement.loadIcons(this.context);
				if(accType >= builtInIcons.length || accType < 0) accType = 0;
				mImage.setImageBitmap(builtInIcons[accType]);
				
				if (selectedPayment != null
						&& showText.equals(selectedPayment)) {
					text.setTextColor(activeColor);
				} else {
					text.setTextColor(Color.rgb(0x3e, 0x3e, 0x3e));
				}
				
				// show the currency code only when it differs from the default one
				if(currencyCode != null && !currencyCode.equals(MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase())))
					showText += "("+currencyCode+")";
				break;
			default:
				break;
			}
			
			text.setText(showText);
		}
		
		/**
		 * Linear scan of the current cursor by name, returning the first matching row index. The
		 * index counts the "none" row when present, so it equals the list position. It returns 0
		 * when there is no selection, no match or an empty cursor, since the loop is bounded by
		 * getCount. The scan moves the cursor's position.
		 */
		public int findSelectedPosition()
		{
			int result = 0;
			switch (type) {
			case 1: // project
			{	
				if(selectedProject != null)
				{
					Cursor cursor = this.getCursor();
					cursor.moveToFirst();
					
					int index = 0;
					int nameIndex = cursor.getColumnIndex("project_name");
					while(index < cursor.getCount())
					{
						String showText = cursor.getString(nameIndex);
						if(showText.equals(selectedProject.getText()))
						{
							result = index;
							break;
						}
						else
							cursor.moveToNext();
						
						index++;
					}
				}
				break;
			}
			case 2: // payee
			case 3: // payer
			{
				if(selectedPayee != null)
				{
					Cursor cursor = this.getCursor();
					cursor.moveToFirst();
					
					int index = 0;
					int nameIndex = cursor.getColumnIndex("payee_name");
					while(index < cursor.getCount())
					{
						String showText = cursor.getString(nameIndex);
						if(showText.equals(selectedPayee.getName()))
						{
							result = index;
							break;
						}
						else
							cursor.moveToNext();
						
						index++;
					}
				}
				break;
			}
			case 4: // account
			{
				if(selectedPayment != null)
				{
					Cursor cursor = this.getCursor();
					cursor.moveToFirst();
					
					int index = 0;
					int nameIndex = cursor.getColumnIndex("payment_name");
					while(index < cursor.getCount())
					{
						String showText = cursor.getString(nameIndex);
						if(showText.equals(selectedPayment))
						{
							result = index;
							break;
						}
						else
							cursor.moveToNext();
						
						index++;
					}
				}
				break;
			}
			default:
				break;
			}
			
			return result;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.general_selection_left, parent, false);
		}
		
		/**
		 * For projects and parties with categoryId 0 and no filter, a one-row MatrixCursor (_id 0,
		 * emptyText) is merged in front of the full query, so "none" is always position 0. Its
		 * columns mirror the order getItem reads: id, name and, for parties, type. A filter or a
		 * nonzero categoryId drops that row. Accounts always use searchPayments(filterText).
		 */
		public Cursor queryCursor()
		{
			Cursor cursor = null;
			
			switch (type) {
			case 1: // project
				if(categoryId == 0)
				{
					
					if(filterText == null || filterText.equals(""))
					{
						MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id","project_name"});
						matrixCursor.addRow(new String[]{"0", emptyText});
						Cursor[] cursors = new Cursor[]{matrixCursor, DatabaseManager.getInstance().queryProjects(null)};
						cursor = new MergeCursor(cursors);
					}
					else
						cursor = DatabaseManager.getInstance().queryProjects(filterText);
				}
				else
				{
					// false for Japanese or Chinese language resources
					String lan = context.getResources().getString(R.string.lan);
					// The local boolean shadows the adapter's type field only inside this block.
					boolean type = lan.equals("JA") || lan.equals("CN") || lan.equals("ZH") ? false:true;
					cursor = DatabaseManager.getInstance().queryProjectsByCategory(categoryId, subcategoryId, type);
				}
				
				break;
						
			case 2: // payee
			case 3: // payer
				if(categoryId == 0)
				{
					
					if(filterText == null || filterText.equals(""))
					{
						MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id","payee_name","type"});
						matrixCursor.addRow(new String[]{"0", emptyText,"0"});
						Cursor[] cursors = new Cursor[]{matrixCursor, DatabaseManager.getInstance().queryPayees(null)};
						cursor = new MergeCursor(cursors);
						changeCursor(cursor);
					}
					else
						cursor = DatabaseManager.getInstance().queryPayees(filterText);
				}
				else
				{
					String lan = context.getResources().getString(R.string.lan);
					boolean type = lan.equals("JA") || lan.equals("CN") || lan.equals("ZH") ? false:true;
					cursor = DatabaseManager.getInstance().queryPayeesByCategory(categoryId, subcategoryId, type);
				}
				
				break;
			case 4: // account
				cursor = DatabaseManager.getInstance().searchPayments(filterText);
				break;
			default:
				break;
			}
			
			return (Cursor) cursor;
		}
		
		/**
		 * changeCursor closes the previous cursor, so cursors obtained earlier from getCursor must
		 * not be used after a reload.
		 */
		public void reload()
		{
			Cursor cursor = this.queryCursor();
			changeCursor(cursor);
			notifyDataSetChanged();
		}
		
		public void setFilterText(String filter)
		{
			this.filterText = filter;
		}

		/**
		 * Builds a model object from the row at position, reading columns by index. It returns
		 * null when the position is out of range, and for the synthetic row: position 0 whose text
		 * equals emptyText. A real item with that text further down is still returned.
		 */
		@Override
		public Object getItem(int position) {
			Cursor cursor = this.getCursor();
			if(cursor.moveToPosition(position))
			{
				switch (type) 
				{
				case 1: // project
					// For projects the id column is stored as the TimestampedText timestamp, which
					// renameItem and deleteItem read back as the project id.
					int id = cursor.getInt(0);
					String text = cursor.getString(1);
					if(position == 0 && text.equals(emptyText))
						return null;
					return new TimestampedText(id, text);
				case 2: // payee
				case 3: // payer
					id = cursor.getInt(0);
					text = cursor.getString(1);
					int payType = cursor.getInt(2);
					if(position == 0 && text.equals(emptyText))
						return null;
					return new PartyRecord(id, text, payType);
				case 4: // account
					// Each of the 19 columns, 0 to 18, is wrapped in a one-element array so the
					// InvoiceTable holds a single row, which callers read with index 0. Columns 3
					// and 7 are converted from double to text.
					int[] serial = {cursor.getInt(0)};
					int[] kind = {cursor.getInt(1)};
					String[] name = {cursor.getString(2)};
					String[] column3 = {"" + cursor.getDouble(3)};
					String[] column4 = {cursor.getString(4)};
					String[] column5 = {cursor.getString(5)};
					int[] column6 = {cursor.getInt(6)};
					String[] column7 = {"" + cursor.getDouble(7)};
					String[] column8 = {cursor.getString(8)};
					int[] column9 = {cursor.getInt(9)};
					String[] column10 = {cursor.getString(10)};
					int[] column11 = {cursor.getInt(11)};
					String[] column12 = {cursor.getString(12)};
					int[] column13 = {cursor.getInt(13)};
					int[] column14 = {cursor.getInt(14)};
					String[] column15 = {cursor.getString(15)};
					int[] column16 = {cursor.getInt(16)};
					String[] column17 = {cursor.getString(17)};
					String[] column18 = {cursor.getString(18)};
					InvoiceTable invoiceTable=new InvoiceTable(
							serial,kind,name,column3,column4,column5,
							column6,column7,column8,column9,column10,column11,column12,column13,column14,column15,
							1,column16,column17,column18);
					return invoiceTable;
				default:
					break;
				}
			}

			return null;
		}
	}

}
