/*
 * Shows which Google accounts share one local money account, and lets the user invite, re-invite
 * or remove them. onCreate picks the account id and signed-in Drive account name, either from the
 * saved state or from the launching intent and preferences, and closes the screen if either is
 * missing. It then binds the list, buttons and action bar, and starts a sync. Invites, re-invites
 * and refreshes go through ShareTask or SyncTask. Deletes go through a confirmation dialog, and
 * each list row is looked up by its adapter position.
 */
package com.jaldavel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

import unnamed.DatabaseManager;
import unnamed.InvoiceTable;
import unnamed.AdHelper;
import unnamed.AnalyticsHelper;
import unnamed.AppUtils;
import unnamed.ButtonStyler;
import unnamed.Toaster;
import unnamed.DeleteConfirmListener;
import unnamed.InviteClickListener;
import unnamed.RefreshClickListener;
import unnamed.ShareAdapter;
import unnamed.ShareItem;
import unnamed.ShareItemClickListener;
import unnamed.ShareTask;
import unnamed.SyncSetting;
import unnamed.SyncTask;

public class AccountShare extends ActionBarActivity {

    /**
     * Signed-in Drive account name, restored from saved state. Every ShareTask is sent as this
     * account, and sendInvite compares it to the invitee so users cannot invite themselves.
     */
    public String gmailId ="";
   	public ShareAdapter shareAdapter;
	public List<ShareItem> shareItems = new ArrayList<ShareItem>();
    public InvoiceTable account;
	private Button inviteButton;
	private ImageButton refreshButton;
	private ListView shareList;
    /**
     * Id of the local account being shared. A value of 0 means the intent carried no id, and the
     * screen then closes.
     */
    private int accountId;

    /**
     * Stays null if onCreate returns early, so onPause and onResume check it before use.
     */
    private AdHelper sessionTracker = null;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
     	
		setContentView(R.layout.account_share);

    	// On recreation both values come from onSaveInstanceState, so the preferences are not read
    	// again.
    	if(savedInstanceState !=null) {
            accountId = savedInstanceState.getInt("ACCOUNT_ID_KEY");
            gmailId = savedInstanceState.getString("GMAIL_ID_KEY");
    	}	else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

            Intent intent = getIntent();
    	 	accountId = intent.getIntExtra("ACCOUNT_ID_KEY",0);
    		gmailId = GoogleDriveBackup.loadAccountName(prefs);
    		// With no Drive account saved there is no identity to share from, so the screen
    		// closes.
    		if(gmailId==null) {
    		    finish();
    		    return;
    		}
		}
        // finish() only schedules closing, so each of these checks also returns.
        if (accountId == 0) {
		    finish();
		    return;
        }

    	account = DatabaseManager.getInstance().getPayment(accountId);
        // An id of 0 is taken as no matching record for accountId.
        if (account.id==0) {
		    finish();
		    return;
        }

    	shareList = (ListView) findViewById(R.id.share_list);
 
        shareAdapter = new ShareAdapter(this, this);
        shareList.setAdapter(shareAdapter);
        shareList.setOnItemClickListener(new ShareItemClickListener(this));
        // A long press on a row then calls onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(shareList);
       
        inviteButton = (Button) findViewById(R.id.invite);
        inviteButton.setOnClickListener(new InviteClickListener(this));

        refreshButton = (ImageButton) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new RefreshClickListener(this));
        ButtonStyler.applyStyle(refreshButton);
     
        TextView name = (TextView) this.findViewById(R.id.account_name);
        ImageView icon = (ImageView) this.findViewById(R.id.account_icon);

        name.setText(account.getName(0));
        Bitmap iconSet[] = AccountManagement.getIconBitmaps(this);
        int iconNumber = account.getIcon(0);
        // The stored icon number is used as an index only when it falls inside the loaded bitmap
        // array. Otherwise the view keeps its layout default.
        if(iconNumber >=0 && iconNumber < iconSet.length)
        	icon.setImageBitmap(iconSet[iconNumber]);  
      
		TextView inputView  = (TextView) this.findViewById(R.id.share_user);
		String label = getResources().getString(R.string.gmail) +" Ex. abc@gmail.com";
		inputView.setHint(label);

        // Runs the same refresh as the refresh action, so the list is filled without user input.
        syncShares();

		sessionTracker = new AdHelper(this);
		sessionTracker.load();

        String title = account.getName(0);

        ActionBar actionBar = getSupportActionBar();
        AppUtils.prepareActionBar(this);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(AccountManagement.getIconResource(account.getIcon(0)));
        actionBar.setTitle(title);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.account_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.action_refresh:
            syncShares();
            return true;
        case android.R.id.home:
            this.finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	/**
	 * Saves the two values that onCreate reads back under the same keys.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ACCOUNT_ID_KEY", accountId);
		outState.putString("GMAIL_ID_KEY", gmailId);
	}

    public void onPermission(View view) {
	}

    /**
     * The header shows the row's mail address.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
          super.onCreateContextMenu(menu, v, menuInfo);
       
     
          AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
          menu.setHeaderTitle(shareAdapter.getMail(info.position));
          
          // Status 0 rows get a re-invite item with id 1. Every row gets delete with id 3.
          if(shareAdapter.getStatus(info.position) == 0)
        	  menu.add(0, 1, 0, R.string.re_invite);
  		  menu.add(0, 3, 0, R.string.mainView_contextMenu_delete);
     }
 
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

    	String mail = shareAdapter.getMail(info.position);

		// The default branch sits first but still runs only for ids other than 3 and 2. In
		// practice that is the re-invite item, which resends the invite to the row's address.
		switch (item.getItemId()) {
		default:
			String accountGUID = account.getGuid(0);
		    
		    ShareTask task = new ShareTask(this, this,
			                           gmailId, mail, 0, accountGUID);

            task.execute();
			break;
		case 3:
			confirmDelete(info.position);
			break;
		// Id 2 is never added by onCreateContextMenu, so it does nothing.
		case 2:
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Reads the typed address and checks it. It sends an invite only if the device is online, the
	 * address matches the pattern, and it differs from gmailId.
	 */
	public final void sendInvite() {
	      if (!AppUtils.checkConnection(this))
	    	  return;
	      
			TextView inputView  = (TextView) this.findViewById(R.id.share_user);
			String mailLocal = AppUtils.trimMail(inputView.getText().toString());

			Pattern emailPattern = Pattern.compile( ".+@.+\\.[a-z]+");
	    
			Matcher matcher = emailPattern.matcher(mailLocal);
			if(!matcher.matches()) {
				Toaster.showToast("Invalid mail format!", this);
				return;
			}
			
			if(mailLocal.equals(gmailId)) {
				Toaster.showToast("Can't be yourself!", this);
				return;
			}
		
			String accountGUID = account.getGuid(0);
		    
		    ShareTask task = new ShareTask(this, this,
                                                gmailId, mailLocal, 0,
                                                accountGUID);

		    task.execute();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();

		AnalyticsHelper.startSession(this, "FLURRY_API_KEY_PLACEHOLDER");

		// The event name joins the class name and the shared suffix, giving "AccountShare_"
		// followed by AppUtils.eventSuffix.
		String userDefinedEvent = this.getClass().getSimpleName() + "_" + AppUtils.eventSuffix;
		AnalyticsHelper.logEvent(userDefinedEvent);
		// Report the activity start to the Analytics tracker
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		
		AnalyticsHelper.endSession(this);
	    // Stop the analytics tracking
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	
	
	 /**
	  * Refreshes sharing data only when online. If the account's sync key is already marked
	  * shared, the share list is fetched with ShareTask. Otherwise a full SyncTask runs with the
	  * stored sync setting value.
	  */
	 public final void syncShares() {
		  if (!AppUtils.checkConnection(this))
			  return;

		   // @todo check again whether account is shared or not
		   DatabaseManager db = DatabaseManager.getInstance();
		   
		   if(db.isShared(account.getSyncKey(0)) == true) {
			   new ShareTask(this, this, gmailId, account.getGuid(0)).execute();
	       } else {
	    	   
			   SyncSetting db2 = db.getSetting("SYNC_ANDROMONEY_KEY");
			   SyncTask task = new SyncTask(db2.value, this, null);
			   task.execute();
		   }
 
    }
	
		/**
		 * Shows a dialog with the localized confirm text, the row's address and "?". The delete
		 * itself is left to DeleteConfirmListener, which gets the address and position.
		 */
		public final void confirmDelete(final int position) {
	          
			String mail = shareAdapter.getMail(position);
            String msg = getResources().getText(R.string.mainView_confirm_delete).toString();
            AppUtils.showConfirmDialog(this, null, msg + " " + mail + "?",
            new DeleteConfirmListener(this, mail, position));
    }

    @Override
    public void onPause() {
    	// The tracker is paused before, and resumed after, the framework's own lifecycle call.
    	if(sessionTracker!=null)
    		sessionTracker.pause();
    	super.onPause();
    }

    @Override
    public void onResume() {
    	if(sessionTracker!=null)
    		sessionTracker.resume();
    	super.onResume();

    }
    

}
