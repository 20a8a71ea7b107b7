/*
 * Provides a button that shows the current currency symbol and, when tapped, opens a full-screen
 * list: the main currency, each enabled extra currency with its rate, and a final add row.
 * setDatabase must run first, because it stores the DatabaseManager, reads the main currency and
 * binds the click handler, and every dialog reads through that manager. Tapping a row reports the
 * chosen code and rate through CurrencyRateListener, and some taps also save the code under the
 * DEFAULT_CURRENCY_KEY preference. Long presses open menus that add, edit, delete or change the
 * main currency. The nested AsyncTasks fetch rates or switch the main currency off the UI thread
 * behind a progress dialog, then the list is rebuilt from the database.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.ApiRequestParams;
import unnamed.CalculatorDialog;
import unnamed.CurrencyListAdapter;
import unnamed.CurrencyRate;
import unnamed.MoneyUtils;
import unnamed.NumberFormatter;
import unnamed.RecordSyncDb;
import unnamed.TouchEffects;
import unnamed.Toaster;

public class CurrencyButton extends AppCompatButton {
	
	/**
	 * Receives the currency code and rate text when a row is tapped. The main currency row always
	 * reports rate "1", and the account-mode "same as account" row reports an empty code.
	 */
	public interface CurrencyRateListener{
		public void onRateChanged(String currencyCode,String rate);
	}
	/**
	 * The row click handler calls this without a null check, so it must be set before the list
	 * dialog is used.
	 */
	private CurrencyRateListener rateListener;
	public void setOnCurrencyRateListener(CurrencyRateListener cb){
		rateListener=cb;
	}
	
	private DatabaseManager database;
	/**
	 * In MODE_DEFAULT, highlightSelection uses this code to mark a row, and every row tap
	 * overwrites it with the tapped row's code.
	 */
	private String selectedCode;
	/**
	 * Holds one of the MODE_ constants. MODE_ACCOUNT adds an extra first row, which shifts every
	 * adapter position by one relative to records.
	 */
	int selectionType=0;
	public static int MODE_DEFAULT=0;
	public static int MODE_ACCOUNT=1;
	public static int MODE_ALL=2;
	/**
	 * Index 0 holds the main currency and indexes 1 onward hold the enabled extra currencies;
	 * reloadCurrencies rebuilds the array.
	 */
	ApiRequestParams[] records;
	/**
	 * Holds every currency from getAllCurrencies for the main-currency picker, so a picked
	 * position maps straight to a record.
	 */
	ApiRequestParams[] accountRecords;
	/**
	 * Holds the records behind the add/edit picker, parallel to codes. In edit mode, index 0 is
	 * the currency being edited.
	 */
	ApiRequestParams[] allRecords;
	/**
	 * Holds the database record of the currency being edited, which loadCurrencyLists places first
	 * in the picker arrays.
	 */
	ApiRequestParams pendingRecord;
	int lastIndex=0;
	/**
	 * These views belong to the most recently opened add/edit dialog; bindDialogViews replaces
	 * them each time one is inflated.
	 */
	EditText rateEdit;
	EditText notesEdit;
	Dialog dialog;
	Button codeButton;
	ImageView flagView;
	private ImageButton syncButton;
	ListView listView;
	CurrencyListAdapter adapter;
	/**
	 * loadCurrencyLists rebuilds these parallel arrays, so one index gives a currency's name,
	 * code, flag file and "CODE:  name" label.
	 */
	String[] names;
	String[] codes;
	String[] flagNames;
	String[] labels;
	/**
	 * True when the edit dialog adds a currency and false when it modifies the long-pressed row.
	 * It decides whether the dialog is pre-filled and how OK saves.
	 */
	private boolean isAddMode=true;
	/**
	 * Index into codes of the currency last tapped in the add/edit picker.
	 */
	private int selectedIndex=0;
	/**
	 * Adapter row last long-pressed; the edit, delete and save paths read that row's currency code
	 * from the adapter.
	 */
	private int selectedPosition;
	String mainCurrency;
	/**
	 * Loads the main currency's code into mainCurrency, which the main-currency picker uses to
	 * preselect its row.
	 */
	private void getMainCurrency(){
		mainCurrency=RecordSyncDb.getDefaultCurrency(database.getDatabase()).getEndpoint();
	}
	/**
	 * Constructors skip this in layout preview, so context stays null there. Typeface style 0 is
	 * the normal style.
	 */
	void initContext(Context context) {
		this.context = context;
		setTypeface(null, 0);

	}

	public CurrencyButton(Context context) {
		super(context);
		if (!isInEditMode()) {
			initContext(context);
		}
	}

	public CurrencyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			initContext(context);
		}
	}

	public CurrencyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			initContext(context);
		}
	}

	Context context;
	final int baseOffset=0;
	
	/**
	 * Until this runs there is no click listener, so a tap does nothing. The button text becomes
	 * the main currency symbol, while currencyCode only decides which row is highlighted in
	 * MODE_DEFAULT.
	 */
	public void setDatabase(DatabaseManager database,String currencyCode){
		this.database=database;
		this.setText(MoneyUtils.getCurrencySymbolFromDb(database.getDatabase()));
		this.selectedCode=currencyCode;
		getMainCurrency();
		bindClickListener();
	}
	private void bindClickListener(){
		 this.setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View paramView) {
 				AppUtils.trackEvent(context,MoneyUtils.pressAction, "onCurrency");	
 				CurrencyButton.this.showCurrencyDialog();
 				AppUtils.showUsageTip(context, AppUtils.UsageTip.TIP_CURRENCY_MANUAL, false);
 			}
 		});
	}
	
	/**
	 * Takes effect the next time the list is built, because showCurrencyDialog and
	 * reloadCurrencies create the adapter and row mapping from it.
	 */
	public void setSelectionType(int newType){
		selectionType=newType;
	}
	
	/**
	 * Shows a translucent picker that reuses the currency_cal layout with its header hidden, one
	 * row per entry of the parallel codes, names and flags arrays. A selected value of zero or
	 * more highlights that row and scrolls it 100 pixels from the top; -1 highlights nothing. A
	 * row tap runs onItemClick first, then dismisses the picker. The context must be an Activity
	 * because PickerAdapter casts it.
	 */
	public static void showCurrencyPicker(Context context,String[] codes,String[] names,String[] flags,int selected,OnItemClickListener onItemClick){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Translucent));
		builder.setTitle(context.getResources().getText(R.string.currencys_select_title).toString());
		final View convertorView = LayoutInflater.from(context).inflate(R.layout.currency_cal, null);
		builder.setView((View)convertorView);
		
		final ListView list=(ListView)convertorView.findViewById(R.id.currencylist);
		final LinearLayout header=(LinearLayout)convertorView.findViewById(R.id.top_layout);
		header.setVisibility(View.GONE);
		PickerAdapter pickerAdapter=new PickerAdapter(context);
		pickerAdapter.codes=codes;
		pickerAdapter.names=names;
		pickerAdapter.flags=flags;
		list.setAdapter(pickerAdapter);
		if(selected>=0){
			pickerAdapter.selectedPosition=selected;
			list.setSelectionFromTop(selected, 100);
		}
		list.setSelector(R.drawable.ltgray);		
		final OnItemClickListener clickAction=onItemClick;
		final AlertDialog dialog=builder.create();
		OnItemClickListener internalClickListener=new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// A null listener just closes the picker.
				if(clickAction!=null){
					clickAction.onItemClick(arg0, arg1, position, arg3);
				}
				dialog.dismiss();					
			}
			
		};
		list.setOnItemClickListener(internalClickListener);
		dialog.show();
	}
	/**
	 * Opens one of two pickers. With MODE_ACCOUNT it lists every currency and switches the main
	 * currency to the tapped one. Otherwise it lists currencies for the add/edit dialog and copies
	 * the tapped one into that dialog's fields. allList reloads the picker arrays first; when it
	 * is false and the mode is not MODE_ACCOUNT, the arrays from the last load are reused.
	 */
	private void showSelectionMenu(final boolean allList,final int selectionMode){
		int selection=0;
		if(allList||selectionMode==MODE_ACCOUNT){
			loadCurrencyLists(this.selectedIndex,selectionMode,false);
		}else if(isAddMode){
			selection=this.selectedIndex;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		String title=getResources().getText(R.string.currencys_select_title).toString();
		builder.setTitle(title);
		// Preselects the current main currency; if no record matches, row 0 stays selected.
		if(selectionMode==MODE_ACCOUNT){

			for(int i=0;i<accountRecords.length;i++){
				if(mainCurrency.equals(accountRecords[i].getEndpoint())){
					selection=i;
					break;
				}
			}
		// CurrencyConvertTask changes the main currency. Its callback then refreshes mainCurrency,
		// the button symbol and the list after the database has been updated.
		OnItemClickListener onPickerItem=new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,final int position,long arg3) {				
				DoneListener callback=new DoneListener(){

					@Override
					public void onDone() {
						MoneyUtils.getCurrencySymbolFromDb(database.getDatabase());
						getMainCurrency();
						CurrencyButton.this.setText(MoneyUtils.currencySymbol(accountRecords[position].getEndpoint()));
						CurrencyButton.this.reloadCurrencies(database);	
						adapter.notifyDataSetChanged();
					}
					
				};
				// codes lines up with accountRecords here because both come from the same
				// getAllCurrencies load.
				new CurrencyConvertTask(context,callback).execute(codes[position]);

			}
		};
		
		showCurrencyPicker(context, codes, names, flagNames, selection, onPickerItem);
		// Ending the account path here keeps the add/edit picker below from opening as well.
		return;}
		
		// When the picker was opened from the list's add row (allList), the edit dialog is built
		// first, so the view fields filled below point at that dialog's new views.
		OnItemClickListener itemListener=new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,final int position,long arg3) {
				if(allList){
					final int index=position;			
					showEditDialog(index);
					
				}		
				selectedIndex=position;
				codeButton.setText(codes[selectedIndex]);
				notesEdit.setText(names[selectedIndex]);
				Bitmap image=MoneyUtils.loadAssetBitmap(context, "flag_icon/"+flagNames[selectedIndex]);
				flagView.setImageBitmap(image);
				// The rate is read from allRecords at the same index as codes and normalized
				// before display.
				String rateString=allRecords[selectedIndex].getApiKey();
				rateString=NumberFormatter.normalizeNumber(rateString);
				rateEdit.setText(rateString);
			}
		};

		showCurrencyPicker(context, codes, names, flagNames, -1, itemListener);
	}
	
	/**
	 * Builds a new full-screen dialog on every tap. setupDialogViews wires its views in onCreate,
	 * and the dialog is kept in the field so row taps and the back button can close it.
	 */
	private void showCurrencyDialog(){		
		adapter=new CurrencyListAdapter(context,selectionType);
		
		dialog=new Dialog(context,android.R.style.Theme_NoTitleBar){
			protected void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        this.setContentView(R.layout.currency_cal);
		        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        setupDialogViews();
			}
			// Opens the main-currency menu only when countSyncedRecords returns zero or less;
			// otherwise the long press does nothing. The menu's first item opens the main-currency
			// picker.
			void showMainMenu(){
				DatabaseManager manager=DatabaseManager.getInstance();
				

				if(manager.countSyncedRecords()>0){
					return;
				}
				

				String[] menuItems;
				menuItems=getResources().getStringArray(R.array.currency_main_manage);
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle(getResources().getText(R.string.currency_manage_title));
				builder.setItems(menuItems, new DialogInterface.OnClickListener()
		        {
						@Override
					public void onClick(DialogInterface dialog,int which)
					{
							switch (which)
							{
							case 0:
								showSelectionMenu(true,MODE_ACCOUNT);
								break;
							default:
								break;
							}
					}
		        }
		        );
				AlertDialog alert=builder.create();
				alert.show();
				

			}
			// Shows the menu for an extra currency row. Item 0 opens the edit dialog for
			// selectedPosition in modify mode, and item 1 asks to delete that row's currency.
			void showItemMenu(){

				String[] menuItems;
				menuItems=getResources().getStringArray(R.array.currency_manage);
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle(getResources().getText(R.string.currency_manage_title));
				builder.setItems(menuItems, new DialogInterface.OnClickListener()
		        {
						@Override
					public void onClick(DialogInterface dialog,int which)
					{
							switch (which)
							{
							case 0:
								isAddMode=false;
								showEditDialog(selectedPosition);
								break;
							case 1:
								confirmDelete();
								break;
							default:
								break;
							}
					}
		        }
		        );
				AlertDialog alert=builder.create();
				alert.show();
				

			}
			void setupDialogViews(){
				final SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
				final ImageButton refreshBtn=(ImageButton)findViewById(R.id.refresh);
				
				final LinearLayout header=(LinearLayout)findViewById(R.id.top_layout);	
					int barColor=context.getResources().getColor(R.color.actionbar_background);
					
				// getInt throws if the stored preference is not an int; the header then keeps its
				// layout background.
				try{
					barColor=preferences.getInt("ACTION_BAR_COLOR", barColor);
					header.setBackgroundColor(barColor);
				}catch(Exception err){

				}
				TouchEffects.attachImageButtonTouch(refreshBtn);
				refreshBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(MoneyUtils.isNetworkConnected(context))
						{

							
							// Index 0 is the main currency, so only the extra currencies are
							// refreshed. With 3 records, the task gets 2 codes.
							String[] editCodes=new String[records.length-1];
							for(int i=1;i<records.length;i++){
								editCodes[i-1]=records[i].getEndpoint();
							}
							// After the sync, the list is rebuilt from the database. Codes the
							// service returned "0" for are joined into one toast, each preceded by
							// a space.
							RateSyncTask.SyncFinishedListener fetchSync=new RateSyncTask.SyncFinishedListener(){
								@Override
								public void onSyncFinished(List<String> failures) {
									reloadCurrencies(database);	
									adapter.notifyDataSetChanged();
									int num=failures.size();
									if(num>0){
										String info="";
										for(int i=0;i<num;i++){
											info=info+" "+failures.get(i);
										}
										Toaster.showToast(context.getResources().getString(R.string.no_support)+":"+info, context);
									}
								}
								
							};
							RateSyncTask syncTask=new RateSyncTask(context,editCodes,fetchSync);
							syncTask.execute();							
						}else
						{
							Toaster.showToast(R.string.no_network, context);
						}
					}
				});
				ImageButton back=(ImageButton)findViewById(R.id.back);
				TouchEffects.attachImageButtonTouch(back);
				back.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();						
					}
				});
			    // listView must be assigned before reloadCurrencies, which sets its adapter and
			    // highlights a row.
			    listView=(ListView)findViewById(R.id.currencylist);		    
			    reloadCurrencies(database);			    			    		    
				// MODE_ACCOUNT rows are: 0 same as account, 1 main currency, 2 onward
				// records[position-1], and the last is the add row. MODE_DEFAULT rows are: 0 main
				// currency, then records[position], and the last is the add row. With two extra
				// currencies, account row 3 and default row 2 both read records[2].
				OnItemClickListener itemListener=new OnItemClickListener(){
						@SuppressWarnings("static-access")
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int position,long arg3){
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							// The add row is checked first because it is the last row in both
							// modes.
							if(position==adapter.items.size()-1){
								isAddMode=true;
								showSelectionMenu(true,MODE_DEFAULT);
								return;
							}
							if(selectionType==MODE_ACCOUNT&&position==0){
								// Putting null removes the stored key, so no default currency
								// remains saved.
								rateListener.onRateChanged("", "1");
								prefs.edit().putString("DEFAULT_CURRENCY_KEY", null).commit();
								
							}else if(selectionType==MODE_ACCOUNT&&position==1||(selectionType==MODE_DEFAULT&&position==0)){

								CurrencyButton.this.setText(MoneyUtils.currencySymbol(adapter.items.get(position).currencyCode));
								rateListener.onRateChanged(adapter.items.get(position).currencyCode, "1");
								prefs.edit().putString("DEFAULT_CURRENCY_KEY", adapter.items.get(position).currencyCode).commit();	
								
							}else{
								if(selectionType==MODE_ACCOUNT){
									rateListener.onRateChanged(records[position-1].getEndpoint(),records[position-1].getApiKey());
									prefs.edit().putString("DEFAULT_CURRENCY_KEY", records[position-1].getEndpoint()).commit();	
								}
								if(selectionType==MODE_DEFAULT){
									CurrencyButton.this.setText(MoneyUtils.currencySymbol(adapter.items.get(position).currencyCode));
									rateListener.onRateChanged(records[position].getEndpoint(),records[position].getApiKey());
								}
							}
							
							// Both modes remember the tapped row's code before closing the list.
							selectedCode=adapter.items.get(position).currencyCode;
							dialog.dismiss();						
						}		
				};
				// Stores the pressed row for the edit and delete paths. The main currency row
				// opens the main menu and an extra currency row opens the item menu; the add row
				// and the account-mode first row get no menu. Returning true consumes the press,
				// so no row click follows.
				AdapterView.OnItemLongClickListener longListener=new AdapterView.OnItemLongClickListener(){
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,View arg1,int arg2,long arg3){
						selectedPosition=arg2;
						if(selectionType==MODE_ACCOUNT&&arg2!=0){

							if(arg2==1){
								showMainMenu();
							}else{
								if(arg2==adapter.items.size()-1){
								}else{
									showItemMenu();
								}
							}
						}
						if(selectionType==MODE_DEFAULT){
							if(arg2==0){
								showMainMenu();
							}else{
								if(arg2==adapter.items.size()-1){
								}else{
									showItemMenu();
								}
							}
						}
						return true;						
					}
				};
			    // Attaches the adapter that reloadCurrencies just built, which replaced the one
			    // created in showCurrencyDialog.
			    listView.setAdapter(adapter);
			    listView.setOnItemClickListener(itemListener);
			    listView.setOnItemLongClickListener(longListener);
			    highlightSelection();
			}
		};
		dialog.show();
	}
	
	/**
	 * Marks the row of the current currency and scrolls to it. In MODE_ACCOUNT, the
	 * DEFAULT_CURRENCY_KEY code is looked up in records and shifted by one; if the key is missing
	 * or unmatched, row 0 (same as account) is marked. In MODE_DEFAULT, selectedCode's index in
	 * records is the row itself, and row 0 (the main currency) is marked when selectedCode is null
	 * or unmatched.
	 */
	void highlightSelection(){
		String dbName=null;
		int select=0;
		if(selectionType==MODE_ACCOUNT){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			dbName=prefs.getString("DEFAULT_CURRENCY_KEY",null);
			int monteCount=0;
			if(dbName!=null){
			for(int i=0;i<records.length;i++){
				
				  if(dbName.equals(records[i].getEndpoint())){
				    select=i;
				    // the list starts with an extra "same as account" row
				    monteCount=select+1;
				    break;
				  }

			   
			}}
			adapter.selected=monteCount;
			listView.setSelectionFromTop(monteCount, 100);
		}
		if(selectionType==MODE_DEFAULT){
			
			   if(selectedCode!=null){ 
				   select=0;
			for(int i=0;i<records.length;i++){
				if(selectedCode.equals(records[i].getEndpoint())){
				  select=i;
				  break;
				}
			}
			   }
			adapter.selected=select;
			listView.setSelectionFromTop(select, 100);
		}
	} 
	
	/**
	 * Opens the add or modify dialog. In modify mode, position is an adapter row: the picker
	 * arrays are rebuilt with the edited currency first, and its record is read with the one-row
	 * shift in MODE_ACCOUNT. In add mode, the fields start empty and the picker fills them.
	 */
	protected void showEditDialog(int position){		
		View editView=LayoutInflater.from(this.context).inflate(R.layout.add_new_currency, null);
		bindDialogViews(editView);
		if(!isAddMode){
			loadCurrencyLists(position,0,true);
			ApiRequestParams record=records[selectionType==MODE_ACCOUNT?position-1:position];
			String rateString=record.getApiKey();
			rateString=NumberFormatter.normalizeNumber(rateString);
			rateEdit.setText(rateString);
			notesEdit.setText(record.getAppVersion());
			codeButton.setText(record.getEndpoint());
			// Index 0 of flagNames is the edited currency, because loadCurrencyLists ran with
			// ignoreCurrent true.
			Bitmap image=MoneyUtils.loadAssetBitmap(this.context, "flag_icon/"+flagNames[0]);
			flagView.setImageBitmap(image);
		}
		codeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Picks a different code for this dialog from the picker arrays already loaded.
				showSelectionMenu(false,0);
			}});
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		if(isAddMode){
			builder.setTitle(getResources().getText(R.string.currency_new_title));
		}else{
			builder.setTitle(getResources().getText(R.string.currency_modify_title));
		}
		builder.setView(editView);
		builder.setNegativeButton(R.string.CANCEL, null);
		builder.setPositiveButton(R.string.OK , new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String rateString=rateEdit.getText().toString();
				// An empty or blank rate closes the dialog without saving.
				if(rateString.trim().isEmpty()){
					return;
				}
				// Adding enables the code and then stores its rate and notes. If that throws, the
				// same steps are retried without a rate.
				if(isAddMode){	
				  try
				  {
				  database.enableCurrency(codeButton.getText().toString());
				  database.updateCurrency(codeButton.getText().toString(), rateString, notesEdit.getText().toString());
				  }
				  catch(Exception err)
				  {
					  err.printStackTrace();
					  database.enableCurrency(codeButton.getText().toString());
					  database.updateCurrency(codeButton.getText().toString(), null, notesEdit.getText().toString());
					  
				  }
				  reloadCurrencies(database);	
				}else{
					try
					{
					// An unchanged code is only updated. A new code is updated and enabled and the
					// old row's code disabled, so the list swaps one currency for the other. The
					// catch repeats these steps without a rate.
					if(codeButton.getText().toString().equals(adapter.items.get(selectedPosition).currencyCode)){
						database.updateCurrency(codeButton.getText().toString(),rateString, notesEdit.getText().toString());
					}else{

						database.updateCurrency(codeButton.getText().toString(),rateString, notesEdit.getText().toString());
						database.enableCurrency(codeButton.getText().toString());
						database.disableCurrency(adapter.items.get(selectedPosition).currencyCode);
					}
				  }
				  catch(Exception err)
				  {
					  err.printStackTrace();
					  if(codeButton.getText().toString().equals(adapter.items.get(selectedPosition).currencyCode)){
							database.updateCurrency(codeButton.getText().toString(),null, notesEdit.getText().toString());
						}else{

							database.enableCurrency(codeButton.getText().toString());
							database.updateCurrency(codeButton.getText().toString(),null, notesEdit.getText().toString());
							database.disableCurrency(adapter.items.get(selectedPosition).currencyCode);
						}
					  
				  }
					reloadCurrencies(database);	
				}
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
	
	
	/**
	 * Rebuilds records and a new adapter from the database and attaches it to listView, which must
	 * already exist. Extra rows show the rate as "1:" plus the grouped rate. With two enabled
	 * currencies, records has 3 entries, and the adapter has 5 rows in MODE_ACCOUNT (same as
	 * account, main, two extras, add) or 4 in MODE_DEFAULT.
	 */
	protected void reloadCurrencies(DatabaseManager manager){
		adapter=new CurrencyListAdapter(this.context,selectionType);
		
		ApiRequestParams defaultR=RecordSyncDb.getDefaultCurrency(manager.getDatabase());
		ApiRequestParams[] customRecords=manager.getEnabledCurrencies();
		this.records=new ApiRequestParams[customRecords.length+1];

		// records[0] is the main currency, which the main row of the adapter shows.
		records[0]=defaultR;

		if(selectionType==MODE_ACCOUNT)
		{
			CurrencyRate item=new CurrencyRate(getResources().getText(R.string.same_as_account).toString(),
					"","","",0);adapter.items.add(item);
		}
		CurrencyRate item=new CurrencyRate(records[0].getEndpoint(),
				"",records[0].getAppVersion(),records[0].getLocale(),1);adapter.items.add(item);
		for(int i=1;i<records.length;i++){
			
			records[i]=customRecords[i-1];
			item=new CurrencyRate(
					records[i].getEndpoint(),
					"1:"+NumberFormatter.formatWithGrouping(records[i].getApiKey()),
					records[i].getAppVersion(),
					records[i].getLocale(),
					0);
		    adapter.items.add(item);
		}
		
		// The add row goes last; the click and long-click handlers find it at size minus one.
		item=new CurrencyRate((String)(getResources().getText(R.string.add)),
				"","","add3.png",0);adapter.items.add(item);
		listView.setAdapter(adapter);
		
		highlightSelection();
	}	

	/**
	 * Asks for confirmation, then calls disableCurrency on the long-pressed row's code and
	 * rebuilds the list.
	 */
	private void confirmDelete(){
		AppUtils.showConfirmDialog(this.context, 
		getResources().getText(R.string.account_delete)+"-"+adapter.items.get(selectedPosition).currencyCode,
		getResources().getText(R.string.currency_msg_delete).toString(),
		new AppUtils.ConfirmCallback(){
			@Override
			public void onCancel() {

			}
			@Override
			public void onOK() {
				  database.disableCurrency(adapter.items.get(selectedPosition).currencyCode);
				  reloadCurrencies(database);
			}});
	}
	

	
	/**
	 * Binds the fields to a newly inflated add/edit layout, replacing any earlier dialog's views.
	 * It then attaches the rate fetch, the calculator and the input check.
	 */
	private void bindDialogViews(View editView){
		 notesEdit=(EditText)editView.findViewById(R.id.currency_ps_edit);
		 rateEdit=(EditText)editView.findViewById(R.id.currency_rate_edit);
		 flagView=(ImageView)editView.findViewById(R.id.currencyPic);
		 codeButton=(Button)editView.findViewById(R.id.currency_Btn);
		 syncButton=(ImageButton)editView.findViewById(R.id.syn_currency);
		 // The fetch callback writes to this local copy, so it fills this dialog's rate field even
		 // if another dialog later rebinds rateEdit.
		 final EditText rateField=this.rateEdit;
		 syncButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MoneyUtils.isNetworkConnected(context)){
				RateFetchTask.RateFetchedListener fetchTask=new RateFetchTask.RateFetchedListener(){
					@Override
					public void onRateFetched(String rate) {
						// A rate of "0" means the fetch failed or the currency is not supported,
						// and the field is left unchanged.
						if(rate.equals("0")){
							Toaster.showToast(R.string.no_support, context);
						}else{
							rateField.setText(rate);
						}

					}					
				};
				RateFetchTask refreshTask=new RateFetchTask(context,(String)codeButton.getText(),fetchTask);
				refreshTask.execute();}else{
					Toaster.showToast(R.string.no_network,context);
				}
			}					 
		 });
		 rateEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Creates a calculator seeded with the current text; its OK result replaces the
				// field.
				CalculatorDialog calc = new CalculatorDialog(context,rateEdit.getText().toString(), new AppUtils.InputCallback() {
					@Override
					public void onCancel() {
					}
					@Override
					public boolean onOK(String value) {
						rateEdit.setText(value);
						return true;
					}
				});		
				
				
			}					 
		 });		 
		 
		 // Checks the text when the keyboard action fires: only digits and at most one point are
		 // accepted, and anything else shows a toast and clears the field. For example, "1.2.3" is
		 // cleared at the second point and "1,5" at the comma. Returning false leaves the action
		 // to default handling.
		 rateEdit.setOnEditorActionListener(new EditText.OnEditorActionListener()
	        {
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
	        	int pointNum=0;
	        	String str=rateEdit.getText().toString();
	        	for(int i=0;i<str.length();i++)	        		
	        	{	if(str.charAt(i)=='.')
	        		{
	        		if(pointNum==1)
	        		{
	        			Toaster.showToast(R.string.one_point_msg, context);
	        			rateEdit.setText("");
	        			return false;
	        		}
	        		else
	        			pointNum=1;
	        		}
	        		if((str.charAt(i)>='0'&&str.charAt(i)<='9')||str.charAt(i)=='.')
	        			continue;
	        		else
	        	 {
	        			Toaster.showToast(R.string.rate_incorrect_msg, context);
	        			rateEdit.setText("");
	        			break;
	        	 }
	        		}
	        	
            return false;
        }
    });
	}
	
	/**
	 * Fills the parallel picker arrays. MODE_ACCOUNT loads every currency into accountRecords.
	 * Otherwise every currency goes into allRecords, and with ignoreCurrent the adapter row at
	 * position goes first, so 10 currencies give 11 entries with the edited one at index 0. Each
	 * label is the code, a colon, two spaces and the name.
	 */
	private void loadCurrencyLists(int position,int selectMode,boolean ignoreCurrent){
		java.util.ArrayList<String> codeList=new java.util.ArrayList<String>();
		java.util.ArrayList<String> nameList=new java.util.ArrayList<String>();
		java.util.ArrayList<String> flagList=new java.util.ArrayList<String>();
		java.util.ArrayList<ApiRequestParams> listRecorders=new java.util.ArrayList<ApiRequestParams>();
		int totalNum=0;
		if(selectMode==MODE_ACCOUNT){
			accountRecords=database.getAllCurrencies();
			for(int i=0;i<accountRecords.length;i++){
				codeList.add(accountRecords[i].getEndpoint());
				nameList.add(accountRecords[i].getAppVersion());
				flagList.add(accountRecords[i].getLocale());
				totalNum++;
			}
			flagNames=new String[totalNum];
			names=new String[totalNum];
			codes=new String [totalNum];
			labels=new String[totalNum];
			codeList.toArray(codes);
			nameList.toArray(names);
			flagList.toArray(flagNames);
		}else{
			if(ignoreCurrent){
				// position is an adapter row here, so its currency record is looked up again in
				// the database to get its flag.
				pendingRecord=RecordSyncDb.findCurrency(adapter.items.get(position).currencyCode, database.getDatabase());
				codeList.add(adapter.items.get(position).currencyCode);
				nameList.add(adapter.items.get(position).currencyName);
				flagList.add(pendingRecord.getLocale());
				listRecorders.add(pendingRecord);
			}
			allRecords=database.getAllCurrencies();
			for(int i=0;i<allRecords.length;i++){
				codeList.add(allRecords[i].getEndpoint());
				nameList.add(allRecords[i].getAppVersion());
				flagList.add(allRecords[i].getLocale());
				listRecorders.add(allRecords[i]);
				totalNum++;
			}
			if(ignoreCurrent){
				flagNames=new String[totalNum+1];
				names=new String[totalNum+1];
				codes=new String [totalNum+1];
				labels=new String[totalNum+1];
				allRecords=new ApiRequestParams[totalNum+1];
			}else{
				flagNames=new String[totalNum];
				names=new String[totalNum];
				codes=new String [totalNum];
				labels=new String[totalNum];
				allRecords=new ApiRequestParams[totalNum];
			}
			codeList.toArray(codes);
			nameList.toArray(names);
			flagList.toArray(flagNames);
			listRecorders.toArray(allRecords);
		}
	    
		
	    for(int j=0;j<codes.length;j++){
	    	labels[j]=codes[j]+":  "+names[j];
	    }

	}
	 

	/**
	 * Switches the main currency in the background behind a spinner that cannot be cancelled. The
	 * first execute argument is the new code. Afterwards the callback runs before the spinner is
	 * dismissed, then MoneyUtils.enabledFlag is set and a toast is shown.
	 */
	public static class CurrencyConvertTask extends AsyncTask<String, Integer, Void>{
		public CurrencyConvertTask(Context parent,DoneListener cb){
			context=parent;
			callback=cb;
		}
		Context context;
		ProgressDialog progressDialog;
		DoneListener callback;
		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setTitle(R.string.currency_task_convert_title);				
			this.progressDialog.setMessage(context.getResources().getString(R.string.currency_task_convert_message));
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
		protected void convertFinished(Void result){
			if(callback!=null){
				callback.onDone();
			}
			progressDialog.dismiss();
			MoneyUtils.enabledFlag=true;
			Toaster.showToast(R.string.currency_toast_set_main_finish, context);
		}
		protected Void convertCurrency(String... params){
			DatabaseManager manager=DatabaseManager.getInstance();
			manager.changeMainCurrency(params[0]);
			return null;
		}
		@Override
		protected Void doInBackground(String... params) {
			return convertCurrency(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			convertFinished(result);
		}
	};
	/**
	 * Backs showCurrencyPicker with the codes, names and flags arrays, which must be the same
	 * length; it has no rows while codes is null.
	 */
	static class PickerAdapter extends BaseAdapter{
	    public Activity activity;
	    @Override
		public int getCount() {
	    	return codes==null?0:codes.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	    public int selectedPosition=-1;
	    public String[] codes;
	    public String[] names;
	    public String[] flags;
	    public Context context;
	    public PickerAdapter(Context ctx){
	    	// This cast requires an Activity context.
	    	this.activity=(Activity) ctx;
	    	this.context=ctx;
	    }
	    class PickerRowHolder
	    {
	        ImageView flagView;	        
	        TextView codeView;
	        TextView rateView;
	        TextView nameView;
	        View background;
	        ImageButton refreshButton;
	    }
	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new holder is made on each call, but a reused row view swaps in its tagged holder.
			PickerRowHolder  holder = new PickerRowHolder();

			if (convertView == null) 
			{

				convertView = LayoutInflater.from(this.context).inflate(R.layout.currency_row, null);

				holder.background=convertView.findViewById(R.id.bg);
				holder.codeView = (TextView)convertView.findViewById(R.id.currencyCode);
				holder.nameView = (TextView)convertView.findViewById(R.id.currencyDes);
				holder.rateView = (TextView) convertView.findViewById(R.id.currencyRate);
				holder.flagView = (ImageView)convertView.findViewById(R.id.imageView);
	            holder.refreshButton=(ImageButton) convertView.findViewById(R.id.refreshButton);
	            convertView.setTag(holder);

			}
			else 
			{
				holder=(PickerRowHolder) convertView.getTag();
			}
			// Only selectedPosition gets the light yellow background; every other row is reset to
			// white because row views are reused.
			if(position==selectedPosition){
				holder.background.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.light_yellow)));
			}else{
				holder.background.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));
			}
            
            holder.refreshButton.setVisibility(View.GONE);

				holder.rateView.setVisibility(View.GONE);
				holder.codeView.setText(codes[position]);
				holder.nameView.setText(names[position]);

			
			// Appends ".png" to flag names that lack it before loading them from the flag_icon
			// folder.
			String flagName=flags[position];
		    if(flagName.indexOf(".png")<0){
		    	flagName=flagName+".png";
		    }

		    Bitmap image=MoneyUtils.loadAssetBitmap(this.context, "flag_icon/"+flagName);
			holder.flagView.setImageBitmap(image);
		    final int TARGET_WIDTH=holder.flagView.getWidth();
		    final int TARGET_HEIGHT=holder.flagView.getWidth();

		  	return convertView;
		}
	}


	/**
	 * Fetches each code's rate against the main currency code in the background. Each rate is
	 * stored with updateCurrency, and codes that return "0" are collected as failures. A
	 * horizontal progress dialog shows the current code and its index. An exception ends the loop,
	 * so the remaining codes are neither stored nor listed as failures. The Boolean result is
	 * false on every path, and only the failures list reaches the listener.
	 */
	public static class RateSyncTask extends AsyncTask<Void, String, Boolean>{
		public interface SyncFinishedListener{
			public void onSyncFinished(List<String> failures);
		}
		public RateSyncTask(Context parent,String[] codesInput,SyncFinishedListener cb){
			codes=codesInput;
			context=parent;
			callback=cb;
		}
		Context context;
		ProgressDialog progressDialog;
		SyncFinishedListener callback=null;
		List<String> failures=new ArrayList<String>();
		String[] codes;
		String lastResult="0";
		@Override
		protected void onPreExecute() {
			lastResult="0";
			this.progressDialog = new ProgressDialog(context);
			if(codes!=null&&codes.length>0)
			this.progressDialog.setTitle(codes[0]);				
			this.progressDialog.setMessage(context.getResources().getString(R.string.please_wait).toString());
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			this.progressDialog.setMax(codes.length);
		}
		/**
		 * progress[0] is the code just handled, and progress[1] is its index as text, parsed back
		 * to an int.
		 */
		protected void updateProgress(String ...progress){
			this.progressDialog.setTitle(progress[0]);
			this.progressDialog.setProgress(MoneyUtils.parseIntSafe(progress[1]));
		}
		protected void syncFinished(Boolean result){	
			if(callback!=null){
				callback.onSyncFinished(failures);
			}
			progressDialog.dismiss();
		}
		protected Boolean syncRates(Void ...params){
			
			try{
				failures.clear();
					 for(int i=0;i<codes.length;i++){
						 lastResult=MoneyUtils.fetchExchangeRate(codes[i], MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()));
						
						 if(lastResult.equals("0")){
							 failures.add(codes[i]);
						 }else{
							 DatabaseManager.getInstance().updateCurrency(codes[i], lastResult, null);
						 }
						 this.publishProgress(codes[i],""+i);
					 }
				}catch(Exception err){
					System.out.println(err.toString());
				}
			 return false;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			return syncRates(params);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			syncFinished(result);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			updateProgress(values);
		}
	}
	/**
	 * Fetches one rate for currencyCode against the main currency code behind a spinner and passes
	 * it to the listener. The result field starts at "0" and keeps that value if the fetch throws,
	 * so the listener sees "0" on failure; the Boolean given to onPostExecute is not used.
	 */
	public static class RateFetchTask extends AsyncTask<Void, Integer, Boolean>{
		public interface RateFetchedListener{
			public void onRateFetched(String rate);
		}
		public RateFetchTask(Context parent,String currencyCodeForFetch,RateFetchedListener cb){
			currencyCode=currencyCodeForFetch;
			context=parent;
			callback=cb;
		}
		Context context;
		ProgressDialog progressDialog;
		RateFetchedListener callback=null;
		String currencyCode;
		String result="0";
		@Override
		protected void onPreExecute() {
			result="0";
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setTitle(currencyCode);				
			this.progressDialog.setMessage(context.getResources().getString(R.string.please_wait).toString());
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}
		protected void updateProgress(Integer ...progress){
		
		}
		protected void fetchFinished(Boolean result){	
			if(callback!=null){
				callback.onRateFetched(this.result);
			}
			progressDialog.dismiss();
		}
		protected Boolean fetchRate(Void ...params){
			
			try{
						result=MoneyUtils.fetchExchangeRate(currencyCode, MoneyUtils.getCurrencyCode(DatabaseManager.getInstance().getDatabase()));
				}catch(Exception err){
					System.out.println(err.toString());
				}
			 return false;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchRate(params);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			fetchFinished(result);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
	}
	/**
	 * Runs on the UI thread after CurrencyConvertTask has changed the main currency.
	 */
	public interface DoneListener{
		public void onDone();
	}
}
