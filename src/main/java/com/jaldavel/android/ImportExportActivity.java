/*
 * Activity that offers the app's data-transfer actions: sync, database backup and restore, CSV
 * export and import, and recovery from local auto-backups. Each action runs through a chain of
 * choice and confirmation dialogs. buildMenu fills a ListView whose positions map through
 * menuItems to action ids, and runMenuAction switches on those ids. Each branch then writes or
 * reads local files through DatabaseManager, hands Drive work to GoogleDriveBackupActivity, or
 * talks to Dropbox and the Google Docs feed. Long work runs in AsyncTask subclasses that lock
 * orientation and show a ProgressDialog before the work and undo both afterwards. Sign-ins that
 * leave the screen store pending work in preferences, and onResume and onNewIntent pick it up.
 */
package com.jaldavel.android;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.jaldavel.rpt.TitleDate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import unnamed.AdManager;
import unnamed.DatabaseManager;
import unnamed.AppUtils;
import unnamed.AutoSyncHelper;
import unnamed.ClientHolder;
import unnamed.FileReadTask;
import unnamed.FileWriteTask;
import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.GoogleSignInStandIn;
import unnamed.MenuItem2;
import unnamed.MoneyUtils;
import unnamed.ProgressListener;
import unnamed.RecordSyncDb;
import unnamed.ResourceIdHandler;
import unnamed.SyncCallback;
import unnamed.Toaster;

public class ImportExportActivity  extends AppCompatActivity  {

	/**
	 * Created in onCreate by initSessionHelper; its resume, start and destroy calls are driven
	 * from onResume, onPause and onDestroy, each guarded by a null check.
	 */
	AdManager 		sessionHelper;

	/**
	 * Passed to AutoSyncHelper.syncOrChooseAccount so that a finished sync raises the shared
	 * data-changed flags through markDataChanged.
	 */
	SyncCallback onAuthDone = new SyncCallback() {
        @Override
        public void onSuccess() {
			markDataChanged();
        }
    };

	/**
	 * Backs the main ListView; runMenuAction reads an entry by list position and switches on its
	 * id (29, 30, 31, 32, 33 or 36), so the order built in buildMenu decides which action a row
	 * triggers.
	 */
	final List<MenuItem2> menuItems = new ArrayList<MenuItem2>();

    /**
     * Needs the support action bar from the AppCompat theme; getSupportActionBar returns null
     * without one, and the setters below would then throw.
     */
    void setupActionBar() {
		MoneyUtils.applyActionBarColor(this);
    	String title = this.getResources().getString(R.string.mainView_optionsMenu_export);
      	ActionBar bar = getSupportActionBar();
    	bar.setDisplayHomeAsUpEnabled(true);
    	bar.setHomeButtonEnabled(true);
    	bar.setTitle(title);
    	bar.setIcon(R.drawable.folder_downloads);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.import_export, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows each sign-out entry only while that service is linked: Dropbox when a token is stored
     * in dropboxPrefs, Google when GoogleAccountPrefs holds an account mail. invalidateOptionsMenu
     * in onResume and clearDropboxToken re-runs this check.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem menuItem = menu.findItem(R.id.sign_out_dropbox);
	    if (isDropboxLinked()) {
	    	menuItem.setVisible(true);
	    } else {
	    	menuItem.setVisible(false);
	    }

	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    MenuItem itemDrive = menu.findItem(R.id.sign_out_google);
	    if(GoogleAccountPrefs.getGoogleMail(preferences)!=null){
	    	itemDrive.setVisible(true);
	    }else{
	    	itemDrive.setVisible(false);
	    }
	
	    return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Returns true for the three ids handled here; any other item falls through to the superclass
     * result.
     */
    public boolean onOptionsItemSelected(MenuItem pItem) {
	    boolean handled = true;
	    switch (pItem.getItemId()) {
	    case android.R.id.home:
	    	finish();
	    	break;
	    case R.id.sign_out_google:
			AppUtils.showConfirmDialog(this, null, getResources().getText(R.string.sign_out_google_msg).toString(), new AppUtils.ConfirmCallback(){
				@Override
				public void onOK() {
					// The sync state is reset before the stored account is cleared, so a later
					// sign-in with any account starts a sync from a clean state.
					RecordSyncDb.resetSyncState(DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ImportExportActivity.this);
					GoogleAccountPrefs.clearGoogleAccount(preferences);
					Toaster.showToast(R.string.operation_succeed, ImportExportActivity.this);
				}
				@Override
				public void onCancel() {
				}
			});
	    	break;
	    case R.id.sign_out_dropbox:
	    	AppUtils.showConfirmDialog(this, null, getResources().getText(R.string.sign_out_dropbox).toString()+"?", new AppUtils.ConfirmCallback(){
				@Override
				public void onOK() {
			    	clearDropboxToken();
			    	Toaster.showToast(R.string.operation_succeed, ImportExportActivity.this);
				}
				@Override
				public void onCancel() {
				}
			});
	    	break;
	    default:
	    	handled = super.onOptionsItemSelected(pItem);
	    }
	
	    return handled;
	}

    /**
     * commit writes synchronously, so the isDropboxLinked check made when invalidateOptionsMenu
     * rebuilds the menu already sees the token as gone.
     */
    @SuppressLint("ApplySharedPref")
	void clearDropboxToken() {
    	dropboxPrefs().edit().remove("access-token").commit();
    	invalidateOptionsMenu();
	}
	
    /**
     * setContentView must come before buildMenu, which looks up the ListView in this layout;
     * ensureDirs runs first so that later backup and export steps find their folders.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        
        setContentView(R.layout.import_export);
        ensureDirs();
        initSessionHelper();
        buildMenu();
        setupActionBar();
     }

    void initSessionHelper() {
      	sessionHelper = new AdManager(this);
      	sessionHelper.init();
    }

	/**
	 * Rebuilt on every onActivityResult call and used there to reopen the account chooser or
	 * record the chosen account name.
	 */
	private GoogleAccountCredential googleCredential; 

    /**
     * Handles results of the Google account chooser (request 1) and of a follow-up authorization
     * screen (request 2). When either returns an account name, it is saved with its token and a
     * sync is started at once.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	googleCredential = GoogleAuthTask.buildCredential(this);
   		// RESULT_CANCELED is 0, so a cancelled chooser or authorization screen does nothing at all
   		// here.
   		if (resultCode!=0){
			String authName = null; 
			String authToken = null; 

   			switch(requestCode){
			case 1:
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
					authName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
				}
				break;
			// If request 2 returns any non-OK, non-cancel code, or no data, the account chooser is
			// opened again under request 1.
			case 2:
		        if (resultCode == Activity.RESULT_OK && data != null) {
					authName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		       } else {
		            startActivityForResult(googleCredential.newChooseAccountIntent(), 1);
		        }
				break;
			default:
				break;
			}
   			// authName stays null unless one of the two cases read it from a successful result, so
   			// the save-and-sync step runs only after a real account choice.
   			if(authName!=null){
   				GoogleAccountPrefs.saveGoogleAccount(PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()), authName, authToken);
   				googleCredential.setSelectedAccountName(authName);
   				AutoSyncHelper.syncOrChooseAccount(this, onAuthDone, DatabaseManager.getInstance().countImages(), AutoSyncHelper.getGoogleAccount(this), DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
   			}
   		}
    }
      
    /**
     * Other screens read these two static flags to learn that stored data changed; the restore and
     * import tasks below set the same pair directly.
     */
    void markDataChanged() {
 		MoneyUtils.enabledFlag = true;
        MoneyUtils.defaultFlag = true;
    }

    /**
     * mkdir creates only the last path level and its result is ignored, so each directory's parent
     * must already exist for the folder to appear.
     */
    void ensureDirs() {
        if (!MoneyUtils.appDirFile.exists())
        	MoneyUtils.appDirFile.mkdir();
        if (!MoneyUtils.backupDirFile.exists())
        	MoneyUtils.backupDirFile.mkdir();
        if (!MoneyUtils.tempDirFile.exists())
        	MoneyUtils.tempDirFile.mkdir();
    }
 
    /**
     * Runs on first start and whenever the user returns from a browser or the Dropbox sign-in
     * screen, so it is the point where pending OAuth callbacks and Dropbox tokens are picked up.
     */
    protected void onResume() {
    	if (sessionHelper!=null){
    		sessionHelper.resume();
    	}
       	super.onResume();
		// getIntent returns the intent that launched the activity; a callback URI in its data is
		// handled here, and one delivered to a running instance goes through onNewIntent.
		handleOAuthIntent(getIntent());
		loadDropboxToken();
		// Forces onPrepareOptionsMenu to run again so the sign-out entries match any token that
		// was just stored.
		invalidateOptionsMenu();
    }

    /**
     * position is the ListView row; its MenuItem2 id selects the action. Ids outside the handled
     * set fall through the switch and do nothing.
     */
    void runMenuAction(int position) {
        switch(menuItems.get(position).getId()) {
        case 29:
        	AppUtils.trackEvent(this, MoneyUtils.pressAction, "sync");
        	AutoSyncHelper.syncOrChooseAccount(this, onAuthDone, DatabaseManager.getInstance().countImages(), AutoSyncHelper.getGoogleAccount(this), DatabaseManager.getInstance().getDatabase(), DatabaseManager.getInstance().getDatabaseHelper());
        	break;
        case 30:
        	AppUtils.trackEvent(this, MoneyUtils.pressAction, "backup");
        	// The fourth-level choices below are dispatched on the row index which, not on the ids
        	// given here, so reordering this array changes what each row does.
        	MenuItem2[] items = new MenuItem2[] {
	        					new MenuItem2(
	        					getString(R.string.mainView_optionsMenu_backup_to_local_sd), 
	        					loadIcon(R.drawable.sdcard), 
	        					0),
	        					new MenuItem2(
			        			getString(R.string.mainView_optionsMenu_upload_to_dropbox), 
			        			loadIcon(R.drawable.dropbox), 
			        			1),
		        				new MenuItem2(
	        					getString(R.string.mainView_optionsMenu_upload_to_gdrive), 
	        					loadIcon(R.drawable.google_drive), 
	        					2),
	        					new MenuItem2(
				        		getString(R.string.email_db), 
				        		loadIcon(R.drawable.email_open), 
				        		3)};
        	RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, items);
        	new AlertDialog.Builder(this)
        		.setTitle( R.string.mainView_optionsMenu_backup_to_sd)
        		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0:
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "save to SD");
        					// exportType 1 writes a database backup to the local backup file,
        					// asking first only when that file already exists.
        					exportFileOrShare(AppUtils.backupDatabaseFile, 1, -1);
        					break;
        				case 1:
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "save to Dropbox");
        					backupToDropbox();
        					break;
        				case 2:
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "save to GoogleDrive");
        					backupToGoogleDrive();
        					break;
        				case 3: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "email db");
        					// exportType 2 always rewrites the database copy and then opens the
        					// share chooser, with no overwrite prompt.
        					exportFileOrShare(AppUtils.databaseFile, 2, -1);
        					break;
        				}
        				dialog.dismiss();
        			}
        		}).show();
        	break;
        case 31:
        	// Same layout as the backup dialog: row 0 restores from the local backup file, rows 1
        	// and 2 go to Dropbox and Drive.
        	items = new MenuItem2[] {
	        	new MenuItem2(
	        	getString(R.string.mainView_optionsMenu_restore_from_local_sd), 
	        	loadIcon(R.drawable.sdcard), 
	        	0),
	        	new MenuItem2(
	        	getString(R.string.mainView_optionsMenu_download_from_dropbox), 
	        	loadIcon(R.drawable.dropbox), 
	        	1),
	        	new MenuItem2(
	        	getString(R.string.mainView_optionsMenu_download_from_gdrive), 
	        	loadIcon(R.drawable.google_drive), 
	        	2)};

        	adapter = new RecordFragment.MenuAdapter(this, items);
        	new AlertDialog.Builder(this)
        		.setTitle( R.string.mainView_optionsMenu_restore_from_sd)
        		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0:
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "restore from SD");
        					// confirmRestoreDb shows a "not found" toast and stops when the local
        					// backup file is missing.
        					confirmRestoreDb(AppUtils.backupDatabaseFile);
        					break;
        				case 1: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "restore from Dropbox");
        					restoreFromDropbox();
        					break;
        				case 2: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "restore from GoogleDrive");
        					restoreFromGoogleDrive();
        					break;
        				}
        				dialog.dismiss();
        			}
        		}).show();

        	break;
        case 32:
	    	// Captured as final so the click listener can use it. Rows 0 to 2 differ only in the
	    	// csvType passed on (0, 1 or 2), which DatabaseManager.exportCsv receives as the
	    	// format flavour.
	    	final File csvFile = MoneyUtils.csvFile;
        	items = new MenuItem2[] {
				new MenuItem2(getString(R.string.windows_excel), loadIcon(R.drawable.sdcard), 0),
				new MenuItem2(getString(R.string.mac_number), loadIcon(R.drawable.sdcard), 0),
				new MenuItem2(getString(R.string.mac_excel), loadIcon(R.drawable.sdcard), 0),
				new MenuItem2(getString(R.string.mainView_optionsMenu_upload_to_google), loadIcon(R.drawable.google), 1),
				new MenuItem2(getString(R.string.email_csv), loadIcon(R.drawable.email_open), 1),
			};
        	adapter = new RecordFragment.MenuAdapter(this, items);
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.mainView_optionsMenu_export_to_file)
        		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0:
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "csv win excel");
        					// exportType 0 leads to showExportDialog(0, csvType), where the user
        					// picks all records or a date range before the file is written.
        					exportFileOrShare(csvFile, 0, 0);
        					break;
        				case 1: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "csv mac numbers");
        					exportFileOrShare(csvFile, 0, 1);
        					break;
        				case 2: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "csv mac excel");  
        					exportFileOrShare(csvFile, 0, 2);
        					break;
        				case 3: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "csv google docs");  
        					exportCsvToGoogle();
        					break;
        				case 4:
        					// Opens a second dialog with the same three CSV flavours, whose choice
        					// calls showExportDialog with emailMode 1 so the written file is
        					// shared afterwards.
        					showEmailCsvDialog();
        					break;
      				}    			    	
        				dialog.dismiss();
        			}
        		}).show();
        	break;
        case 33:
        	// Row 0 imports the fixed local CSV file; row 1 goes to the Drive screen in import
        	// mode 4.
        	items = new MenuItem2[] {
			new MenuItem2(getString(R.string.mainView_optionsMenu_download_from_local_sd), loadIcon(R.drawable.sdcard), 0),
			new MenuItem2(getString(R.string.mainView_optionsMenu_download_from_google), loadIcon(R.drawable.google), 1),
			};
        	adapter = new RecordFragment.MenuAdapter(this, items);
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.mainView_optionsMenu_import_from_file)
        		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "restore from csv");
        					confirmImportCsv(MoneyUtils.csvFile);
        					break;
        				case 1: 
        					AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "restore from google docs");  
        					importCsvFromGoogle();
        					break;
        				}
        				
        				dialog.dismiss();
        			}
        		})
        		.show();
        	
        	break;
        // Lists up to five numbered local auto-backups plus an optional same-day rollback entry.
        case 36:
        	AppUtils.trackEvent(ImportExportActivity.this, MoneyUtils.pressAction, "restore from auto-backup");
        	showRecoveryDialog();
        	break;
        }
    }

	/**
	 * Maps rows 0, 1 and 2 to csvType 0, 1 and 2 and always passes emailMode 1, so ExportTask
	 * writes AppUtils.exportCsvFile and then opens a share chooser.
	 */
	void showEmailCsvDialog() {
		final File csvFile = MoneyUtils.csvFile;
    	final MenuItem2[] items = new MenuItem2[] {
			new MenuItem2(getString(R.string.windows_excel), loadIcon(R.drawable.email_open), 0),
			new MenuItem2(getString(R.string.mac_number), loadIcon(R.drawable.email_open), 0),
			new MenuItem2(getString(R.string.mac_excel), loadIcon(R.drawable.email_open), 0),
			};
        	final RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, items);
        	new AlertDialog.Builder(this)
        		.setTitle(R.string.email_csv)
        		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0:
        					showExportDialog(1, 0);
        					break;
        				case 1: 
        					showExportDialog(1, 1);
        					break;
        				case 2: 
        					showExportDialog(1, 2);
        					break;
      				}    			    	
        				dialog.dismiss();
        			}
        		}).show();
	}


	/**
	 * Completes the OAuth 1.0 flow when the activity is reopened through the app's callback URI.
	 * The verifier from the query is exchanged for an access token and secret, which are stored in
	 * default preferences for buildOAuthConsumer. The RECORD_GOOGLE_METHOD preference then picks
	 * upload (default) or download.
	 */
	void handleOAuthIntent(Intent intent) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Uri uri = intent.getData();
		// Any other intent, including one with no data, is ignored, so ordinary launches pass
		// through unchanged.
		if (uri != null && uri.toString().startsWith("andromoney:///")) {
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			try {
				// Relies on AppUtils.oAuthProvider and anonymousConsumer still holding the request
				// token from the step that sent the user to the browser.
				AppUtils.oAuthProvider.retrieveAccessToken(AppUtils.anonymousConsumer, oauthVerifier);
				preferences.edit()
				.putString("ACCESS_TOKEN", AppUtils.anonymousConsumer.getToken())
				.putString("ACCESS_SECRET", AppUtils.anonymousConsumer.getTokenSecret())
				.commit();
				// On upload, an existing document in the feed triggers an overwrite prompt; with
				// none, the upload starts at once. A null feed result, meaning the request or
				// parse failed, stops the flow without a message.
				if (preferences.getBoolean("RECORD_GOOGLE_METHOD", true)) {
					ResourceIdHandler feedHandler = fetchGoogleDocsFeed();
					if (feedHandler == null)
						return;
					if (feedHandler.hasEntries())
						alertOverwriteFile();
					else
						new UploadGoogleTask(null).execute();

				} else {
					new DownloadGoogleTask().execute();					
				}

			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the positive button starts the upload; cancel leaves the remote document untouched.
	 */
	void alertOverwriteFile() {
		new AlertDialog.Builder(this)
 			.setTitle(R.string.mainView_reminder_title)
 			.setMessage(R.string.mainView_confirm_overwrite_file)
 			.setNegativeButton(R.string.CANCEL, null)
   			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   					new UploadGoogleTask(null).execute();
   				}
   			}).show();
	}


    @SuppressLint("ApplySharedPref")
   	void loadDropboxToken() {
    	SharedPreferences preferences = dropboxPrefs();
    	String authToken = preferences.getString("access-token", null);
    	if (authToken == null) { 
    		// Returns null when no sign-in has just completed, so on an ordinary resume with no
    		// stored token nothing is initialised and no pending task runs.
    		String token = Auth.getOAuth2Token();
    		if (token != null) {
    			preferences.edit().putString("access-token", token).commit();
    			ClientHolder.init(token);
        		resumePendingDropboxTask();
    		}
    		
    	} else {
    		ClientHolder.init(authToken);
    		resumePendingDropboxTask();
    	}
   	}



	/**
	 * Finishes the upload or download that was requested before the Dropbox sign-in.
	 * RECORD_DROPBOX_KEY marks that work is pending, and RECORD_DROPBOX_METHOD_KEY says which: 0
	 * for upload, 1 for download.
	 */
	private void resumePendingDropboxTask() {
		SharedPreferences preferences = dropboxPrefs();
		int RECORD_DROPBOX_METHOD = preferences.getInt("RECORD_DROPBOX_KEY",0);
		if (RECORD_DROPBOX_METHOD !=0) {
			// The pending flag is cleared before the work starts, so a later resume cannot start
			// the same transfer twice.
			preferences.edit().putInt("RECORD_DROPBOX_KEY",0).commit();
			MoneyUtils.lockScreenOrientation(this);
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			
			int RECORD_DROPBOX_METHOD_KEY = preferences.getInt("RECORD_DROPBOX_METHOD_KEY",0);
			// A method value other than 0 or 1 clears the flag but starts nothing, and the dialog
			// built above is never shown.
			if (RECORD_DROPBOX_METHOD_KEY == 0) {
				progressDialog.setTitle(R.string.please_wait);
				progressDialog.setMessage(getResources().getString(R.string.mainView_optionsMenu_upload_to_dropbox)+"...");
				progressDialog.show();
				uploadToDropbox(progressDialog);
			} else if  (RECORD_DROPBOX_METHOD_KEY == 1) {
				progressDialog.setTitle(R.string.db_task_restore_title);
				progressDialog.setMessage(getResources().getString(R.string.mainView_optionsMenu_download_from_dropbox));
				progressDialog.show();
				downloadFromDropbox(progressDialog);
			}
		}
	}

    /**
     * Receives callback URIs sent to an instance that is already running.
     */
    protected void onNewIntent(Intent intent) {
    	handleOAuthIntent(intent);
    }

    /**
     * Icons are scaled by AppUtils, so every dialog row here uses the same icon size.
     */
    public Drawable loadIcon(int id) {
    	return AppUtils.getScaledDrawable(id, this);
    }

    /**
     * Clears menuItems first, so calling this again rebuilds the list instead of appending
     * duplicates.
     */
    void buildMenu() {
    	menuItems.clear();
    	
    	menuItems.add(new MenuItem2(getString(R.string.sync_database), loadIcon(R.drawable.sync), 29));
    	menuItems.add(new MenuItem2(getString(R.string.mainView_optionsMenu_backup_to_sd), loadIcon(R.drawable.backup), 30));
    	menuItems.add(new MenuItem2(getString(R.string.mainView_optionsMenu_restore_from_sd), loadIcon(R.drawable.restore), 31));
    	menuItems.add(new MenuItem2(getString(R.string.mainView_optionsMenu_export_to_file), loadIcon(R.drawable.export_csv), 32));
		menuItems.add(new MenuItem2(getString(R.string.mainView_optionsMenu_import_from_file), loadIcon(R.drawable.import_csv), 33));
		menuItems.add(new MenuItem2(getString(R.string.mainView_optionsMenu_recovery_from_backup), loadIcon(R.drawable.arrow_cycle), 36));

    	// MenuAdapter takes an array, so the list is copied element by element in the same order,
    	// keeping positions aligned with runMenuAction.
    	MenuItem2[] items = new MenuItem2[menuItems.size()];
        for (int i = 0; i < items.length; i++)
     		items[i] = menuItems.get(i);
       	
    	RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, items);
        AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
           	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           		runMenuAction(position);
            }
        };
	  	  
       	ListView listView = (ListView) findViewById(R.id.ListView01);
       	listView.setOnItemClickListener(menuItemClickListener);
       	listView.setAdapter(adapter);
    }


    /**
     * Builds one row per existing auto-backup slot from 1 to 5, preferring the CSV form of a slot
     * over its database form, and labels it with the file's modification date. When a rollback
     * copy was made today, a last row restores that copy instead.
     */
    private void showRecoveryDialog()
    {
    	boolean hasRollback = false;
    	List<String> items = new ArrayList<String>();
    	
    	final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	// Maps a dialog row to its backup slot number. For example, if only slots 2 and 4 exist,
    	// rows 0 and 1 map to 2 and 4, and unused entries stay 0.
    	final int[] realIndexes = new int[5];
    	
    	int counter = 0;
    	
    	for (int i = 1 ; i<=5; i++) {
    		String backupFileName = AppUtils.backupCsvName(i);
    		File backupFile = new File(MoneyUtils.appDirFile, backupFileName);
    		if (!backupFile.exists()) {
        		backupFileName = AppUtils.backupDbName(i);
        		backupFile = new File(MoneyUtils.appDirFile, backupFileName);
        		if (!backupFile.exists())
        			continue;
    		}
    		// counter never exceeds 5, because the loop checks exactly five slots and adds at most
    		// one row per slot.
    		realIndexes[counter++] = i;
    		
    		// lastModified returns milliseconds since the epoch, or 0 when it cannot be read,
    		// which is formatted here like any other time.
    		Long backupDate = backupFile.lastModified();
    		String backupDateString = MoneyUtils.formatDateString(sdf.format(new Date(backupDate)));
    		items.add(getResources().getText(R.string.mainView_backup).toString()+i + "   [" + backupDateString + "]");
    	}
    	
    	if (hasBackupToday()) {
    		items.add(getResources().getText(R.string.mainView_optionsMenu_recovery_rollback).toString());
    		hasRollback = true;
    	}
    	
    	String[] ss = new String[items.size()];
    	for (int i = 0; i < ss.length; i++)
    		ss[i] = items.get(i);

    	// The rollback row, when present, is always the last one, so total - 1 identifies it.
    	final int total = items.size();
    	final boolean rollbackAvailable = hasRollback;
    	new AlertDialog.Builder(this)
    	.setTitle(R.string.mainView_optionsMenu_recovery_from_backup)
    	.setItems(ss, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    		try {
    			// A CSV rollback copy is preferred over the database copy when both exist,
    			// matching the order used by hasBackupToday.
    			if (which == (total-1) && rollbackAvailable) {
    				if (AppUtils.recoveryCsvFile.exists())
    					confirmImportCsv(AppUtils.recoveryCsvFile);
    				else
    					confirmRestoreDb(AppUtils.recoveryDatabaseFile);
    				return;
    			}
    			
    			// With no rollback copy from today, the current database is saved to the recovery
    			// file before the chosen backup's confirmation dialog appears, and any older CSV
    			// rollback is deleted. That new file is dated today, so the next time this dialog
    			// opens it offers the rollback row.
    			if (!rollbackAvailable) { // make rollback copy
                	if (AppUtils.recoveryCsvFile.exists())
                		AppUtils.recoveryCsvFile.delete();
           			DatabaseManager.getInstance().backupTo(AppUtils.recoveryDatabaseFile);
    			}
    			
    			// The slot's CSV file is checked again here, and the database form is used only
    			// when it is missing, the same preference the list was built with.
    			String backupFileName = AppUtils.backupCsvName(realIndexes[which]);
    			File backupFile = new File(MoneyUtils.appDirFile, backupFileName);
    			if (backupFile.exists())
    				confirmImportCsv(backupFile);
    			else {
    				backupFileName = AppUtils.backupDbName(realIndexes[which]);
        	    	backupFile = new File(MoneyUtils.appDirFile, backupFileName);
        	    	confirmRestoreDb(backupFile);
    			}
    	    	
    		} catch (Exception e) {
    			e.printStackTrace();
    			System.out.println(e);
    			Log.e("xxxxxException!!!", e.toString());
    		}
    	}
    	}).show();
    }
    
    /**
     * Compares only calendar days: both times are formatted as yyyy-MM-dd in the default time
     * zone, so a copy made late yesterday does not count. The CSV recovery file is checked before
     * the database one.
     */
    private boolean hasBackupToday() {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	if (AppUtils.recoveryCsvFile.exists()) {
    		String today = sdf.format(Calendar.getInstance().getTime());
    		Long backupDate = AppUtils.recoveryCsvFile.lastModified();
    		String backupDateS = sdf.format(new Date(backupDate));
    		if (backupDateS.equals(today))
    			return true;
    	}
    	
    	if (AppUtils.recoveryDatabaseFile.exists()) {
    		String today = sdf.format(Calendar.getInstance().getTime());
    		Long backupDate = AppUtils.recoveryDatabaseFile.lastModified();
    		String backupDateS = sdf.format(new Date(backupDate));
    		if (backupDateS.equals(today))
    			return true;
    	}
    	
    	return false;
    }

    /**
     * Checks that the file exists before asking. Row 0, "overwrite all", passes true to
     * ImportCsvTask and row 1, "keep both", passes false, which DatabaseManager.importCsv receives
     * as its overwrite flag.
     */
    private void confirmImportCsv(final File file) {
    	if (!file.exists()) {
    		Toaster.showToast(R.string.mainVIew_toast_cant_find_csv_file, ImportExportActivity.this);
    		return;
    	}
    			
       	MenuItem2[] items = new MenuItem2[] {
			new MenuItem2(getString(R.string.overwrite_all), null , 0),
			new MenuItem2(getString(R.string.keep_both), null , 0)};
    	
       	RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, items);
    	new AlertDialog.Builder(this)
    		.setTitle(R.string.mainView_confirm_overwrite_all_data)
    		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				switch (which) {
    				case 0: 
    					new ImportCsvTask(true).execute(file);
    					break;
    				case 1: 
    					new ImportCsvTask(false).execute(file);
    					break;
    				}    			    	
    				dialog.dismiss();
    			}
    		}).show();
   	}

    /**
     * The restore replaces the current database, so it starts only from the dialog's positive
     * button and only if the file exists.
     */
    private void confirmRestoreDb(final File file) {
    	if (!file.exists()) {
    		Toaster.showToast(R.string.mainView_toast_cant_find_backup_file, ImportExportActivity.this);
    		return;
    	}
    			
   		new AlertDialog.Builder(this)
   			.setTitle(R.string.mainView_reminder_title)
   			.setMessage(R.string.mainView_confirm_overwrite_all_data)
   			.setNegativeButton(R.string.CANCEL, null)
   			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int which) {
   					new RestoreDbTask().execute(file);
   				}
   			}).show();
   	}

	/**
	 * Pairs the fixed consumer key and secret with the access token and secret stored by
	 * handleOAuthIntent; when none were stored, both are set to null.
	 */
	private CommonsHttpOAuthConsumer buildOAuthConsumer() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String token = preferences.getString("ACCESS_TOKEN", null);
		String secret = preferences.getString("ACCESS_SECRET", null);
		CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
		consumer.setTokenWithSecret(token, secret);
		return consumer;
	}

    /**
     * The number passed becomes GoogleDriveBackupActivity.syncMode: 1 backs up the database, 2
     * restores it, 3 exports CSV and 4 imports CSV.
     */
    void exportCsvToGoogle() {
    	uploadToGoogleDrive(3 , R.string.mainView_confirm_overwrite_file);
    }

	/**
	 * With no network, returns without showing anything. After confirmation, a linked account
	 * uploads at once; otherwise the request is stored as pending and the Dropbox sign-in starts,
	 * and resumePendingDropboxTask finishes it on return.
	 */
	void backupToDropbox() {
		if (!MoneyUtils.isNetworkConnected(this))
			return;
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(R.string.mainView_optionsMenu_upload_to_dropbox)
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {				
					if (isDropboxLinked()) {
						MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
						ProgressDialog progressDialog = new ProgressDialog(ImportExportActivity.this);
						progressDialog.setTitle(getResources().getString(R.string.please_wait));
						progressDialog.setMessage(getResources().getString(R.string.mainView_optionsMenu_upload_to_dropbox)+"...");
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
						uploadToDropbox(progressDialog);
					} else {
						// Method 0 means upload. The pending flag set next to it is what
						// resumePendingDropboxTask checks after sign-in.
						SharedPreferences.Editor editor = dropboxPrefs().edit();
						editor.putInt("RECORD_DROPBOX_METHOD_KEY", 0);
						editor.putInt("RECORD_DROPBOX_KEY", 1);
						editor.commit();
	
						Auth.startOAuth2Authentication(ImportExportActivity.this, "YOUR_DROPBOX_APP_KEY");
					}
				}
			}).show();
	}

    void backupToGoogleDrive() {
    	uploadToGoogleDrive(1 , R.string.mainView_optionsMenu_upload_to_gdrive);
    }

    void importCsvFromGoogle() {
    	uploadToGoogleDrive(4 , R.string.mainView_confirm_overwrite_all_data);
	}

	/**
	 * Mirrors backupToDropbox, but it warns that all data will be overwritten and stores method 1
	 * (download) when a sign-in is needed first.
	 */
	void restoreFromDropbox() {
		if (!MoneyUtils.isNetworkConnected(this))
			return;
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(R.string.mainView_confirm_overwrite_all_data)
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (isDropboxLinked()) {
						MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
						String message = getResources().getString(R.string.mainView_optionsMenu_download_from_dropbox);
						ProgressDialog progressDialog = new ProgressDialog(ImportExportActivity.this);
						progressDialog.setTitle(R.string.db_task_restore_title);
						progressDialog.setMessage(message);
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
						downloadFromDropbox(progressDialog);
						
					} else {
						SharedPreferences.Editor editor = dropboxPrefs().edit();
						editor.putInt("RECORD_DROPBOX_METHOD_KEY", 1);
						editor.putInt("RECORD_DROPBOX_KEY", 1);
						editor.commit();

						Auth.startOAuth2Authentication(ImportExportActivity.this, "YOUR_DROPBOX_APP_KEY");
					}
				}
			}).show();
	}

	/**
	 * Despite the name, it opens the Drive screen for every mode; syncMode selects the operation
	 * and msgId the confirmation text.
	 */
	void uploadToGoogleDrive(final int syncMode ,int msgId){
		if (!MoneyUtils.isNetworkConnected(this))
			return;
		
		// The Google sign-in must be available before the Drive screen opens. If not, the
		// platform's resolution dialog is shown under request code 100 when one exists.
		int status = GoogleSignInStandIn.availability(this);
		if (status != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status,this, 100);
			if (errorDialog != null)
				errorDialog.show();
			return;
		}
		
		new AlertDialog.Builder(this)
			.setTitle(R.string.mainView_reminder_title)
			.setMessage(msgId)
			.setNegativeButton(R.string.CANCEL, null)
			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					// syncMode is a static field, set before startActivity so the new activity can
					// read it when it starts.
					GoogleDriveBackupActivity.syncMode = syncMode;
					intent.setClass(ImportExportActivity.this, GoogleDriveBackupActivity.class);
					startActivity(intent);
				}
			}).show();
	}
	
   void restoreFromGoogleDrive() {
	   uploadToGoogleDrive(2 , R.string.mainView_confirm_overwrite_all_data);
	}
    
	/**
	 * Asks the Google Docs feed for documents matching an exact title, signed with the stored
	 * OAuth token. Returns the parsed handler only on HTTP 200; any other status, or any caught
	 * exception, yields null, which callers treat as failure.
	 */
	private ResourceIdHandler fetchGoogleDocsFeed() {
		String url = "https://docs.google.com/feeds/default/private/full?title=AndroMoney&title-exact=true";
		HttpGet get_method = new HttpGet(url);
		get_method.addHeader("Host", "docs.google.com");
		get_method.addHeader("GData-Version", "3.0");

		CommonsHttpOAuthConsumer consumer = buildOAuthConsumer();
		try {
			consumer.sign(get_method);
			HttpClient client = new DefaultHttpClient();
			// The call blocks until the server answers, so a caller must accept waiting for the
			// network.
			HttpResponse response = client.execute(get_method);
			Log.w("yu ==>", ""+response.getStatusLine().getStatusCode());
	
			if (response.getStatusLine().getStatusCode() == 200) {
				InputStream in = response.getEntity().getContent();
				ResourceIdHandler handler = new ResourceIdHandler();     
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// do not resolve external entities from the downloaded feed
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				xr.setContentHandler(handler);
				xr.parse(new InputSource(in));
				return handler;
			}
		} catch (OAuthExpectationFailedException e) {
			e.printStackTrace();
		} catch (OAuthMessageSignerException e) {
			e.printStackTrace();
		} catch (OAuthCommunicationException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e){
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
		} catch (ParserConfigurationException e){
			e.printStackTrace();
		} catch (SAXException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * exportType 0 leads to CSV export through showExportDialog, 1 to a local database backup, and
	 * 2 to a database copy that is shared. An existing file triggers an overwrite prompt, except
	 * for type 2, which always rewrites and shares at once.
	 */
	private void exportFileOrShare(final File file, final int exportType, final int csvType) {
    	if (!file.exists() || exportType==2) {
    		if (exportType == 0)
				showExportDialog(0, csvType);
    		else if (exportType == 1) {
	 			DatabaseManager.getInstance().backupTo(file);
	   			Toaster.showToast(R.string.mainView_toast_backup_to_sd_ok, ImportExportActivity.this);
    		}else if (exportType == 2) {
	 			DatabaseManager.getInstance().backupTo(file);
    			shareDbFile(file);
    		}
	   		return;
    	}
    	 new AlertDialog.Builder(this)
 			.setTitle(R.string.mainView_reminder_title)
 			.setMessage(R.string.mainView_confirm_overwrite_file)
 			.setNegativeButton(R.string.CANCEL, null)
   			.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
   				// This branch handles only types 0 and 1, since type 2 always returned earlier.
   				public void onClick(DialogInterface dialog, int which) {
   					if (exportType == 0)
   						showExportDialog(0, csvType);
   					else if (exportType == 1) {
   		 				DatabaseManager.getInstance().backupTo(file);
   		   				Toaster.showToast(R.string.mainView_toast_backup_to_sd_ok, ImportExportActivity.this);
   					}
   				}
   			}).show();
    }

	/**
	 * Sends the database file through the system share chooser.
	 */
	void shareDbFile(File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_SUBJECT, "AndroMoney DB");
        Log.d("File Path", file.getPath());
		// The authority is the package name plus ".files" and must match a FileProvider declared
		// in the manifest that covers this file's folder; otherwise getUriForFile throws
		// IllegalArgumentException.
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".files", file));
        intent.setType("application/x-adb");
        String title = getResources().getString(R.string.app_name);
        startActivity(Intent.createChooser(intent, title));
	}
	
	/**
	 * emailMode decides where ExportTask writes (0 the local CSV file, 1 the shared export file)
	 * and is passed through unchanged. Row 0 exports all records with a null range; row 1 asks for
	 * a date range first.
	 */
	public void showExportDialog( final int emailMode,  final int csvType) {
		MenuItem2[] items = new MenuItem2[] {
			new MenuItem2(getString(R.string.all), loadIcon(R.drawable.select_all) , 0),
			new MenuItem2(getString(R.string.date_range), loadIcon(R.drawable.periodic) , 0)};
    	
       	RecordFragment.MenuAdapter adapter = new RecordFragment.MenuAdapter(this, items);
       	new AlertDialog.Builder(this)
       		.setTitle(R.string.mainView_optionsMenu_export_to_file)
       		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
       			public void onClick(DialogInterface dialog, int which) {
       				switch(which) {
       				case  0:
       					new ExportTask(emailMode, null).execute(csvType);
       					break;
       				case  1:
       					exportDateRange(emailMode, csvType);	
       					break;
       				}    			    	
       				dialog.dismiss();
       			}
       		}).show();
	}

	/**
	 * Shows a date-range picker, filled with the last range used, and starts ExportTask once the
	 * user confirms dates. Ranges are stored as yyyyMMdd strings under CSV_ST_DATE_KEY and
	 * CSV_EN_DATE_KEY.
	 */
	public void exportDateRange(final int emailMode, final int csvType) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
		String strSt = preferences.getString("CSV_ST_DATE_KEY", null);
		String strEn = preferences.getString("CSV_EN_DATE_KEY", null);
	  	final TitleDate titleDate = new TitleDate(this); 
	  	if (strSt != null && strEn!= null) {
	  		// Reads characters 0-4 as the year, 4-6 as the month and 6-8 as the day; the month is
	  		// lowered by one because the picker counts months from 0.
	  		titleDate.setDate(MoneyUtils.parseIntSafe(strSt.substring(0,4)), MoneyUtils.parseIntSafe(strSt.substring(4,6))-1, MoneyUtils.parseIntSafe(strSt.substring(6,8)),
	  						  MoneyUtils.parseIntSafe(strEn.substring(0,4)), MoneyUtils.parseIntSafe(strEn.substring(4,6))-1, MoneyUtils.parseIntSafe(strEn.substring(6,8)));
	  	}
	  	titleDate.showDatePicker();
	  	titleDate.setListener(new TitleDate.DateChangeListener() {
	   				public void onTitleClicked() {

	   				}
	   				public void onDatesChanged(int yearSt, int monSt, int daySt, int yearEn, int monEn, int dayEn) {
	   					// Turns the picker's zero-based month back into yyyyMMdd. Month index 0
	   					// and day 5 add 100 + 5 = 105, so the string ends in "0105", zero-padded
	   					// without formatting.
	   					final String strSt = "" + ((yearSt*10000)+((monSt+1)*100)+daySt) ;
	   					final String strEn =  "" + ((yearEn*10000)+((monEn+1)*100)+dayEn) ;
	  					final MoneyUtils.DateRange range = new MoneyUtils.DateRange(strSt, strEn);		
						// Saved before the export starts, so the next date-range export opens with
						// this range.
						preferences.edit().putString("CSV_ST_DATE_KEY", strSt).commit();
						preferences.edit().putString("CSV_EN_DATE_KEY", strEn).commit();
			  					 
			  			new ExportTask(emailMode, range).execute(csvType);
	     			}});
	   	
	}
	/**
	 * Writes a CSV file in the background, either the local export file (mode 0) or the file to
	 * share (mode 1), for the csvType given to execute and an optional date range. Errors are
	 * caught and kept as text so the UI step can show them.
	 */
	class ExportTask extends AsyncTask<Integer, Void, Void> {
		ProgressDialog progressDialog;
		private int exportMode = 0;
		MoneyUtils.DateRange dateRange;
		String exportError = null;
    	public ExportTask(int exportMode, MoneyUtils.DateRange range) {
			super();
			this.exportMode = exportMode;
			this.dateRange = range;
		}

		@Override
    	protected void onPreExecute() {
    		MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
    		showProgress();
    	}

		void showProgress() {
			progressDialog = new ProgressDialog(ImportExportActivity.this);
	    	progressDialog.setTitle(R.string.mainView_optionsMenu_export_to_file);
	    	progressDialog.setMessage(getResources().getString(R.string.please_wait));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
    	
    	/**
    	 * t[0] is the csvType passed to execute. An exception is logged and its text stored in
    	 * exportError rather than thrown, so onPostExecute still runs and can report it.
    	 */
    	protected Void doInBackground(Integer... t) {
    		// background thread
 	           try {
 	           	if (exportMode == 0)
					DatabaseManager.getInstance().exportCsv(MoneyUtils.csvFile, t[0], dateRange);
 	           	if (exportMode == 1)
 					DatabaseManager.getInstance().exportCsv(AppUtils.exportCsvFile, t[0], dateRange);
 	        	
 	           	
 	           } catch(Exception e) {
 	          		Log.e("BackupTask AsynTask", "doInBackground Error:" + e.toString());
 	          		exportError = e.toString();
 	            }

    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		// Releases the orientation lock taken in onPreExecute.
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
       		try {
       			progressDialog.dismiss();
       			progressDialog = null;
       			if (exportError == null)
       				Toaster.showToast(R.string.mainView_toast_export_csv_to_sd_ok, ImportExportActivity.this);
       			else
       				Toaster.showToast(exportError, ImportExportActivity.this);
       		} catch(Exception e) {
       		} 
       		// Sharing happens only in mode 1 and only when no error was recorded. The file is
       		// shared as text/plain through the same FileProvider authority as shareDbFile.
       		if (exportMode == 1 && exportError == null) {
    		  	Intent intent = new Intent(Intent.ACTION_SEND);
    		    intent.putExtra(Intent.EXTRA_SUBJECT, "AndroMoney CSV");
                Log.d("File Path", AppUtils.exportCsvFile.getPath());
    			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImportExportActivity.this, getPackageName() + ".files", AppUtils.exportCsvFile));
                intent.setType("text/plain");
                String title = getResources().getString(R.string.app_name);
                startActivity(Intent.createChooser(intent, title));      		
       		}
    	}
	}

	/**
	 * Replaces the database with the given file off the main thread and marks data as changed.
	 */
	class RestoreDbTask extends AsyncTask<File, Void, Void> {
		ProgressDialog progressDialog;
	   	
	   	@Override
	   	protected void onPreExecute() {
	   		MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
	   		progressDialog = new ProgressDialog(ImportExportActivity.this);
	    	progressDialog.setTitle(getResources().getString(R.string.db_task_restore_title));
	    	progressDialog.setMessage(getResources().getString(R.string.db_task_restore_message));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
	   	}
	    	
	   	protected Void doInBackground(File... file) {
    		// background thread
	   		DatabaseManager.getInstance().restoreBackup(file[0]);
	   		return null;
	   	}

	   	@Override
	   	protected void onPostExecute(Void result) {
	   		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	   		// To dismiss the dialog
	   		progressDialog.dismiss();
			// Same pair of flags as markDataChanged, so other screens reload after the restore.
			MoneyUtils.enabledFlag = true;
	        MoneyUtils.defaultFlag = true;
	   		Toaster.showToast(R.string.mainView_toast_restore_from_sd_ok, ImportExportActivity.this);
	   	}
	}

    /**
     * Imports a CSV file in the background, showing a horizontal progress bar. The overwrite flag
     * comes from confirmImportCsv, and the result of DatabaseManager.importCsv picks the success
     * or "format error" toast.
     */
    class ImportCsvTask extends AsyncTask<File, Integer, Void> {
    	private boolean overwriteExisting = true;
    	ProgressDialog progressDialog;
    	boolean importSucceeded = false;
    	
    	public ImportCsvTask(boolean overwriteExisting) {
    		this.overwriteExisting = overwriteExisting;
		}
    	
    	@Override
    	protected void onPreExecute() {
    		MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
    		String message = ImportExportActivity.this.getResources().getString(R.string.db_task_input_record);
    		progressDialog = new ProgressDialog(ImportExportActivity.this);
	    	progressDialog.setTitle(R.string.mainView_optionsMenu_import_from_file);
	    	progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
    	}
    	
    	protected Void doInBackground(File... files) {
    		// DatabaseManager calls the listener on the background thread; publishProgress
    		// forwards each (max, progress) pair to onProgressUpdate on the main thread.
    		ProgressListener listener = new ProgressListener() {
				public void onProgress(int max, int progress) {
					Integer[] t = {Integer.valueOf(max), Integer.valueOf(progress)}; 
					publishProgress(t);
				}
			};
			importSucceeded = DatabaseManager.getInstance().importCsv(files[0], listener, overwriteExisting);
    		return null;
    	}

    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		// A value of 0 leaves the current bar setting unchanged, so the listener can report
    		// only one of the two numbers.
    		if (progress[0].intValue() > 0)
    			progressDialog.setMax(progress[0].intValue());
    		if (progress[1].intValue() > 0)
    			progressDialog.setProgress(progress[1].intValue());
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      		progressDialog.dismiss();
			MoneyUtils.enabledFlag = true;
	        MoneyUtils.defaultFlag = true;
	       	if (importSucceeded)
	       		Toaster.showToast(R.string.mainView_toast_import_from_sd_ok, ImportExportActivity.this);
	       	else
	       		Toaster.showToast(R.string.file_format_error, ImportExportActivity.this);
    		return;
    	}
    }

    /**
     * Dropbox state lives in its own private preferences file, apart from the default preferences
     * that hold the Google and OAuth values.
     */
    private SharedPreferences dropboxPrefs() {
		return getSharedPreferences("andromoney-dropbox", Context.MODE_PRIVATE);
	}

	/**
	 * Writes a fresh database copy to MoneyUtils.backupDbFile, then hands the Dropbox client, that
	 * file and the remote path "/andromoney.db" to FileReadTask. Both callbacks unlock orientation
	 * and dismiss the dialog given by the caller; an error with no exception shows no message.
	 */
	private void uploadToDropbox(final ProgressDialog progressDialog) {
		// The copy is made on the calling thread before the task starts, so the task works with
		// the state the database had at that moment.
		DatabaseManager.getInstance().backupTo(MoneyUtils.backupDbFile);
		FileReadTask driveTask = new FileReadTask(ClientHolder.get(), MoneyUtils.backupDbFile, new FileReadTask.FileReadCallback() {
			@Override
			public void onSuccess(FileMetadata response) {
	       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				progressDialog.dismiss();
				Toaster.showToast(R.string.mainView_toast_upload_to_dropbox_ok, ImportExportActivity.this);
			}

			@Override
			public void onError(Exception e) {
	       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				progressDialog.dismiss();
				if (e != null) {
					e.printStackTrace();
					Toaster.showToast(e.getLocalizedMessage(), ImportExportActivity.this);
				}
			}
		});
		driveTask.execute("/andromoney.db");
	}

	/**
	 * Asks FileWriteTask for the remote "/andromoney.db", saving it to MoneyUtils.backupDbFile. On
	 * success the received file replaces the database and the data-changed flags are set; an error
	 * with no exception is reported as "file not found in Dropbox".
	 */
	private void downloadFromDropbox(final ProgressDialog progressDialog) {
		FileWriteTask task = new FileWriteTask(ClientHolder.get(), "/andromoney.db", new FileWriteTask.FileWriteCallback() {
			@Override
			public void onSuccess(File result) {
				progressDialog.dismiss();
				DatabaseManager.getInstance().restoreBackup(result);
				markDataChanged();
				Toaster.showToast(R.string.mainView_toast_download_from_dropbox_ok, ImportExportActivity.this);
			}

			@Override
			public void onError(Exception e) {
				progressDialog.dismiss();
				if (e != null)
					Toaster.showToast(e.getLocalizedMessage(), ImportExportActivity.this);
				else
					Toaster.showToast(R.string.mainVIew_toast_cant_find_db_file_in_dropbox, ImportExportActivity.this);
			}
		});
		task.execute(MoneyUtils.backupDbFile);
	}
	
	/**
	 * A linked account means only that a token is stored; whether the token is still accepted
	 * shows up only when a transfer runs.
	 */
	protected boolean isDropboxLinked() {
		SharedPreferences prefs = dropboxPrefs();
		return prefs.getString("access-token", null) != null;
	}

	/**
	 * Starts the analytics activity session and records a start event on each visit; onStop ends
	 * the session.
	 */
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
     * Calls start on the session helper while the activity is being paused.
     */
    public void onPause() {
    	if (sessionHelper!=null){
       		sessionHelper.start();
    	}
    	super.onPause();
    }
    
    public void onDestroy() {
    	if (sessionHelper!=null){
    		sessionHelper.destroy();
    	}
     	super.onDestroy();
    }

    
    /**
     * Uploads data to the Google Docs feed with the stored OAuth token, optionally limited to a
     * date range; the only caller in this class passes null.
     */
    class UploadGoogleTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		MoneyUtils.DateRange dateRange;
   	
		public UploadGoogleTask(MoneyUtils.DateRange dateRange) {
			super();
			this.dateRange = dateRange;
		}

		@Override
    	protected void onPreExecute() {
    		MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
    		progressDialog = new ProgressDialog(ImportExportActivity.this);
	    	progressDialog.setTitle(ImportExportActivity.this.getResources().getString(R.string.please_wait));
	    	progressDialog.setMessage(ImportExportActivity.this.getResources().getString(R.string.mainView_optionsMenu_upload_to_google)+"...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
    	}

		@Override
    	protected Void doInBackground(Void... t) {
    		// background thread
    		CommonsHttpOAuthConsumer consumer = buildOAuthConsumer();
    		// The feed is fetched again on this thread and may be null;
    		// DatabaseManager.uploadToGoogleDocs receives it as given.
    		DatabaseManager.getInstance().uploadToGoogleDocs(consumer, fetchGoogleDocsFeed(), this.dateRange);
    		return null;
    	}
		
    	@Override
    	protected void onPostExecute(Void result) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
     		progressDialog.dismiss();
     		Toaster.showToast(R.string.mainView_toast_upload_to_google_documents_ok, ImportExportActivity.this);
    		return;
    	}
    }

    /**
     * Downloads the matching Google spreadsheet and imports it, with a horizontal progress bar;
     * the Boolean result picks the success or "not found" toast.
     */
    class DownloadGoogleTask extends AsyncTask<Void, Integer, Boolean> {
		ProgressDialog progressDialog;
  	
    	@Override
    	protected void onPreExecute() {
    		MoneyUtils.lockScreenOrientation(ImportExportActivity.this);
    		String message = ImportExportActivity.this.getResources().getString(R.string.mainView_optionsMenu_download_from_google);
    		progressDialog = new ProgressDialog(ImportExportActivity.this);
	    	progressDialog.setTitle(R.string.db_task_restore_title);
	    	progressDialog.setMessage(message);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
    	}

		@Override
    	protected Boolean doInBackground(Void... t) {
    		// background thread
    		Boolean result;
    		ResourceIdHandler auther = fetchGoogleDocsFeed();
    		// false means the feed could not be read or no matching document was found, and
    		// onPostExecute shows the "can't find" toast for it.
    		if (auther == null || !auther.hasEntries()) {
    			result = false;
    		} else {
    			ProgressListener listener = new ProgressListener() {
     				public void onProgress(int max, int progress) {
       					Integer[] t = {Integer.valueOf(max), Integer.valueOf(progress)}; 
       					publishProgress(t);
     				}
     			};
     			// Passes the part of the resource id after its first colon; an id written as
     			// "type:key" yields "key". An id with no colon makes split return one element, and
     			// index 1 then throws.
     			DatabaseManager.getInstance().importFromGoogleSpreadsheet(auther.getResourceId().split(":")[1], buildOAuthConsumer(), listener);
    	    	result = true;
    		}
    		return result;
    	}

		@Override
      	protected void onProgressUpdate(Integer... progress) {
    		if (progress[0].intValue() > 0)
    			progressDialog.setMax(progress[0].intValue());
    		if (progress[1].intValue() > 0)
    			progressDialog.setProgress(progress[1].intValue());
    	}

		@Override
		protected void onPostExecute(Boolean result) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      		progressDialog.dismiss();
      		// The data-changed flags are raised only when a document was found and imported.
      		if (result.booleanValue())	{		
   				MoneyUtils.enabledFlag = true;
    	        MoneyUtils.defaultFlag = true;
    	        Toaster.showToast(R.string.mainView_toast_download_from_google_documents_ok, ImportExportActivity.this);
    		} else {	
    			Toaster.showToast(R.string.mainVIew_toast_cant_find_csv_file_in_google_documents, ImportExportActivity.this);
      		}
    		return;
    	}
    }

}
