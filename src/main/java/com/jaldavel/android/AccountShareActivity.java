/*
 * Lists the Google-mail users an account is shared with and lets the user invite, re-invite and
 * remove them. onCreate takes the account id and the mail from the intent and preferences, or from
 * saved state, then loads the account's row from DatabaseManager; it finishes early when any of
 * these is missing. Every server call runs in the inner ShareAccountTask, whose constructor picks
 * add, remove or load. Its background step calls DatabaseManager, and its result step edits the
 * shares list on the UI thread. ShareListAdapter draws rows straight from that same list, so each
 * change ends with notifyDataSetChanged.
 */
package com.jaldavel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DatabaseManager;
import unnamed.InvoiceTable;
import unnamed.AdManager;
import unnamed.AppUtils;
import unnamed.MoneyUtils;
import unnamed.TouchEffects;
import unnamed.GoogleAccountPrefs;
import unnamed.SyncTask2;
import unnamed.Toaster;

public class AccountShareActivity extends AppCompatActivity {
    /**
     * 0 doubles as "no account": both the intent default and a saved 0 make onCreate finish.
     */
    int accountId;
    /**
     * Read only at row 0: the name for the title and label, the quantity as the type icon index,
     * the remark as the key sent with every share request, and the serial for the sync check.
     */
    InvoiceTable payment;
    ShareListAdapter shareAdapter;
    /**
     * Owned by the activity; the adapter reads it for count and rows, and ShareAccountTask
     * rewrites it only from its UI-thread result step.
     */
    List<ShareEntry> shares = new ArrayList<ShareEntry>();
    ListView shareList;    
    Button inviteButton;
    ImageButton refreshButton;
    String gmailId = "";
    
    /**
     * Context-menu item ids; unusedItemId is never added to the menu, and selecting it does
     * nothing.
     */
    final int reInviteItemId = 1;
    final int unusedItemId = 2;
    final int deleteItemId = 3;
    final boolean sharingEnabled = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_share);

        // A recreated activity reuses the saved id and mail instead of re-reading the intent and
        // preferences.
        if(savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        else {
            Intent intent = getIntent();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            
            accountId = intent.getIntExtra("ACCOUNT_ID_KEY", 0);
            gmailId = GoogleAccountPrefs.getGoogleMail(preferences);
            // Without a signed-in Google mail there is no one to share as, so the screen closes.
            if(gmailId == null) {
                finish();
                return;
            }
        }
        
        if(accountId == 0) {
            finish();
            return;
        }

        payment = DatabaseManager.getInstance().getPayment(accountId);
        // An id with no matching row also closes the screen, before any view reads row 0.
        if(payment.getSize() == 0) {
            finish();
            return;
        }

        // Views come first because the refresh task later notifies shareAdapter, which initViews
        // creates.
        initViews();
        refreshShares();

        initAdManager();

        setupActionBar();
    }


    AdManager adManager = null;
    void initAdManager() {
        adManager = new AdManager(this);
        adManager.init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the two handled cases need no assignment; only the default branch asks
        // super.
        boolean handled = true;

        switch(item.getItemId()) {
            case android.R.id.home:
                // Up finishes directly instead of going through back handling.
                finish();
                break;
            case R.id.menu_refresh: {
                refreshShares();
            }
            break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    void setupActionBar() {
        // The icon resource is picked from the account type index stored in the quantity column.
        String title = payment.getName(0);
        ActionBar actionBar = getSupportActionBar();
        MoneyUtils.lockScreenOrientation(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setIcon(AccountManagement.getIconRes(payment.getQuantity(0)));
        actionBar.setTitle(title);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ACCOUNT_ID_KEY", accountId);
        outState.putString("GMAIL_ID_KEY", gmailId);
    }

    /**
     * Reads back the two keys onSaveInstanceState writes; a missing mail key leaves gmailId null.
     */
    void restoreState(Bundle outState) {
        accountId = outState.getInt("ACCOUNT_ID_KEY");
        gmailId = outState.getString("GMAIL_ID_KEY");
    }

    void clearShares() {

    }

    public void onPermission(View view) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo adptMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The header shows the row's email, which is null for an index outside the list.
        menu.setHeaderTitle(shareAdapter.getEmail(adptMenuInfo.position));
        
        // Re-invite is offered only for status 0, a pending invite; approved rows (1) and
        // out-of-range rows (-1) get delete only.
        int approvalStatus = shareAdapter.getApprovalStatus(adptMenuInfo.position);
        if(approvalStatus == 0) {
            menu.add(0, reInviteItemId, 0, R.string.re_invite);
        }
        menu.add(0, deleteItemId, 0, R.string.mainView_contextMenu_delete);
    }
    
    /**
     * Always 0; passed as the user-rights argument of every add task.
     */
    int getShareType() {
        return 0;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo adptMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String email = shareAdapter.getEmail(adptMenuInfo.position);

        // Re-invite and any unknown id fall through to the same add task a fresh invite uses;
        // since the email is already listed, success leaves the list unchanged.
        switch(item.getItemId()) {
            case unusedItemId:
                break;
            case deleteItemId:
                confirmDelete(adptMenuInfo.position);
                break;
            case reInviteItemId:
            default: {
                String paymentSerial = payment.getRemark(0);
                int userRights = getShareType();
                ShareAccountTask task = new ShareAccountTask(this, gmailId, email, userRights, paymentSerial);
                task.execute();
            }
        }
        
        // Handling above does not consume the event; the result comes from super.
        return super.onContextItemSelected(item);
    }
    
    void initViews() {
        clearShares();

        shareList = (ListView) findViewById(R.id.share_list);
        shareAdapter = new ShareListAdapter(this);
        shareList.setAdapter(shareAdapter);        
        // A short tap opens the same context menu as a long press.
        shareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
				openContextMenu(view);
			}        	
        });
        registerForContextMenu(shareList);

        inviteButton = (Button) findViewById(R.id.invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				inviteUser();
			}
		});

        refreshButton = (ImageButton) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
                refreshShares();
			}
		});
        TouchEffects.attachDimTouch(refreshButton);

        TextView accnName = null;
        ImageView typeIcon = null;
        accnName = (TextView) findViewById(R.id.account_name);
        typeIcon = (ImageView) findViewById(R.id.account_icon);

        accnName.setText(payment.getName(0));
        Bitmap typeIcons[] = AccountManagement.loadIcons(this);
        int typeIx = payment.getQuantity(0);

        // Only an index inside the loaded icon array sets an image; otherwise the layout's icon
        // stays.
        if(typeIx >= 0 && typeIx < typeIcons.length) {
            typeIcon.setImageBitmap(typeIcons[typeIx]);
        }
        TextView textView = (TextView)findViewById(R.id.share_user);
        String hintLabel = getResources().getString(R.string.gmail);
        hintLabel = hintLabel + " Ex. abc@gmail.com";
        textView.setHint(hintLabel);
    }
    
    void inviteUser() {
    	// Offline, the tap is ignored without a message.
    	if(!MoneyUtils.isNetworkConnected(this))
    		return;
    	
    	TextView userEditText = (TextView)findViewById(R.id.share_user);
    	String user = AppUtils.normalizeText(userEditText.getText().toString());

    	// Checked after normalizeText, so the address sent is the normalized one.
    	if(!isValidEmail(user)) {
    		Toaster.showToast("Invalid mail format!", this);
    		return;
    	}
    	
    	// This comparison is case-sensitive, unlike the duplicate check after a successful add.
    	if(user.equals(gmailId)) {
    		Toaster.showToast("Can't be yourself!", this);
    		return;
    	}
    	
    	String paymentSerial = payment.getRemark(0);
    	int userRights = getShareType();
    	// Add-type task; the list gains the address only after the server call succeeds.
    	ShareAccountTask task = new ShareAccountTask(this, gmailId, user, userRights, paymentSerial);
    	task.execute();
    }
    
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
    public boolean isValidEmail(String email) {
        String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
    
    /**
     * Offline refreshes are dropped silently.
     */
    void refreshShares() {    	
    	if(!MoneyUtils.isNetworkConnected(this))
    		return;

    	DatabaseManager db = DatabaseManager.getInstance();
    	// Shares are fetched only for an account the server already has; otherwise a sync runs,
    	// and this method does not fetch afterwards.
    	boolean isSynced = db.isPaymentSynced(payment.getSerial(0));
    	if(isSynced) {
        	ShareAccountTask task = new ShareAccountTask(this, gmailId, payment.getRemark(0));
        	task.execute();
    	}
    	else {
    		SyncTask2 syncTask = new SyncTask2(gmailId, this, null);
    		syncTask.execute();
    	}
    }
        
    public void confirmDelete(final int index) {
    	
    	// The index and email are captured when the dialog opens; the task later removes that same
    	// index from shares.
    	final String email = shareAdapter.getEmail(index);
        AppUtils.ConfirmCallback callback = new AppUtils.ConfirmCallback() {
			
			@Override
			public void onOK() {
		    	// Connectivity is checked again because time may pass while the dialog is open.
		    	if(!MoneyUtils.isNetworkConnected(AccountShareActivity.this))
		    		return;
		    	
                String paymentSerial = payment.getRemark(0);
                ShareAccountTask task = new ShareAccountTask(AccountShareActivity.this, gmailId, email, paymentSerial, index);
                task.execute();
			}

			@Override
			public void onCancel() {
				
			}
		};
		String msg = getResources().getText(R.string.mainView_confirm_delete).toString() + " " + email + "?";
		AppUtils.showConfirmDialog(this, null, msg, callback);
    }
    
    /**
     * One task per request; the constructor chosen fixes taskType, which decides both the server
     * call and how the result changes shares.
     */
    class ShareAccountTask extends AsyncTask<Void, Integer, Boolean> {
        JSONArray result;
        String gmailId;
        String email;
        /**
         * Receives the rights value from getShareType, not an account id.
         */
        int accountIdParam;
        Context context;
        String key;
        ProgressDialog progressDialog;
        /**
         * Every constructor overwrites this; 0 would fall to the add branch.
         */
        int taskType = 0;
        int removeIndex = 0;
        
        final int typeAddConstant = 1;
        final int typeRemoveConstant = 2;
        final int typeLoadConstant = 3;

        ShareAccountTask(Context context, String gmailId, String email, int accountIdParam, String key) {
        	taskType = typeAddConstant;
        	this.context = context;
        	this.gmailId = gmailId;
        	this.email = email;
        	this.key = key;
        	this.accountIdParam = accountIdParam;
        }
        
        ShareAccountTask(Context context, String gmailId, String email, String key, int removeIndex) {
        	taskType = typeRemoveConstant;
        	this.context = context;
        	this.gmailId = gmailId;
        	this.email = email;
        	this.key = key;
        	this.removeIndex = removeIndex;
        }
        
        /**
         * Load needs no email; the server's answer lands in result.
         */
        ShareAccountTask(Context context, String gmailId, String key) {
        	taskType = typeLoadConstant;
        	this.context = context;
        	this.gmailId = gmailId;
        	this.key = key;
        }
        
        /**
         * Locks orientation and shows a non-cancelable spinner; onShareResult unlocks and
         * dismisses them.
         */
        @Override
        protected void onPreExecute() {
        	MoneyUtils.lockScreenOrientation((Activity)context);
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.refreshing);
            String msg = context.getResources().getString(R.string.please_wait);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show(); 
        }

        /**
         * Nothing in this task publishes progress, so this stays idle.
         */
        protected void onProgress(Integer... progress) {

        }

        /**
         * Runs off the UI thread and touches only server data and the task's own fields, never
         * shares.
         */
        protected Boolean share(Void... params) {
            try {
                if(!MoneyUtils.isNetworkConnected(context))
                    return false;
                // The device's Android id and the default name for this mail are sent with each
                // request to identify this install to the server.
                String serial = AppUtils.getAndroidId(context);
                String dbName = MoneyUtils.getOrCreateDefaultName(context, gmailId);
                boolean ret = true;
                // Only add and remove take ret from the server; load leaves it true, so success
                // there means no exception was thrown.
                switch(taskType) {
                	case typeRemoveConstant: {
                		ret = DatabaseManager.getInstance().deleteShare(gmailId, serial, dbName, gmailId, email, key);
                	} break;
                	case typeLoadConstant: {
                		result = DatabaseManager.getInstance().fetchSharedUsers(gmailId, serial, dbName, key);
                	} break;
                	default: {
                        ret = DatabaseManager.getInstance().shareUser(gmailId, serial, dbName, gmailId, email, key, accountIdParam); 
                        break;                		
                	}
                }
                
                return ret;
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            return false;
        }

        /**
         * Runs on the UI thread, so it may edit shares and views.
         */
        protected void onShareResult(Boolean res) {
        	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            progressDialog.dismiss();
            if(res) {
            	switch(taskType) {
            		case typeRemoveConstant: {
            			// removeIndex is the position captured in confirmDelete.
            			shares.remove(removeIndex);
            		} break;

            		case typeLoadConstant: {
            			Log.d("share payment array", ""+result);
            			loadShares();
            		} break;
            		default: {
                        boolean isNew = true;
                        for(int i = 0; i < shares.size(); i++) {
                            ShareEntry entry = shares.get(i);
                            if(entry.email.equalsIgnoreCase(email)) {
                                isNew = false;
                                break;
                            }
                        }
                        if(isNew) {
                        	ShareEntry entry = new ShareEntry();
                            entry.email = email;
                            shares.add(entry);
                            TextView userEditText = (TextView)findViewById(R.id.share_user);
                            userEditText.setText("");
                        }
                        break;
            		}
            	}
            	// One notify covers all three kinds of change.
            	shareAdapter.notifyDataSetChanged();
            }
            else {
            	// Shown for both server refusals and exceptions from the background step.
            	Toaster.showToast("Share Failed!", context);
            }
        }

        void loadShares() {
            // The list is replaced, not merged; an entry missing either key is logged and skipped,
            // since it is added only after both reads.
            shares.clear();
            for(int i = 0; i < result.length(); i++) {
                ShareEntry entry = new ShareEntry();
                try {
                    JSONObject jsonObject = result.getJSONObject(i);
                    entry.email = jsonObject.getString("email");
                    entry.approved = jsonObject.getBoolean("is_approved");
                    shares.add(entry);
                }
                catch(Exception e) {
                    Log.e("refreshList", e.toString());
                }
            }
        }

        @Override 
        protected void onPostExecute(Boolean result) { 
            // These three overrides pass straight to the helpers above.
            onShareResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        	onProgress(values);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	return share(params);
        }        
    }
    
    /**
     * Ordered by email, case-sensitive; compareTo casts its argument, so comparing with any other
     * type throws ClassCastException.
     */
    class ShareEntry implements Comparable<Object> {
        String email = "";
        public boolean approved = false;
        
		@Override
		public int compareTo(Object another) {
			ShareEntry entry = (ShareEntry) another;
			return compareEmail(entry);
		}
        
        public int compareEmail(ShareEntry entry1) {
            return this.email.compareTo(entry1.email);
        }
    }
    
    /**
     * Its ArrayAdapter storage stays empty; count and rows come from the activity's shares list.
     */
    class ShareListAdapter extends ArrayAdapter<String> {
        ShareListAdapter(Context context) {
            super(context, R.layout.account_share_row);
        }
        
        @Override
        public int getCount() {
            return shares.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Returns null for an index outside the list or for a null entry.
         */
        String getEmail(int index) {
        	String email = null;
        	if(index < 0 || index >= shares.size()) {
        		return email;
        	}
    		ShareEntry entry = shares.get(index);
    		email = entry == null ? null : entry.email;
        	return email;
        }

        /**
         * -1 when the index or entry is missing, otherwise 1 for approved and 0 for pending.
         */
        int getApprovalStatus(int index) {
            int ret = -1;
            if(index < 0 || index >= shares.size()) {
                return ret;
            }
            ShareEntry entry = shares.get(index);
            if(entry == null) {
                return ret;
            }

            ret = entry.approved ? 1 : 0;
            return ret;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused; only a fresh row is inflated.
            if(view == null) {
                LayoutInflater inflater =
                    (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.account_share_row, null);
            }

            TextView gmailView = (TextView) view.findViewById(R.id.gmail);
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
            ImageView statusImage = (ImageView) view.findViewById(R.id.statusImage);
            TouchEffects.attachDimTouch(deleteButton);

            // Relies on position being inside shares, which getCount keeps the ListView within.
            ShareEntry entry = shares.get(position);
            String gmail = entry.email;
            boolean approved = entry.approved;

        	gmailView.setText(gmail);
        	// Green for approved, grey for pending.
        	if(approved) {
        		statusImage.setImageResource(R.drawable.bullet_green);
        	}
        	else {
        		statusImage.setImageResource(R.drawable.bullet_grey);
        	}
        	        	
        	// The listener is set on every bind, so a recycled row deletes its current position,
        	// not its old one.
        	deleteButton.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View arg0) {
    				confirmDelete(position);
    			}
    		});
        	
            return view;
        }
    }

    @Override
    public void onPause() {
        // adManager is null until initAdManager runs, and onCreate skips that call when it
        // finishes early.
        if(adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if(adManager != null) {
            adManager.resume();
        }
        super.onResume();
    }

}
